package com.garvozo.catapult.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Properties kept in an XML properties file (such as gateway.xml): read when made, and written back
 * each time a property is set.
 */
public class PersistentProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final transient File file;
    private final String comment;

    /**
     * @param file    the XML properties file; when it does not exist yet the set starts empty and
     *                the file is written on the first change
     * @param comment the comment written at the top of the file
     * @throws IOException if the file exists and cannot be read
     */
    public PersistentProperties(File file, String comment) throws IOException {
        this.file = file;
        this.comment = comment;
        if (file.exists()) {
            // Read into plain properties: loadFromXML calls setProperty, which here would save
            // (truncate) the file while it is still being read.
            Properties loaded = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                loaded.loadFromXML(in);
            }
            super.putAll(loaded);
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * Sets the property and saves the file.
     */
    @Override
    public synchronized Object setProperty(String key, String value) {
        Object old = super.setProperty(key, value);
        save();
        return old;
    }

    /**
     * Sets each pair of {@code key, value, key, value, ...} and saves the file once.
     */
    public synchronized void setProperties(String... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs");
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            super.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        save();
    }

    /**
     * Writes the properties to the file.
     *
     * @throws UncheckedIOException if the file cannot be written
     */
    public synchronized void save() {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Could not create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                storeToXML(out, comment);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file, e);
        }
    }
}
