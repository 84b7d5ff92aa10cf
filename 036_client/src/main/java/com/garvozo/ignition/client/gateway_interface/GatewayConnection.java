package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.rpc.ClientRpcSerializer;
import com.garvozo.ignition.common.rpc.PushNotificationDeserializer;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.List;
import java.util.TimeZone;

/**
 * A connection to an Ignition Gateway instance.
 */
public interface GatewayConnection {
    /**
     * Connect to a list of gateway addresses.
     * <p/>
     * The connection will be made by trying the given addresses in order.
     *
     * @param addresses the addresses of the gateways to connect to.
     */
    public void connect(List<HttpURL> addresses);

    /**
     * Disconnect from the Gateway.
     */
    public void disconnect();

    /**
     * Returns the gateway address that we are currently connected to.
     *
     * @return the current gateway address.
     */
    public HttpURL getGatewayAddress();

    /**
     * Returns the list of gateway addresses from which a connection will be attempted.
     *
     * @return a List of addresses
     */
    public List<HttpURL> getAllAddresses();

    /**
     * @return the gateway interface associated with this connection.
     */
    public GatewayInterface getGatewayInterface();

    /**
     * Returns the name of the platform edition.
     *
     * @return the platform edition
     */
    public String getPlatformEdition();

    /**
     * @return the host URL for Ignition functions that call the gateway over HTTP.
     */
    public String getGatewayWebURL();

    /**
     * Returns the scheme (HTTP or HTTPS) that the connection is using.
     */
    public String getScheme();

    /**
     * @return The gateways node role when part of a redundant pair.
     */
    public String getGatewayNodeRole();

    /**
     * Returns the gateway's time zone, as defined by the Java TimeZone class.
     */
    public TimeZone getGatewayTimeZone();

    /**
     * Perform an authentication challenge given some credential data.
     * If successful, this will set the username, roles, and locked status for this client, otherwise it will throw
     * an exception.
     *
     * @param username the username going into the challenge.
     * @param challenge the challenge data object to send to the gateway.
     */
    public AuthenticatedUser login(String username, AuthChallenge challenge) throws GatewayException;

    /**
     * Starts an identity-provider login.
     *
     * @return the address the user must open in a browser to log in, or null when the Gateway
     * grants access without one.
     */
    public URI idpLoginStart(String projectName) throws GatewayException;

    /**
     * Finishes an identity-provider login once the browser step of idpLoginStart is done. If
     * successful, this sets the username, roles and zones as login does, otherwise it throws.
     */
    public AuthenticatedUser idpLoginFinish(String projectName) throws GatewayException;

    /**
     * @return true if the Gateway reports its platform license as activated.
     */
    public boolean isPlatformLicensed();

    /**
     * Called when the user logs out from this specific project. This will end their session on the server for this
     * project and roll back to the global context.
     */
    public void logout();


    /**
     * Returns the connection mode, which toggles http and https.
     */
    public int getConnectionMode();

    /**
     * Sets the connection mode, which toggles http and https.
     */
    public void setConnectionMode(int mode);

    /**
     * @return true if successfully connected to a gateway.
     */
    public boolean isConnected();

    /**
     * @return true if the connection is still reachable, but we have not established a local session yet, this is a
     * half-way connected state
     */
    public boolean isConnectionUp();

    /**
     * @return true if the current session is valid.
     */
    public boolean isSessionValid();

    //******************************************************************************************************************
    // ***
    // *** Listener Registration
    // ***
    //******************************************************************************************************************

    public void addPushNotificationListener(PushNotificationListener listener);

    /**
     * Adds a listener whose notifications carry their message as bytes, which the deserializer
     * turns into the listener's message type.
     */
    public <T> void addPushNotificationListener(PushNotificationListener<T> listener,
                                                PushNotificationDeserializer<T> deserializer);

    /**
     * Each add/remove pair below should be given the same listener instance.
     */
    public void removePushNotificationListener(PushNotificationListener listener);

    /**
     * Removes all listeners that are of a certain type or subtype.
     */
    public void removePushNotificationListeners(Class<?> listenerType);

    /**
     * Listens for changes to all properties of the connection.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Listens only for changes to the named property.
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener listener);

    public void removePropertyChangeListener(String property, PropertyChangeListener listener);

    /**
     * Adds a connection listener.
     *
     * @param listener ConnectionListener that will be triggered when connection status changes.
     */
    public void addConnectionListener(ConnectionListener listener);

    /**
     * Removes a connection listener.
     *
     * @param listener ConnectionListener that will be removed from the ConnectionListeners list
     */
    public void removeConnectionListener(ConnectionListener listener);

    /**
     * @return the name of the currently active project, useful for naming a connection window.
     */
    public String getProjectName();

    /**
     * @return the name of the current user.
     */
    public String getUsername();

    /**
     * @return a copy of the parameters used during the user's initial challenge.
     */
    public AuthChallenge getAuthChallenge();

    /**
     * @return the security levels the current user has, including user-based roles.
     */
    public List<String> getRoles();

    /**
     * @return the security zones the current user has.
     */
    public List<String> getSecurityZones();

    /**
     * @return The connect timeout being used.
     */
    public int getConnectTimeout();

    /**
     * Sets the connect timeout, in ms.
     * @param connectTimeout The new connect timeout, in ms.
     */
    public void setConnectTimeout(int connectTimeout);

    /**
     * @return The socket timeout being used.
     */
    public int getSocketTimeout();

    /**
     * Sets the socket timeout, in ms.
     * @param socketTimeout The new socket timeout, in ms.
     */
    public void setSocketTimeout(int socketTimeout);

    /**
     * @return The OPC browse timeout being used.
     */
    public int getOpcBrowseTimeout();

    /**
     * Sets the OPC browse timeout, in ms.
     * @param opcBrowseTimeout The new timeout, in ms.
     */
    public void setOpcBrowseTimeout(int opcBrowseTimeout);

    /**
     * @return The HTTP session concurrency being used.
     */
    public int getHttpConcurrency();

    /**
     * Sets the new concurrency of HTTP sessions used for doing RPC.
     * @param httpConcurrency The new HTTP concurrency.
     */
    public void setHttpConcurrency(int httpConcurrency);

    /**
     * Adds a ConnectionStatusListener to the connection
     */
    public void addConnectionStatusListener(ConnectionStatusListener listener);

    /**
     * Removes a ConnectionStatusListener from the connection
     */
    public void removeConnectionStatusListener(ConnectionStatusListener listener);

    /**
     * Triggers all listeners with the same current settings
     */
    public void triggerConnectionStatusListeners();

    /**
     * Requests the name of the project configured in the currently connected Edge Gateway.
     *
     * @return the name of the Edge Gateway's configured project.
     */
    public String getEdgeProjectName() throws GatewayException;

    /**
     * A proxy of an RPC interface (one annotated with
     * {@link com.garvozo.ignition.common.rpc.RpcInterface}): each call on it is invoked on the
     * Gateway of the current connection, with the socket timeout of that connection, and returns
     * what the Gateway function returned or throws what it threw.
     *
     * @param serializer   encodes the parameters and decodes the return value
     * @param moduleId     the id of the module that serves the interface ("ignition" for the
     *                     platform)
     * @param rpcInterface the RPC interface
     */
    static <T> T getRpcInterface(ClientRpcSerializer serializer, String moduleId, Class<T> rpcInterface) {
        return RpcInterfaceHandler.create(serializer, moduleId, rpcInterface, 0);
    }

    /**
     * As {@link #getRpcInterface(ClientRpcSerializer, String, Class)}, with a read timeout of its
     * own for every call, in milliseconds.
     */
    static <T> T getRpcInterface(ClientRpcSerializer serializer, String moduleId, Class<T> rpcInterface,
                                 int timeoutMillis) {
        return RpcInterfaceHandler.create(serializer, moduleId, rpcInterface, timeoutMillis);
    }
}
