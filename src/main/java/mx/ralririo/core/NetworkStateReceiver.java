/*
 * Holds the last known connectivity as unknown, connected or disconnected, and passes each change
 * to the registered listeners.
 */
package mx.ralririo.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import mx.ralririo.common.utils.network.NetworkUtils;

/**
 * Receives connectivity changes and tells each listener when the network comes or goes. A
 * listener hears only changes, and the state as it is when it is added.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private final Set<NetworkStateReceiverListener> listeners = new HashSet<>();
    /**
     * Null until the first broadcast arrives. While it is null, notifyState tells nobody, so a
     * listener added that early hears nothing until onReceive runs.
     */
    private Boolean connected = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean now = NetworkUtils.isNetworkAvailable(context);
        // The first broadcast always gets through, because connected is still null. After that,
        // repeated states are dropped: the sequence true, true, false notifies twice.
        if (connected != null && connected == now) {
            return;
        }
        connected = now;
        for (NetworkStateReceiverListener listener : listeners) {
            notifyState(listener);
        }
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        if (connected == null) {
            return;
        }
        if (connected) {
            listener.onNetworkAvailable();
        } else {
            listener.onNetworkUnavailable();
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        // The set ignores a duplicate, but notifyState still runs, so adding the same listener
        // again reports the state to it again.
        listeners.add(listener);
        notifyState(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    public interface NetworkStateReceiverListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }
}
