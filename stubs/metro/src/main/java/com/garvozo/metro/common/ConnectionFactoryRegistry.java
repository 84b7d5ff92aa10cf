// Stands in for com.garvozo.metro.common.ConnectionFactoryRegistry of the gateway network library.
package com.garvozo.metro.common;

import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.security.SecurityPlugin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection factories by id, the listeners told of every connection a factory makes or
 * destroys, and the plugin that decides on incoming connections.
 */
public class ConnectionFactoryRegistry {
    private static final ConnectionFactoryRegistry INSTANCE = new ConnectionFactoryRegistry();

    private final Map<String, ConnectionFactory> factories = new ConcurrentHashMap<>();
    private final List<ConnectionLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private volatile SecurityPlugin securityPlugin;

    /**
     * Told of the connections that factories create and destroy.
     */
    public interface ConnectionLifecycleListener {
        void connectionCreated(Connection connection);

        void connectionDestroyed(RemoteSystemId connectionId, String reason);
    }

    public static ConnectionFactoryRegistry get() {
        return INSTANCE;
    }

    /**
     * Makes a factory of the class and initializes it with the properties; a factory registered
     * before under the id is de-initialized and replaced.
     */
    public ConnectionFactory addFactory(String id, Class<? extends ConnectionFactory> factoryClass, Properties properties)
        throws ReflectiveOperationException {
        ConnectionFactory factory = factoryClass.getDeclaredConstructor().newInstance();
        factory.initialize(properties);
        ConnectionFactory old = factories.put(id, factory);
        if (old != null) {
            old.deInitialize();
        }
        return factory;
    }

    public ConnectionFactory getFactory(String id) {
        return factories.get(id);
    }

    public Collection<ConnectionFactory> getFactories() {
        return List.copyOf(factories.values());
    }

    public void addConnectionLifecycleListener(ConnectionLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeConnectionLifecycleListener(ConnectionLifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void fireConnectionCreated(Connection connection) {
        lifecycleListeners.forEach(l -> l.connectionCreated(connection));
    }

    public void fireConnectionDestroyed(RemoteSystemId connectionId, String reason) {
        lifecycleListeners.forEach(l -> l.connectionDestroyed(connectionId, reason));
    }

    public void setConnectionSecurityPlugin(SecurityPlugin plugin) {
        this.securityPlugin = plugin;
    }

    public SecurityPlugin getConnectionSecurityPlugin() {
        return securityPlugin;
    }
}
