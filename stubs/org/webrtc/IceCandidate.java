/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native engine cannot load on the JVM.
 * It holds only the members that MirrorReceiverActivity calls.
 */
package org.webrtc;

/** One ICE candidate line with the m-line it belongs to. */
public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
