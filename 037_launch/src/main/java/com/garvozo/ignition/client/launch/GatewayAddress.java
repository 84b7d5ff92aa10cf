package com.garvozo.ignition.client.launch;

import java.io.Serializable;
import java.net.URI;
import java.util.Objects;

/**
 * The address of a gateway as the bootstrap uses it: protocol, host, port and an optional path
 * (without leading slash), e.g. {@code https://gw.local:8043} or {@code http://10.0.0.5:8088/main}.
 * It mirrors the common HttpURL (see GatewayConnectionManager) but has no dependency outside the
 * JDK, so the launch steps can use it before the gateway's jars are loaded.
 */
public class GatewayAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String protocol;
    private final String address;
    private final int port;
    private final String path;

    public GatewayAddress(String protocol, String address, int port, String path) {
        this.protocol = protocol == null ? "http" : protocol.toLowerCase();
        this.address = address;
        this.port = port;
        this.path = normalizePath(path);
    }

    private static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.isEmpty() ? null : p;
    }

    /**
     * Parses a string as written by {@link #toParseableString()}, e.g. {@code http://host:8088/path}.
     * A missing protocol means http; a missing port the protocol's default port.
     *
     * @throws IllegalArgumentException if the string is not an http(s) address
     */
    public static GatewayAddress parse(String s) {
        if (s == null || s.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty gateway address");
        }
        String str = s.trim();
        if (!str.contains("://")) {
            str = "http://" + str;
        }
        URI uri = URI.create(str);
        String scheme = uri.getScheme() == null ? "http" : uri.getScheme().toLowerCase();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("Unsupported protocol in gateway address: " + s);
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("No host in gateway address: " + s);
        }
        int port = uri.getPort();
        if (port < 0) {
            port = "https".equals(scheme) ? 443 : 80;
        }
        return new GatewayAddress(scheme, host, port, uri.getPath());
    }

    public String getProtocol() {
        return protocol;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return the path below the host, without leading slash, or null if there is none
     */
    public String getPath() {
        return path;
    }

    public boolean isSsl() {
        return "https".equals(protocol);
    }

    /**
     * @return the address as a URL string that {@link #parse(String)} reads back
     */
    public String toParseableString() {
        return protocol + "://" + address + ":" + port + (path == null ? "" : "/" + path);
    }

    /**
     * The base URL of the gateway; request paths such as {@code /system/gwinfo} are appended to it.
     */
    @Override
    public String toString() {
        return toParseableString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayAddress)) {
            return false;
        }
        GatewayAddress that = (GatewayAddress) o;
        return port == that.port
            && Objects.equals(protocol, that.protocol)
            && Objects.equals(address, that.address)
            && Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, address, port, path);
    }
}
