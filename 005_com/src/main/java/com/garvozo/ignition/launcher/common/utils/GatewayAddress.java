package com.garvozo.ignition.launcher.common.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Gateway address, e.g. http://192.168.1.1:8080
 */
@JsonAdapter(GatewayAddress.Adapter.class)
public class GatewayAddress {

    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final String ADDRESS_FORMAT = "%s://%s:%s";
    private static final String SCHEME = "(?<protocol>https?)://";
    /**
     * The separator between octets may be empty, so dotless digit runs can also match as IPv4.
     */
    private static final String IPV4_BASE = "((25[0-5]|(2[0-4]|1[0-9]|[1-9]|)[0-9])(\\.|)){4}";
    private static final String IPV4 = "(" + IPV4_BASE + ")";
    private static final String DNS = "([.\\-_\\p{L}\\d]+)";
    private static final String IPV6 = "(\\[(([:\\p{L}\\d]+)(:" + IPV4_BASE + ")?)\\])";
    private static final String PORT1 = "(:(?<port1>\\d{1,5}))?";
    /**
     * A second optional port is allowed, and parse treats it as the https port.
     */
    private static final String PORT2 = "(:(?<port2>\\d{1,5}))?";
    private static final String TAIL = "(?<path>/[\\p{L}\\.\\?\\#\\d]*)*";

    public static final Pattern ADDRESS_REGEX = Pattern.compile(
        SCHEME + "(?<address>" + IPV4 + "|" + DNS + "|" + IPV6 + ")" + PORT1 + PORT2 + TAIL,
        Pattern.CASE_INSENSITIVE
    );

    // Matches a legacy address for the Gateway, which didn't require a protocol in front of the segments.
    public static final Pattern LEGACY_REGEX = Pattern.compile(
        "(?<address>" + IPV4 + "|" + DNS + "|" + IPV6 + ")" + PORT1 + PORT2 + TAIL,
        Pattern.CASE_INSENSITIVE
    );

    public static final Pattern MULTICAST_REGEX = Pattern.compile(
        "(?<address>" + IPV4 + "|" + DNS + "|" + IPV6 + ")" + "(:(?<port1>\\d{1,5}))?(?<path>[\\p{L}\\.\\?\\#\\d]*)*",
        Pattern.CASE_INSENSITIVE
    );

    private final String address;

    /**
     * Parse an address String (e.g. http://192.168.1.1:8088) into a GatewayAddress.
     *
     * @throws GatewayAddressFormatException if address cannot be parsed
     */
    public static GatewayAddress parse(String address) {
        if (address == null || address.isEmpty()) {
            // A null or empty input gives an empty address instead of an error, so canParse checks
            // for it separately.
            return new GatewayAddress("");
        } else {
            // Parse the address. If a second port segment is present, it is used as the port
            // and the protocol is switched to https.
            Matcher input = ADDRESS_REGEX.matcher(address);
            if (input.matches()) {
                String protocol = input.group("protocol");
                String addr = input.group("address");
                String port1 = input.group("port1");
                String port2 = input.group("port2");

                // The default port follows the scheme: https gives 443, otherwise 80.
                int port = "https".equalsIgnoreCase(protocol) ? 443 : 80;
                if (port2 != null) {
                    port = Integer.parseInt(port2);
                    protocol = "https";
                } else if (port1 != null) {
                    port = Integer.parseInt(port1);
                }
                // Apply default protocol if one wasn't provided.
                if (protocol == null) protocol = "http";

                return GatewayAddress.format(protocol, addr, port);
            }

            throw new GatewayAddressFormatException();
        }
    }

    /**
     * Parse the input string into a GatewayAddress object, assuming it is the string
     * produced from a Gateway's multicast listener.
     *
     * @throws GatewayAddressFormatException if string cannot be parsed
     */
    public static GatewayAddress parseMulticast(String address) {
        Matcher input = MULTICAST_REGEX.matcher(address);
        if (input.matches()) {
            String addr = input.group("address");
            String port = input.group("port1");
            if (port == null) throw new GatewayAddressFormatException("port must be specified");

            return GatewayAddress.format("http", addr, Integer.parseInt(port));
        }
        throw new GatewayAddressFormatException("incorrect multicast format");
    }

    /**
     * Parse a legacy address, which doesn't contain a protocol segment.
     *
     * @param preferHttps if this is true, an http address will turned into an https one, if possible.
     * @throws GatewayAddressFormatException if string cannot be parsed
     */
    public static GatewayAddress parseLegacy(String address, boolean preferHttps) {
        Matcher input = LEGACY_REGEX.matcher(address);
        if (input.matches()) {
            String addr = input.group("address");
            String port1 = input.group("port1");
            String port2 = input.group("port2");
            if (port1 == null) throw new GatewayAddressFormatException("port must be specified");

            // If there's no http port, or https is preferred, use https.
            if ("0".equals(port1) || preferHttps) {
                return GatewayAddress.format("https", addr, Integer.parseInt(Objects.requireNonNullElse(port2, port1)));
            }

            // port1 is optional in the pattern, so a legacy address without a port is rejected above
            // with the format exception.
            return GatewayAddress.format("http", addr, Integer.parseInt(port1));
        }
        throw new GatewayAddressFormatException("incorrect legacy address format");
    }

    /**
     * Check proposed address string to see if it is parsable by {@link GatewayAddress#parse}
     *
     * @param address address string
     * @return true if address is parsable, false otherwise
     */
    public static boolean canParse(String address) {
        if (address == null || address.isEmpty()) return false;
        try {
            parse(address);
            return true;
        } catch (GatewayAddressFormatException e) {
            return false;
        }
    }

    /**
     * Given an independent protocol, host, and port, return that component parts as a GatewayAddress
     */
    private static GatewayAddress format(String protocol, String address, int port) {
        if (!protocol.equalsIgnoreCase(HTTP) && !protocol.equalsIgnoreCase(HTTPS)) {
            throw new GatewayAddressFormatException(String.format("Protocol %s is not HTTP or HTTPS", protocol));
        }
        // Valid ports are 1 through 65535; 0 is rejected, and so is a five-digit value like 99999.
        if (port <= 0 || port >= 65536) {
            throw new GatewayAddressFormatException(String.format("Port number %s is out of range", port));
        }

        // Locale.US keeps the digits ASCII, and the lowercase protocol keeps equals and isSecure
        // consistent.
        return new GatewayAddress(String.format(Locale.US, ADDRESS_FORMAT, protocol.toLowerCase(), address, port));
    }

    /**
     * Create a new GatewayAddress from the fill address string
     *
     * @param address full address (e.g. http://192.168.1.1:8088)
     */
    private GatewayAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return address;
    }

    public boolean isSecure() {
        return address.startsWith("https");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GatewayAddress other = (GatewayAddress) o;
        return address.equals(other.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address);
    }

    /**
     * A gson adapter for GatewayAddress, for use in JSON serialization
     */
    public static class Adapter extends TypeAdapter<GatewayAddress> {

        @Override
        public void write(JsonWriter out, GatewayAddress value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public GatewayAddress read(JsonReader in) throws IOException {
            // Reading skips validation and takes the stored string as it is.
            return new GatewayAddress(in.nextString());
        }
    }

    public static class GatewayAddressFormatException extends RuntimeException {
        public GatewayAddressFormatException() {
            super("The provided address does not conform with the required syntax of [protocol]://[address]:[port]");
        }

        public GatewayAddressFormatException(String message) {
            super(message);
        }
    }
}
