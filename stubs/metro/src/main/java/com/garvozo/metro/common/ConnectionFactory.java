// Stands in for com.garvozo.metro.common.ConnectionFactory of the gateway network library.
package com.garvozo.metro.common;

import com.garvozo.metro.api.RemoteSystemId;

import java.util.Properties;

/**
 * Makes connections of one kind. A factory is made by {@link ConnectionFactoryRegistry} with its
 * no-argument constructor and then initialized with its properties.
 */
public interface ConnectionFactory {
    void initialize(Properties properties);

    Connection createConnection(Properties properties) throws Exception;

    void destroyConnection(RemoteSystemId connectionId, String reason);

    void deInitialize();
}
