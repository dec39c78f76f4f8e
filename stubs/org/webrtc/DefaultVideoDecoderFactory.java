/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native engine cannot load on the JVM.
 * It holds only the members that MirrorReceiverActivity calls.
 */
package org.webrtc;

/** Decodes the sender's video in the given context. */
public class DefaultVideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
