/*
 * Maintains a client's link to a Gateway. It finds an address that answers a handshake, tracks the
 * connected, connection-up, session-valid and logged-in flags, rebuilds the link when those fail,
 * and passes the Gateway's push notifications to registered listeners. connect builds a
 * single-thread scheduler that runs a monitor once a second. Failures reported through
 * notifyGatewayException clear connectionUp or sessionValid, and those setters schedule a
 * reconnect task that calls fishForAliveServer each second until the state is whole again. When
 * the Gateway reports a master or backup role, setGatewayNodeRole starts two more schedulers that
 * ping the last-known master and backup and search their candidate address lists. Subclasses
 * supply the scope and the Gateway calls for the handshake, login and logout.
 */
package com.garvozo.ignition.client.gateway_interface;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.client.gateway_interface.enums.redundancy.NodeRole;
import com.garvozo.ignition.client.gateway_interface.enums.redundancy.ProjectState;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchManifest;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.messages.LoginResult;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.messages.HandshakeExchange;
import com.garvozo.ignition.common.messages.HandshakeResponse;
import com.garvozo.ignition.common.model.ScopeVersionHash;
import com.garvozo.ignition.common.rpc.PushNotificationDeserializer;
import com.garvozo.ignition.common.rpc.impl.PushNotificationRpc;
import com.garvozo.ignition.common.rpc.proto.gen.WebsocketProtoMessage;
import java.nio.ByteBuffer;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.LoggerEx;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Abstract base for a Gateway connection. Subclasses provide getScope, handshake, the login and
 * logout calls, and the reactions to a version mismatch and to an identity-provider session that
 * cannot be resumed. The class is its own push-notification listener and exception monitor:
 * setGatewayInterface registers it on each interface it uses, so that interface's failures and
 * notifications come back here.
 */
public abstract class AbstractGatewayConnection implements GatewayConstants, GatewayConnection, PushNotificationListener<PushNotification>, GatewayInterface.GatewayExceptionMonitor {

    /**
     * The address of the interface in use. setGatewayInterface copies it from each new interface
     * and fires "gatewayAddress". The independent path of fishForAliveServer can move it to the
     * Gateway's public address. It is null until the first interface is set.
     */
    protected HttpURL currentAddress = null;


    /**
     * Handed to every interface in setGatewayInterface and sent to the Gateway over the
     * notification socket. setConnectionMode is the only place it changes after construction.
     */
    private int connectionMode = 3;
    /**
     * The interface every Gateway call goes through. Replace it only through setGatewayInterface,
     * which moves the exception monitor and the notification hook from the old interface to the
     * new one.
     */
    private GatewayInterface gatewayInterface;

    /**
     * The logger is named after GatewayConnectionManager, so this class's entries appear under
     * that category.
     */
    protected Logger log = Logger.getLogger(GatewayConnectionManager.class);

    /**
     * logout replaces this object, so a property listener added before a logout gets that logout's
     * events and then nothing more.
     */
    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Holds both PushNotificationListener and ConnectionListener entries, each stored under its
     * class key. The fire methods walk the pairs and pick the entries by key.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Created in connect and shared by the monitor task, the reconnect task, notification
     * delivery, pending-notification pulls and locale handshakes. All of these run one at a time
     * on its single thread.
     */
    private ScheduledExecutorService executor;
    /**
     * These two schedulers exist only after setGatewayNodeRole has seen a master or backup role.
     * Each redundant role it records replaces them.
     */
    private ScheduledExecutorService redundancyExecutor;
    private ScheduledExecutorService periodicAddressExecutor;
    /**
     * Non-null while a reconnect task is scheduled. Start and stop both synchronize on executor
     * before they read or write it.
     */
    private ScheduledFuture<?> reconnectTask;

    /**
     * Sets the static sslInit flag the first time it is called. Later calls find the flag set and
     * do nothing.
     */
    private static void initSsl() {
        if (!sslInit) {
            sslInit = true;
        }
    }

    /**
     * The connect, socket, OPC browse and HTTP concurrency settings are passed to every new
     * GatewayInterface. While connected, the setters also push them to the current interface.
     */
    protected int connectTimeout = 10000;

    protected int socketTimeout = 60000;
    protected int opcBrowseTimeout = 2 * 60000;
    protected int httpConcurrency = 0;
    /**
     * connected covers the span from connect to disconnect or a version mismatch. connectionUp is
     * the last reachability result. sessionValid is whether the login is still accepted. loggedIn
     * is whether a login is held at all. The reconnect task reads all four to decide when to stop.
     */
    private boolean connected = false;
    private boolean connectionUp = false;
    private boolean sessionValid = false;
    private boolean loggedIn = false;
    private String username;


    /**
     * Logs and sets the static SSL flag. The per-interface SSL switch is set separately by each
     * caller.
     */
    private void enableSsl() {
        log.info("SSL enabled.");
        initSsl();
    }

    /**
     * The challenge of the last credential login, which tryToLogin replays after a lost session.
     * updateLoginState overwrites it on every login-state change, so an identity-provider login or
     * a logout leaves it null.
     */
    private AuthChallenge storedAuthChallenge;
    /**
     * Copies taken from the logged-in user, or null when logged out. The getters turn null into an
     * empty list.
     */
    private List<String> roles = null;
    private List<String> zones = null;

    /**
     * Set through setProjectName. A challenge re-login passes this field directly, while a token
     * re-login goes through getProjectName, which subclasses can redirect by overriding
     * getProjectNameInternal.
     */
    private String projectName;

    /**
     * Shared by every instance, because initSsl is static.
     */
    private static boolean sslInit = false;

    /* ---------------------------------------------- Member Variables for Redundancy ---------------------------------------------- */
    public static final String REDUNDANT_MASTER = NodeRole.Master.toString(Locale.getDefault());
    /**
     * The role strings are NodeRole rendered in the default locale. updateGatewayMetaInfo renders
     * the handshake's role the same way, so the equality checks against gatewayNodeRole compare
     * like with like. An independent or unknown role (empty or null) matches neither string.
     */
    public static final String REDUNDANT_BACKUP = NodeRole.Backup.toString(Locale.getDefault());
    public static final String INDEPENDENT = "";
    /**
     * These are bundle keys, not display text. fireConnectionEvent looks them up through
     * BundleUtil and, for the keys with a placeholder, formats the Gateway address into the
     * result.
     */
    public static final String CONNECT_UNKNOWN = "GatewayConnectionManager.Unknown";
    public static final String CONNECTING = "GatewayConnectionManager.TestingWith";
    public static final String CONNECT_SUCCESS = "GatewayConnectionManager.TestSuccess";
    public static final String CONNECT_FAIL = "GatewayConnectionManager.TestFail";
    public static final String RELOGIN = "GatewayConnectionManager.ReLogin";
    public static final String NON_ACTIVE = "GatewayConnectionManager.NonActive";
    public static final String NEW_ADDRESSES = "GatewayConnectionManager.NewAddresses";
    public static final String NO_NEW_ADDRESSES = "GatewayConnectionManager.NoNewAddresses";
    public static final String GET_ADDRESSES_ERROR = "GatewayConnectionManager.GetAddressesError";

    /**
     * These status codes go to ConnectionStatusListener.updateStatus. fireConnectionEvent maps the
     * success, fail and connecting keys onto them, and any other key maps to
     * STATUS_CONNECT_UNKNOWN.
     */
    public static final int STATUS_CONNECT_UNKNOWN = -1;
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_CONNECT_FAIL = 2;

    //Gateway responded to ping but was not active
    public static final int STATUS_CONNECT_INACTIVE = 3;

    //Gateway responded to ping but versions/modules did not match
    public static final int STATUS_CONNECTED_INCOMPATIBLE = 4;

    public static final int STATUS_CONNECT_WARNING = 5;

    /**
     * The status of a non-redundant connection. fireConnectionEvent sets it when the address
     * matches neither the known master nor the known backup, and triggerConnectionStatusListeners
     * replays it.
     */
    private int connectionStatus = STATUS_CONNECT_UNKNOWN;

    /**
     * The independent address list. Its first entry becomes the starting interface, and
     * fishForAliveServer tries the rest in order when the current address fails.
     */
    protected List<HttpURL> gatewayAddresses;


    // Master
    private volatile GatewayInterface lastKnownMaster = null;
    /**
     * The master fields are written by the redundancy and address-checker threads and read by the
     * connection thread and callers, so each is volatile. The backup fields below follow the same
     * pattern.
     */
    private volatile Exception lastKnownMasterException = null;
    private volatile int masterConnectionStatus = STATUS_CONNECT_UNKNOWN;
    private volatile String masterProjectState = null;
    /**
     * Refilled in place (clear, then addAll) by updateMasterAddresses. AddressCheckerTask copies
     * it before searching, so the search works on a fixed list.
     */
    private volatile List<HttpURL> potentialMasterList = new ArrayList<>();

    // Backup
    private volatile GatewayInterface lastKnownBackup = null;
    private volatile Exception lastKnownBackupException = null;
    private volatile int backupConnectionStatus = STATUS_CONNECT_UNKNOWN;
    private volatile String backupProjectState = null;
    private volatile List<HttpURL> potentialBackupList = new ArrayList<>();
    /**
     * Static, so it is shared by every instance. It keeps the redundancy monitor's backup check
     * and updateBackupAddresses' removal of the backup from interleaving on lastKnownBackup.
     */
    private static final Object LAST_KNOWN_BACKUP_LOCK = new Object();
    /**
     * Maps the status codes to words for log text. STATUS_CONNECTING and STATUS_CONNECT_WARNING
     * have no entry, so a lookup for either returns null.
     */
    public static final Map<Integer, String> LOGGER_STATUS_LOOKUP = new HashMap<>();

    static {
        LOGGER_STATUS_LOOKUP.put(STATUS_CONNECT_UNKNOWN, "Unknown");
        LOGGER_STATUS_LOOKUP.put(STATUS_CONNECTED, "Connected");
        LOGGER_STATUS_LOOKUP.put(STATUS_CONNECT_FAIL, "Failed connection");
        LOGGER_STATUS_LOOKUP.put(STATUS_CONNECT_INACTIVE, "Inactive");
        LOGGER_STATUS_LOOKUP.put(STATUS_CONNECTED_INCOMPATIBLE, "Incompatible");
    }

    /**
     * Notified directly on whichever thread makes the change: the monitor, redundancy or
     * address-checker thread, or the caller.
     */
    private List<ConnectionStatusListener> statusListeners = new ArrayList<>();

    /**
     * This instance is shared among the gateway interfaces created by this connection.
     */
    protected ScopeVersionHash hash;

    /**
     * The local zone until updateGatewayMetaInfo reads the Gateway's zone from a handshake.
     */
    protected TimeZone gatewayTimeZone = TimeZone.getDefault();
    /**
     * Null until the first successful updateGatewayMetaInfo. Until then every role check treats
     * the connection as independent.
     */
    protected String gatewayNodeRole = null;

    /**
     * Receives the merged master and backup address list whenever either list changes, and is
     * probed by reflection in getPlatformEdition.
     */
    protected LaunchContext launchContext;

    /**
     * The shared resources of this connection when it was made from one; null when it was made
     * from a LaunchContext alone.
     */
    protected GatewayConnectionContext context;

    protected static final LoggerEx LOG = LoggerEx.newBuilder().build("GatewayConnection");

    /**
     * Guards state that subclasses replace while other threads read it.
     */
    protected final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * The deserializers of the listeners added with one.
     */
    private final Map<PushNotificationListener<?>, PushNotificationDeserializer<?>> deserializers = new ConcurrentHashMap<>();

    /**
     * The auth token of the last identity-provider or token login, for logging back in when the
     * session is lost; null after a login with credentials.
     */
    private volatile String authToken;

    /**
     * The locale this side runs in, which handshakes report to the Gateway.
     */
    private volatile Locale sessionLocale = Locale.getDefault();

    /**
     * The session's web socket (/system/dws), on which the Gateway pushes its notifications.
     */
    private volatile @Nullable Session notificationSocket;

    /**
     * Keeps the context as well as its launch context. openNotificationSocket needs the context's
     * web socket client, so a connection built from a LaunchContext alone never opens the
     * notification socket.
     */
    protected AbstractGatewayConnection(GatewayConnectionContext context) {
        this(context.launchContext());
        this.context = context;
    }

    /**
     * Builds the version hash the Gateway compares during handshakes, then registers the three
     * listeners that apply address pushes from the Gateway.
     */
    protected AbstractGatewayConnection(LaunchContext launchContext) {
        this.launchContext = launchContext;

        // Seeded with this connection's scope and the platform version. The module builds are
        // folded in below.
        ScopeVersionHash hash = new ScopeVersionHash(getScope(), BundleUtil.get().getPlatformVersion());

        // Modules whose name is empty are left out of the hash. A manifest that is null
        // contributes no modules.
        List<LaunchManifest.Module> modules = new ArrayList<>();
        if (launchContext.getLaunchManifest() != null) {
            for (LaunchManifest.Module module : launchContext.getLaunchManifest().getModules()) {
                if (!"".equals(module.getName())) {
                    modules.add(module);
                }
            }
        }

        // Sorting ignores case, so two sides with the same modules get the same hash whatever
        // order their manifests list them in. For example, manifest order "b", "A" is hashed as A,
        // then b.
        Collections.sort(modules, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        for (LaunchManifest.Module module : modules) {
            hash.update(module.getName(), module.getBuild());
        }

        this.hash = hash;

        // These listeners go through the same dispatch as outside listeners. The Gateway's address
        // updates therefore arrive on the connection thread, once connect has created it.
        addPushNotificationListener(new IndependentAddressNotificationListener());
        addPushNotificationListener(new MasterAddressNotificationListener());
        addPushNotificationListener(new BackupAddressNotificationListener());
    }


    /**
     * Preconditions: not already connected, and at least one URL. Each successful connect builds a
     * new scheduler.
     */
    @Override
    public synchronized void connect(List<HttpURL> gatewayURLs) {
        log.info("Initializing gateway connection with URLs: " + gatewayURLs.toString());

        if (isConnected()) {
            throw new IllegalStateException("Already connected.");
        }

        // Rejected before the scheduler exists, so a bad call leaves no thread behind.
        if (gatewayURLs.isEmpty()) {
            throw new IllegalArgumentException("No Gateway URL(s) specified");
        }

        // The single-thread scheduler for this connection's monitor, reconnect and delivery work.
        executor = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory("GatewayConnection", true));

        // Set before the first test because setConnectionUp starts the reconnect task only while
        // connected. A first test that fails therefore still leads to retries.
        setConnected(true);

        try {
            // The monitor is scheduled only once the first test has run without a version
            // mismatch. It starts one second after connect and then runs once a second.
            setIndependentAddressList(gatewayURLs, false);
            executor.scheduleWithFixedDelay(new GatewayMonitorTask(), 1, 1, TimeUnit.SECONDS);
        } catch (VersionMismatchException e) {
            onVersionMismatch();
            setConnected(false);
        }
    }


    /**
     * Expects connect to have created the executor. Stopping it first keeps the monitor and
     * reconnect tasks from reopening the link during teardown.
     */
    @Override
    public synchronized void disconnect() {
        log.info("Disconnecting");
        // shutdown stops the scheduled monitor and reconnect tasks from being run again.
        executor.shutdown();
        Session socket = notificationSocket;
        if (socket != null) {
            socket.close();
        }

        if (redundancyExecutor != null) {
            redundancyExecutor.shutdown();
        }
        if (periodicAddressExecutor != null) {
            periodicAddressExecutor.shutdown();
        }

        // The Gateway logout is sent only while every flag says the session is still usable.
        // Otherwise only the local state is cleared below.
        if (isConnected() && isConnectionUp() && isLoggedIn() && isSessionValid()) {
            logout();
        }

        // The local flags are cleared after the logout call. connected is false by the time
        // updateLoginState marks the session invalid, so no reconnect starts here.
        setConnected(false);
        setConnectionUp(false);
        setGatewayInterface(null);
        updateLoginState(false, null, null);
    }


    /**
     * Needs a non-empty list, because its first entry becomes the interface. Version mismatches
     * from the alive-server search propagate to the caller.
     */
    protected void setIndependentAddressList(List<HttpURL> addresses, boolean reLogin) throws VersionMismatchException {
        gatewayAddresses = addresses;

        HttpURL addr = addresses.get(0);
        setGatewayInterface(newGatewayInterface(addr));

        fishForAliveServer(reLogin);
    }


    /**
     * Every call makes a fresh interface that shares this connection's hash, so a version hash
     * computed once serves all of them. Subclasses may override to build their own type.
     */
    protected GatewayInterface newGatewayInterface(HttpURL addr) {
        return new GatewayInterface(hash, addr, addr.isSsl(), connectTimeout, socketTimeout, httpConcurrency, opcBrowseTimeout);
    }


    /**
     * Returns the scope of this connection, used for the version hash.
     */
    protected abstract int getScope();


    /**
     * The last lists applied, used to skip a Gateway push that repeats the same addresses.
     */
    private List<HttpURL> lastMasterProcessedList = null;
    private List<HttpURL> lastBackupProcessedList = null;


    /**
     * Refills the master candidates, logs any address that is also a backup candidate, asks the
     * checker thread to find a live master, and caches master plus backup addresses in the launch
     * context. periodicAddressExecutor must already exist, which setGatewayNodeRole ensures once a
     * redundant role is seen.
     */
    public synchronized void updateMasterAddresses(List<HttpURL> list) {
        // && binds tighter than ||. A changed non-null list is processed, and so is any list while
        // no master is known. For example, the same list received twice with a master known is
        // skipped the second time, but it is rerun while the master is still null.
        if (list != null && !list.equals(lastMasterProcessedList) || lastKnownMaster == null) {
            log.info("Received new list of master addresses: " + list);
            lastMasterProcessedList = list;
            List<HttpURL> allAddresses = new ArrayList<>();
            // The list is refilled rather than replaced because it is a volatile field other
            // threads read. The checker task copies it before use.
            potentialMasterList.clear();
            potentialMasterList.addAll(list);
            allAddresses.addAll(potentialMasterList);
            allAddresses.addAll(potentialBackupList);

            for (HttpURL url : list) {
                if (potentialBackupList != null && potentialBackupList.contains(url)) {
                    log.error(String.format("Address %s is in the Redundancy Http Addresses list in both the master and the backup! This is an illegal configuration.", url.toString()));
                }
            }

            // Only the master search is queued here. The periodic AddressCheckerTask covers both
            // roles every ten seconds anyway.
            periodicAddressExecutor.submit(new AddressCheckerTask(REDUNDANT_MASTER));
            launchContext.updateGatewayAddressListCache(GatewayConnectionManager.toGatewayAddressList(allAddresses));
        }
    }


    /**
     * Unlike the master version, this runs only for a changed non-null list. A repeat is skipped
     * even when no backup is known.
     */
    public synchronized void updateBackupAddresses(List<HttpURL> list) {
        // With lastBackupProcessedList initially null, the first non-null list always counts as
        // changed, including an empty one.
        if (list != null && !list.equals(lastBackupProcessedList)) {
            log.info("Received new list of backup addresses: " + list);
            lastBackupProcessedList = list;

            List<HttpURL> allAddresses = new ArrayList<>();
            allAddresses.addAll(potentialMasterList);
            potentialBackupList.clear();
            potentialBackupList.addAll(list);
            allAddresses.addAll(potentialBackupList);

            for (HttpURL url : list) {
                if (potentialMasterList != null && potentialMasterList.contains(url)) {
                    log.error(String.format("Address %s is in the Redundancy Http Addresses list in both the master and the backup! This is an illegal configuration.", url.toString()));
                }
            }
            // An empty list removes the known backup instead of scheduling an AddressCheckerTask for it.
            if (list.isEmpty() && lastKnownBackup != null) {
                // Held so that the redundancy monitor cannot ping the backup while it is being
                // cleared.
                synchronized (LAST_KNOWN_BACKUP_LOCK) {
                    log.info("Received backup address was empty, the currently configured backup Gateway will be removed");
                    // The CONNECT_UNKNOWN text is formatted with the backup role string here,
                    // where fireConnectionEvent would use an address.
                    String message = String.format(BundleUtil.get().getString(CONNECT_UNKNOWN), REDUNDANT_BACKUP);
                    fireConnectionEvent(message);
                    for (ConnectionStatusListener listener : statusListeners) {
                        listener.updatePingTime(REDUNDANT_BACKUP, Double.NaN);
                        listener.updateStatus(null, REDUNDANT_BACKUP, STATUS_CONNECT_UNKNOWN, backupProjectState, null);
                    }
                    lastKnownBackup = null;
                }
            } else {
                periodicAddressExecutor.submit(new AddressCheckerTask(REDUNDANT_BACKUP));
            }
            //Always update launchContext cache with all addresses (both master and backup)
            launchContext.updateGatewayAddressListCache(GatewayConnectionManager.toGatewayAddressList(allAddresses));
        }
    }


    /**
     * Reports one address's test result. Success maps to CONNECT_SUCCESS. A failure maps to
     * CONNECT_FAIL, with the ping exception's message appended when there is one.
     * fireConnectionEvent turns the key into a status for the matching role.
     */
    private void fireCommTestResult(HttpURL addr, boolean success, Exception pingEx) {
        if (success) {
            fireConnectionEvent(CONNECT_SUCCESS, addr, true);
        } else if (pingEx != null) {
            fireConnectionEvent(CONNECT_FAIL, addr, pingEx, true);
        } else {
            fireConnectionEvent(CONNECT_FAIL, addr, true);
        }
    }


    /**
     * The Gateway's answer to a handshake, which carries what the gateway functions of the older
     * XML protocol returned (time zone, node role, project state, addresses); the Gateway answers
     * that protocol with 309 only. A version mismatch throws code 309, any other error 600.
     */
    private HandshakeResponse.Success handshakeSuccess(GatewayInterface gi) throws GatewayException {
        // Every call exchanges a new handshake. Callers that need two fields, such as
        // updateGatewayMetaInfo, make two exchanges.
        HandshakeResponse response = handshake(gi).response();
        if (response.isSuccess()) {
            return response.getAsSuccess();
        }
        HandshakeResponse.Error error = response.getAsError();
        // A VersionMismatch error code becomes 309, and any other error code becomes 600. The
        // message falls back to the error code's name when the Gateway sent none.
        throw new GatewayException(error.getCode() == HandshakeResponse.Error.Code.VersionMismatch ? 309 : 600,
            error.getMessage().orElse(error.getCode().name()));
    }

    /** A ping through the handshake, in the older ping's codes: 1 answered, 309 or 600. */
    private int ping(GatewayInterface gi) {
        // Returns 1 on success, otherwise the error code of the GatewayException, which the
        // handshake mapping above sets to 309 or 600.
        try {
            handshakeSuccess(gi);
            return 1;
        } catch (GatewayException e) {
            return e.getErrorCode();
        }
    }

    /**
     * Returns true only when the ping answers 1. It throws VersionMismatchException on 309, and
     * that exception leaves fishForAliveServer for connect or the reconnect task to handle.
     */
    private boolean testComm(GatewayInterface gi) throws VersionMismatchException {
        // Test it.
        int retCode = ping(gi);
        // Setting the system property debug.throwversionmismatch to "true" forces the mismatch
        // path after every ping.
        if ("true".equals(System.getProperty("debug.throwversionmismatch", "false"))) {
            throw new VersionMismatchException();
        }
        // On 443 the interface is switched to SSL and pinged once more, and the second answer
        // decides. On 320 a non-active event names the address and the test fails without pinging
        // again.
        if (retCode == 443) {
            enableSsl();
            gi.setSSL(true);
            retCode = ping(gi);
        } else if (retCode == 320) {
            fireConnectionEvent(BundleUtil.get().getString(NON_ACTIVE, new Object[]{toString(gi.getGatewayAddress())}));
            return false;
        } else if (retCode == 309) {
            throw new VersionMismatchException();
        }

        return (retCode == 1);
    }


    /**
     * Maps one ping into a status code, and optionally reports the round trip in milliseconds as
     * the node's ping time. For example, a ping answered in 40 ms reports 40.0, and a failed one
     * reports NaN.
     */
    private int testRedundantNode(String nodeRole, GatewayInterface gi, boolean reportPing) {
        int returnStatus = STATUS_CONNECT_UNKNOWN;
        int retCode;
        long startTime = Calendar.getInstance().getTimeInMillis();

        retCode = ping(gi);
        long endTime = Calendar.getInstance().getTimeInMillis();
        // After a 443 the clock restarts, so the reported time covers only the SSL retry.
        if (retCode == 443) {
            initSsl();
            gi.setSSL(true);
            startTime = Calendar.getInstance().getTimeInMillis();
            retCode = ping(gi);
            endTime = Calendar.getInstance().getTimeInMillis();
        }

        // Wall-clock difference of two millisecond readings, so a clock step during the ping shows
        // up in the reported time.
        long totalTime = endTime - startTime;

        if (retCode == 1) {
            returnStatus = STATUS_CONNECTED;
        } else if (retCode == 309) {
            log.trace(String.format("Ping reported node incompatibility. %s returned status %d for node role %s", gi.getGatewayAddress().toString(), retCode, nodeRole));
            returnStatus = STATUS_CONNECTED_INCOMPATIBLE;
        } else if (retCode == 320) {
            log.trace(String.format("Ping reported node is inactive. %s returned status %d for node role %s", gi.getGatewayAddress().toString(), retCode, nodeRole));
            returnStatus = STATUS_CONNECT_INACTIVE;
        } else {
            log.debug(String.format("Ping fail! %s returned status %d for node role %s", gi.getGatewayAddress().toString(), retCode, nodeRole));
            returnStatus = STATUS_CONNECT_FAIL;
        }

        // Candidate searches pass false here, so listeners see latency only for the last-known
        // master and backup that the redundancy monitor pings.
        if (reportPing) {
            if (returnStatus != STATUS_CONNECT_FAIL) {
                for (ConnectionStatusListener listener : statusListeners) {
                    listener.updatePingTime(nodeRole, (double) totalTime);
                }
            } else {
                for (ConnectionStatusListener listener : statusListeners) {
                    listener.updatePingTime(nodeRole, Double.NaN);
                }
            }
        }
        return returnStatus;
    }


    /**
     * Returns the project state from a handshake as localized text. A 309 becomes Incompatible and
     * any other GatewayException becomes Unknown, so listeners get a state even when the question
     * fails.
     */
    private String testRedundantProjectState(GatewayInterface gi) {
        String projectState = "";
        try {
            projectState = handshakeSuccess(gi).getProjectState().toString(Locale.getDefault());
        } catch (GatewayException e) {
            if (309 == e.getErrorCode()) {
                log.debug(String.format("Gateway %s has reported a version mismatch when attempting to check project state", gi.getGatewayAddress().getAddress()));
                projectState = ProjectState.Incompatible.toString(Locale.getDefault());
            } else {
                log.debug("Could not invoke GatewayAddresses.getProjectState", e);
                projectState = ProjectState.Unknown.toString(Locale.getDefault());
            }
        }
        return projectState;
    }


    /**
     * Picks the interface to use and sets connectionUp from the result. In a redundant setup it
     * trusts the statuses the redundancy monitor keeps instead of pinging. Independently it tests
     * the current address, the Gateway's public address, then the rest of the list. Once logged in
     * it also checks the session. Synchronized with connect, disconnect, logout and the address
     * updates.
     */
    protected synchronized void fishForAliveServer(boolean reLogin) throws VersionMismatchException {
        GatewayInterface testGI = null;
        boolean commSuccess = false;

        log.debug("Running fishForAliveServer()");

        // If we're redundant, try the master.
        String gatewayRole = getGatewayNodeRole();
        // The role is the one last read from the Gateway. A connection that has never finished
        // updateGatewayMetaInfo takes the independent path.
        if (REDUNDANT_MASTER.equals(gatewayRole) || REDUNDANT_BACKUP.equals(gatewayRole)) {
            // Master first: a connected or incompatible master is chosen without a fresh ping,
            // relying on the redundancy monitor's status for it.
            if (masterConnectionStatus == STATUS_CONNECTED || masterConnectionStatus == STATUS_CONNECTED_INCOMPATIBLE) {
                log.debug(String.format("Switching to master node: Gateway node role=%s, masterConnectionStatus=%d, backupConnectionStatus=%d", gatewayRole, masterConnectionStatus, backupConnectionStatus));
                testGI = lastKnownMaster;
                commSuccess = true;
                fireCommTestResult(lastKnownMaster.getGatewayAddress(), commSuccess, null);
            }
            // Have a backup, but we're not connected to the master
            else if (backupConnectionStatus == STATUS_CONNECTED || backupConnectionStatus == STATUS_CONNECTED_INCOMPATIBLE) {
                GatewayInterface backup = lastKnownBackup;
                // The backup is used only when getScope returns 4 and a backup is known. Otherwise
                // commSuccess stays false and the connection is marked down.
                if (4 == getScope() && backup != null) {
                    log.debug(String.format("Switching to backup node: Gateway node role=%s, masterConnectionStatus=%d, backupConnectionStatus=%d", gatewayRole, masterConnectionStatus, backupConnectionStatus));
                    testGI = backup;
                    commSuccess = true;
                    fireCommTestResult(backup.getGatewayAddress(), commSuccess, null);
                }
            }
            // Don't have the master and backup yet
            else if (gatewayInterface != null && (lastKnownMaster == null || lastKnownBackup == null)) {
                updateMasterBackupCandidates();
            }
        } else {  // Independent mode
            // Before the Gateway's role is known, this path also serves a redundant Gateway.
            log.debug("Client is running in Independent mode");
            testGI = gatewayInterface;
            // A version mismatch here propagates out of the method.
            commSuccess = testComm(testGI);

            if (commSuccess && !currentAddress.equals(testGI.getGatewayAddress())) {
                currentAddress = testGI.getGatewayAddress();
            }

            if (commSuccess) {
                // Immediately get the address it wants us to use.
                try {
                    // an independent node's own address stands in the master slot; none when auto-detected
                    HandshakeResponse.Success handshake = handshakeSuccess(testGI);
                    // For example, if the Gateway names X while Y is in use, X is tested and taken
                    // only if it answers. A mismatch or any other error on X is caught below and
                    // only logged, so the result for Y stands.
                    HttpURL publicHttpAddress = handshake.isAutoDetectPublicAddress() ? null : handshake.getMasterAddress().orElse(null);
                    if (publicHttpAddress != null && !publicHttpAddress.equals(currentAddress)) {
                        GatewayInterface testPublic;
                        testPublic = newGatewayInterface(publicHttpAddress);
                        // Only a public address that answers replaces the current one.
                        boolean publicCommSuccess = testComm(testPublic);
                        if (publicCommSuccess) {
                            currentAddress = publicHttpAddress;
                            testGI = testPublic;
                        }
                    }
                } catch (Exception ex) {
                    log.warn("Error while trying to get Gateway Public HTTP Address", ex);
                }
            }
            // The result for the current address is reported before the fallback scan, together
            // with the tested interface's last ping exception.
            fireCommTestResult(currentAddress, commSuccess, testGI.getLastPingException());

            // The scan stops at the first address that answers. Each failure is reported, and a
            // version mismatch on any address ends the whole search.
            for (int i = 0; i < gatewayAddresses.size() && !commSuccess; i++) {
                HttpURL testAddress = gatewayAddresses.get(i);

                // Don't retest the current address.
                if (!testAddress.equals(currentAddress)) {
                    testGI = newGatewayInterface(testAddress);
                    commSuccess = testComm(testGI);
                    fireCommTestResult(testAddress, commSuccess, testGI.getLastPingException());
                }
            }
        }

        // Compares references, so the interface is replaced only when a different object won the
        // test.
        if (commSuccess && testGI != gatewayInterface) {
            // We'd like to switch to a new GatewayInterface
            setGatewayInterface(testGI);
        }

        // Marking the link down while connected starts the reconnect task. Marking it up does not
        // stop that task, which stops itself once isValid holds.
        setConnectionUp(commSuccess);

        // Reachability alone is not enough once logged in. An authenticated handshake checks the
        // session. If reLogin is set and the check fails, the stored challenge is replayed.
        // Otherwise the ping result becomes the session state.
        if (commSuccess && isLoggedIn()) {
            // the handshake tells whether the session header names a live session (the older
            // protocol's ping is answered with 309 only)
            boolean loginVerified;
            // This is a fresh handshake after the reachability test. An error counts as a lost
            // session.
            try {
                loginVerified = handshakeSuccess(testGI).isAuthorized();
            } catch (GatewayException e) {
                loginVerified = false;
            }
            // Without reLogin the check result becomes sessionValid, and a false result while
            // logged in starts the reconnect task. The result of tryToLogin is not used here: a
            // success sets sessionValid through updateLoginState, and a failure leaves it
            // unchanged.
            if (!loginVerified && reLogin) {
                fireConnectionEvent(BundleUtil.get().getString(RELOGIN));
                tryToLogin();
            } else {
                setSessionValid(loginVerified);
            }
        }
    }


    /**
     * Replays the stored challenge when there is one. Otherwise it uses the auth token when one is
     * held, and with neither it returns false without calling the Gateway.
     */
    private boolean tryToLogin() {
        try {
            // A null challenge after a token or identity-provider login sends the re-login through
            // the token.
            if (storedAuthChallenge == null) {
                return authToken != null && tryToLoginWithToken();
            }

            // This sets the session valid variable, so all observers should update
            // their states when this returns.
            login(projectName, storedAuthChallenge);
            return true;
        } catch (GatewayException ge) {
            // Couldn't login.
            log.debug("Unable to automatically re-login.", ge);
            return false;
        }
    }

    /**
     * Logs back in with the auth token of the last identity-provider login. A token the Gateway
     * refuses means the session cannot be resumed without the user, which the subclass handles.
     */
    private boolean tryToLoginWithToken() {
        // The token in the result replaces the one sent, so the next re-login uses the newer
        // token. A connection-related failure (600 or 320) keeps the token for a later try. Any
        // other failure drops it and calls the subclass hook, so later tries return false without
        // calling the Gateway.
        try {
            LoginResult result = tokenLogin(gatewayInterface, authToken, getProjectName());
            authToken = result.secret();
            updateLoginState(true, result.user(), null);
            updateGatewayMetaInfo();
            return true;
        } catch (GatewayException ge) {
            log.debug("Unable to automatically re-login with the auth token.", ge);
            // Only 600 and 320 count as connection-related, so a refused token, for example, is
            // treated as final.
            if (!isConnectionRelated(ge)) {
                authToken = null;
                onUnrecoverableIdpAuthSession();
            }
            return false;
        }
    }

    /**
     * Called when the Gateway reports a version mismatch: from connect, from the reconnect task,
     * from notifyGatewayException on 309, and from the handshake updateLocale sends.
     */
    protected abstract void onVersionMismatch();

    /**
     * Called when the session of an identity-provider login is lost and the Gateway refuses to
     * resume it, so the user has to log in again.
     */
    protected abstract void onUnrecoverableIdpAuthSession();

    /**
     * Swaps the active interface and carries this connection's settings onto it. The old interface
     * loses its hooks first, so it can no longer report exceptions or notifications here. Its
     * route client is stopped only when a different interface replaces it. Passing null clears the
     * interface but keeps currentAddress.
     */
    protected void setGatewayInterface(GatewayInterface gi) {
        // Detaching before the swap keeps a late failure on the old interface from being reported
        // as a failure of the new one.
        if (gatewayInterface != null) {
            gatewayInterface.setGatewayExceptionMonitor(null);
            gatewayInterface.setPushNotificationListener(null);
            // Setting the same interface again keeps its route client running.
            if (gatewayInterface != gi) {
                gatewayInterface.stopRouteClient();
            }
        }

        // Kept so the "gatewayAddress" event carries the previous address. PropertyChangeSupport
        // fires nothing when the old and new addresses are equal and non-null.
        HttpURL oldAddress = currentAddress;

        gatewayInterface = gi;

        // An SSL address forces the interface's SSL flag on. The session locale is copied so that
        // this interface's handshakes report it.
        if (gi != null) {
            currentAddress = gi.getGatewayAddress();

            if (currentAddress.isSsl()) {
                enableSsl();
                gi.setSSL(true);
            }

            gi.setConnectionMode(connectionMode);

            gi.setGatewayExceptionMonitor(this);
            gi.setPushNotificationListener(this);
            gi.setSessionLocale(sessionLocale);
        }

        // Fired even when gi is null, in which case the old and new values are the same
        // currentAddress.
        changeSupport.firePropertyChange("gatewayAddress", oldAddress, currentAddress);
    }


    /**
     * Runs only when the link is up and the session is valid. The time zone and the role come from
     * separate handshakes, and each failure is only logged, so one can update while the other
     * fails.
     */
    public void updateGatewayMetaInfo() {
        if (isConnected() && isConnectionUp() && isSessionValid()) {
            try {
                // A zone id that TimeZone does not recognise yields GMT, since that is what
                // TimeZone.getTimeZone returns for an unknown id.
                String tzId = handshakeSuccess(gatewayInterface).getTimeZoneId();
                setGatewayTimeZone(TimeZone.getTimeZone(tzId));
            } catch (Exception ex) {
                log.error("Error updating Gateway Time Zone.", ex);
            }
            try {
                String role = handshakeSuccess(gatewayInterface).getNodeRole().toString(Locale.getDefault());
                setGatewayNodeRole(role);
            } catch (Exception ex) {
                log.error("Error updating Gateway Node Role.", ex);
            }

            // Update the lastknown list.
            if (REDUNDANT_MASTER.equals(getGatewayNodeRole())) {
                // The role is set before the candidates are refreshed. setGatewayNodeRole creates
                // periodicAddressExecutor, which the address updates submit their search to.
                lastKnownMaster = gatewayInterface;
                masterConnectionStatus = STATUS_CONNECTED;
                updateMasterBackupCandidates();
            } else if (REDUNDANT_BACKUP.equals(getGatewayNodeRole())) {
                lastKnownBackup = gatewayInterface;
                backupConnectionStatus = STATUS_CONNECTED;
                updateMasterBackupCandidates();
            }
        }
    }


    /**
     * The handshake carries at most one master and one backup address, so each list has one entry
     * or is empty. An empty backup list removes a known backup. An empty master list is still
     * processed while no master is known.
     */
    private void updateMasterBackupCandidates() {
        try {
            // The two halves are tried separately, so a failure reading the master address still
            // lets the backup list update.
            HttpURL newMasterList = handshakeSuccess(gatewayInterface).getMasterAddress().orElse(null);
            updateMasterAddresses(newMasterList == null ? List.of() : List.of(newMasterList));
        } catch (Exception ex) {
            log.error("Error while trying to get Gateway Master list.", ex);
        }
        // A second handshake, separate from the one for the master address.
        try {
            HttpURL newBackupList = handshakeSuccess(gatewayInterface).getBackupAddress().orElse(null);
            updateBackupAddresses(newBackupList == null ? List.of() : List.of(newBackupList));
        } catch (Exception ex) {
            log.error("Error while trying to get Gateway Backup list.", ex);
        }
    }


    /**
     * Tests each candidate in order without reporting ping time, and stops at the first that
     * answers or reports inactive. If every candidate fails, the last-known node and its status
     * are left unchanged.
     */
    private void findLiveRedundantServer(String masterOrBackup, List<HttpURL> candidates) {
        log.trace(String.format("Live redundant server test running for %s", masterOrBackup));
        int commStatus;
        GatewayInterface testGI;
        HttpURL lastKnownMasterAddr = null;
        HttpURL lastKnownBackupAddr = null;

        // The addresses are captured once, so the comparisons below use the nodes known when the
        // search began.
        if (lastKnownMaster != null) {
            lastKnownMasterAddr = lastKnownMaster.getGatewayAddress();
        }
        if (lastKnownBackup != null) {
            lastKnownBackupAddr = lastKnownBackup.getGatewayAddress();
        }

        // For example, with master candidates [A, B], if A fails and B answers and is neither
        // known node, B becomes lastKnownMaster with status connected.
        for (HttpURL candidate : candidates) {
            testGI = newGatewayInterface(candidate);
            commStatus = testRedundantNode(masterOrBackup, testGI, false);

            // An answering candidate that already matches the known master or backup address
            // changes nothing but still ends the search.
            if (commStatus == STATUS_CONNECTED || commStatus == STATUS_CONNECTED_INCOMPATIBLE) {
                // If a master, set master
                if (REDUNDANT_MASTER.equals(masterOrBackup)) {
                    // This guard keeps one Gateway from holding both roles, and keeps a node
                    // already known in either role from being replaced by a fresh interface to
                    // itself.
                    if (!candidate.equals(lastKnownMasterAddr) && !candidate.equals(lastKnownBackupAddr)) {
                        lastKnownMaster = testGI;
                        masterConnectionStatus = commStatus;
                    }
                } else if (REDUNDANT_BACKUP.equals(masterOrBackup)) {
                    // If a backup, set backup.
                    if (!candidate.equals(lastKnownBackupAddr) && !candidate.equals(lastKnownMasterAddr)) {
                        lastKnownBackup = testGI;
                        backupConnectionStatus = commStatus;
                    }
                }
                break;

            } else if (commStatus == STATUS_CONNECT_INACTIVE) {
                // Set what is lastknown to the inactive candidate status, don't need to keep looking
                if (REDUNDANT_MASTER.equals(masterOrBackup)) {
                    // An inactive candidate is taken even if it is already known in the other
                    // role.
                    lastKnownMaster = testGI;
                    masterConnectionStatus = commStatus;
                } else if (REDUNDANT_BACKUP.equals(masterOrBackup)) {
                    lastKnownBackup = testGI;
                    backupConnectionStatus = commStatus;
                }
                break;
            }
        }
    }


    /**
     * Fires "gatewayTimeZone". TimeZone compares by value, so an unchanged zone fires nothing.
     */
    private void setGatewayTimeZone(TimeZone gatewayTimeZone) {
        TimeZone old = this.gatewayTimeZone;
        this.gatewayTimeZone = gatewayTimeZone;

        changeSupport.firePropertyChange("gatewayTimeZone", old, gatewayTimeZone);
    }


    /**
     * Records the role and tells every status listener. For a master or backup role it rebuilds
     * both redundancy schedulers: the monitor pings each second starting at once, and the address
     * checker searches every ten seconds starting at once. An independent role leaves any running
     * schedulers as they are.
     */
    private void setGatewayNodeRole(String gatewayNodeRole) {
        String old = this.gatewayNodeRole;
        this.gatewayNodeRole = gatewayNodeRole;

        // The first role set is not broadcast as a property change, only to the status listeners
        // below.
        if (old != null) {
            changeSupport.firePropertyChange("gatewayNodeRole", old, gatewayNodeRole);
        }

        for (ConnectionStatusListener listener : statusListeners) {
            listener.updateNodeRole(gatewayNodeRole);
        }

        // This runs on every updateGatewayMetaInfo, so each login with a redundant role replaces
        // both schedulers.
        if (REDUNDANT_MASTER.equals(gatewayNodeRole) || REDUNDANT_BACKUP.equals(gatewayNodeRole)) {
            if (redundancyExecutor != null) {
                redundancyExecutor.shutdown();
            }
            // The old scheduler is shut down first, so only one monitor runs per connection.
            redundancyExecutor = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("RedundancyMonitor"));
            redundancyExecutor.scheduleWithFixedDelay(new RedundancyMonitorTask(), 0, 1, TimeUnit.SECONDS);

            if (periodicAddressExecutor != null) {
                periodicAddressExecutor.shutdown();
            }
            // The no-argument task searches both the master and the backup candidates.
            periodicAddressExecutor = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("AddressCheckerTask"));
            periodicAddressExecutor.scheduleWithFixedDelay(new AddressCheckerTask(), 0, 10, TimeUnit.SECONDS);
        }
    }

    @Override
    public String getGatewayNodeRole() {
        return gatewayNodeRole;
    }


    /**
     * Keeps the result's secret as the auth token for a token re-login and returns the user. login
     * records the challenge itself.
     */
    protected AuthenticatedUser doLogin(
        GatewayInterface gatewayInterface,
        String projectName,
        AuthChallenge challenge) throws GatewayException {
        LoginResult result = authChallengeLogin(gatewayInterface, challenge, projectName);
        authToken = result.secret();
        return result.user();
    }

    /**
     * Logs in with the credentials of the challenge.
     */
    protected abstract LoginResult authChallengeLogin(GatewayInterface gatewayInterface, AuthChallenge challenge,
                                                      @Nullable String projectName) throws GatewayException;

    /**
     * Logs in with the auth token an earlier identity-provider login returned.
     */
    protected abstract LoginResult tokenLogin(GatewayInterface gatewayInterface, String encodedAuthToken,
                                              @Nullable String projectName) throws GatewayException;

    /**
     * Starts an identity-provider login; see {@link #idpLoginStart(String)}.
     */
    protected abstract @Nullable URI idpLoginStart(GatewayInterface gatewayInterface, String projectName)
        throws GatewayException;

    /**
     * Finishes an identity-provider login; see {@link #idpLoginFinish(String)}.
     */
    protected abstract LoginResult idpLoginFinish(GatewayInterface gatewayInterface, @Nullable String projectName)
        throws GatewayException;

    /**
     * Ends the session on the Gateway.
     */
    protected abstract void logout(GatewayInterface gatewayInterface);

    /**
     * Exchanges a handshake with the Gateway.
     */
    protected abstract HandshakeExchange handshake(GatewayInterface gatewayInterface);

    /**
     * How the Gateway wants users of this connection to authenticate.
     */
    public abstract AuthenticationStrategy getAuthenticationStrategy() throws Exception;

    /**
     * The project this side has open; by default the one set with setProjectName.
     */
    protected Optional<String> getProjectNameInternal() {
        return Optional.ofNullable(projectName);
    }

    /**
     * Starts an identity-provider login on the current interface. The subclass decides whether the
     * result is null.
     */
    @Override
    public @Nullable URI idpLoginStart(String projectName) throws GatewayException {
        return idpLoginStart(gatewayInterface, projectName);
    }

    /**
     * Keeps the returned token and records the user with no challenge, so a later lost session
     * re-logs in through tokenLogin. The Gateway metadata is then refreshed.
     */
    @Override
    public AuthenticatedUser idpLoginFinish(String projectName) throws GatewayException {
        LoginResult result = idpLoginFinish(gatewayInterface, projectName);
        // Stored before updateLoginState, so the token is already held when sessionValid turns
        // true.
        authToken = result.secret();

        updateLoginState(true, result.user(), null);
        updateGatewayMetaInfo();
        return result.user();
    }

    /**
     * Asks the Gateway whether its platform license is activated.
     */
    @Override
    public boolean isPlatformLicensed() {
        // Goes through the static platform RPC instance rather than this connection's interface.
        return PlatformRpcInstances.GATEWAY_INFO_RPC.isPlatformLicensed();
    }

    /**
     * Tells the Gateway the locale this side now runs in: later handshakes report it, and one is
     * made at once (off the calling thread) so the session takes it up.
     */
    public void updateLocale(Locale locale) {
        // Stored even with no interface, so the next setGatewayInterface passes it on.
        sessionLocale = locale;
        GatewayInterface gi = gatewayInterface;
        // Before any interface exists there is nothing to tell the Gateway yet.
        if (gi == null) {
            return;
        }

        gi.setSessionLocale(locale);
        // The executor exists only after connect. The handshake runs on it so the caller does not
        // wait, and only a version mismatch in the answer is acted on.
        if (isConnected()) {
            executor.execute(() -> {
                HandshakeResponse response = handshake(gi).response();
                if (!response.isSuccess()
                    && response.getAsError().getCode() == HandshakeResponse.Error.Code.VersionMismatch) {
                    onVersionMismatch();
                }
            });
        }
    }


    /**
     * doLogin runs before any state changes, so a refused login throws with the earlier login
     * state intact. Success records the user and challenge, marks the session valid and refreshes
     * the Gateway metadata.
     */
    @Override
    public AuthenticatedUser login(String projectName, AuthChallenge challenge) throws GatewayException {
        // The challenge is stored as given for automatic re-login. The current challenge types
        // (SimpleAuthChallenge and the others) are immutable and carry no encrypted form.
        AuthenticatedUser user = doLogin(gatewayInterface, projectName, challenge);

        log.debug(String.format("Logged in as [%s]", user.getUsername()));

        updateLoginState(true, user, challenge);
        updateGatewayMetaInfo();
        return user;
    }


    /**
     * The Gateway is told only when a usable session exists. The token, login state and property
     * listeners are cleared in every case.
     */
    @Override
    public synchronized void logout() {
        if (isLoggedIn() && isSessionValid() && isConnectionUp()) {
            logout(gatewayInterface);
        }
        // Cleared so that a later lost session does not log back in with the old token.
        authToken = null;

        // The logout events fire through the current listeners. Only after that is changeSupport
        // replaced, which drops those listeners.
        updateLoginState(false, null, null);

        // Reset the property change listeners.
        changeSupport = new PropertyChangeSupport(this);
    }


    /**
     * Records a login or logout and marks the session valid or invalid to match. loggedIn is set
     * before setSessionValid, so a logout does not start the reconnect task. Old values are
     * captured first so the events carry them.
     */
    private void updateLoginState(boolean loggedIn, AuthenticatedUser user, AuthChallenge challenge) {
        String oldUsername = username;
        // Arrays compare by identity, so the "roles" and "zones" events fire on every call unless
        // both old and new are null, even when the contents are the same.
        String oldRoles[] = (roles == null) ? null : roles.toArray(new String[roles.size()]);
        String oldZones[] = (zones == null) ? null : zones.toArray(new String[zones.size()]);

        // The challenge is overwritten too, so a token or identity-provider login clears the one a
        // credential login stored.
        this.loggedIn = loggedIn;
        username = user == null ? null : user.getUsername();
        storedAuthChallenge = challenge;
        roles = (user == null) ? null : new ArrayList<String>(user.getRoles());
        zones = (user != null && user.get(AuthenticatedUser.SecurityZones) != null)
            ? new ArrayList<String>((Collection<String>) user.get(AuthenticatedUser.SecurityZones)) : null;

        log.info(String.format("Updated login state. Logged in? %s, Username: %s, Roles: %s, Security Zones: %s", loggedIn, username, roles, zones));
        // A login marks the session valid, and a logout marks it invalid.
        setSessionValid(loggedIn);

        changeSupport.firePropertyChange("username", oldUsername, username);
        // Arrays are sent, not the lists, so listeners get copies they cannot use to change this
        // connection's roles.
        changeSupport.firePropertyChange("roles", oldRoles, roles == null ? null : roles.toArray(new String[roles.size()]));
        changeSupport.firePropertyChange("zones", oldZones, zones == null ? null : zones.toArray(new String[zones.size()]));
    }


    /**
     * Fires "connectionUp" when the value changes. On a drop while connected, it marks the current
     * role's node as failed so fishForAliveServer will not pick it on a stale status, then starts
     * the reconnect task.
     */
    protected synchronized void setConnectionUp(boolean connectionUp) {
        boolean oldVal = this.connectionUp;
        this.connectionUp = connectionUp;
        changeSupport.firePropertyChange("connectionUp", oldVal, connectionUp);
        log.trace("ConnectionUp=" + connectionUp);
        // Only a true-to-false change acts. Repeated false values do not restart anything.
        if (oldVal != connectionUp && isConnected() && !connectionUp) {
            String gatewayRole = getGatewayNodeRole();
            if (REDUNDANT_MASTER.equals(gatewayRole)) {
                masterConnectionStatus = STATUS_CONNECT_FAIL;
            } else if (REDUNDANT_BACKUP.equals(gatewayRole)) {
                backupConnectionStatus = STATUS_CONNECT_FAIL;
            }
            startReconnectThread();
        }
    }


    /**
     * Schedules GatewayReconnectTask on the connection's scheduler, at once and then every second,
     * unless one is already scheduled. It shares the monitor's single thread.
     */
    private void startReconnectThread() {
        synchronized (executor) {
            // Locking on executor pairs this check with stop, so a start and a stop cannot
            // interleave.
            if (reconnectTask == null || reconnectTask.isCancelled()) {
                log.info("Starting reconnect thread.");
                reconnectTask = executor.scheduleWithFixedDelay(
                    new GatewayReconnectTask(), 0, 1, TimeUnit.SECONDS);
            }
        }
    }


    /**
     * Retries the connection each second until isValid holds. A version mismatch ends everything:
     * listeners are told, the subclass hook runs, the connection is disconnected and the task
     * cancelled. Other exceptions are reported and the next run tries again.
     */
    private class GatewayReconnectTask implements Runnable {
        @Override
        public void run() {
            // The check comes first so a link repaired since the last run stops the task without
            // another test.
            stopIfValid();
            try {
                fishForAliveServer(true);

                stopIfValid();
            } catch (VersionMismatchException ex) {
                // disconnect shuts the scheduler down. stop then clears reconnectTask so a later
                // connect can start a new task.
                log.info("Version mismatch while reconnecting.");
                fireConnectionEvent("Version mismatch - must restart.");
                onVersionMismatch();
                disconnect();
                stop();
            } catch (Exception ex) {
                // Caught here rather than allowed to escape, because a periodic task whose run
                // throws is never run again.
                log.error("Unexpected error reconnecting.", ex);
                fireConnectionEvent("Unexpected error reconnecting: " + ex.toString());
            }
        }

        /**
         * cancel(false) lets a run already in progress finish. The field is cleared so
         * startReconnectThread can schedule anew.
         */
        void stop() {
            synchronized (executor) {
                if (reconnectTask != null && !reconnectTask.isCancelled()) {
                    log.info("Stopping reconnect thread.");
                    // Not interrupting keeps a running fishForAliveServer from being cut off
                    // partway through its interface switch.
                    reconnectTask.cancel(false);
                    reconnectTask = null;
                }
            }
        }

        void stopIfValid() {
            if (isValid()) {
                stop();
            }
        }

        /**
         * Valid means there is nothing left to repair: either not connected, or the link is up
         * and, if logged in, the session is valid. For example, connected, up, logged in and
         * session invalid gives false, so the task keeps running.
         */
        boolean isValid() {
            return !isConnected() || (isConnected() && isConnectionUp() && (!isLoggedIn() || (isLoggedIn() && isSessionValid())));
        }
    }


    /**
     * Opens the session's web socket (/system/dws) where none is open: the Gateway pushes the
     * session's notifications on it, and announces those it holds back for a pull through
     * {@link PushNotificationRpc}.
     */
    private void openNotificationSocket() {
        // Both fields are read once, so a concurrent change cannot alter them between the check
        // and the use.
        Session socket = notificationSocket;
        GatewayInterface gi = gatewayInterface;
        // Opening needs a context for the client and a session cookie for the header. An open
        // socket is left alone, so the monitor can call this every second.
        if (context == null || gi == null || gi.getCookie() == null || (socket != null && socket.isOpen())) {
            return;
        }
        try {
            WebSocketClient client = context.webSocketClient();
            // The client belongs to the context and is started on first use.
            if (!client.isStarted()) {
                client.start();
            }
            ClientUpgradeRequest request = new ClientUpgradeRequest();
            request.setHeader(SESSION_ID_HEADER, gi.getCookie());
            URI uri = URI.create(gi.getGatewayAddress().toString(gi.isSSL()).replaceFirst("^http", "ws") + "/system/dws");
            // Waits up to ten seconds for the upgrade. A failure is only logged, and the monitor
            // tries again on its next run.
            notificationSocket = client.connect(new NotificationSocketListener(), uri, request).get(10, TimeUnit.SECONDS);
            // The mode is sent at once so the Gateway applies it to the session from the start.
            sendConnectionMode();
        } catch (Exception e) {
            log.debug("Unable to open the notification web socket.", e);
        }
    }

    /**
     * Pings the session's web socket with this side's memory figures, which the older protocol's
     * ping carried: the Gateway keeps them for the session, and a pinged socket is not idle.
     */
    private void pingNotificationSocket() {
        // Called each second by the monitor while logged in. A closed or missing socket is
        // skipped.
        Session socket = notificationSocket;
        if (socket != null && socket.isOpen()) {
            java.lang.management.MemoryUsage heap = java.lang.management.ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            // Each ping carries a random UUID and the current heap used and max. Callback.NOOP
            // means a failed send is ignored.
            socket.sendPing(ByteBuffer.wrap(WebsocketProtoMessage.Ping.newBuilder().setUuid(java.util.UUID.randomUUID().toString())
                .setMemoryUsed(heap.getUsed()).setMemoryMax(heap.getMax()).build().toByteArray()), Callback.NOOP);
        }
    }

    /**
     * Tells the Gateway this side's connection mode on the session's web socket: the session's
     * calls are held to it (a tag write needs read/write). Waits until the message is sent, so that
     * a call made after a switch finds the new mode.
     */
    private void sendConnectionMode() {
        Session socket = notificationSocket;
        if (socket == null || !socket.isOpen()) {
            return;
        }
        // The mode value is the connectionMode field as it is when this runs.
        WebsocketProtoMessage message = WebsocketProtoMessage.newBuilder()
            .setConnectionMode(WebsocketProtoMessage.ConnectionMode.newBuilder().setModeValue(connectionMode))
            .build();
        try {
            // Completable turns Jetty's callback into a future, and get waits up to ten seconds
            // for the send. A timeout or failure is only logged.
            Callback.Completable.with(sent -> socket.sendBinary(message.toByteString().asReadOnlyByteBuffer(), sent))
                .get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.debug("Unable to send the connection mode.", e);
        }
    }

    /**
     * Converts each protobuf notification into a PushNotification. An absent payload becomes a
     * null message. receiveNotification then queues each one on the connection thread.
     */
    private void deliver(WebsocketProtoMessage.PushNotifications notifications) {
        for (WebsocketProtoMessage.PushNotification n : notifications.getNotificationsList()) {
            // Delivery goes through receiveNotification, so notifications that arrive after
            // disconnect are dropped.
            receiveNotification(new PushNotification(n.getModuleId(), n.getTypeId(),
                n.hasPayload() ? n.getPayload().toByteArray() : null));
        }
    }

    // public: Jetty calls the listener's methods through method handles
    public final class NotificationSocketListener implements Session.Listener.AutoDemanding {
        /**
         * Parses each binary frame. Notifications carried in the frame are queued at once. A
         * pending announcement makes the connection thread pull the held notifications over RPC,
         * so the socket thread does not wait on that call. Other message kinds are logged and
         * ignored.
         */
        @Override
        public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
            try {
                WebsocketProtoMessage message = WebsocketProtoMessage.parseFrom(payload);
                switch (message.getMessageCase()) {
                    case PUSH_NOTIFICATIONS -> deliver(message.getPushNotifications());
                    // The pull runs on the connection thread and delivers its results there too.
                    case NOTIFICATIONS_PENDING -> executor.execute(
                        () -> deliver(PlatformRpcInstances.PUSH_NOTIFICATION_RPC.pullPendingNotifications()));
                    default -> log.debug("Ignored web socket message " + message.getMessageCase());
                }
            } catch (Exception e) {
                log.warn("Unreadable notification message from the Gateway.", e);
            } finally {
                // The callback is completed even when parsing fails, so Jetty is never left
                // waiting on this frame.
                callback.succeed();
            }
        }
    }

    /**
     * Runs once a second on the connection thread. When the link and session are healthy it keeps
     * the notification socket open and pinged. If the interface has been quiet for two seconds it
     * checks the session by handshake. Otherwise, for an independent node, it reports ping time.
     * Failures go to notifyGatewayException.
     */
    private class GatewayMonitorTask implements Runnable {
        @Override
        public void run() {
            // Read once only for the debug line at the end. The checks below read the flags again.
            boolean isConnected = isConnected();
            boolean isConnectionUp = isConnectionUp();
            boolean isSessionValid = isSessionValid();

            if (isConnected() && isConnectionUp() && isSessionValid()) {
                if (isLoggedIn()) {
                    // The socket is opened only for a logged-in session, because it needs the
                    // session cookie.
                    openNotificationSocket();
                    pingNotificationSocket();
                }
                // getLastMessage is compared with currentTimeMillis. A gap of 2000 or more
                // triggers the session check, and a shorter gap only measures ping.
                if (System.currentTimeMillis() - gatewayInterface.getLastMessage() >= 2000) {
                    log.trace("Monitor connectionCheck()...");
                    try {
                        // the session check: a logged-in session the Gateway no longer knows is 305
                        if (!handshakeSuccess(gatewayInterface).isAuthorized() && isLoggedIn()) {
                            throw new GatewayException(305, BundleUtil.get().getString("GatewayInterface.ConnectionCheck.WrongResponse"));
                        }
                        // Only an independent node reports its status here. Redundant nodes get
                        // their statuses from RedundancyMonitorTask.
                        if (!REDUNDANT_MASTER.equals(getGatewayNodeRole()) && !REDUNDANT_BACKUP.equals(getGatewayNodeRole())) {
                            for (ConnectionStatusListener listener : statusListeners) {
                                listener.updateStatus(gatewayInterface, "", STATUS_CONNECTED, null, null);
                            }
                        }
                    } catch (GatewayException ex) {
                        notifyGatewayException(ex);
                        log.trace("Monitor connectionCheck() failed.", ex);
                    }
                } else {
                    // only if I'm not a redundant node do I want to keep getting the ping
                    if (!REDUNDANT_MASTER.equals(getGatewayNodeRole()) && !REDUNDANT_BACKUP.equals(getGatewayNodeRole())) {
                        // The round trip is reported whatever code the ping returns. After a 443
                        // only the retry is timed.
                        long startTime = Calendar.getInstance().getTimeInMillis();
                        int retCode = ping(gatewayInterface);
                        long endTime = Calendar.getInstance().getTimeInMillis();
                        // The SSL retry mirrors the one in testComm.
                        if (retCode == 443) {
                            enableSsl();
                            gatewayInterface.setSSL(true);
                            startTime = Calendar.getInstance().getTimeInMillis();
                            retCode = ping(gatewayInterface);
                            endTime = Calendar.getInstance().getTimeInMillis();
                        }

                        // Sent with the empty role string that marks an independent node.
                        long totalTime = endTime - startTime;
                        for (ConnectionStatusListener listener : statusListeners) {
                            listener.updatePingTime("", (double) totalTime);
                        }
                    }
                }
            } else {
                log.debug(String.format("isConnected=%b, isConnectionUp=%b, isSessionValid=%b", isConnected, isConnectionUp, isSessionValid));
            }
        }
    }


    /**
     * Runs once a second while a redundant role is known. For each known node it pings with
     * latency reporting, keeps the ping exception for triggerConnectionStatusListeners, and asks
     * the project state only of a connected or inactive node. It then tells the status listeners.
     * Exceptions are caught so the schedule keeps running.
     */
    private class RedundancyMonitorTask implements Runnable {
        @Override
        public void run() {
            try {
                // A node that is still unknown is skipped. The address checker fills it in.
                if (lastKnownMaster != null) {
                    //If we are monitoring a live server, still do the fast ping so that we can update Latency
                    masterConnectionStatus = testRedundantNode(REDUNDANT_MASTER, lastKnownMaster, true);
                    Exception pingException = lastKnownMaster.getLastPingException();
                    // Stored so that a later triggerConnectionStatusListeners can replay the
                    // reason for the failure.
                    lastKnownMasterException = pingException;
                    String additionalInfo = null;
                    if (pingException != null) {
                        additionalInfo = pingException.getLocalizedMessage();
                    }
                    // Ask for the project state.
                    if (masterConnectionStatus == STATUS_CONNECTED || masterConnectionStatus == STATUS_CONNECT_INACTIVE) {
                        // An incompatible node is not asked, since its handshake would fail. A
                        // failed node's state becomes null.
                        masterProjectState = testRedundantProjectState(lastKnownMaster);
                    } else if (masterConnectionStatus == STATUS_CONNECTED_INCOMPATIBLE) {
                        masterProjectState = ProjectState.Incompatible.toString(Locale.getDefault());
                    } else {
                        masterProjectState = null;
                    }

                    for (ConnectionStatusListener listener : statusListeners) {
                        listener.updateStatus(lastKnownMaster, REDUNDANT_MASTER, masterConnectionStatus, masterProjectState, additionalInfo);
                    }
                }
                // Held for the whole backup check so that updateBackupAddresses cannot clear the
                // backup partway through.
                synchronized (LAST_KNOWN_BACKUP_LOCK) {
                    if (lastKnownBackup != null) {
                        backupConnectionStatus = testRedundantNode(REDUNDANT_BACKUP, lastKnownBackup, true);
                        Exception pingException = lastKnownBackup.getLastPingException();
                        lastKnownBackupException = pingException;
                        String additionalInfo = null;
                        if (pingException != null) {
                            additionalInfo = pingException.getLocalizedMessage();
                        }

                        if (backupConnectionStatus == STATUS_CONNECTED || backupConnectionStatus == STATUS_CONNECT_INACTIVE){
                            backupProjectState = testRedundantProjectState(lastKnownBackup);
                        } else if (backupConnectionStatus == STATUS_CONNECTED_INCOMPATIBLE) {
                            backupProjectState = ProjectState.Incompatible.toString(Locale.getDefault());
                        } else {
                            backupProjectState = null;
                        }

                        // Both answering means the backup is dropped. If the backup is the active
                        // link, the link is marked down, and the reconnect task's
                        // fishForAliveServer then prefers the master.
                        if (masterConnectionStatus == STATUS_CONNECTED && backupConnectionStatus == STATUS_CONNECTED) {
                            log.debug("Both master and backup are in connected status! The backup will be disconnected if it the active connection.");
                            // Compares addresses rather than interface objects, because the active
                            // interface may be a different object for the same Gateway.
                            if (lastKnownBackup.getGatewayAddress().equals(gatewayInterface.getGatewayAddress())) {
                                setConnectionUp(false);
                            }
                            fireConnectionEvent(CONNECT_UNKNOWN, lastKnownBackup.getGatewayAddress(), true);
                            for (ConnectionStatusListener listener : statusListeners) {
                                listener.updateStatus(null, REDUNDANT_BACKUP, backupConnectionStatus, backupProjectState, additionalInfo);
                                listener.updatePingTime(REDUNDANT_BACKUP, Double.NaN);
                            }
                            // Cleared last, so the listeners above still got the backup's final
                            // status and a NaN ping time.
                            lastKnownBackup = null;
                        } else {
                            for (ConnectionStatusListener listener : statusListeners) {
                                listener.updateStatus(lastKnownBackup, REDUNDANT_BACKUP, backupConnectionStatus, backupProjectState, additionalInfo);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // Caught so that the scheduled task is not cancelled by a failed ping or listener.
                log.error("General Exception thrown in RedundancyMonitorTask!", e);
            }
        }
    }


    /**
     * Searches the candidate lists for a live master, a live backup or both, using
     * findLiveRedundantServer.
     */
    private class AddressCheckerTask implements Runnable {

        String nodeRole = null;

        /**
         * The periodic form checks both roles.
         */
        public AddressCheckerTask() {
        }

        /**
         * The one-role form is queued by the address updates for just the list that changed.
         */
        public AddressCheckerTask(String nodeRole) {
            this.nodeRole = nodeRole;
        }

        @Override
        public void run() {
            try {
                // A null role means both lists are searched, master first.
                if (nodeRole == null || REDUNDANT_MASTER.equals(nodeRole)) {
                    // Copied because updateMasterAddresses clears and refills the list on another
                    // thread.
                    ImmutableList<HttpURL> masterList = ImmutableList.copyOf(potentialMasterList);
                    findLiveRedundantServer(REDUNDANT_MASTER, masterList);

                }
                if (nodeRole == null || REDUNDANT_BACKUP.equals(nodeRole)) {
                    ImmutableList<HttpURL> backupList = ImmutableList.copyOf(potentialBackupList);
                    findLiveRedundantServer(REDUNDANT_BACKUP, backupList);
                }
            } catch (Exception e) {
                log.error("General exception thrown in AddressCheckerTask!", e);
            }
        }
    }

    /* COMM STUFF *************************************************************/

    /**
     * Called by the GatewayInterface
     */
    @Override
    public void notifyGatewayException(GatewayException ex) {
        // Handles failures reported by the interface, but only while connected. 305 invalidates
        // the session. 309 ends the connection. 600 and 320 mark the link down, reporting a
        // failure status first except on 320. Any other code is ignored.
        if (isConnected()) {
            // Marking the session invalid starts the reconnect task when logged in, and that task
            // logs back in.
            if (ex.getErrorCode() == 305) {
                // If they really had a valid session and thought they were logged in,
                // let's just note a bad session and go from there.
                setSessionValid(false);
            } else if (ex.getErrorCode() == 309) {
                // connected is cleared before disconnect, so disconnect skips the Gateway logout
                // for a Gateway that has just refused this version.
                onVersionMismatch();
                setConnected(false);
                disconnect();
            } else if (isConnectionRelated(ex)) {

                // Only the first failure reports and drops the link. Later ones find it already
                // down.
                if (isConnectionUp()) {
                    // A non-active Gateway is not reported to the status listeners, only logged,
                    // before the link is dropped.
                    if (ex.getErrorCode() == 320) {
                        log.warn("Connection to Gateway lost: Gateway became non-active. Will attempt to transfer.");
                    } else {
                        log.warn("Connection to Gateway lost, due to exception.", ex);
                        if (!REDUNDANT_MASTER.equals(getGatewayNodeRole()) && !REDUNDANT_BACKUP.equals(getGatewayNodeRole())) {
                            for (ConnectionStatusListener listener : statusListeners) {
                                listener.updateStatus(gatewayInterface, "", STATUS_CONNECT_FAIL, null, ex.getLocalizedMessage());
                            }
                        } else {
                            for (ConnectionStatusListener listener : statusListeners) {
                                listener.updateStatus(gatewayInterface, getGatewayNodeRole(), STATUS_CONNECT_FAIL, null, ex.getLocalizedMessage());
                            }
                        }
                    }

                    // Dropping the link starts the reconnect task.
                    setConnectionUp(false);
                } else {
                    // The connection is already known to be down, so this is only logged.
                    log.debug("Error attempting gateway connection.", ex);
                }
            }
        }
    }


    /**
     * Called by the GatewayInterface
     */
    @Override
    public void receiveNotification(final PushNotification notification) {
        // Moves dispatch onto the connection thread, so listeners run in arrival order and never
        // on the socket or interface thread. When not connected the notification is dropped.
        if (isConnected()) {
            executor.execute(() -> firePushNotification(notification));
        }
    }


    /**
     * Only 600 and 320 count. Anything other than a GatewayException returns false.
     */
    public static boolean isConnectionRelated(Exception ex) {
        if (ex instanceof GatewayException) {
            int code = ((GatewayException) ex).getErrorCode();
            return code == 600 || code == 320;
        }

        return false;
    }


    /**
     * Fires "sessionValid" on change. A drop from valid to invalid while connected and logged in
     * starts the reconnect task, so a logout (loggedIn already false) or a disconnect does not.
     */
    private void setSessionValid(boolean sessionValid) {
        boolean oldVal = this.sessionValid;
        this.sessionValid = sessionValid;
        changeSupport.firePropertyChange("sessionValid", oldVal, sessionValid);

        // oldVal must differ, so repeated invalid reports start nothing new.
        if (oldVal != sessionValid && !sessionValid && isConnected() && isLoggedIn()) {
            log.info("Session no longer valid.");
            startReconnectThread();
        }
    }


    @Override
    public int getConnectionMode() {
        return connectionMode;
    }


    /**
     * A no-op when the mode is unchanged. While connected, the new mode goes to the current
     * interface and over the socket. The socket send can block the caller for up to ten seconds.
     */
    @Override
    public void setConnectionMode(int connectionMode) {
        if (this.connectionMode != connectionMode) {
            int oldMode = this.connectionMode;
            this.connectionMode = connectionMode;

            // While not connected only the field changes. The next interface picks the mode up in
            // setGatewayInterface.
            if (isConnected()) {
                gatewayInterface.setConnectionMode(connectionMode);
                sendConnectionMode();
            }

            log.debug("Connection mode: " + oldMode + "->" + connectionMode);

            changeSupport.firePropertyChange("connectionMode", oldMode, this.connectionMode);
        }
    }

    /* Getters */

    @Override
    public List<HttpURL> getAllAddresses() {
        // Lists the known master, then the known backup, then the independent list, without
        // removing duplicates. For example, with master A known and list [A, C], the result is [A,
        // A, C].
        List<HttpURL> allAddresses = new ArrayList<>();

        if (lastKnownMaster != null) {
            allAddresses.add(lastKnownMaster.getGatewayAddress());
        }

        if (lastKnownBackup != null) {
            allAddresses.add(lastKnownBackup.getGatewayAddress());
        }

        // gatewayAddresses is set by connect, so this is expected after a connect.
        allAddresses.addAll(gatewayAddresses);

        // A read-only view over a fresh list, so later changes here do not show through it.
        return Collections.unmodifiableList(allAddresses);
    }


    @Override
    public HttpURL getGatewayAddress() {
        return currentAddress;
    }


    @Override
    public GatewayInterface getGatewayInterface() {
        return gatewayInterface;
    }


    @Override
    public String getGatewayWebURL() {
        return toString(currentAddress);
    }


    @Override
    public String getScheme() {
        return currentAddress.isSsl() ? "https" : "http";
    }


    @Override
    public TimeZone getGatewayTimeZone() {
        return gatewayTimeZone;
    }


    @Override
    public boolean isConnectionUp() {
        return connectionUp;
    }


    @Override
    public boolean isSessionValid() {
        return sessionValid;
    }


    @Override
    public boolean isConnected() {
        return connected;
    }


    /**
     * Fires "connected" only on change. connect and the version-mismatch paths are the callers
     * shown.
     */
    protected void setConnected(boolean connected) {
        boolean old = this.connected;
        this.connected = connected;
        changeSupport.firePropertyChange("connected", old, connected);
    }


    protected String toString(HttpURL url) {
        StringBuilder sb = new StringBuilder();
        sb.append(url.isSsl() ? "https://" : "http://");
        sb.append(url.getAddress());
        sb.append(":");
        sb.append(url.isSsl() ? url.getHttpsPort() : url.getHttpPort());

        // The port follows the URL's flag, not the interface's, which setSSL may have changed.
        if (!TypeUtilities.isNullOrEmpty(url.getPath())) {
            sb.append("/");
            sb.append(url.getPath());
        }

        return sb.toString();
    }


    /**
     * Without a deserializer the listener receives messages as they arrive.
     */
    @Override
    public void addPushNotificationListener(PushNotificationListener listener) {
        listenerList.add(PushNotificationListener.class, listener);
    }


    /**
     * The deserializer is stored first, so a notification dispatched between the two calls already
     * finds it.
     */
    @Override
    public <T> void addPushNotificationListener(PushNotificationListener<T> listener,
                                                PushNotificationDeserializer<T> deserializer) {
        deserializers.put(listener, deserializer);
        listenerList.add(PushNotificationListener.class, listener);
    }


    /**
     * Removing the deserializer too keeps a listener added again without one from being decoded.
     */
    @Override
    public void removePushNotificationListener(PushNotificationListener listener) {
        listenerList.remove(PushNotificationListener.class, listener);
        deserializers.remove(listener);
    }


    /**
     * Removes every listener whose runtime class is exactly c, so subclasses of c stay registered.
     */
    @Override
    public void removePushNotificationListeners(Class<?> c) {
        List<PushNotificationListener> listenersToRemove = new ArrayList<>();
        // The listener array interleaves class keys and listeners. The instanceof test skips the
        // keys and any ConnectionListener.
        for (Object theListener : listenerList.getListenerList()) {
            if (theListener instanceof PushNotificationListener) {
                if (theListener.getClass().equals(c)) {
                    listenersToRemove.add((PushNotificationListener) theListener);
                }
            }
        }

        // Removal goes through removePushNotificationListener so the matching deserializers go
        // too.
        for (PushNotificationListener theListener : listenersToRemove) {
            removePushNotificationListener(theListener);
        }
    }


    /**
     * Walks the listener pairs from the end, so later-added listeners are served first. A listener
     * with no message type gets every notification, decoded only when it has a deserializer and
     * takes this notification. A listener with a module and type gets only matching notifications,
     * as the decoded message alone. A throw from one listener is logged and does not stop the
     * rest.
     */
    protected void firePushNotification(PushNotification n) {
        Object[] listeners = listenerList.getListenerList();
        // Entries sit in pairs: the class key at i, the listener at i + 1.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == PushNotificationListener.class) {
                PushNotificationListener listener = ((PushNotificationListener) listeners[i + 1]);
                try {
                    // A null message type marks a listener that filters for itself.
                    if (listener.messageType() == null) {
                        // a listener that filters for itself gets the notification, its message decoded
                        // where it is of the module and a type that the listener takes
                        listener.receiveNotification(deserializers.containsKey(listener) && takes(listener, n)
                            ? new PushNotification(n.getModuleId(), n.getMessageType(), decode(listener, n.getMessage())) : n);
                    } else if (listener.moduleId().equalsIgnoreCase(n.getModuleId())
                        && listener.messageType().equals(n.getMessageType())) {
                        // This listener receives the message object, not the PushNotification.
                        // Module ids match ignoring case, message types exactly.
                        listener.receiveNotification(decode(listener, n.getMessage()));
                    }
                } catch (Throwable t) {
                    // Throwable is caught so that an Error in one listener does not end dispatch
                    // or the connection thread.
                    log.warn(String.format("Listener [%s] threw uncaught error on push notification.", listener), t);
                }
            }
        }
    }


    /**
     * Listeners that do not filter take everything. A filtered one needs the module, ignoring
     * case, and a type in its set.
     */
    private static boolean takes(PushNotificationListener<?> listener, PushNotification n) {
        return !(listener instanceof FilteredPushNotificationListener f)
            || (f.moduleId.equalsIgnoreCase(n.getModuleId()) && f.messageTypes.contains(n.getMessageType()));
    }


    /**
     * A message for a listener added with a deserializer arrives as bytes, which the deserializer
     * turns into the listener's type; any other message is passed on as it is.
     */
    private Object decode(PushNotificationListener<?> listener, Object message) throws IOException {
        // Listeners without a deserializer get the message unchanged.
        PushNotificationDeserializer<?> deserializer = deserializers.get(listener);
        if (deserializer == null) {
            return message;
        } else if (message instanceof byte[] bytes) {
            return deserializer.deserialize(new ByteArrayInputStream(bytes));
        } else if (message instanceof InputStream in) {
            return deserializer.deserialize(in);
        }
        return message;
    }


    /* Property change admin ****************************************************************/

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // Listeners added through these methods are dropped at the next logout, when changeSupport
        // is replaced.
        changeSupport.addPropertyChangeListener(l);
    }


    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }


    @Override
    public void addPropertyChangeListener(String propName, PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(propName, l);
    }


    @Override
    public void removePropertyChangeListener(String propName, PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(propName, l);
    }


    /**
     * Stored in the same list as the push listeners, under the ConnectionListener key.
     */
    @Override
    public void addConnectionListener(ConnectionListener listener) {
        listenerList.add(ConnectionListener.class, listener);
    }


    @Override
    public void removeConnectionListener(ConnectionListener listener) {
        listenerList.remove(ConnectionListener.class, listener);
    }


    /**
     * The address-aware form without an exception.
     */
    protected void fireConnectionEvent(String messageLookup, HttpURL gatewayAddr, boolean appendGatewayAddr) {
        fireConnectionEvent(messageLookup, gatewayAddr, null, appendGatewayAddr);
    }


    /**
     * Builds the event text and routes the derived status to the matching role. The text is the
     * looked-up message, with the address formatted in when asked, plus ": " and the exception
     * message. The status goes to the master or backup whose address matches, otherwise to the
     * independent status. Finally the plain event fires.
     */
    protected void fireConnectionEvent(String messageLookup, HttpURL gatewayAddr, Exception ex, boolean appendGatewayAddr) {
        StringBuilder buffer = new StringBuilder();

        // With the flag set, the looked-up message must contain a placeholder for the address.
        if (appendGatewayAddr) {
            buffer.append(String.format(BundleUtil.get().getString(messageLookup), toString(gatewayAddr)));
        } else {
            buffer.append(BundleUtil.get().getString(messageLookup));
        }

        // The exception's localized message follows the text, for example "…: Connection refused".
        if (ex != null) {
            buffer.append(": ");
            buffer.append(ex.getLocalizedMessage());
        }

        // Only CONNECT_SUCCESS, CONNECT_FAIL and CONNECTING map to a specific status, so a key
        // such as CONNECT_UNKNOWN yields -1.
        int newConnectionStatus = STATUS_CONNECT_UNKNOWN;
        if (CONNECT_SUCCESS.equals(messageLookup)) {
            newConnectionStatus = STATUS_CONNECTED;
        } else if (CONNECT_FAIL.equals(messageLookup)) {
            newConnectionStatus = STATUS_CONNECT_FAIL;
        } else if (CONNECTING.equals(messageLookup)) {
            newConnectionStatus = STATUS_CONNECTING;
        }

        // gatewayAddr must be non-null whenever a master or backup is known, because equals is
        // called on it.
        if (lastKnownMaster != null && gatewayAddr.equals(lastKnownMaster.getGatewayAddress())) {
            masterConnectionStatus = newConnectionStatus;

            for (ConnectionStatusListener listener : statusListeners) {
                listener.updateStatus(lastKnownMaster, REDUNDANT_MASTER, newConnectionStatus, masterProjectState, buffer.toString());
            }
        } else if (lastKnownBackup != null && gatewayAddr.equals(lastKnownBackup.getGatewayAddress())) {
            backupConnectionStatus = newConnectionStatus;
            for (ConnectionStatusListener listener : statusListeners) {
                listener.updateStatus(lastKnownBackup, REDUNDANT_BACKUP, newConnectionStatus, backupProjectState, buffer.toString());
            }
        } else {
            connectionStatus = newConnectionStatus;

            for (ConnectionStatusListener listener : statusListeners) {
                listener.updateStatus(gatewayInterface, "", newConnectionStatus, null, buffer.toString());
            }
        }

        // ConnectionListeners get the text with no status. Status listeners got their update
        // above.
        fireConnectionEvent(buffer.toString());
    }


    /**
     * Logs the message, then calls each ConnectionListener in reverse order of registration. A
     * listener that throws is logged and the rest still run.
     */
    protected void fireConnectionEvent(String message) {
        log.debug(message);

        Object[] listeners = listenerList.getListenerList();
        ConnectionEvent event = new ConnectionEvent(this, message);

        // The same pairwise walk as firePushNotification, selecting the ConnectionListener key.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ConnectionListener.class) {
                try {
                    ((ConnectionListener) listeners[i + 1]).connectionChanged(event);
                } catch (Exception ex) {
                    log.error("Error dispatching connection change event \"" + event + "\" to listener \"" + listeners[i + 1] + "\"", ex);
                }
            }
        }
    }


    public boolean isLoggedIn() {
        return loggedIn;
    }


    @Override
    public String getProjectName() {
        return getProjectNameInternal().orElse(null);
    }


    @Override
    public String getUsername() {
        return username;
    }


    @Override
    public AuthChallenge getAuthChallenge() {
        return storedAuthChallenge;
    }


    /**
     * Returns the stored list itself while logged in, and an empty list otherwise.
     */
    @Override
    public List<String> getRoles() {
        if (roles == null) {
            return Collections.emptyList();
        }

        // Callers get the same list instance until the next login-state change replaces it.
        return roles;
    }

    @Override
    public List<String> getSecurityZones() {
        if (zones == null) {
            return Collections.emptyList();
        }

        return zones;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Each of these four setters stores the value for future interfaces and, while connected,
     * applies it to the current one.
     */
    @Override
    public void setConnectTimeout(int connectTimeout) {
        // Stored first, so an interface made during a reconnect also gets the new value.
        this.connectTimeout = connectTimeout;
        if (isConnected()) {
            gatewayInterface.setConnectTimeout(connectTimeout);
        }
    }

    @Override
    public int getSocketTimeout() {
        return socketTimeout;
    }

    @Override
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        if (isConnected()) {
            gatewayInterface.setSocketTimeout(socketTimeout);
        }
    }

    @Override
    public int getOpcBrowseTimeout() {
        return opcBrowseTimeout;
    }

    @Override
    public void setOpcBrowseTimeout(int opcBrowseTimeout) {
        this.opcBrowseTimeout = opcBrowseTimeout;
        if (isConnected()) {
            gatewayInterface.setOpcBrowseTimeout(opcBrowseTimeout);
        }
    }

    @Override
    public int getHttpConcurrency() {
        return httpConcurrency;
    }

    @Override
    public void setHttpConcurrency(int concurrency) {
        httpConcurrency = concurrency;
        if (isConnected()) {
            gatewayInterface.setHttpConcurrency(concurrency);
        }
    }

    /**
     * Fires "projectName". tryToLogin reads this field when replaying a challenge.
     */
    protected void setProjectName(String projectName) {
        String old = this.projectName;
        this.projectName = projectName;

        changeSupport.firePropertyChange("projectName", old, projectName);
    }

    /**
     * A plain list: adding the same listener twice makes it hear each update twice.
     */
    @Override
    public void addConnectionStatusListener(ConnectionStatusListener listener) {
        statusListeners.add(listener);
    }

    @Override
    public void removeConnectionStatusListener(ConnectionStatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * Replays the current statuses to every status listener. An independent node sends one update.
     * A redundant node sends one for the master and one for the backup per listener, with an
     * unknown status and no interface where that node is unknown.
     */
    @Override
    public void triggerConnectionStatusListeners() {
        // Same role test as elsewhere: a null or unrecognised role counts as independent.
        if (!REDUNDANT_MASTER.equals(getGatewayNodeRole()) && !REDUNDANT_BACKUP.equals(getGatewayNodeRole())) {
            for (ConnectionStatusListener listener : statusListeners) {
                listener.updateStatus(gatewayInterface, "", connectionStatus, null, null);
            }
        } else {
            // The master's last ping exception, if any, goes as the extra information.
            for (ConnectionStatusListener listener : statusListeners) {
                String additionalInfo = null;
                if (lastKnownMasterException != null) {
                    additionalInfo = lastKnownMasterException.getLocalizedMessage();
                }
                if (lastKnownMaster != null) {
                    listener.updateStatus(lastKnownMaster, REDUNDANT_MASTER, masterConnectionStatus, masterProjectState, additionalInfo);
                } else {
                    listener.updateStatus(null, REDUNDANT_MASTER, STATUS_CONNECT_UNKNOWN, masterProjectState, null);
                }

            }
            String additionalInfo = null;
            if (lastKnownBackupException != null) {
                additionalInfo = lastKnownBackupException.getLocalizedMessage();
            }
            for (ConnectionStatusListener listener : statusListeners) {
                if (lastKnownBackup != null) {
                    listener.updateStatus(lastKnownBackup, REDUNDANT_BACKUP, backupConnectionStatus, backupProjectState, additionalInfo);
                } else {
                    listener.updateStatus(null, REDUNDANT_BACKUP, STATUS_CONNECT_UNKNOWN, backupProjectState, null);
                }

            }
        }
    }

    /**
     * Looks for a public method named getPlatformEdition on the launch context's runtime class and
     * calls the first match with no arguments. It returns an empty string when there is no such
     * method or the call fails with an access or invocation error.
     */
    @Override
    public String getPlatformEdition() {
        String platformEdition = "";
        String editionMethod = "getPlatformEdition";
        // getMethods lists public methods only, including inherited ones, so a non-public method
        // of that name is not found.
        Method[] methods = launchContext.getClass().getMethods();
        for (Method m : methods) {
            if (editionMethod.equals(m.getName())) {
                try {
                    // Called with no arguments, so the match must take none.
                    platformEdition = (String) m.invoke(launchContext, (Object[]) null);
                } catch (IllegalAccessException e) {
                    log.error("IllegalAccessException when calling LaunchContext.getPlatformEdition", e);
                } catch (InvocationTargetException e) {
                    log.error("InvocationTargetException when calling LaunchContext.getPlatformEdition", e);
                }
                break;
            }
        }
        return platformEdition;
    }

    /**
     * Asked through the static platform RPC instance, not through this connection's interface.
     */
    @Override
    public String getEdgeProjectName() throws GatewayException {
        return PlatformRpcInstances.GATEWAY_INFO_RPC.getEdgeProjectName();
    }


    /* Inner classes *******************************************************************************/

    private class IndependentAddressNotificationListener extends FilteredPushNotificationListener {

        /**
         * Listens for the independent address pushes of the "ignition" module.
         */
        IndependentAddressNotificationListener() {
            super("ignition", "independent-address-update");
        }

        /**
         * The message is cast to a list of addresses as it arrives. A version mismatch while
         * testing the new list is only logged here, not passed on.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void receive(PushNotification notification) {
            List<HttpURL> newUrls = (List<HttpURL>) notification.getMessage();
            try {
                // Resets the list and runs the alive-server search on the connection thread, with
                // no re-login.
                setIndependentAddressList(newUrls, false);
            } catch (VersionMismatchException e) {
                log.error("unexpected Version Mismatch on Independent address update from gateway.", e);
            }
        }

        @Override
        protected boolean dispatchOnEDT() {
            return false;
        }
    }

    private class MasterAddressNotificationListener extends FilteredPushNotificationListener {

        /**
         * Listens for master address pushes of the "ignition" module.
         */
        MasterAddressNotificationListener() {
            super("ignition", "master-address-update");
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void receive(PushNotification notification) {
            List<HttpURL> newUrls = (List<HttpURL>) notification.getMessage();
            // Repeats of the last list are skipped once a master is known.
            updateMasterAddresses(newUrls);
        }

        @Override
        protected boolean dispatchOnEDT() {
            return false;
        }
    }

    private class BackupAddressNotificationListener extends FilteredPushNotificationListener {

        /**
         * Listens for backup address pushes of the "ignition" module.
         */
        BackupAddressNotificationListener() {
            super("ignition", "backup-address-update");
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void receive(PushNotification notification) {
            List<HttpURL> newUrls = (List<HttpURL>) notification.getMessage();
            // An empty list removes the known backup.
            updateBackupAddresses(newUrls);
        }

        @Override
        protected boolean dispatchOnEDT() {
            return false;
        }
    }
}
