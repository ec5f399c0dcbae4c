/*
 * Stand-in for the Android WebRTC engine (org.webrtc), whose natives load only on Android: only
 * the members the app calls.
 */
package org.webrtc;

public class MediaConstraints {
}
