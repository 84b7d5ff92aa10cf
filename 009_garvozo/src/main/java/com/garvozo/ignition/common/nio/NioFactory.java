package com.garvozo.ignition.common.nio;

import com.garvozo.ignition.common.ExecutionManagerFactory;
import com.garvozo.ignition.common.execution.ExecutionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Factory for creating NioClients and NioServers.
 */
public class NioFactory {

    /**
     * One executor, client and server per owner class. A client and a server with the same owner
     * share one executor of 4 threads.
     */
    private static final Map<Class<?>, ExecutionManager> executionManagers = new HashMap<Class<?>, ExecutionManager>();
    private static final Map<Class<?>, NioClient> nioClients = new HashMap<Class<?>, NioClient>();
    private static final Map<Class<?>, NioServer> nioServers = new HashMap<Class<?>, NioServer>();

    /**
     * Creates/gets an NIO engine optimized for client connections.  Each ExecutionManager and associated NioClient is
     * a thread.  It is recommended that all client connections belonging to a certain class use a single NioClient.  It
     * is not recommended to use a single NioClient from all classes in the system.
     *
     * @param ownerClass the Class that is associated with this NioClient.
     */
    public static synchronized NioClient getNioClient(Class<?> ownerClass, ExecutionManagerFactory executionManagerFactory) throws Exception {

        ExecutionManager executor = executionManagers.get(ownerClass);
        if (executor == null) {
            executor = executionManagerFactory.createExecutionManager(String.format("ExecutionManager-%s", ownerClass.getSimpleName()), 4);
            executionManagers.put(ownerClass, executor);
        }

        NioClient nioClient = nioClients.get(ownerClass);
        if (nioClient == null) {
            nioClient = new NioClientImpl(ownerClass, executor);
            nioClients.put(ownerClass, nioClient);
        }
        return nioClient;
    }

    /**
     * Creates/gets an NIO engine optimized for server connections.  Each ExecutionManager and associated NioServer is
     * a thread.  It is recommended that all client connections belonging to a certain class use a single NioServer.  It
     * is not recommended to use a single NioServer from all classes in the system.
     *
     * @param ownerClass the Class that is associated with this NioServer.
     */
    public static synchronized NioServer getNioServer(Class<?> ownerClass, ExecutionManagerFactory executionManagerFactory) throws Exception {

        ExecutionManager executor = executionManagers.get(ownerClass);
        if (executor == null) {
            executor = executionManagerFactory.createExecutionManager(String.format("ExecutionManager-%s", ownerClass.getSimpleName()), 4);
            executionManagers.put(ownerClass, executor);
        }

        NioServer nioServer = nioServers.get(ownerClass);
        if (nioServer == null) {
            nioServer = new NioServerImpl(ownerClass, executor);
            nioServers.put(ownerClass, nioServer);
        }
        return nioServer;
    }

    /**
     * Shutdown all managed resources.
     */
    public static synchronized void shutdown() {
        Iterator<? extends NioManager> clientIter = nioClients.values().iterator();
        while (clientIter.hasNext()) {
            final NioManager manager = clientIter.next();
            manager.shutdown();
            clientIter.remove();
        }

        Iterator<? extends NioManager> serverIter = nioServers.values().iterator();
        while (serverIter.hasNext()) {
            final NioManager manager = serverIter.next();
            manager.shutdown();
            serverIter.remove();
        }

        Iterator<ExecutionManager> emIter = executionManagers.values().iterator();
        while (emIter.hasNext()) {
            final ExecutionManager em = emIter.next();
            em.shutdown();
            emIter.remove();
        }
    }
}
