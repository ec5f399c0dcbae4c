/*
 * Manages WebRTC peers keyed by WebSocket. initPeer finds or creates the peer for a socket, and
 * each Peer receives its own peer connection's callbacks. It turns its local description and ICE
 * candidates into WebRtcMessage JSON sent back over that same socket. One factory and one shared
 * constraints object serve every peer.
 */
package de.im.RemoDroid.server.webrtc;

import android.util.Log;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.server.network.websocket.models.WebRtcMessage;
import de.im.RemoDroid.server.utils.Utils;

import org.java_websocket.WebSocket;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one WebRTC peer per WebSocket, up to MAX_PEERS open ones, and sends each peer's offer,
 * answer and ICE candidates back over its WebSocket.
 */
public class WebRtcClient {
    private static final String TAG = "WebRtcClient";
    static final int MAX_PEERS = 2;
    /**
     * Read when each Peer is constructed, so constraints added later apply only to peers made
     * afterwards.
     */
    public final MediaConstraints mPeerConnConstraints = new MediaConstraints();
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    /**
     * Guarded by initPeer's lock; an entry is removed only when its socket is found closed during
     * a later creation.
     */
    private final Map<WebSocket, Peer> peers = new HashMap<>();

    /**
     * The peer of this WebSocket, made on its first message; null when MAX_PEERS are open.
     */
    public synchronized Peer initPeer(WebRtcMessage msg, WebSocket ws) {
        Peer peer = peers.get(ws);
        if (peer == null) {
            // Closed sockets are dropped first so they do not count toward MAX_PEERS; with two
            // open peers, a third socket gets null, while a known socket always gets its existing
            // peer.
            for (Iterator<WebSocket> it = peers.keySet().iterator(); it.hasNext(); ) {
                if (!it.next().isOpen()) {
                    it.remove();
                }
            }
            if (peers.size() >= MAX_PEERS) {
                return null;
            }
            peer = new Peer(ws);
            peers.put(ws, peer);
        }
        return peer;
    }

    public class Peer implements SdpObserver, PeerConnection.Observer {
        public final PeerConnection pc;
        private final WebSocket ws;

        Peer(WebSocket ws) {
            this.ws = ws;
            this.pc = factory.createPeerConnection(mPeerConnConstraints, this);
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The local description is set before sending, so the offer or answer sent is the one
            // this side uses; its canonical type also serves as the message type.
            pc.setLocalDescription(this, sdp);
            WebRtcMessage.Payload payload = new WebRtcMessage.Payload();
            payload.type = sdp.type.canonicalForm();
            payload.sdp = sdp.description;
            ws.send(Utils.toJson(new WebRtcMessage(payload.type, payload)));
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            WebRtcMessage.Payload payload = new WebRtcMessage.Payload();
            payload.id = candidate.sdpMid;
            payload.label = candidate.sdpMLineIndex;
            payload.candidate = candidate.sdp;
            // Each candidate is sent on its own as soon as it is found, tagged RTC_MSG_CANDIDATE.
            ws.send(Utils.toJson(new WebRtcMessage(Constants.RTC_MSG_CANDIDATE, payload)));
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "create failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "set failed: " + error);
        }
    }
}
