/*
 * Holds one gateway's redundancy configuration as a mutable, serializable bean. Node-level values
 * are stored directly. The connection-to-master values live in a nested GatewayNetworkSetup that
 * this object owns, and every Gan-prefixed and thread-count accessor forwards to it. copyFrom
 * pulls each value from another RedundancySettings through the setters. validate collects one
 * message per out-of-range field into a ValidationErrors result rather than stopping at the first
 * failure. The standby activity level is kept as a private enum and converted to and from
 * ActivityLevel at the accessor boundary.
 */
package com.garvozo.ignition.gateway.redundancy.settings;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RecoveryMode;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;

import java.io.Serializable;
import java.util.Optional;

/**
 * Implements both the settings contract and Serializable; the nested GatewayNetworkSetup is itself
 * declared Serializable, so the network part is carried along with this object.
 */
public class BasicRedundancySettings implements RedundancySettings, Serializable {

    /**
     * Final, so the instance made in the constructor is kept for the object's lifetime; setters
     * and copyFrom change its fields in place and never replace it.
     */
    @Description(
        "Gateway network settings to establish a connection to the redundant master.")
    private final GatewayNetworkSetup gatewayNetworkSetup;

    /**
     * Read and written only through getBackupHistoryLevel and setBackupHistoryLevel; no accessor
     * uses this field's own name.
     */
    @Description(
        "If Partial, history will be cached instead of stored while the master is down. After the master and the backup reconnect, the cached history data will be compared to the master's stored history data to  eliminate data overlaps from being stored.")
    private HistoryLevel activeHistoryLevel = HistoryLevel.Full;

    /**
     * Measured in milliseconds, so the default of 30000 waits 30 seconds; validate rejects
     * anything below 1.
     */
    @Description(
        "The time in milliseconds that the system will wait at startup for the other redundant node to connect. If this time is exceeded without establishing contact, this node will become active regardless of node role.")
    private int joinWaitTime = 30000;

    @Description(
        "Enable or disable redundancy, and specify this node's role.")
    private NodeRole role = NodeRole.Independent;

    /**
     * Stored as the local ActivityLevelConfig rather than ActivityLevel, so the getter and setter
     * convert on each call.
     */
    @Description(
        "If set to Warm, the backup node will establish subscriptions to other systems such as OPC-UA. These subscriptions will remain inert until the node becomes active. Using the Warm setting can help reduce failover time.")
    private ActivityLevelConfig standbyActivityLevel = ActivityLevelConfig.Cold;

    /**
     * Measured in seconds, unlike the millisecond network timeouts; the default of 60 is one
     * minute.
     */
    @Description(
        "The maximum time (in seconds) allowed for a redundancy sync operation. Sync operations that exceed this value will time out. ")
    private int syncTimeoutSecs = 60;

    @Description(
        "If true, the system will automatically detect which network interface to use. Most commonly disabled on systems with multiple network cards, in order to explicitly specify which interface to use.")
    private boolean autoDetectLocal = true;

    /**
     * Starts as null and is returned unchanged by getLocalInterfaceBind, so callers can receive
     * null when nothing was set.
     */
    @Description(
        "The IP address of the network interface to use for redundancy. Only used if auto-detect is turned off.")
    private String localInterface = null;


    @Description(
        "When set to Manual, the backup node will remain active after reconnecting to the master. A failover operation must be manually initiated on the gateway redundancy page for the master to become active again.")
    private RecoveryMode masterRecoveryMode = RecoveryMode.Automatic;

    @Description(
        "When a redundancy data conflict is detected between the master and the backup, and this setting is enabled, the systems will compare which has been running longer. Data from the longer running system will be used, and data from the other system will be discarded.")
    private boolean useActiveUptimeToResolveConflict = false;

    /**
     * Builds the network holder with its own field defaults, for example port 8060, SSL on and
     * five send and receive threads.
     */
    public BasicRedundancySettings() {
        this.gatewayNetworkSetup = new GatewayNetworkSetup();
    }
    //getters and setters

    @Override
    public HistoryLevel getBackupHistoryLevel() {
        return activeHistoryLevel;
    }

    @Override
    public NodeRole getNodeRole() {
        return role;
    }

    @Override
    public int getStartupJoinWaitTime() {
        return joinWaitTime;
    }

    public void setStartupJoinWaitTime(int value) {
        this.joinWaitTime = value;
    }

    @Override
    public ActivityLevel getStandbyActivityLevel() {
        // Converts the stored enum on each read: Cold gives ActivityLevel.Cold and Warm gives
        // ActivityLevel.Warm.
        return standbyActivityLevel.fromActivityLevelConfig();
    }

    @Override
    public void setNodeRole(NodeRole role) {
        this.role = role;
    }

    public void setBackupHistoryLevel(HistoryLevel activeHistoryLevel) {
        this.activeHistoryLevel = activeHistoryLevel;
    }

    public void setStandbyActivityLevel(ActivityLevel standbyActivityLevel) {
        // Any argument other than ActivityLevel.Cold, null included, is stored as Warm, because
        // the conversion tests only for equality with Cold.
        this.standbyActivityLevel = ActivityLevelConfig.toActivityLevelConfig(
            standbyActivityLevel);
    }

    @Override
    public boolean getAutoDetectLocalInterface() {
        return autoDetectLocal;
    }

    @Override
    public void setAutoDetectLocalInterface(boolean autoDetectLocal) {
        this.autoDetectLocal = autoDetectLocal;
    }

    @Override
    public String getLocalInterfaceBind() {
        return localInterface;
    }

    @Override
    public void setLocalInterfaceBind(String localInterface) {
        this.localInterface = localInterface;
    }

    @Override
    public RecoveryMode getMasterRecoveryMode() {
        return masterRecoveryMode;
    }

    public void setMasterRecoveryMode(RecoveryMode masterRecoveryMode) {
        this.masterRecoveryMode = masterRecoveryMode;
    }

    /**
     * The Gan setters store values without checking them; range checks run only when validate is
     * called.
     */
    public void setGanHost(String host) {
        this.gatewayNetworkSetup.setHost(host);
    }

    @Override
    public String getGanHost() {
        return this.gatewayNetworkSetup.getHost();
    }

    public void setGanPort(int port) {
        this.gatewayNetworkSetup.setPort(port);
    }

    @Override
    public int getGanPort() {
        return this.gatewayNetworkSetup.getPort();
    }

    public void setGanEnableSsl(boolean enableSsl) {
        this.gatewayNetworkSetup.setEnableSsl(enableSsl);
    }

    @Override
    public boolean getGanEnableSsl() {
        return this.gatewayNetworkSetup.isEnableSsl();
    }

    @Override
    public int getSendThreadCount() {
        return this.gatewayNetworkSetup.getSendThreads();
    }

    public void setSendThreadCount(int numThreads) {
        this.gatewayNetworkSetup.setSendThreads(numThreads);
    }

    @Override
    public int getReceiveThreadCount() {
        return this.gatewayNetworkSetup.getReceiveThreads();
    }

    public void setReceiveThreadCount(int numThreads) {
        this.gatewayNetworkSetup.setReceiveThreads(numThreads);
    }

    public void setGanPingRate(int pingRateMillis) {
        this.gatewayNetworkSetup.setPingRate(pingRateMillis);
    }

    @Override
    public int getGanPingRate() {
        return this.gatewayNetworkSetup.getPingRate();
    }

    public void setGanPingTimeout(int pingTimeoutMillis) {
        this.gatewayNetworkSetup.setPingTimeout(pingTimeoutMillis);
    }

    @Override
    public int getGanPingTimeout() {
        return this.gatewayNetworkSetup.getPingTimeout();
    }

    public void setGanPingMaxMissed(int pingMaxMissed) {
        this.gatewayNetworkSetup.setPingMaxMissed(pingMaxMissed);
    }

    @Override
    public int getGanPingMaxMissed() {
        return this.gatewayNetworkSetup.getPingMaxMissed();
    }

    public void setGanWebsocketTimeout(int timeoutMillis) {
        this.gatewayNetworkSetup.setWebsocketTimeout(timeoutMillis);
    }

    @Override
    public int getGanWebsocketTimeout() {
        return this.gatewayNetworkSetup.getWebsocketTimeout();
    }

    public void setGanHttpConnectTimeout(int timeoutMillis) {
        this.gatewayNetworkSetup.setHttpConnectTimeout(timeoutMillis);
    }

    @Override
    public int getGanHttpConnectTimeout() {
        return this.gatewayNetworkSetup.getHttpConnectTimeout();
    }

    public void setGanHttpReadTimeout(int timeoutMillis) {
        this.gatewayNetworkSetup.setHttpReadTimeout(timeoutMillis);
    }

    @Override
    public int getGanHttpReadTimeout() {
        return this.gatewayNetworkSetup.getHttpReadTimeout();
    }

    @Override
    public int getSyncTimeoutSecs() {
        return this.syncTimeoutSecs;
    }

    public void setSyncTimeoutSecs(int timeoutSecs) {
        this.syncTimeoutSecs = timeoutSecs;
    }

    @Override
    public boolean useActiveUptimeToResolveConflict() {
        return this.useActiveUptimeToResolveConflict;
    }

    public void setUseActiveUptimeToResolveConflict(boolean useActiveUptime) {
        this.useActiveUptimeToResolveConflict = useActiveUptime;
    }

    /**
     * Copies every stored value of this class through its setters. Network values are written into
     * this object's own GatewayNetworkSetup, so no holder is shared with the source. The standby
     * level passes through ActivityLevel and back, which keeps Cold and Warm as they were. No
     * setter reads another field, so the order of the calls does not change the result. A null
     * argument fails with a NullPointerException on the first getter call.
     */
    @Override
    public void copyFrom(RedundancySettings settings) {
        setAutoDetectLocalInterface(settings.getAutoDetectLocalInterface());
        setBackupHistoryLevel(settings.getBackupHistoryLevel());
        setStartupJoinWaitTime(settings.getStartupJoinWaitTime());
        setLocalInterfaceBind(settings.getLocalInterfaceBind());
        setMasterRecoveryMode(settings.getMasterRecoveryMode());
        setNodeRole(settings.getNodeRole());
        setStandbyActivityLevel(settings.getStandbyActivityLevel());

        // Host, port and SSL together identify the master connection and are copied as a group
        // into the nested holder.
        setGanHost(settings.getGanHost());
        setGanPort(settings.getGanPort());
        setGanEnableSsl(settings.getGanEnableSsl());

        setSendThreadCount(settings.getSendThreadCount());
        setReceiveThreadCount(settings.getReceiveThreadCount());

        setGanPingRate(settings.getGanPingRate());
        setGanPingTimeout(settings.getGanPingTimeout());
        setGanPingMaxMissed(settings.getGanPingMaxMissed());

        setGanWebsocketTimeout(settings.getGanWebsocketTimeout());
        setGanHttpReadTimeout(settings.getGanHttpReadTimeout());
        setGanHttpConnectTimeout(settings.getGanHttpConnectTimeout());

        setSyncTimeoutSecs(settings.getSyncTimeoutSecs());
        setUseActiveUptimeToResolveConflict(settings.useActiveUptimeToResolveConflict());
    }

    /**
     * Runs every check even after one fails, so a single call can report several fields. Each
     * failure is keyed by a field name such as "role" or "pingRate", and the builder's
     * buildIfNotEmpty produces the Optional that is returned. The license lookup through the
     * context is the only check that depends on anything outside this object.
     */
    public Optional<ValidationErrors> validate(GatewayContext context) {
        ValidationErrors.Builder builder = ValidationErrors.newBuilder();

        // a license carrying the backup flag restricts this gateway to the Backup role
        if (role != NodeRole.Backup) {
            // getPlatformLicense yields an Optional. When no license is present, orElse(false)
            // skips the error; an error is added only when a license exists and its "backup" flag
            // check returns true. For example, role Master with such a license adds a "role"
            // message, while role Backup skips the lookup entirely.
            if (context.getLicenseManager().getPlatformLicense()
                .map(d -> d.checkFlag("backup"))
                .orElse(false)
            ) {
                builder.addFieldMessage(
                    "role",
                    "The current license only allows this gateway to be configured as a Backup node."
                );
            }
        }

        // Zero and negative values both fail, so 0 adds a "joinWaitTime" message and 1 passes.
        if (joinWaitTime < 1) {
            builder.addFieldMessage("joinWaitTime", "Join wait time must be greater than 0.");
        }

        if (syncTimeoutSecs < 1) {
            builder.addFieldMessage("syncTimeoutSecs", "Sync timeout must be greater than 0.");
        }

        // Network checks read the holder's values and report under the holder's field names
        // ("port", "pingRate" and so on), not under the Gan-prefixed accessor names.
        if (gatewayNetworkSetup.getPort() < 1) {
            builder.addFieldMessage("port", "Gateway Network port must be greater than 0.");
        }
        if (gatewayNetworkSetup.getPingRate() < 1) {
            builder.addFieldMessage("pingRate", "Ping rate must be greater than 0.");
        }

        if (gatewayNetworkSetup.getPingTimeout() < 1) {
            builder.addFieldMessage("pingTimeout", "Ping timeout must be greater than 0.");
        }

        // A value of 0 here would leave no allowed number of missed pings, so the check requires
        // at least 1, matching the default of 10.
        if (gatewayNetworkSetup.getPingMaxMissed() < 1) {
            builder.addFieldMessage("pingMaxMissed", "Ping max missed must greater than 0.");
        }

        if (gatewayNetworkSetup.getWebsocketTimeout() < 1) {
            builder.addFieldMessage(
                "websocketTimeout",
                "Websocket timeout must be greater than 0."
            );
        }

        if (gatewayNetworkSetup.getHttpConnectTimeout() < 1) {
            builder.addFieldMessage(
                "httpConnectTimeout",
                "HTTP connect timeout must be greater than 0."
            );
        }

        if (gatewayNetworkSetup.getHttpReadTimeout() < 1) {
            builder.addFieldMessage(
                "httpReadTimeout",
                "HTTP read timeout must be greater than 0."
            );
        }

        // Thread counts below 1 are rejected, so a configuration of 0 send threads reports
        // "sendThreads" while the default of 5 passes.
        if (gatewayNetworkSetup.getSendThreads() < 1) {
            builder.addFieldMessage(
                "sendThreads",
                "Send thread count must be greater than 0."
            );
        }

        if (gatewayNetworkSetup.getReceiveThreads() < 1) {
            builder.addFieldMessage(
                "receiveThreads",
                "Receive thread count must be greater than 0."
            );
        }

        // When no check failed, nothing was added to the builder, and its buildIfNotEmpty call
        // produces the Optional returned here.
        return builder.buildIfNotEmpty();
    }

    /**
     * Plain mutable holder whose field initialisers are the defaults a new BasicRedundancySettings
     * starts with. Its setters accept any value; the host is not checked anywhere in validate, and
     * the numeric fields are checked only by the enclosing class.
     */
    public static class GatewayNetworkSetup implements Serializable {

        /**
         * Defaults to an empty string rather than null, so getGanHost on a fresh object returns
         * "".
         */
        @Description(
            "The address of the master gateway.")
        private String host = "";

        @Description(
            "The Gateway Network port of the master gateway.")
        private int port = 8060;

        @Description(
            "Whether to use SSL to connect to the master gateway.")
        private boolean enableSsl = true;

        /**
         * The three ping values are milliseconds for rate and timeout and a plain count for missed
         * pings; each must be at least 1 to pass validate.
         */
        @Description(
            "How often, in milliseconds, to send a ping to the master.")
        private int pingRate = 1000;

        @Description(
            "The maximum time, in milliseconds, allowed for a ping response. Pings that time out are counted as missed pings.")
        private int pingTimeout = 300;

        @Description(
            "The amount of missed pings that will force the connection to the master to be considered faulted.")
        private int pingMaxMissed = 10;

        /**
         * The websocket and HTTP-connect timeouts both default to 10000 ms (10 seconds), while the
         * HTTP read timeout defaults to 60000 ms (one minute).
         */
        @Description(
            "The maximum time, in milliseconds, allowed for a new web socket to connect to the master.")
        private int websocketTimeout = 10000;

        @Description(
            "The maximum time, in milliseconds, allowed to establish an HTTP connection to the master.")
        private int httpConnectTimeout = 10000;

        @Description(
            "The maximum time, in milliseconds, allowed to read or send HTTP data to the master.")
        private int httpReadTimeout = 60000;

        /**
         * Five send and five receive threads by default; the enclosing class reads and writes
         * these through getSendThreadCount, setSendThreadCount, getReceiveThreadCount and
         * setReceiveThreadCount.
         */
        @Description(
            "Number of threads to use for sending messages.")
        private int sendThreads = 5;

        @Description(
            "Number of threads to use for receiving messages.")
        private int receiveThreads = 5;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public boolean isEnableSsl() {
            return enableSsl;
        }

        public void setEnableSsl(boolean enableSsl) {
            this.enableSsl = enableSsl;
        }

        public int getPingRate() {
            return pingRate;
        }

        public void setPingRate(int pingRate) {
            this.pingRate = pingRate;
        }

        public int getPingTimeout() {
            return pingTimeout;
        }

        public void setPingTimeout(int pingTimeout) {
            this.pingTimeout = pingTimeout;
        }

        public int getPingMaxMissed() {
            return pingMaxMissed;
        }

        public void setPingMaxMissed(int pingMaxMissed) {
            this.pingMaxMissed = pingMaxMissed;
        }

        public int getWebsocketTimeout() {
            return websocketTimeout;
        }

        public void setWebsocketTimeout(int websocketTimeout) {
            this.websocketTimeout = websocketTimeout;
        }

        public int getHttpConnectTimeout() {
            return httpConnectTimeout;
        }

        public void setHttpConnectTimeout(int httpConnectTimeout) {
            this.httpConnectTimeout = httpConnectTimeout;
        }

        public int getHttpReadTimeout() {
            return httpReadTimeout;
        }

        public void setHttpReadTimeout(int httpReadTimeout) {
            this.httpReadTimeout = httpReadTimeout;
        }

        public int getSendThreads() {
            return sendThreads;
        }

        public void setSendThreads(int sendThreads) {
            this.sendThreads = sendThreads;
        }

        public int getReceiveThreads() {
            return receiveThreads;
        }

        public void setReceiveThreads(int receiveThreads) {
            this.receiveThreads = receiveThreads;
        }
    }

    /**
     * Package-private mirror of the two activity levels this class stores; only Cold and Warm
     * exist, and the two conversion methods below translate between this enum and ActivityLevel.
     */
    enum ActivityLevelConfig {
        Cold, Warm;

        ActivityLevel fromActivityLevelConfig() {
            // Anything that is not Cold maps to Warm, which covers the only other constant.
            return (this == Cold ? ActivityLevel.Cold : ActivityLevel.Warm);
        }

        /**
         * Static so the setter can convert without an existing constant; the comparison uses ==,
         * so a null level falls to Warm.
         */
        static ActivityLevelConfig toActivityLevelConfig(ActivityLevel level) {
            return (level == ActivityLevel.Cold ? ActivityLevelConfig.Cold
                : ActivityLevelConfig.Warm);

        }
    }
}
