/*
 * Reads a legacy cluster settings file named cluster.xml under a home directory and brings its
 * entries up to the current layout before exposing a few values from it. The file is loaded lazily
 * by getProperties, which runs upgradeProps once on the freshly loaded properties; every public
 * reader goes through getProperties first, so the first reader to run pays for the load and
 * upgrade. The shared fields path and props act as a cache and a failure flag: a failed load
 * clears path, and later calls no longer try the file. applyTo copies only the interface
 * auto-detect flag into a RedundancySettings target.
 */
package com.garvozo.ignition.gateway.redundancy.settings;

import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;

public class OldClusterSettings
{
    /**
     * Becomes null after a failed load, which makes exists() report false and stops getProperties
     * from trying the file again.
     */
    private File path;
    /**
     * Null until getProperties loads the file successfully; after that the same upgraded instance
     * is returned on every call.
     */
    private PersistentProperties props;

    public OldClusterSettings(File homeDir)
    {
        path = GatewayUtils.getSubFile(homeDir, "cluster.xml");
    }

    public boolean exists()
    {
        // A null path, such as after a failed load, counts as no file.
        return path == null ? false : path.exists();
    }

    public void delete()
    {
        if (path != null)
        {
            // The boolean result of File.delete is ignored, so a failed delete is silent; props
            // stays cached either way.
            path.delete();
        }
    }

    /**
     * Synchronized so that concurrent first callers load and upgrade the file only once; returns
     * null when there is no file or the load failed.
     */
    public synchronized PersistentProperties getProperties()
    {
        if (props == null && path != null && path.exists())
        {
            try
            {
                props = new PersistentProperties(path, "Cluster Settings");
                // The upgrade runs before props is returned, so callers only see migrated keys.
                upgradeProps();
            }
            catch (Exception e)
            {
                LogManager.getLogger(getClass()).error("Unable to load legacy property file.", e);
                // If upgradeProps throws after the constructor succeeded, props stays assigned
                // while path becomes null, so later calls still return that partly upgraded
                // instance but exists() reports false.
                path = null;
            }
        }

        return props;
    }

    @SuppressWarnings("deprecation")
    private void upgradeProps()
    {
        // Each block below is guarded by version < N and they run in order, so an old file passes
        // through every later step; for example a stored version of 5 runs only the steps for 6
        // through 12.
        String verStr = props.getProperty("cluster.props.version");
        int version = 0;
        if (verStr != null)
        {
            try
            {
                // A missing or non-numeric version leaves version at 0, so the file is treated as
                // the oldest layout and every step runs.
                version = Integer.parseInt(verStr);
            }
            catch (NumberFormatException e)
            {
            }
        }

        // Versions 0, 1 and 2 each first drop or add their own entries, then all three receive the
        // same full stack definition written below.
        if (version < 3) // bump to 3
        {
            // migrate old versions up to version 1
            if (version < 1)
            {
                props.put("cluster.bind_addr.autodetect", "true");
                props.put("cluster.bind_addr", "");
            }
            else if (version == 1)
            {
                // Versions 1 and 2 each remove one stack entry that the rewritten stack list no
                // longer names.
                props.remove("cluster.stack.FD");
            }
            else if (version == 2)
            {
                props.remove("cluster.stack.FC");
            }

            // The colon-separated list names the cluster.stack.* entries defined after it; the
            // ${...} placeholders in those entries point at other keys in this same file, such as
            // cluster.bind_addr and cluster.mcast.port.
            props.put("cluster.stack", "TP:PING:MERGE:FD1:FD2:VERIFY_SUSPECT:BARRIER:NAKACK:UNICAST:STABLE:VIEW_SYNC:GMS:FRAG:STATE_TRANSFER");
            props.put("cluster.stack.TP", "UDP(${cluster.bind_addr}mcast_addr=${cluster.mcast.addr};mcast_port=${cluster.mcast.port};tos=8;ucast_recv_buf_size=20000000;ucast_send_buf_size=640000;mcast_recv_buf_size=25000000;" +
                "mcast_send_buf_size=640000;loopback=false;discard_incompatible_packets=true;max_bundle_size=64000;max_bundle_timeout=30;" +
                "use_incoming_packet_handler=true;ip_ttl=32;enable_bundling=true;enable_diagnostics=true;thread_naming_pattern=cl;use_concurrent_stack=true;" +
                "thread_pool.enabled=true;thread_pool.min_threads=2;thread_pool.max_threads=8;thread_pool.keep_alive_time=5000;thread_pool.queue_enabled=true;" +
                "thread_pool.queue_max_size=1000;thread_pool.rejection_policy=Run;oob_thread_pool.enabled=true;oob_thread_pool.min_threads=1;oob_thread_pool.max_threads=8;" +
                "oob_thread_pool.keep_alive_time=5000;oob_thread_pool.queue_enabled=false;oob_thread_pool.queue_max_size=100;" +
                "oob_thread_pool.rejection_policy=Run)");
            props.put("cluster.stack.PING", "PING(timeout=5000;num_initial_members=3)");
            props.put("cluster.stack.MERGE", "MERGE2(max_interval=30000;min_interval=10000)");
            props.put("cluster.stack.FD1", "FD_SOCK");
            props.put("cluster.stack.FD2", "FD(timeout=5000;max_tries=3;shun=false)");
            props.put("cluster.stack.VERIFY_SUSPECT", "VERIFY_SUSPECT(timeout=1500)");
            props.put("cluster.stack.BARRIER", "BARRIER");
            props.put("cluster.stack.NAKACK", "pbcast.NAKACK(use_stats_for_retransmission=false;exponential_backoff=150;use_mcast_xmit=true;gc_lag=0;" +
                "retransmit_timeout=50,300,600,1200;discard_delivered_msgs=true)");
            props.put("cluster.stack.UNICAST", "UNICAST(timeout=300,600,1200)");
            props.put("cluster.stack.STABLE", "pbcast.STABLE(stability_delay=1000;desired_avg_gossip=50000;max_bytes=1000000)");
            props.put("cluster.stack.VIEW_SYNC", "VIEW_SYNC(avg_send_interval=60000)");
            props.put("cluster.stack.GMS", "pbcast.GMS(print_local_addr=false;join_timeout=3000;shun=false;view_bundling=true)");
            props.put("cluster.stack.FRAG", "FRAG2(frag_size=60000)");
            props.put("cluster.stack.STATE_TRANSFER", "pbcast.STATE_TRANSFER");
        }

        if (version < 4)
        {
            // Files older than 4 get cluster.enabled forced to false; the next step reads and
            // removes it, so for such a file cluster.mode ends up as off.
            props.put("cluster.enabled", "false");
        }

        if (version < 5)
        {
            // Worked case: a version 4 file with cluster.enabled=true gives cluster.mode=udp; a
            // missing or any other value gives off.
            boolean enabled = "true".equals(props.remove("cluster.enabled"));
            props.put("cluster.mode", enabled ? "udp" : "off");
            props.put("cluster.tcp.port", "8750");
            props.put("cluster.tcp.initial_hosts", "");

            // Only the stack list and the TP, PING, NAKACK and UNICAST entries move under the udp
            // prefix; the other named entries such as MERGE and FD1 stay under the shared
            // cluster.stack.* keys.
            props.put("cluster.mode.udp", props.remove("cluster.stack"));
            props.put("cluster.stack.udp.TP", props.remove("cluster.stack.TP"));
            props.put("cluster.stack.udp.PING", props.remove("cluster.stack.PING"));
            props.put("cluster.stack.udp.NAKACK", props.remove("cluster.stack.NAKACK"));
            props.put("cluster.stack.udp.UNICAST", props.remove("cluster.stack.UNICAST"));

            // The tcp list names no UNICAST entry and reuses the shared entries for everything
            // except TP, PING and NAKACK, which get tcp-specific keys below.
            props.put("cluster.mode.tcp", "TP:PING:MERGE:FD1:FD2:VERIFY_SUSPECT:BARRIER:NAKACK:STABLE:VIEW_SYNC:GMS:FRAG:STATE_TRANSFER");
            props.put("cluster.stack.tcp.TP", "TCP(${cluster.bind_addr}start_port=${cluster.tcp.port};loopback=true;recv_buf_size=20000000;send_buf_size=640000;" +
                "discard_incompatible_packets=true;max_bundle_size=64000;max_bundle_timeout=30;use_incoming_packet_handler=true;enable_bundling=true;" +
                "use_send_queues=false;sock_conn_timeout=300;skip_suspected_members=true;use_concurrent_stack=true;" +
                "thread_pool.enabled=true;thread_pool.min_threads=1;thread_pool.max_threads=25;thread_pool.keep_alive_time=5000;" +
                "thread_pool.queue_enabled=false;thread_pool.queue_max_size=100;thread_pool.rejection_policy=run;" +
                "oob_thread_pool.enabled=true;oob_thread_pool.min_threads=1;oob_thread_pool.max_threads=8;oob_thread_pool.keep_alive_time=5000;" +
                "oob_thread_pool.queue_enabled=false;oob_thread_pool.queue_max_size=100;oob_thread_pool.rejection_policy=run)");
            props.put("cluster.stack.tcp.PING", "TCPPING(timeout=3000;initial_hosts=${cluster.tcp.initial_hosts};" +
                "port_range=3;num_initial_members=2)");
            props.put("cluster.stack.tcp.NAKACK", "pbcast.NAKACK(use_mcast_xmit=false;gc_lag=0;retransmit_timeout=300,600,1200,2400,4800;discard_delivered_msgs=true)");
        }

        if (version < 6)
        {
            // The off mode gets its own list with its own LOOPBACK, NAKACK and PING entries.
            props.put("cluster.mode.off", "LOOPBACK:PING:BARRIER:NAKACK:STABLE:GMS:STATE_TRANSFER");
            props.put("cluster.stack.off.LOOPBACK", "LOOPBACK");
            props.put("cluster.stack.off.NAKACK", "pbcast.NAKACK(use_mcast_xmit=false;gc_lag=0;retransmit_timeout=300,600,1200,2400,4800;discard_delivered_msgs=true)");
            props.put("cluster.stack.off.PING", "PING(timeout=500;num_initial_members=1)");
        }

        if (version < 7)
        {
            // The three steps below each overwrite STATE_TRANSFER; a file older than 7 runs all of
            // them and keeps only the final value that reads its port from the key set in the
            // version 9 step.
            props.put("cluster.stack.STATE_TRANSFER", "pbcast.STREAMING_STATE_TRANSFER");
        }

        if (version < 8)
        {
            // bump to 8
            props.put("cluster.stack.STATE_TRANSFER", "pbcast.STREAMING_STATE_TRANSFER(start_port=8811)");
        }

        if (version < 9)
        {
            // bump to 9
            props.put("cluster.streaming_state_transfer.port", "8811");
            props.put("cluster.stack.STATE_TRANSFER", "pbcast.STREAMING_STATE_TRANSFER(start_port=${cluster.streaming_state_transfer.port})");
        }

        if (version < 10)
        {
            // bump to 10 -- move the single http address into the indexed address list

            props.put("cluster.loadfactor", "1");
            // Both old keys are removed whatever their values, but they are copied into slot 0
            // only when both were present; otherwise the old address is dropped.
            String httpAddr = (String)props.remove("cluster.http_addr");
            String httpAddrPort = (String)props.remove("cluster.http_addr.port");

            if (httpAddr != null && httpAddrPort != null)
            {
                props.put("cluster.http_addr.0.address", httpAddr);
                props.put("cluster.http_addr.0.port", httpAddrPort);
                // The old layout had no SSL port, so slot 0 gets a fixed 8443.
                props.put("cluster.http_addr.0.sslport", "8443");
            }
        }

        if (version < 11)
        {
            // bump to 11 -- the LOOPBACK protocol becomes SHARED_LOOPBACK
            props.put("cluster.stack.off.LOOPBACK", "SHARED_LOOPBACK");
        }

        if (version < 12)
        {
            // bump to 12
            boolean trace = "true".equals(props.remove("cluster.trace"));
            // Only a cluster.trace value of exactly "true" gives TRACE; missing or anything else
            // gives INFO.
            props.put("cluster.loglevel", trace ? "TRACE" : "INFO");
        }

        // The version is written last so that all earlier steps see the stored version; a file
        // already at 12 skips every block.
        if (version < 12)
        {
            // bump to 12 -- set the version after upgrading everything else
            props.setProperty("cluster.props.version", "12");
        }
    }

    public boolean isClusterEnabled()
    {
        // A missing cluster.mode is not equal to off, so it counts as enabled.
        if (getProperties() == null)
            return false;
        return !"off".equals(props.getProperty("cluster.mode"));
    }

    public int getPort()
    {
        if (getProperties() == null)
            return -1;
        // Returns -1 when disabled; when enabled it parses cluster.tcp.port, so an unparseable
        // value throws NumberFormatException to the caller.
        return isClusterEnabled() ? Integer.parseInt(props.getProperty("cluster.tcp.port")) : -1;
    }

    public boolean autoDetectInterface()
    {
        // With no legacy file, both this and autoDetectHttp default to auto-detection.
        if (getProperties() == null)
            return true;
        // Only the exact string "true" enables it; files upgraded from below version 1 carry
        // "true".
        return "true".equals(props.getProperty("cluster.bind_addr.autodetect"));
    }

    public String getInterface()
    {
        if (getProperties() == null)
            return null;
        return props.getProperty("cluster.bind_addr");
    }

    public boolean autoDetectHttp()
    {
        if (getProperties() == null)
            return true;
        return "true".equals(props.getProperty("cluster.http_addr.autodetect"));
    }

    public List<HttpURL> getHttpAddresses()
    {
        List<HttpURL> list = new ArrayList<HttpURL>();
        if (getProperties() == null)
            return list;

        // Scans cluster.http_addr.0, .1 and so on until the first index with no address, so with
        // entries 0 and 2 but no 1 only entry 0 is read.
        for (int i = 0; getProperties().getProperty("cluster.http_addr." + i + ".address") != null; i++)
        {
            String address = getProperties().getProperty("cluster.http_addr." + i + ".address");
            String portStr = getProperties().getProperty("cluster.http_addr." + i + ".port");
            String sslPortStr = getProperties().getProperty("cluster.http_addr." + i + ".sslport");

            // An entry missing its port or sslport is skipped, but the scan continues to the next
            // index.
            if (address != null && portStr != null && sslPortStr != null)
            {
                // An unparseable port logs a warning and falls back to 8080, and the SSL port to
                // 8443, so a bad number does not drop the address.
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

    public void applyTo(RedundancySettings settings)
    {
        // Copies only the auto-detect flag, and only when the file still exists and loaded;
        // otherwise the target is left unchanged.
        if (exists() && getProperties() != null)
        {
            settings.setAutoDetectLocalInterface(autoDetectInterface());
        }
    }
}
