/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * It keeps the observers; nothing on the JVM reports a network change to them.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private static final List<NetworkObserver> observers = new CopyOnWriteArrayList<NetworkObserver>();

    public static void addNetworkObserver(NetworkObserver observer) {
        observers.add(observer);
    }

    public static void removeNetworkObserver(NetworkObserver observer) {
        observers.remove(observer);
    }
}
