/*
 * Tests of the browser side of sharing: the HTTP page and ping on port 8000, the WebSocket image
 * stream, WebRTC signalling between peers, and opening a found server in the in-app web viewer.
 * The WebSocket steps run WsClient against the device's own loopback address once
 * TestSupport.share has started the server.
 */
package de.im.RemoDroid.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import de.im.RemoDroid.R;
import de.im.RemoDroid.MainScreenTestBase;
import de.im.RemoDroid.TestSupport;
import de.im.RemoDroid.WsClient;
import de.im.RemoDroid.client.gui.WebRTCScreen;
import de.im.RemoDroid.server.network.websocket.models.ConnectMessage;
import de.im.RemoDroid.server.network.websocket.models.DefaultMessage;
import de.im.RemoDroid.server.network.websocket.models.ImageMessage;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.network.websocket.models.WebRtcMessage;
import de.im.RemoDroid.server.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebViewerTest extends MainScreenTestBase {

    @Test
    public void browserGetsThePageAndTheScreen() throws Exception {
        service = TestSupport.share(main);
        // The served page must name the same WebSocket subprotocol that WsClient asks for.
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:8000/").openConnection();
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("remodroid-protocol"));
        }
        // /ping must answer 200 with an Access-Control-Allow-Origin header of "*".
        HttpURLConnection ping = (HttpURLConnection) new URL("http://127.0.0.1:8000/ping").openConnection();
        assertEquals(200, ping.getResponseCode());
        assertEquals("*", ping.getHeaderField("Access-Control-Allow-Origin"));

        WsClient ws = new WsClient("127.0.0.1");
        ws.nextOfType(1);
        // A connect with a null password is accepted with type 3, and type 12 then asks for
        // frames.
        ws.send(Utils.toJson(new ConnectMessage(null)));
        ws.nextOfType(3);
        ws.send(Utils.toJson(new DefaultMessage(12)));
        TestSupport.showOnScreen(Color.BLUE, null);
        // An image message of type 5 describes the frame, and the next queued item is its binary
        // data. A full-frame rect is [0, width, 0, height], for example [0, 1080, 0, 1920].
        ImageMessage image = Utils.fromJson(ws.nextOfType(5), ImageMessage.class);
        byte[] jpeg = (byte[]) ws.next();
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertArrayEquals(new int[]{0, image.width, 0, image.height}, image.rect);
        assertEquals(image.width, frame.getWidth());
        assertTrue(Color.blue(frame.getPixel(5, 5)) > 200);
        ws.close();
    }

    /**
     * Builds a signalling message with a one-line SDP body; sdpType may be null.
     */
    private static WebRtcMessage signal(String rtcMessageType, String sdpType) {
        WebRtcMessage.Payload payload = new WebRtcMessage.Payload();
        payload.type = sdpType;
        payload.sdp = "v=0\r\n";
        return new WebRtcMessage(rtcMessageType, payload);
    }

    @Test
    public void webRtcSignallingAnswersEachPeerUpToTheLimit() throws Exception {
        service = TestSupport.share(main);
        WsClient first = new WsClient("127.0.0.1");
        // The candidate goes first and any reply to it is skipped by nextOfType. The init must
        // then get an offer of type 14.
        first.send(Utils.toJson(signal("candidate", null)));
        first.send(Utils.toJson(signal("init", null)));
        WebRtcMessage offer = Utils.fromJson(first.nextOfType(14), WebRtcMessage.class);
        assertEquals("offer", offer.rtcMessageType);

        // A peer that sends its own offer must get an answer back.
        WsClient second = new WsClient("127.0.0.1");
        second.send(Utils.toJson(signal("offer", "offer")));
        WebRtcMessage answer = Utils.fromJson(second.nextOfType(14), WebRtcMessage.class);
        assertEquals("answer", answer.rtcMessageType);

        // A third peer's init goes over the limit and must be refused with type 15.
        WsClient third = new WsClient("127.0.0.1");
        third.send(Utils.toJson(signal("init", null)));
        third.nextOfType(15);
        first.close();
        second.close();
        third.close();
    }

    @Test
    public void clickOnAFoundServerOpensItsWebViewer() {
        ServerInfo found = new ServerInfo();
        found.ip = "127.0.0.2";
        found.serverName = "Pixel";
        // Message 101 on the main handler adds a found server, as a discovery report would.
        main.handler.obtainMessage(101, found).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.connections);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<WebRTCScreen> screen = Robolectric.buildActivity(WebRTCScreen.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The web viewer's first content child is a WebView, which must load port 8000 of the
        // clicked server.
        WebView webView = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.2:8000", shadowOf(webView).getLastLoadedUrl());
    }
}
