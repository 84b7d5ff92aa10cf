/*
 * Stores gateway redundancy configuration as string properties in a redundancy.xml file under a
 * given base directory and exposes it through the RedundancySettings interface. Each getter reads
 * one key and, when the stored text is blank, falls back to the matching value of a shared default
 * settings instance; otherwise it parses the text into an int, long, boolean or enum constant.
 * Each setter writes its value back as a string under the same key the getter reads. Two methods
 * batch their writes: setHttpAddresses rewrites indexed address entries and clears leftovers
 * before one storeChanges call, and copyFrom copies every non-deprecated setting from another
 * instance with _savePaused set, then stores once.
 */
package com.garvozo.ignition.gateway.redundancy.settings;

import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RecoveryMode;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class PersistantRedundancySettings extends PersistentProperties implements RedundancySettings {

    /**
     * Shared fallback used by every getter below whenever its key is missing or blank, so an empty
     * file reads back exactly as these defaults.
     */
    public static final RedundancySettings DEFAULT_SETTINGS = new BasicRedundancySettings();

    public PersistantRedundancySettings(File baseDir) throws IOException {
        super(GatewayUtils.getSubFile(baseDir, "redundancy.xml"), "Redundancy Settings", false);
    }

    @Override
    public HistoryLevel getBackupHistoryLevel() {
        // The getter and setter both use this key, so values round-trip even though the key text
        // does not match the method name.
        String s = getProperty("redundancy.activehistorylevel");
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getBackupHistoryLevel() : HistoryLevel.valueOf(s);
    }

    public void setBackupHistoryLevel(HistoryLevel value) {
        setProperty("redundancy.activehistorylevel", value.toString());
    }

    @Override
    public int getBackupReconnectPeriod() {
        String s = getProperty("redundancy.backupreconnectperiod");
        // Only blank text falls back to the default; non-numeric text reaches Integer.parseInt and
        // throws NumberFormatException to the caller, and the same holds for the other numeric
        // getters.
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getBackupReconnectPeriod() : Integer.parseInt(s);
    }

    public void setBackupReconnectPeriod(int value) {
        setProperty("redundancy.backupreconnectperiod", ((Integer) value).toString());
    }

    @Override
    public int getFailoverTimeout() {
        String s = getProperty("redundancy.backupfailovertimeout");
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getFailoverTimeout() : Integer.parseInt(s);
    }

    public void setFailoverTimeout(int value) {
        setProperty("redundancy.backupfailovertimeout", ((Integer) value).toString());
    }

    @Override
    public int getRuntimeQueueMaxLength() {
        String s = getProperty("redundancy.runtimeupdatequeuemax");
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getRuntimeQueueMaxLength() : Integer.parseInt(s);
    }

    public void setRuntimeQueueMaxLength(int value) {
        setProperty("redundancy.runtimeupdatequeuemax", ((Integer) value).toString());
    }

    @Override
    public int getStartupJoinWaitTime() {
        String s = getProperty("redundancy.joinwaittime");
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getStartupJoinWaitTime() : Integer.parseInt(s);
    }

    public void setStartupJoinWaitTime(int value) {
        setProperty("redundancy.joinwaittime", ((Integer) value).toString());
    }

    @Override
    public NodeRole getNodeRole() {
        String s = getProperty("redundancy.noderole");
        // A stored value of "independant", in any letter case, is mapped to the constant name
        // Independent before lookup. A null value fails equalsIgnoreCase harmlessly and then takes
        // the blank branch below.
        if ("independant".equalsIgnoreCase(s)) s = "Independent";
        // Any other non-blank text must match a NodeRole constant name exactly, or valueOf throws
        // IllegalArgumentException.
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getNodeRole() : NodeRole.valueOf(s);
    }

    @Override
    public void setNodeRole(NodeRole value) {
        setProperty("redundancy.noderole", value.toString());
    }

    @Override
    public ActivityLevel getStandbyActivityLevel() {
        String s = getProperty("redundancy.standbyactivitylevel");
        if (StringUtils.isBlank(s)) {
            return DEFAULT_SETTINGS.getStandbyActivityLevel();
        }

        ActivityLevel l = ActivityLevel.valueOf(s);
        // Hot is never returned: a stored Hot reads back as Warm. The setter can still write Hot,
        // so the file and the getter may disagree.
        if (l == ActivityLevel.Hot) {
            l = ActivityLevel.Warm;
        }

        return l;
    }

    public void setStandbyActivityLevel(ActivityLevel level) {
        setProperty("redundancy.standbyactivitylevel", level.toString());
    }

    @Override
    @Deprecated
    public boolean getAutoDetectHttp() {
        String val = getProperty("redundancy.autodetecthttp");
        // Boolean.parseBoolean treats any text other than a case-insensitive "true" as false, so a
        // mistyped value reads as false instead of falling back to the default.
        return StringUtils.isBlank(val) ? DEFAULT_SETTINGS.getAutoDetectHttp() : Boolean.parseBoolean(val);
    }

    @Override
    @Deprecated
    public void setAutoDetectHttp(boolean value) {
        setProperty("redundancy.autodetecthttp", ((Boolean) value).toString());
    }

    @Override
    @Deprecated
    public List<HttpURL> getHttpAddresses() {
        List<HttpURL> list = new ArrayList<>();
        // Indices are scanned from 0 upward and the scan stops at the first index with no address
        // key, so a gap hides every later entry. For example, with keys stored for indices 0, 1
        // and 3, only 0 and 1 are read.
        for (int i = 0; getProperty("cluster.http_addr." + i + ".address") != null; i++) {
            String address = getProperty("cluster.http_addr." + i + ".address");
            String portStr = getProperty("cluster.http_addr." + i + ".port");
            String sslPortStr = getProperty("cluster.http_addr." + i + ".sslport");
            // An entry that has an address but lacks a port or sslport key is skipped, yet the
            // scan still moves on to the next index.
            if (address != null && portStr != null && sslPortStr != null) {
                // 8080 and 8443 are kept when the stored text does not parse. For example, port
                // "abc" with sslport "9443" yields an HttpURL with ports 8080 and 9443, plus a
                // logged warning.
                int port = 8080;
                try {
                    port = Integer.parseInt(portStr);
                } catch (NumberFormatException ex) {
                    LogManager.getLogger("Redundancy.Settings").warn("Invalid port: " + portStr, ex);
                }
                int sslPort = 8443;
                try {
                    sslPort = Integer.parseInt(sslPortStr);
                } catch (NumberFormatException ex) {
                    LogManager.getLogger("Redundancy.Settings").warn("Invalid port: " + sslPortStr, ex);
                }
                list.add(new HttpURL(address, port, sslPort, null));
            }
        }
        return list;
    }

    @Override
    @Deprecated
    public void setHttpAddresses(List<HttpURL> addresses) {
        // The list is written from index 0 in order, so it forms the gap-free run that
        // getHttpAddresses expects. A null list throws NullPointerException before anything is
        // written.
        for (int i = 0; i < addresses.size(); i++) {
            HttpURL url = addresses.get(i);
            setPropertyIntermediate("cluster.http_addr.%d.address".formatted(i), url.getAddress());
            setPropertyIntermediate("cluster.http_addr.%d.port".formatted(i), Integer.toString(url.getHttpPort()));
            setPropertyIntermediate(
                "cluster.http_addr.%d.sslport".formatted(i), Integer.toString(url.getHttpsPort())
            );
        }
        // Remove stale entries left over from a previously longer list
        for (int i = addresses.size(); getProperty("cluster.http_addr.%d.address".formatted(i)) != null; i++) {
            removeIntermediate("cluster.http_addr.%d.address".formatted(i));
            removeIntermediate("cluster.http_addr.%d.port".formatted(i));
            removeIntermediate("cluster.http_addr.%d.sslport".formatted(i));
        }

        // All writes and removals above use the intermediate variants, and this single
        // storeChanges call follows them.
        storeChanges();
    }

    @Override
    public long getSystemStateRevision() {
        String s = getProperty("redundancy.systemstaterevision");
        // When a revision is stored, it is parsed with Integer.parseInt and widened to the long
        // return type.
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getSystemStateRevision() : Integer.parseInt(s);
    }

    @Override
    public String getSystemStateUID() {
        // The stored text is returned as is, with no fallback to DEFAULT_SETTINGS, so a blank
        // value reaches the caller unchanged.
        return getProperty("redundancy.systemstateuid");
    }

    @Override
    public void setSystemStateInformation(String uid, long rev) {
        // The UID and revision are written together so that they always describe the same system
        // state.
        setProperty("redundancy.systemstateuid", uid);
        setProperty("redundancy.systemstaterevision", ((Long) rev).toString());
    }

    @Override
    public boolean getAutoDetectLocalInterface() {
        String s = getProperty("redundancy.autodetectlocalinterface");
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getAutoDetectLocalInterface() : Boolean.parseBoolean(s);
    }

    @Override
    public void setAutoDetectLocalInterface(boolean value) {
        setProperty("redundancy.autodetectlocalinterface", ((Boolean) value).toString());
    }

    @Override
    public String getLocalInterfaceBind() {
        // As with the state UID, there is no default here: a missing or blank bind value is
        // returned unchanged.
        String s = getProperty("redundancy.bindinterface");
        return s;
    }

    @Override
    public void setLocalInterfaceBind(String value) {
        setProperty("redundancy.bindinterface", value);
    }

    @Override
    public RecoveryMode getMasterRecoveryMode() {
        String s = getProperty("redundancy.masterrecoverymode");
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getMasterRecoveryMode() : RecoveryMode.valueOf(s);
    }

    public void setMasterRecoveryMode(RecoveryMode value) {
        setProperty("redundancy.masterrecoverymode", value.toString());
    }

    @Override
    public long getMaxDiskMB() {
        String s = getProperty("redundancy.maxdisk_mb");
        return StringUtils.isBlank(s) ? DEFAULT_SETTINGS.getMaxDiskMB() : Long.parseLong(s);
    }

    public void setMaxDiskMB(long maxDiskMB) {
        setProperty("redundancy.maxdisk_mb", Long.toString(maxDiskMB));
    }

    public void setGanHost(String host) {
        setProperty("redundancy.gan.host", host);
    }

    @Override
    public String getGanHost() {
        final String host = getProperty("redundancy.gan.host");
        return StringUtils.isBlank(host) ? DEFAULT_SETTINGS.getGanHost() : host;
    }

    public void setGanPort(int port) {
        setProperty("redundancy.gan.port", Integer.toString(port));
    }

    @Override
    public int getGanPort() {
        final String port = getProperty("redundancy.gan.port");
        // Integer.valueOf returns a boxed value that is unboxed to int; non-numeric text throws
        // NumberFormatException, as with parseInt.
        return StringUtils.isBlank(port) ? DEFAULT_SETTINGS.getGanPort() : Integer.valueOf(port);
    }

    public void setGanEnableSsl(boolean enableSsl) {
        setProperty("redundancy.gan.enableSsl", Boolean.toString(enableSsl));
    }

    @Override
    public boolean getGanEnableSsl() {
        final String enabled = getProperty("redundancy.gan.enableSsl");
        // Boolean.valueOf yields false for any non-blank text that is not a case-insensitive
        // "true".
        return StringUtils.isBlank(enabled) ? DEFAULT_SETTINGS.getGanEnableSsl() : Boolean.valueOf(enabled);
    }

    public void setGanPingRate(int pingRateMillis) {
        setProperty("redundancy.gan.pingRate", Integer.toString(pingRateMillis));
    }

    @Override
    public int getGanPingRate() {
        final String rate = getProperty("redundancy.gan.pingRate");
        return StringUtils.isBlank(rate) ? DEFAULT_SETTINGS.getGanPingRate() : Integer.valueOf(rate);
    }

    public void setGanPingTimeout(int pingTimeoutMillis) {
        setProperty("redundancy.gan.pingTimeout", Integer.toString(pingTimeoutMillis));
    }

    @Override
    public int getGanPingTimeout() {
        final String timeout = getProperty("redundancy.gan.pingTimeout");
        return StringUtils.isBlank(timeout) ? DEFAULT_SETTINGS.getGanPingTimeout() : Integer.valueOf(timeout);
    }

    public void setGanPingMaxMissed(int pingMaxMissed) {
        setProperty("redundancy.gan.pingMaxMissed", Integer.toString(pingMaxMissed));
    }

    @Override
    public int getGanPingMaxMissed() {
        final String maxMissed = getProperty("redundancy.gan.pingMaxMissed");
        return StringUtils.isBlank(maxMissed) ? DEFAULT_SETTINGS.getGanPingMaxMissed() : Integer.valueOf(maxMissed);
    }

    public void setGanWebsocketTimeout(int timeoutMillis) {
        setProperty("redundancy.gan.websocketTimeout", Integer.toString(timeoutMillis));
    }

    @Override
    public int getGanWebsocketTimeout() {
        final String timeout = getProperty("redundancy.gan.websocketTimeout");
        return StringUtils.isBlank(timeout) ? DEFAULT_SETTINGS.getGanWebsocketTimeout() : Integer.valueOf(timeout);
    }

    public void setGanHttpConnectTimeout(int timeoutMillis) {
        setProperty("redundancy.gan.httpConnectTimeout", Integer.toString(timeoutMillis));
    }

    @Override
    public int getGanHttpConnectTimeout() {
        final String timeout = getProperty("redundancy.gan.httpConnectTimeout");
        return StringUtils.isBlank(timeout) ? DEFAULT_SETTINGS.getGanHttpConnectTimeout() : Integer.valueOf(timeout);
    }

    public void setGanHttpReadTimeout(int timeoutMillis) {
        setProperty("redundancy.gan.httpReadTimeout", Integer.toString(timeoutMillis));
    }

    @Override
    public int getGanHttpReadTimeout() {
        final String timeout = getProperty("redundancy.gan.httpReadTimeout");
        return StringUtils.isBlank(timeout) ? DEFAULT_SETTINGS.getGanHttpReadTimeout() : Integer.valueOf(timeout);
    }

    @Override
    public void copyFrom(RedundancySettings settings) {
        // The flag is set before the first setter runs, so all the writes below happen with saving
        // paused.
        _savePaused = true;
        try {
            // Only the non-deprecated settings are copied; the HTTP auto-detect flag and the HTTP
            // address list are left as they are.
            setAutoDetectLocalInterface(settings.getAutoDetectLocalInterface());
            setBackupHistoryLevel(settings.getBackupHistoryLevel());
            setBackupReconnectPeriod(settings.getBackupReconnectPeriod());
            setFailoverTimeout(settings.getFailoverTimeout());
            setStartupJoinWaitTime(settings.getStartupJoinWaitTime());
            // The source's bind value is copied even when it is null or blank, since neither its
            // getter nor this setter substitutes a default.
            setLocalInterfaceBind(settings.getLocalInterfaceBind());
            setMasterRecoveryMode(settings.getMasterRecoveryMode());
            setNodeRole(settings.getNodeRole());
            // The source's getter has already mapped Hot to Warm, so Hot is never copied in from
            // another instance of this class.
            setStandbyActivityLevel(settings.getStandbyActivityLevel());
            setSystemStateInformation(settings.getSystemStateUID(), settings.getSystemStateRevision());
            setRuntimeQueueMaxLength(settings.getRuntimeQueueMaxLength());
            setMaxDiskMB(settings.getMaxDiskMB());
            setGanHost(settings.getGanHost());
            setGanPort(settings.getGanPort());
            setGanEnableSsl(settings.getGanEnableSsl());
            setGanPingRate(settings.getGanPingRate());
            setGanPingTimeout(settings.getGanPingTimeout());
            setGanPingMaxMissed(settings.getGanPingMaxMissed());
            setGanWebsocketTimeout(settings.getGanWebsocketTimeout());
            setGanHttpReadTimeout(settings.getGanHttpReadTimeout());
            setGanHttpConnectTimeout(settings.getGanHttpConnectTimeout());
        } finally {
            // The finally block clears the flag even when a getter or setter throws. In that case
            // the exception propagates and the storeChanges call below does not run.
            _savePaused = false;
        }
        // storeChanges runs once, after the flag is cleared, and covers the whole batch of copied
        // values.
        storeChanges();
    }
}
