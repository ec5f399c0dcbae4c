package de.im.RemoDroid.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.im.RemoDroid.TestSupport;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerInfoTest {

    @Test
    public void tellsOfThePasswordWithoutItAndMatchesItselfAfterJson() throws Exception {
        TestSupport.setDeviceAddress("127.0.0.1");
        ServerInfo info = new ServerInfo(TestSupport.app(), "secret");
        String json = Utils.toJson(info);
        assertFalse(json.contains("secret"));
        ServerInfo back = Utils.fromJson(json, ServerInfo.class);
        assertTrue(back.hasPW);
        assertEquals("127.0.0.1", back.ip);
        assertEquals(info, back);
        assertEquals(info.hashCode(), back.hashCode());
    }
}
