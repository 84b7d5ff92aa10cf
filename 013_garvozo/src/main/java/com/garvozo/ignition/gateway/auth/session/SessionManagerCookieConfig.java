package com.garvozo.ignition.gateway.auth.session;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Configuration for the session cookie of a {@link SessionManager}.
 *
 * @param name the name of the cookie that carries the session id.
 * @param path the path of the cookie.
 * @param attributes additional cookie attributes, such as SameSite.
 */
public record SessionManagerCookieConfig(String name, String path, Map<String, String> attributes) {
    private static final String DEFAULT_PATH = "/";

    public SessionManagerCookieConfig {
        Objects.requireNonNull(name, "name cannot be null");
        Objects.requireNonNull(path, "path cannot be null");
        // A null map becomes empty. Otherwise the map is copied, so later changes to the caller's
        // map do not reach the config. Map.copyOf throws NullPointerException on a null key or
        // value.
        attributes = attributes == null ? Collections.emptyMap() : Map.copyOf(attributes);
    }

    /**
     * A cookie of the given name on the root path, with no additional attributes.
     */
    public SessionManagerCookieConfig(String name) {
        this(name, DEFAULT_PATH, Collections.emptyMap());
    }
}
