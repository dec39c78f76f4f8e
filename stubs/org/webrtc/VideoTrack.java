/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native engine cannot load on the JVM.
 * It holds only the members that MirrorReceiverActivity calls.
 */
package org.webrtc;

/** A remote video track. No media flows through the stand-in, so a sink receives no frames. */
public class VideoTrack extends MediaStreamTrack {

    public void addSink(VideoSink sink) {
    }
}
