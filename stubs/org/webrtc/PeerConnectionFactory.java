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

    private final DefaultVideoDecoderFactory decoderFactory;
    private boolean disposed = false;

    private PeerConnectionFactory(DefaultVideoDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    /** Process-wide options, given once to initialize. */
    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer);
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
        private DefaultVideoDecoderFactory decoderFactory;

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            decoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(decoderFactory);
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
