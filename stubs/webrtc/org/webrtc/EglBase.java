/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * There is no EGL here: the context is only a token handed to the factory.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
