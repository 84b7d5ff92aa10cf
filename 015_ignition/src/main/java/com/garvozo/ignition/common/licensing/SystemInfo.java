package com.garvozo.ignition.common.licensing;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.licensing.hash.SystemHashFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Who this system is, as activation sees it: the system id that a license is bound to, and the details sent along
 * with an activation request.
 * <p>
 * On systems whose files have a device and an inode number, the system id is {@code device:inode} of the gateway's
 * base directory ({@code ignition.gateway.baseDirectory}, or the working directory when it is not set), so it
 * stays the same for one installation and changes when the gateway is copied elsewhere. Elsewhere (Windows) it is
 * a digest of the {@linkplain SystemHashFactory system hash}.
 */
public final class SystemInfo {

    private static volatile SystemInfo instance;

    private final String systemId;
    private final Map<String, String> systemDetails;

    private SystemInfo(String systemId, Map<String, String> systemDetails) {
        this.systemId = systemId;
        this.systemDetails = systemDetails;
    }

    /**
     * @return the system's info, worked out on the first call
     * @throws UncheckedIOException if the base directory cannot be read
     */
    public static SystemInfo get() {
        SystemInfo info = instance;
        if (info == null) {
            synchronized (SystemInfo.class) {
                info = instance;
                if (info == null) {
                    String id = computeSystemId(baseDirectory());
                    info = new SystemInfo(id, computeSystemDetails(id));
                    instance = info;
                }
            }
        }
        return info;
    }

    /**
     * @return the id that licenses of this system are bound to
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * @return the details of this system sent with activation requests: operating system, Java, host name and
     *     system id
     */
    public Map<String, String> getSystemDetails() {
        return systemDetails;
    }

    private static Path baseDirectory() {
        String base = SystemProps.GATEWAY_BASE_DIRECTORY.getValueOrNull();
        return Path.of(base == null || base.isBlank() ? System.getProperty("user.dir") : base)
            .toAbsolutePath()
            .normalize();
    }

    private static String computeSystemId(Path baseDir) {
        try {
            if (baseDir.getFileSystem().supportedFileAttributeViews().contains("unix")) {
                Object device = Files.getAttribute(baseDir, "unix:dev");
                Object inode = Files.getAttribute(baseDir, "unix:ino");
                return device + ":" + inode;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read the gateway's base directory " + baseDir, e);
        }

        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(SystemHashFactory.getSystemHash().toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> computeSystemDetails(String systemId) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("os.name", System.getProperty("os.name"));
        details.put("os.version", System.getProperty("os.version"));
        details.put("os.arch", System.getProperty("os.arch"));
        details.put("java.version", System.getProperty("java.version"));
        details.put("java.vendor", System.getProperty("java.vendor"));
        details.put("hostname", hostName());
        details.put("systemid", systemId);
        return Collections.unmodifiableMap(details);
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "unknown";
        }
    }
}
