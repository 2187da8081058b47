/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * A channel opens when its peer connection connects; nothing carries its messages here, so send()
 * only tells whether the channel is open.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private volatile Observer observer;
    private volatile boolean open = false;

    DataChannel() {
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean send(Buffer buffer) {
        return open;
    }

    void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    public void dispose() {
        observer = null;
    }

    private void setOpen(boolean value) {
        if (open == value) {
            return;
        }
        open = value;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }
}
