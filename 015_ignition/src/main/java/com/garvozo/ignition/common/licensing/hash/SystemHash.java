package com.garvozo.ignition.common.licensing.hash;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The identity of a host system, made of named parameters (see {@link SystemHashFactory}). Its string form lists
 * the parameters in order as {@code key=value} pairs separated by '&amp;', keys and values URL-encoded, and is read
 * back by {@link #fromString(String)}. Two hashes are equal when they hold the same keys with the same values in the
 * same order.
 */
public class SystemHash implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

    public SystemHash(List<? extends SystemHashParameter> parameters) {
        for (SystemHashParameter parameter : parameters) {
            // A null value becomes "" because URLEncoder.encode in toString does not accept null.
            // A repeated key replaces the value but keeps its first position.
            this.parameters.put(parameter.getKey(), parameter.getValue() == null ? "" : parameter.getValue());
        }
    }

    /**
     * Reads the string form written by {@link #toString()}.
     *
     * @throws IllegalArgumentException if an entry is not a {@code key=value} pair
     */
    public static SystemHash fromString(String s) {
        List<SystemHashParameter> parameters = new ArrayList<>();
        if (!s.isEmpty()) {
            // split drops trailing empty entries, so "a=1&" is accepted. A leading or doubled '&'
            // gives an empty entry, which fails below.
            for (String entry : s.split("&")) {
                // Only the first '=' splits, since toString encodes '=' in keys and values as %3D.
                int eq = entry.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("Malformed system hash entry: " + entry);
                }
                parameters.add(new BasicSystemHashParameter(
                    URLDecoder.decode(entry.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(entry.substring(eq + 1), StandardCharsets.UTF_8)));
            }
        }
        return new SystemHash(parameters);
    }

    @Override
    public boolean equals(Object o) {
        // Entry lists are compared so that order counts, which the map's own equals ignores.
        return this == o || (o instanceof SystemHash that
            && new ArrayList<>(parameters.entrySet()).equals(new ArrayList<>(that.parameters.entrySet())));
    }

    @Override
    public int hashCode() {
        // Ignores order, which still agrees with equals.
        return parameters.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        parameters.forEach((key, value) -> {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        });
        return sb.toString();
    }
}
