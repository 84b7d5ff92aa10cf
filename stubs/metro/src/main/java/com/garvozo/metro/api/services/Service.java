// Stands in for com.garvozo.metro.api.services.Service of the gateway network library.
package com.garvozo.metro.api.services;

import com.garvozo.metro.api.ex.ServiceUnavailableException;

/**
 * A service of some server, as this gateway reaches it.
 */
public interface Service<T> {
    ServiceState getState();

    /**
     * The service to call. While it is not available, its methods fail with
     * {@link ServiceUnavailableException}.
     */
    T get();

    /**
     * The service, if it is available.
     */
    T getChecked() throws ServiceUnavailableException;

    /**
     * The version of the service on its server; 0 while unknown.
     */
    int getRemoteVersion();

    /**
     * True once the server has confirmed that it has the service.
     */
    boolean wasValidated();

    void addStateChangeListener(ServiceStateListener listener);

    void removeStateChangeListener(ServiceStateListener listener);
}
