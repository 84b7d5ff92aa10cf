// Stands in for com.garvozo.metro.api.ex.ServiceUnavailableException of the gateway network library.
package com.garvozo.metro.api.ex;

/**
 * Thrown when a service is asked for while it is not available, for example because the gateway
 * that would provide it is not connected. Unchecked: callers may let it pass through a task's
 * {@code run()}.
 */
public class ServiceUnavailableException extends RuntimeException {
    private final String serviceName;

    public ServiceUnavailableException(String serviceName, Throwable cause) {
        super("Service '%s' is not available".formatted(serviceName), cause);
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
