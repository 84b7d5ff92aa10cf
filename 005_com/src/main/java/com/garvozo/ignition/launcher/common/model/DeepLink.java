package com.garvozo.ignition.launcher.common.model;

import com.garvozo.ignition.launcher.common.utils.GatewayAddress;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * A launcher deep link, {@code scheme://host:port/path/parts?key=value&...}, e.g.
 * {@code vision://gateway:8088/MyProject?mode=fullscreen&tag.site=North}.
 * <p>
 * The authority names the gateway the way a legacy address does: {@code host:port} is an http
 * gateway, and {@code host:httpPort:httpsPort} (or {@code host:0:httpsPort}) an https one.
 */
public final class DeepLink {

    /**
     * The host part of the link's authority.
     */
    public final String host;
    /**
     * The gateway the link points at, e.g. "http://gateway:8088".
     */
    public final String gatewayAddress;

    private final List<String> pathParts;
    private final Map<String, String> query;

    private DeepLink(String host, String gatewayAddress, List<String> pathParts, Map<String, String> query) {
        this.host = host;
        this.gatewayAddress = gatewayAddress;
        this.pathParts = pathParts;
        this.query = query;
    }

    /**
     * @throws GatewayAddress.GatewayAddressFormatException if the link names no usable gateway
     */
    public static DeepLink from(URI uri) {
        // The raw authority is decoded exactly once, by decode(), which keeps '+' literal.
        String authority = uri.getRawAuthority();
        if (authority == null || authority.isBlank()) {
            throw new GatewayAddress.GatewayAddressFormatException("deep link has no gateway address");
        }
        authority = decode(authority);
        // A bracketed IPv6 host keeps its brackets, e.g. "[::1]:8088" gives "[::1]"; otherwise the
        // host ends at the first ':'.
        String host = authority.startsWith("[")
            ? authority.substring(0, authority.indexOf(']') + 1)
            : authority.split(":")[0];
        // Nothing after the host means no port, e.g. an authority of just "gateway".
        if (host.length() == authority.length()) {
            throw new GatewayAddress.GatewayAddressFormatException("deep link gateway address has no port");
        }
        String gatewayAddress;
        try {
            // A non-numeric port surfaces as NumberFormatException and is rethrown as the format
            // exception this method documents.
            gatewayAddress = GatewayAddress.parseLegacy(authority, false).toString();
        } catch (NumberFormatException e) {
            throw new GatewayAddress.GatewayAddressFormatException("deep link gateway port is not a number");
        }

        List<String> pathParts = new ArrayList<>();
        String rawPath = uri.getRawPath();
        if (rawPath != null) {
            // Empty segments from leading, doubled or trailing slashes are dropped, so "/a//b/"
            // gives ["a", "b"].
            Arrays.stream(rawPath.split("/"))
                .filter(part -> !part.isEmpty())
                .map(DeepLink::decode)
                .forEach(pathParts::add);
        }

        // A key without "=" has a null value; a repeated key keeps its first value.
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = uri.getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // Key and value are split on the raw text before decoding, so an encoded "%3D"
                // stays inside the key or the value.
                String key = decode(eq == -1 ? pair : pair.substring(0, eq));
                String value = eq == -1 ? null : decode(pair.substring(eq + 1));
                query.putIfAbsent(key, value);
            }
        }
        return new DeepLink(host, gatewayAddress, pathParts, query);
    }

    public Optional<String> firstPathPart() {
        return pathPart(0);
    }

    /**
     * @param index zero-based index of the path segment
     */
    public Optional<String> pathPart(int index) {
        // A negative index throws IndexOutOfBoundsException.
        return index < pathParts.size() ? Optional.of(pathParts.get(index)) : Optional.empty();
    }

    /**
     * @return the value of the query parameter, empty if the link lacks it or gives it no value
     */
    public Optional<String> queryValue(String key) {
        return Optional.ofNullable(query.get(key));
    }

    /**
     * @return every query parameter whose key starts with the prefix, keyed by the rest of the
     * key, e.g. "tag." gives {"site": "North"} for "tag.site=North"; a missing value reads as ""
     */
    public Map<String, String> queryMultiple(String prefix) {
        Map<String, String> values = new LinkedHashMap<>();
        query.forEach((key, value) -> {
            // The key must be longer than the prefix, so a bare "tag." entry is skipped.
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                values.put(key.substring(prefix.length()), value == null ? "" : value);
            }
        });
        return values;
    }

    /**
     * @return the numbered query parameters of the prefix in number order, e.g. "display" gives
     * {1: "/main", 2: null} for "display1=/main&display2"; "display.1" counts too
     */
    public Map<Integer, String> querySequence(String prefix) {
        Map<Integer, String> values = new TreeMap<>();
        query.forEach((key, value) -> {
            if (key.startsWith(prefix)) {
                String number = key.substring(prefix.length());
                if (number.startsWith(".")) {
                    number = number.substring(1);
                }
                // At most nine digits, so parseInt cannot overflow. "display01" and "display1"
                // both map to 1, and the later one in query order wins.
                if (!number.isEmpty() && number.length() < 10 && number.chars().allMatch(Character::isDigit)) {
                    values.put(Integer.parseInt(number), value);
                }
            }
        });
        return values;
    }

    private static String decode(String s) {
        // '+' is escaped first so URLDecoder keeps it as a plus instead of turning it into a
        // space.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
