package com.garvozo.ignition.gateway.http;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * A cookie store that keeps nothing, so the shared HTTP client never carries cookies from one
 * request to another.
 */
class NoOpCookieStore implements CookieStore {

    @Override
    public void addCookie(Cookie cookie) {
        // cookies are not kept
    }

    @Override
    public List<Cookie> getCookies() {
        // Always empty, so no stored cookie is ever sent with a request.
        return Collections.emptyList();
    }

    @Override
    public boolean clearExpired(Date date) {
        // Nothing is stored, so nothing can expire.
        return false;
    }

    @Override
    public void clear() {
        // nothing is kept
    }
}
