/*
 * Describes one jar file by its name, an integer scope, native-library OS and architecture
 * details, and a byte length and checksum computed by reading the whole stream once at
 * construction. Every constructor ends in setLengthAndCrc, so the length and checksum are fixed by
 * the time the object exists. A read failure surfaces as an IOException from the constructor.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.util.CRC32InputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JarFile {
    private String name;
    private int scope;
    private File source;
    private boolean nativeLib;
    private String nativeLibOS;
    private String nativeLibArch;
    private long rawLength;
    private long rawCrc;

    public JarFile(File jar, int scope, boolean nativeLib, String nativeLibOS, String nativeLibArch) throws IOException {
        this(jar.getName(), scope, nativeLib, nativeLibOS, nativeLibArch, new FileInputStream(jar), jar);
    }
    
    /**
     * Leaves nativeLib false and the OS and architecture null, so this form describes an ordinary,
     * non-native jar.
     */
    public JarFile(File jar, int scope) throws IOException {
        this.name = jar.getName();
        this.scope = scope;
        this.source = jar;

        setLengthAndCrc(new FileInputStream(jar));
    }

    public JarFile(String name, int scope, boolean nativeLib, String nativeLibOS, String nativeLibArch, InputStream source, File jar) throws IOException {
        this.nativeLib = nativeLib;
        this.nativeLibArch = nativeLibArch;
        this.nativeLibOS = nativeLibOS;

        this.name = name;
        this.scope = scope;
        this.source = jar;

        setLengthAndCrc(source);
    }

    /**
     * Drains the stream through a CRC32InputStream until read returns -1, and closes it even when
     * a read fails. The counts are taken only after the stream has been fully consumed, so they
     * cover the whole file.
     */
    private void setLengthAndCrc(InputStream inputStream) throws IOException {
        CRC32InputStream in = new CRC32InputStream(inputStream);

        try {
            byte[] buf = new byte[1024];
            //go through the file and calculate the checksum
            while (in.read(buf) != -1);
        } finally {
            in.close();
        }

        rawLength = in.getByteCount();
        rawCrc = in.getChecksum();
    }

    public String getName() {
        return name;
    }

    public int getScope() {
        return scope;
    }

    public File getSource() {
        return source;
    }

    public boolean isNativeLib() {
        return nativeLib;
    }

    public String getNativeLibOS() {
        return nativeLibOS;
    }

    public String getNativeLibArch() {
        return nativeLibArch;
    }

    public long getRawLength() {
        return rawLength;
    }

    public long getRawCrc() {
        return rawCrc;
    }
}
