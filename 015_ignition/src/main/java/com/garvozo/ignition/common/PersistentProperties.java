package com.garvozo.ignition.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties kept in an XML properties file. Every change made through {@link #setProperty},
 * {@link #setProperties} or {@link #remove} is written to the file right away, unless saving is
 * paused with {@link #_savePaused} or put off by {@link #setMaxStorageFrequencyMS};
 * {@link #setPropertyIntermediate} and {@link #removeIntermediate} change a value without writing,
 * and {@link #storeChanges()} writes what is held.
 * <p>
 * A missing or empty file is a new, empty set of properties ({@link #isNew()}). With backups on,
 * the previous file is kept as {@code <name>.bak} each time the file is written, and a file that
 * cannot be read is read from that backup instead.
 */
public class PersistentProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(PersistentProperties.class);

    private final File file;
    private final String comment;
    private final boolean backup;
    private final boolean isNew;

    /**
     * While true, changes are held in memory only; the owner calls {@link #storeChanges()} once it
     * has made all of them.
     */
    protected transient boolean _savePaused = false;

    /**
     * The least time between two writes caused by changes; 0 writes every change right away.
     */
    private transient long maxStorageFrequencyMS = 0;
    private transient long lastStoredAt = 0;
    private transient boolean storePending = false;

    /**
     * Runs the writes that a storage frequency put off.
     */
    private static ScheduledExecutorService storeTimer;

    /**
     * Loads the file, keeping backups of it.
     */
    public PersistentProperties(File file, String comment) throws IOException {
        this(file, comment, true);
    }

    /**
     * @param file    the XML properties file; it need not exist yet
     * @param comment written at the top of the file
     * @param backup  whether to keep the previous file as {@code <name>.bak} on each write, and to
     *                fall back to it when the file cannot be read
     * @throws IOException if the file exists but cannot be read (nor its backup, with backups on)
     */
    public PersistentProperties(File file, String comment, boolean backup) throws IOException {
        this.file = file;
        this.comment = comment;
        this.backup = backup;
        // A zero-length file is treated like a missing one and never parsed, so isNew and an empty
        // map go together.
        this.isNew = !file.exists() || file.length() == 0;
        if (!isNew) {
            load();
        }
    }

    private File backupFile() {
        return new File(file.getPath() + ".bak");
    }

    private void load() throws IOException {
        try {
            read(file);
        } catch (IOException e) {
            File bak = backupFile();
            // The backup is tried only with backups on and only if it holds data; otherwise the
            // read error of the file itself is thrown.
            if (backup && bak.exists() && bak.length() > 0) {
                LOG.warn("Could not read '{}', reading its backup instead.", file, e);
                clear();
                read(bak);
            } else {
                throw e;
            }
        }
    }

    private void read(File f) throws IOException {
        // Read into plain properties: loadFromXML calls setProperty, which here would write the
        // file while it is still being read.
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            loaded.loadFromXML(in);
        }
        // Entries are copied in only after the whole file has parsed, so a failed read leaves this
        // map as it was.
        super.putAll(loaded);
    }

    /**
     * @return true if the file did not exist, or was empty, when these properties were created.
     */
    public boolean isNew() {
        return isNew;
    }

    public File getFile() {
        return file;
    }

    /**
     * Sets the least time between two writes of the file caused by changes: a change made sooner
     * after the last write is written once that time has passed. 0 (the default) writes every
     * change right away.
     */
    public synchronized void setMaxStorageFrequencyMS(long maxStorageFrequencyMS) {
        // Negative values count as 0, which writes every change at once.
        this.maxStorageFrequencyMS = Math.max(0, maxStorageFrequencyMS);
    }

    /**
     * Sets the value and writes the file, unless saving is paused.
     */
    @Override
    public synchronized Object setProperty(String key, String value) {
        Object old = setPropertyIntermediate(key, value);
        if (!_savePaused) {
            changed();
        }
        return old;
    }

    /**
     * Sets the value without writing the file. A null value removes the key.
     */
    public synchronized Object setPropertyIntermediate(String key, String value) {
        // Hashtable rejects null values, so a null value is turned into a removal.
        return value == null ? super.remove(key) : super.put(key, value);
    }

    /**
     * Removes the key without writing the file.
     */
    public synchronized Object removeIntermediate(String key) {
        return super.remove(key);
    }

    /**
     * Sets several values, given as key, value, key, value..., and writes the file once.
     *
     * @throws IllegalArgumentException if an odd number of strings is given
     */
    public synchronized void setProperties(String... keysAndValues) {
        // Checked before any value is set, so an odd count changes nothing.
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs.");
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            setPropertyIntermediate(keysAndValues[i], keysAndValues[i + 1]);
        }
        if (!_savePaused) {
            changed();
        }
    }

    /**
     * Removes the key and writes the file, unless saving is paused.
     */
    @Override
    public synchronized Object remove(Object key) {
        Object old = super.remove(key);
        // Removing a key that was not there does not write the file.
        if (old != null && !_savePaused) {
            changed();
        }
        return old;
    }

    /**
     * Writes the file now, or, with a storage frequency, once that time has passed since the last write.
     */
    private void changed() {
        // Example: last write at 10,000 ms, frequency 3,000 ms, change at 11,500 ms: wait is 1,500
        // ms, so the write runs at 13,000 ms.
        long wait = lastStoredAt + maxStorageFrequencyMS - System.currentTimeMillis();
        if (maxStorageFrequencyMS == 0 || wait <= 0) {
            storeChanges();
        } else if (!storePending) {
            storePending = true;
            timer().schedule(() -> {
                synchronized (this) {
                    // A direct storeChanges in the meantime clears the flag, and this scheduled
                    // write is then skipped.
                    if (storePending) {
                        storeChanges();
                    }
                }
            }, wait, TimeUnit.MILLISECONDS);
        }
    }

    private static synchronized ScheduledExecutorService timer() {
        if (storeTimer == null) {
            // One daemon thread, created on first use and shared by all instances; it does not
            // keep the JVM from exiting.
            storeTimer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "PersistentProperties-store");
                t.setDaemon(true);
                return t;
            });
        }
        return storeTimer;
    }

    /**
     * Writes all properties to the file. A failure is logged, and the values stay in memory.
     */
    public synchronized void storeChanges() {
        // Cleared before writing so that a scheduled write running afterwards is skipped; the time
        // is taken even when the write fails, so the frequency still applies.
        storePending = false;
        lastStoredAt = System.currentTimeMillis();
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The previous file is copied aside before it is overwritten; an empty file is not
            // copied, so it cannot replace a backup that holds data.
            if (backup && file.exists() && file.length() > 0) {
                Files.copy(file.toPath(), backupFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Opening the stream truncates the file; if writing fails partway, the next load falls
            // back to the .bak copy when backups are on.
            try (OutputStream out = new FileOutputStream(file)) {
                storeToXML(out, comment);
            }
        } catch (IOException e) {
            LOG.error("Could not write properties to '{}'.", file, e);
        }
    }
}
