/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native engine cannot load on the JVM.
 * It holds only the members that MirrorReceiverActivity calls.
 */
package org.webrtc;

/** The shared drawing context of the decoder and the renderer. */
public class EglBase {

    /** The context handed to the decoder factory and the renderer. */
    public interface Context {
    }

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
