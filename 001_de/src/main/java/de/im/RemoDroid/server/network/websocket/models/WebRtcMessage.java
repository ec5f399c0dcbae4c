/*
 * WebRTC signalling message tagged WS_MSG_WEB_RTC; its Payload holds either a session description
 * (type, sdp) or an ICE candidate (id, label, candidate), leaving the other fields null or zero.
 */
package de.im.RemoDroid.server.network.websocket.models;

import de.im.RemoDroid.Constants;

public class WebRtcMessage extends DefaultMessage {
    public String rtcMessageType;
    public Payload payload;

    public WebRtcMessage(String rtcMessageType, Payload payload) {
        super(Constants.WS_MSG_WEB_RTC);
        this.rtcMessageType = rtcMessageType;
        this.payload = payload;
    }

    public static class Payload {
        public String type;
        public String sdp;
        public String id;
        public int label;
        public String candidate;
    }
}
