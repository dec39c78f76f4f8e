/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native engine cannot load on the JVM.
 * It holds only the members that MirrorReceiverActivity calls.
 */
package org.webrtc;

import android.content.Context;

import java.util.List;

/** Makes peer connections that decode video with the given decoder factory. */
public class PeerConnectionFactory {

    private static volatile boolean initialized = false;

    private boolean disposed = false;

    /** Process-wide options, given once to initialize. */
    public static class InitializationOptions {

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {

            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory();
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
                                               PeerConnection.Observer observer) {
        if (disposed) throw new IllegalStateException("factory disposed");
        return new PeerConnection(config, observer);
    }

    public void dispose() {
        disposed = true;
    }
}
