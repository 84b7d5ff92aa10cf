/*
 * Holds a host address, separate HTTP and HTTPS ports, an optional path and an optional protocol,
 * and renders them as URL strings. The protocol decides which port toString uses: "https" in any
 * case picks the HTTPS form, and any other value or null picks the HTTP form. Paths set through
 * setPath are stored without a leading slash, and empty or root paths are stored as null, so the
 * string methods add exactly one slash. equals and hashCode use all five fields.
 */
package com.garvozo.ignition.common.gateway;

import java.io.Serializable;
import java.util.Objects;

public class HttpURL implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String protocol;
    protected String address;
    protected int httpPort;
    protected int httpsPort;
    protected String path;

    /**
     * Only one port is set here: isSsl reads the protocol assigned just above, so "https" fills
     * httpsPort and any other value fills httpPort, which leaves the other port at 0. The path is
     * stored as given, without setPath's trimming.
     */
    public HttpURL(String protocol, String address, int port, String path) {
        this.protocol = protocol;
        this.address = address;
        if (isSsl())
            this.httpsPort = port;
        else
            this.httpPort = port;
        this.path = path;
    }

    public HttpURL(String address, int httpPort, int httpsPort) {
        this(address, httpPort, httpsPort, null);
    }

    /**
     * Leaves protocol null, so toString renders the HTTP form and getProtocol reports "http".
     */
    public HttpURL(String address, int httpPort, int httpsPort, String path) {
        this.setAddress(address);
        this.setHttpPort(httpPort);
        this.setHttpsPort(httpsPort);
        this.setPath(path);
    }

    public HttpURL(HttpURL copy) {
        this.protocol = copy.protocol;
        this.address = copy.address;
        this.httpPort = copy.httpPort;
        this.httpsPort = copy.httpsPort;
        this.path = copy.path;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPath() {
        return path;
    }

    /**
     * Normalizes the path: null, "" and "/" become null, and one leading slash is dropped, so
     * "/data" is stored as "data" and renders as ":port/data".
     */
    public void setPath(String path) {
        if (path == null || "".equals(path) || "/".equals(path)) {
            this.path = null;
        } else {
            if (path.startsWith("/"))
                path = path.substring(1);
            this.path = path;
        }
    }

    @Override
    public String toString() {
        if (protocol != null) {
            if (!isSsl())
                return toStringHTTP();
            else
                return toStringHTTPS();
        } else {
            return toStringHTTP();
        }
    }

    public String toStringHTTP() {
        return "http://" + address + ":" + httpPort + (path == null ? "" : "/" + path);
    }

    public String toStringHTTPS() {
        return "https://" + address + ":" + httpsPort + (path == null ? "" : "/" + path);
    }

    public String toStringFull() {
        if (protocol != null) {
            if (!isSsl())
                return toStringHTTP();
            else
                return toStringHTTPS();
        } else {
            // Without a protocol, both ports are shown, for example "gw:8088:8043/main"; this form
            // has no scheme.
            return address + ":" + httpPort + ":" + httpsPort + (path == null ? "" : "/" + path);
        }
    }

    public String toString(boolean ssl) {
        return ssl ? toStringHTTPS() : toStringHTTP();
    }

    public int getPort() {
        // Zero means unset here, so httpPort wins unless it is 0; for example, an HTTPS-only URL
        // built with port 8043 returns 8043.
        return httpPort != 0 ? httpPort : httpsPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getProtocol() {
        return protocol == null ? "http" : protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isSsl() {
        // Case-insensitive, and false for a null protocol.
        return "https".equalsIgnoreCase(protocol);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + httpPort;
        result = prime * result + httpsPort;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HttpURL other = (HttpURL) obj;

        // Compares the raw fields, so a null protocol and "http" are unequal even though
        // getProtocol reports "http" for both.
        return (Objects.equals(protocol, other.protocol)
            && Objects.equals(address, other.address)
            && Objects.equals(httpPort, other.httpPort)
            && Objects.equals(httpsPort, other.httpsPort)
            && Objects.equals(path, other.path));
    }

}
