/*
 * Stand-in for the Android WebRTC engine (org.webrtc), whose natives load only on Android: only
 * the members the app calls.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
