/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native engine cannot load on the JVM.
 * It holds only the members that MirrorReceiverActivity calls.
 */
package org.webrtc;

/** A remote media stream. */
public class MediaStream {
}
