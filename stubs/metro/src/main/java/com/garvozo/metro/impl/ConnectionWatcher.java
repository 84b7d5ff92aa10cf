// Stands in for com.garvozo.metro.impl.ConnectionWatcher of the gateway network library.
package com.garvozo.metro.impl;

import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionStateListener;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Watches one connection for the manager: its status, the last error, the last contact and the
 * server it leads to.
 */
public class ConnectionWatcher implements ConnectionStateListener {
    private final CentralManagerImpl manager;
    private final Connection connection;
    private final MessageStatTracker outgoingTracker = new MessageStatTracker();
    private final MessageStatTracker incomingTracker = new MessageStatTracker();
    private volatile ConnectionEvent.ConnectStatus status;
    private volatile ErrorInfo lastError;
    private volatile Date lastComm;
    private volatile Long pingTime;
    private volatile ServerId remoteServerAddress;

    /**
     * An error reported on the connection and when.
     */
    public static final class ErrorInfo {
        public final String errMsg;
        public final Date timestamp;

        public ErrorInfo(String errMsg, Date timestamp) {
            this.errMsg = errMsg;
            this.timestamp = timestamp;
        }
    }

    ConnectionWatcher(CentralManagerImpl manager, Connection connection) {
        this.manager = manager;
        this.connection = connection;
        this.status = connection.getStatus();
        String error = connection.getProperty("last.error");
        if (error != null) {
            lastError = new ErrorInfo(error, new Date());
        }
        String remote = connection.getProperty("remote.server.id");
        remoteServerAddress = remote == null ? null : ServerId.fromString(remote);
        connection.addConnectionStateListener(this);
    }

    public RemoteSystemId getId() {
        return connection.getId();
    }

    public Connection.Direction getDirection() {
        return connection.getDirection();
    }

    public boolean isInboundConnection() {
        return connection.getDirection() == Connection.Direction.Incoming;
    }

    public ConnectionEvent.ConnectStatus getStatus() {
        return status;
    }

    public ConnectionEvent.ConnectStatus getState() {
        return status;
    }

    /**
     * The server at the other end, or null while it has not said who it is.
     */
    public ServerId getRemoteServerAddress() {
        return remoteServerAddress;
    }

    /**
     * The servers reached through this connection: the one at the other end, once known.
     */
    public List<Server> getRoutedServers() {
        ServerId remote = remoteServerAddress;
        return remote == null ? List.of() : List.of((Server) manager.getServer(remote));
    }

    public Optional<ErrorInfo> getLastError() {
        return Optional.ofNullable(lastError);
    }

    public Optional<Date> getLastCommTime() {
        return Optional.ofNullable(lastComm);
    }

    public Optional<Long> getPingTime() {
        return Optional.ofNullable(pingTime);
    }

    public String getConnectionProperty(String key) {
        return connection.getProperty(key);
    }

    public Optional<String> getRemoteNetworkAddress() {
        return Optional.ofNullable(connection.getProperty("remote.address"));
    }

    public String getOutgoingDescription() {
        return connection.getProperty("outgoing.descr");
    }

    public String getLocalUUID() {
        return connection.getProperty("localUUID");
    }

    public String getRemoteId() {
        return connection.getProperty("remoteUUID");
    }

    public Optional<Integer> getSessionId() {
        String session = connection.getProperty("session.id");
        return session == null ? Optional.empty() : Optional.of(Integer.valueOf(session));
    }

    /**
     * The encoding used on the connection, or "Unknown" before it is agreed.
     */
    public String getSerializer() {
        String serializer = connection.getProperty("serializer");
        return serializer == null ? "Unknown" : serializer;
    }

    /**
     * Bytes sent per second over the last minute; empty when nothing has been measured.
     */
    public Optional<Double> getOutgoingOneMinRate() {
        return Optional.ofNullable(connection.getProperty("rate.out")).map(Double::valueOf);
    }

    public Optional<Double> getIncomingOneMinRate() {
        return Optional.ofNullable(connection.getProperty("rate.in")).map(Double::valueOf);
    }

    public Collection<MessageStatTracker.MessageOperation> getCurrentOutgoingMessages() {
        return outgoingTracker.getCurrentOperations();
    }

    public Collection<MessageStatTracker.MessageOperation> getCurrentIncomingMessages() {
        return incomingTracker.getCurrentOperations();
    }

    public Optional<List<? extends Certificate>> getCertificateChain() {
        return Optional.empty();
    }

    /**
     * Sets the status on request: a restart request shuts the connection down to be restarted.
     */
    public void connectionChanged(ConnectionEvent.ConnectStatus newStatus, String reason) {
        if (newStatus == ConnectionEvent.ConnectStatus.RequestRestart) {
            connection.shutdown(true, reason);
        } else {
            connectionChanged(new ConnectionEvent(connection, status, newStatus, reason));
        }
    }

    @Override
    public void connectionChanged(ConnectionEvent event) {
        status = event.getNewStatus();
        lastComm = new Date();
        if (event.getNewStatus() == ConnectionEvent.ConnectStatus.Faulted && event.getMessage() != null) {
            lastError = new ErrorInfo(event.getMessage(), new Date());
        }
        manager.connectionStatusChanged(this);
    }

    @Override
    public void receivedPing() {
        lastComm = new Date();
    }

    @Override
    public void receivedPing(long pingMillis) {
        lastComm = new Date();
        pingTime = pingMillis;
    }

    @Override
    public void reportError(String errorMessage) {
        lastError = new ErrorInfo(errorMessage, new Date());
    }

    void dispose() {
        connection.removeConnectionStateListener(this);
    }
}
