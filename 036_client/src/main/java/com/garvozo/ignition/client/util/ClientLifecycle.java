package com.garvozo.ignition.client.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a single place where client components can notify other components about milestones in the client lifecycle. 
 */
public class ClientLifecycle {
    
    /**
     * Guarded by the class lock through the synchronized static methods.
     */
    private static List<ClientLifecycleListener> listeners = new ArrayList<ClientLifecycleListener>();

    private ClientLifecycle() {}
    
    public synchronized static void addListener(ClientLifecycleListener listener) {
        listeners.add(listener);
    }
    
  
    /**
     * Listeners run in registration order while the lock is held. After this call the list is
     * empty, so a second call notifies nobody.
     */
    public synchronized static void notifyShutdown() {
        for (ClientLifecycleListener listener : listeners) {
            try {
                listener.clientShutdown();
            } catch (Exception ex) {
                // dont let one bad apple spoil the bunch
                ex.printStackTrace();
            }
        }
        
        // all done.
        listeners.clear();
    }
}
