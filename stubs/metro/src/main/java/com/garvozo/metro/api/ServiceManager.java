// Stands in for com.garvozo.metro.api.ServiceManager of the gateway network library.
package com.garvozo.metro.api;

import com.garvozo.metro.api.services.Service;

import java.util.function.BiConsumer;

/**
 * Registers the services of this gateway and hands out the services of any server.
 */
public interface ServiceManager {
    <T> void registerService(Class<T> serviceClass, T implementation);

    /**
     * Registers the service under another name as well, for callers that ask for it by that name.
     */
    <T> void registerService(String serviceName, Class<T> serviceClass, T implementation);

    void unregisterService(Class<?> serviceClass);

    <T> Service<T> getService(ServerId server, Class<T> serviceClass);

    /**
     * Calls the named method of the service and hands its result, or what it threw, to the
     * callback.
     */
    void invokeAsync(ServerId server, Class<?> serviceClass, String methodName, Object[] args,
                     BiConsumer<Object, Throwable> callback);
}
