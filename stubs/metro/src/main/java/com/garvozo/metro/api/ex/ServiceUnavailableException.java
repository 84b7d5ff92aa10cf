// Stands in for com.garvozo.metro.api.ex.ServiceUnavailableException of the gateway network library.
package com.garvozo.metro.api.ex;

/**
 * Thrown when a service is asked for while it is not available, for example because the gateway
 * that would provide it is not connected.
 */
public class ServiceUnavailableException extends Exception {
    private final String serviceName;

    public ServiceUnavailableException(String serviceName, Throwable cause) {
        super("Service '%s' is not available".formatted(serviceName), cause);
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
