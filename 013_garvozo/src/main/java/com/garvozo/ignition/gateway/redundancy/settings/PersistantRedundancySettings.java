/*
 * Stores the gateway's redundancy settings in redundancy.xml under a base directory through the
 * PersistentProperties base class, and serves them through the RedundancySettings interface. Each
 * getter reads one string key and, when the value is blank, falls back to DEFAULT_SETTINGS;
 * otherwise it parses the text, so malformed stored values surface as exceptions from
 * Integer.parseInt or Enum.valueOf rather than as defaults. Each setter writes the value's string
 * form under the same key. copyFrom pulls every interface value from another RedundancySettings
 * with saving paused, then stores the batch once. Two deprecated readers keep the old HTTP address
 * keys readable.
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

/**
 * Settings - saves and loads settings
 */
public class PersistantRedundancySettings extends PersistentProperties implements RedundancySettings
{
    /**
     * The fallback source for every getter whose key is blank or absent, shared by all instances.
     */
    public static final RedundancySettings DEFAULT_SETTINGS = new BasicRedundancySettings();

    public PersistantRedundancySettings(File baseDir) throws IOException
    {
        // The file is resolved under baseDir; the IOException comes from the base-class
        // constructor.
        super(GatewayUtils.getSubFile(baseDir, "redundancy.xml"), "Redundancy Settings", false);
    }

    @Override
    public HistoryLevel getBackupHistoryLevel()
    {
        String value = getProperty("redundancy.activehistorylevel");
        // Blank covers missing, empty and whitespace-only values; a non-blank value that is not an
        // exact HistoryLevel name makes valueOf throw IllegalArgumentException.
        return StringUtils.isBlank(value) ? DEFAULT_SETTINGS.getBackupHistoryLevel() : HistoryLevel.valueOf(value);
    }

    public void setBackupHistoryLevel(HistoryLevel value)
    {
        // Passing null throws NullPointerException at toString, as in the other enum setters.
        setProperty("redundancy.activehistorylevel", value.toString());
    }

    @Override
    public int getStartupJoinWaitTime()
    {
        String value = getProperty("redundancy.joinwaittime");
        // A non-numeric stored value throws NumberFormatException here instead of using the
        // default; the other integer getters below behave the same way.
        return StringUtils.isBlank(value) ? DEFAULT_SETTINGS.getStartupJoinWaitTime() : Integer.parseInt(value);
    }

    public void setStartupJoinWaitTime(int value)
    {
        setProperty("redundancy.joinwaittime", Integer.valueOf(value).toString());
    }

    @Override
    public NodeRole getNodeRole()
    {
        String value = getProperty("redundancy.noderole");

        // map the misspelled stored value onto the current enum name
        if ("independant".equalsIgnoreCase(value))
        {
            value = "Independent";
        }

        // The spelling fix runs before the blank check; a null value fails equalsIgnoreCase and
        // then takes the default, and "INDEPENDANT" in any case also maps to Independent.
        return StringUtils.isBlank(value) ? DEFAULT_SETTINGS.getNodeRole() : NodeRole.valueOf(value);
    }

    @Override
    public void setNodeRole(NodeRole value)
    {
        setProperty("redundancy.noderole", value.toString());
    }

    @Override
    public ActivityLevel getStandbyActivityLevel()
    {
        String value = getProperty("redundancy.standbyactivitylevel");

        if (StringUtils.isBlank(value))
        {
            return DEFAULT_SETTINGS.getStandbyActivityLevel();
        }
        else
        {
            ActivityLevel l = ActivityLevel.valueOf(value);
            // A stored Hot is read back as Warm, so this getter never returns Hot even though the
            // setter can store it.
            if (l == ActivityLevel.Hot)
                l = ActivityLevel.Warm;
            return l;
        }
    }

    public void setStandbyActivityLevel(ActivityLevel level)
    {
        setProperty("redundancy.standbyactivitylevel", level.toString());
    }

    /**
     * @return Whether or not to auto detect HTTP.
     */
    @Deprecated
    public boolean getAutoDetectHttp()
    {
        String value = getProperty("redundancy.autodetecthttp");

        // Defaults to true when unset; any non-blank value other than "true", ignoring case, reads
        // as false.
        return StringUtils.isBlank(value) ? true : Boolean.parseBoolean(value);
    }

    /**
     * @return The list of http addresses we know about.
     */
    @Deprecated
    public List<HttpURL> getHttpAddresses()
    {
        List<HttpURL> list = new ArrayList<HttpURL>();

        // Uses the same indexed cluster.http_addr.N keys as the legacy cluster settings file: it
        // stops at the first missing address, skips entries lacking a port or sslport, and falls
        // back to 8080 and 8443 for unparseable numbers.
        for (int i = 0; getProperty("cluster.http_addr." + i + ".address") != null; i++)
        {
            String address = getProperty("cluster.http_addr." + i + ".address");
            String portStr = getProperty("cluster.http_addr." + i + ".port");
            String sslPortStr = getProperty("cluster.http_addr." + i + ".sslport");

            if (address != null && portStr != null && sslPortStr != null)
            {
                int port = 8080;
                try
                {
                    port = Integer.parseInt(portStr);
                }
                catch (NumberFormatException ex)
                {
                    LogManager.getLogger("Redundancy.Settings").warn("Invalid port: " + portStr, ex);
                }

                int https = 8443;
                try
                {
                    https = Integer.parseInt(sslPortStr);
                }
                catch (NumberFormatException ex)
                {
                    LogManager.getLogger("Redundancy.Settings").warn("Invalid port: " + sslPortStr, ex);
                }

                list.add(new HttpURL(address, port, https, null));
            }
        }

        return list;
    }

    @Override
    public boolean getAutoDetectLocalInterface()
    {
        String value = getProperty("redundancy.autodetectlocalinterface");
        // Boolean.parseBoolean treats every non-blank value other than "true", ignoring case, as
        // false.
        return StringUtils.isBlank(value) ? DEFAULT_SETTINGS.getAutoDetectLocalInterface() : Boolean.parseBoolean(value);
    }

    @Override
    public void setAutoDetectLocalInterface(boolean value)
    {
        setProperty("redundancy.autodetectlocalinterface", Boolean.valueOf(value).toString());
    }

    @Override
    public String getLocalInterfaceBind()
    {
        String value = getProperty("redundancy.bindinterface");
        return value; // null when unset
    }

    @Override
    public void setLocalInterfaceBind(String value)
    {
        // The value is stored as given; unlike the other getters, getLocalInterfaceBind applies no
        // default.
        setProperty("redundancy.bindinterface", value);
    }

    @Override
    public RecoveryMode getMasterRecoveryMode()
    {
        String value = getProperty("redundancy.masterrecoverymode");
        return StringUtils.isBlank(value) ? DEFAULT_SETTINGS.getMasterRecoveryMode() : RecoveryMode.valueOf(value);
    }

    public void setMasterRecoveryMode(RecoveryMode value)
    {
        setProperty("redundancy.masterrecoverymode", value.toString());
    }

    public void setGanHost(String host)
    {
        setProperty("redundancy.gan.host", host);
    }

    @Override
    public String getGanHost()
    {
        String host = getProperty("redundancy.gan.host");
        // A blank host such as "  " falls back to the default host rather than being returned.
        return StringUtils.isBlank(host) ? DEFAULT_SETTINGS.getGanHost() : host;
    }

    public void setGanPort(int port)
    {
        setProperty("redundancy.gan.port", Integer.toString(port));
    }

    @Override
    public int getGanPort()
    {
        String port = getProperty("redundancy.gan.port");
        return StringUtils.isBlank(port) ? DEFAULT_SETTINGS.getGanPort() : Integer.parseInt(port);
    }

    public void setGanEnableSsl(boolean enableSsl)
    {
        setProperty("redundancy.gan.enableSsl", Boolean.toString(enableSsl));
    }

    @Override
    public boolean getGanEnableSsl()
    {
        String enabled = getProperty("redundancy.gan.enableSsl");
        // A stored value like "yes" reads as false, since only "true", ignoring case, parses as
        // true.
        return StringUtils.isBlank(enabled) ? DEFAULT_SETTINGS.getGanEnableSsl() : Boolean.parseBoolean(enabled);
    }

    @Override
    public int getSendThreadCount()
    {
        String threads = getProperty("redundancy.gan.sendThreads");
        return StringUtils.isBlank(threads) ? DEFAULT_SETTINGS.getSendThreadCount() : Integer.parseInt(threads);
    }

    public void setSendThreadCount(int count)
    {
        setProperty("redundancy.gan.sendThreads", Integer.toString(count));
    }

    @Override
    public int getReceiveThreadCount()
    {
        String threads = getProperty("redundancy.gan.receiveThreads");
        return StringUtils.isBlank(threads) ? DEFAULT_SETTINGS.getReceiveThreadCount() : Integer.parseInt(threads);
    }

    public void setReceiveThreadCount(int count)
    {
        setProperty("redundancy.gan.receiveThreads", Integer.toString(count));
    }

    public void setGanPingRate(int pingRateMillis)
    {
        setProperty("redundancy.gan.pingRate", Integer.toString(pingRateMillis));
    }

    @Override
    public int getGanPingRate()
    {
        String rate = getProperty("redundancy.gan.pingRate");
        return StringUtils.isBlank(rate) ? DEFAULT_SETTINGS.getGanPingRate() : Integer.parseInt(rate);
    }

    public void setGanPingTimeout(int pingTimeoutMillis)
    {
        setProperty("redundancy.gan.pingTimeout", Integer.toString(pingTimeoutMillis));
    }

    @Override
    public int getGanPingTimeout()
    {
        String timeout = getProperty("redundancy.gan.pingTimeout");
        // The ping rate, timeout and max-missed values are read independently; nothing here checks
        // that the timeout is larger than the rate.
        return StringUtils.isBlank(timeout) ? DEFAULT_SETTINGS.getGanPingTimeout() : Integer.parseInt(timeout);
    }

    public void setGanPingMaxMissed(int pingMaxMissed)
    {
        setProperty("redundancy.gan.pingMaxMissed", Integer.toString(pingMaxMissed));
    }

    @Override
    public int getGanPingMaxMissed()
    {
        String maxMissed = getProperty("redundancy.gan.pingMaxMissed");
        return StringUtils.isBlank(maxMissed) ? DEFAULT_SETTINGS.getGanPingMaxMissed() : Integer.parseInt(maxMissed);
    }

    public void setGanWebsocketTimeout(int timeoutMillis)
    {
        setProperty("redundancy.gan.websocketTimeout", Integer.toString(timeoutMillis));
    }

    @Override
    public int getGanWebsocketTimeout()
    {
        String timeout = getProperty("redundancy.gan.websocketTimeout");
        return StringUtils.isBlank(timeout) ? DEFAULT_SETTINGS.getGanWebsocketTimeout() : Integer.parseInt(timeout);
    }

    public void setGanHttpConnectTimeout(int timeoutMillis)
    {
        setProperty("redundancy.gan.httpConnectTimeout", Integer.toString(timeoutMillis));
    }

    @Override
    public int getGanHttpConnectTimeout()
    {
        String timeout = getProperty("redundancy.gan.httpConnectTimeout");
        // Connect and read timeouts use separate keys, so one can be set while the other keeps its
        // default.
        return StringUtils.isBlank(timeout) ? DEFAULT_SETTINGS.getGanHttpConnectTimeout() : Integer.parseInt(timeout);
    }

    public void setGanHttpReadTimeout(int timeoutMillis)
    {
        setProperty("redundancy.gan.httpReadTimeout", Integer.toString(timeoutMillis));
    }

    @Override
    public int getGanHttpReadTimeout()
    {
        String timeout = getProperty("redundancy.gan.httpReadTimeout");
        return StringUtils.isBlank(timeout) ? DEFAULT_SETTINGS.getGanHttpReadTimeout() : Integer.parseInt(timeout);
    }

    @Override
    public int getSyncTimeoutSecs()
    {
        String timeout = getProperty("redundancy.sync.timeoutSecs");
        // Unlike the millisecond values above, this key holds seconds.
        return StringUtils.isBlank(timeout) ? DEFAULT_SETTINGS.getSyncTimeoutSecs() : Integer.parseInt(timeout);
    }

    public void setSyncTimeoutSecs(int timeoutSecs)
    {
        setProperty("redundancy.sync.timeoutSecs", Integer.toString(timeoutSecs));
    }

    @Override
    public boolean useActiveUptimeToResolveConflict()
    {
        String useActiveUptime = getProperty("redundancy.useActiveUptimeToResolveConflict");
        // Only "true", ignoring case, gives true once a value is stored; blank uses the default.
        return StringUtils.isBlank(useActiveUptime) ? DEFAULT_SETTINGS.useActiveUptimeToResolveConflict() : Boolean.parseBoolean(useActiveUptime);
    }

    public void setUseActiveUptimeToResolveConflict(boolean useActiveUptime)
    {
        setProperty("redundancy.useActiveUptimeToResolveConflict", Boolean.toString(useActiveUptime));
    }

    @Override
    public void copyFrom(RedundancySettings settings)
    {
        // If a getter or setter throws, _savePaused is still cleared, but no save happens for
        // this copy.
        _savePaused = true;
        // Pausing saves lets the twenty setters below change the in-memory values without each
        // causing its own save.
        try
        {
            // Every value is read through the source's getters, so blank keys in a source of this
            // type arrive as their defaults; the deprecated HTTP readers are not part of the copy.
            setAutoDetectLocalInterface(settings.getAutoDetectLocalInterface());
            setBackupHistoryLevel(settings.getBackupHistoryLevel());
            setStartupJoinWaitTime(settings.getStartupJoinWaitTime());
            setLocalInterfaceBind(settings.getLocalInterfaceBind());
            setMasterRecoveryMode(settings.getMasterRecoveryMode());
            setNodeRole(settings.getNodeRole());
            setStandbyActivityLevel(settings.getStandbyActivityLevel());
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
        finally
        {
            _savePaused = false;
        }
        // One store after the pause is lifted writes all copied values together.
        storeChanges();
    }
}
