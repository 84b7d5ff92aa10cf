/*
 * Prepares the cache directory for each gateway and client, and works out which manifest entries
 * must be downloaded. run derives a gateway directory from the first gateway address, claims a
 * client id through claimId, creates C<id> beneath it, clears leftover binaries, stores the
 * directory on the context and records the diff manifest. The id is a slot in clients.lck shared
 * by every client of that gateway. A static keepalive thread refreshes the slot's timestamp until
 * releaseCacheId or the shutdown hook stops it. Id, lock file and keepalive are static, so all
 * instances in a JVM share one claim.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchManifest;

import java.io.EOFException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

public class CacheStep extends BaseStep {

    public CacheStep(LaunchContextImpl context) {
        super(context);
    }

    @Override
    public String getDescriptionKey() {
        return "CacheStep.Description";
    }

    @Override
    public void run() throws Exception {
        assert context.getLaunchManifest() != null;
        assert context.getGatewayAddress() != null;

        setIndeterminate(true);
        setProgress(0);
        setMessagef("CacheStep.Message");

        File cache = context.getCacheDir();

        // Only the first gateway address decides the directory. For example, address host, port
        // 8088 and no path give gwStr host_8088, which is then sanitized and prefixed with gw.
        GatewayAddress addr = context.getGatewayAddresses().get(0);
        String path = addr.getPath();

        String gwStr = addr.getAddress() + "_" + addr.getPort() + (path == null ? "" : "_" + path);
        String gwDir = "gw" + BootstrapUtilities.sanitize(gwStr);

        File gwCache = BootstrapUtilities.subfile(cache, gwDir);

        if (!gwCache.exists() && !gwCache.mkdir()) {
            context.log("Creating cache directory %s", gwCache.getPath());
            throw new IOException("Error creating cache directory: " + gwCache);
        }

        // Claims a numbered slot so concurrent clients of the same gateway use separate C<id>
        // directories. CLIENT_ID is static, so a later run in the same JVM reuses the earlier id.
        claimId(gwCache);

        if (CLIENT_ID == null) {
            throw new IllegalArgumentException("Unable to claim a client id.");
        }

        File clientCache = BootstrapUtilities.subfile(gwCache, "C" + CLIENT_ID);

        if (!clientCache.exists() && !clientCache.mkdir()) {
            context.log("Unable to create cache/id directory %s", clientCache.getPath());
            throw new IOException("Error creating cache/id directory: " + clientCache);
        }

        try {
            // Removes leftovers from an earlier run of this id: the temp directory, plus cached
            // jars, checksums, packed jars and the module library zip. A failure is logged and the
            // step continues.
            File oldTempDir = new File(clientCache, "temp");
            if (oldTempDir.exists()) {
                BootstrapUtilities.deleteDirectory(oldTempDir);
            }
            File[] oldBinaries = clientCache.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar")
                            || name.endsWith(".jar.chk")
                            || name.endsWith(".jar.pack.gz")
                            || name.equals("externModuleLib.zip");
                }
            });
            for (File f : oldBinaries) {
                f.delete();
            }
        } catch (IOException ex) {
            context.log("Unable to clean old cache files.", ex);
        }

        context.setGwCacheDir(clientCache);

        // The diff runs under the shared resources lock and yields a manifest of entries not yet
        // present in the cache, which is logged and handed to the context for the download.
        LaunchManifest missing = runLockedAction(context.getLaunchManifest().newDiffAction(context));

        context.log("Calculated necessary downloads:");
        missing.storeTo(context.getLog());
        context.setDownloadRequiredManifest(missing);
    }

    private void claimId(File gwCacheDir) throws Exception {
        // The class-level lock keeps two steps in this JVM from claiming at once; the file lock
        // below excludes other processes.
        synchronized (CacheStep.class) {
            context.log("Claiming id in %s...", gwCacheDir.getPath());
            if (CLIENT_ID != null) {
                context.log("... already claimed %d", CLIENT_ID);
            } else {
                context.log("... obtaining lock");
                LOCK_FILE = BootstrapUtilities.subfile(gwCacheDir, "clients.lck");
                try (RandomAccessFile file = new RandomAccessFile(LOCK_FILE, "rws")) {
                    try (FileLock lock = file.getChannel().lock()) {

                        List<Long> ids = readTimestamps(file);
                        context.log("... lock obtained.");

                        // Picks the first slot whose timestamp is older than TIMEOUT; if none is
                        // stale, id equals ids.size() and a new slot is appended. For example,
                        // [now-5s, now-90s] gives id 1, while two fresh slots give id 2 and the
                        // file grows to 24 bytes.
                        int id = 0;
                        for (id = 0; id < ids.size(); id++) {
                            long ts = ids.get(id);
                            if (System.currentTimeMillis() - ts > TIMEOUT)
                                break;
                        }

                        context.log("... claimed id %d", id);

                        CLIENT_ID = id;
                        setTimestamp(file, id, System.currentTimeMillis());
                    }

                    // Started after the file lock is released; it keeps the slot from looking
                    // stale while this client runs, and the hook stops it when the JVM exits.
                    ID_KEEPALIVE = new IDKeepalive();
                    ID_KEEPALIVE.start();
                    Runtime.getRuntime().addShutdownHook(new IdKeepaliveShutdownHook());
                }
            }
        }
    }

    /**
     * Age after which a slot may be reused; the keepalive refreshes every half of this, 30000 ms.
     */
    private static long TIMEOUT = 60000; // 1 minute
    private static IDKeepalive ID_KEEPALIVE;
    private static Integer CLIENT_ID = null;
    private static File LOCK_FILE;

    /**
     * The file holds one big-endian long per slot, with slot n at byte 8n. Reading stops at end of
     * file, so a trailing partial long is ignored.
     */
    private List<Long> readTimestamps(RandomAccessFile file) throws IOException {
        file.seek(0);
        List<Long> ret = new ArrayList<Long>();
        try {
            while (true) {
                ret.add(file.readLong());
            }
        } catch (EOFException e) {
        }
        return ret;
    }

    private void setTimestamp(RandomAccessFile file, int index, long value) throws IOException {
        // Extends the file so the slot fits; for example, index 2 needs 24 bytes.
        if (file.length() < 8 * (index + 1)) {
            file.setLength(8 * (index + 1));
        }
        file.seek(8 * index);
        file.writeLong(value);
    }

    public static Integer getCacheId() {
        return CLIENT_ID;
    }

    public static void releaseCacheId() {
        // Stops the keepalive, whose last write puts 0 in this client's slot so another client can
        // take it at once. Does nothing if no id was claimed, and CLIENT_ID stays set.
        if (ID_KEEPALIVE != null) {
            ID_KEEPALIVE.shutdown();
        }
    }

    private class IDKeepalive extends Thread {
        IDKeepalive() {
            super("Client_Id_Keepalive");
        }

        volatile boolean shutdown = false;

        public void run() {
            do {
                RandomAccessFile file = null; // reopen each time so we don't hold the lock
                synchronized (this) {
                    try {
                        // Sleeps up to TIMEOUT / 2 = 30000 ms, or less when shutdown() notifies;
                        // an interrupt is treated as a shutdown request.
                        wait(TIMEOUT / 2);
                    } catch (InterruptedException e) {
                        shutdown = true;
                    }
                }
                try {
                    file = new RandomAccessFile(LOCK_FILE, "rws");
                    FileLock lock = file.getChannel().lock();
                    try {
                        // Writes the current time, or 0 on the final pass after shutdown. Since
                        // now minus 0 exceeds TIMEOUT, a 0 frees the slot immediately.
                        setTimestamp(file, CLIENT_ID, shutdown ? 0 : System.currentTimeMillis());
                    } finally {
                        lock.release();
                    }
                } catch (Exception ex) {
                    // A failed refresh is only reported and the loop keeps going, so the slot may
                    // age past TIMEOUT if failures persist.
                    System.err.println("Error touching client id lock file.");
                    ex.printStackTrace();
                } finally {
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            while (!shutdown);
        }

        void shutdown() {
            // Setting the flag and notifying under the monitor ends the wait early; join then
            // waits at most 5000 ms for the final write.
            synchronized (this) {
                if (!shutdown) {
                    shutdown = true;
                    notify();
                }
            }
            try {
                join(5000);
            } catch (InterruptedException e) {
            }
        }
    }

    private class IdKeepaliveShutdownHook extends Thread {
        IdKeepaliveShutdownHook() {
            super("Client_Id_Keepalive_ShutdownHook");
        }

        public void run() {
            // Runs at JVM exit so the slot is zeroed even when releaseCacheId was never called.
            ID_KEEPALIVE.shutdown();
        }
    }
}
