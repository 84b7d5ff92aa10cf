package com.garvozo.catapult.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A read-only view of a zip file as a map from entry names to their contents. Entry bytes are read
 * from the file when first asked for.
 */
public class ZipMap extends AbstractMap<String, ZipMapFile> {

    private final File file;
    private final Map<String, ZipMapFile> entries = new LinkedHashMap<>();

    public ZipMap(File zipFile) throws IOException {
        this.file = zipFile;
        try (ZipFile zf = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
                ZipEntry ze = e.nextElement();
                entries.put(ze.getName(), new LazyEntry(ze.getName(), ze.isDirectory()));
            }
        }
    }

    @Override
    public Set<Entry<String, ZipMapFile>> entrySet() {
        return Collections.unmodifiableMap(entries).entrySet();
    }

    @Override
    public ZipMapFile get(Object key) {
        return entries.get(key);
    }

    private class LazyEntry implements ZipMapFile {
        private final String name;
        private final boolean directory;
        private byte[] bytes;

        LazyEntry(String name, boolean directory) {
            this.name = name;
            this.directory = directory;
        }

        @Override
        public boolean isDirectory() {
            return directory;
        }

        @Override
        public synchronized byte[] getBytes() {
            if (bytes == null) {
                if (directory) {
                    bytes = new byte[0];
                } else {
                    try (ZipFile zf = new ZipFile(file); InputStream in = zf.getInputStream(zf.getEntry(name))) {
                        bytes = in.readAllBytes();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
            return bytes;
        }
    }
}
