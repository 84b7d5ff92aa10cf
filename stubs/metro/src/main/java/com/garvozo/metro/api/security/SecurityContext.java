// Stands in for com.garvozo.metro.api.security.SecurityContext of the gateway network library.
package com.garvozo.metro.api.security;

import java.util.HashMap;
import java.util.Map;

/**
 * What is known about the origin of a call: for example "src_id" (the calling server's id),
 * "src_hostname", "src_ip", "sec_conn" (whether the connection is secure) and "proxy_hops".
 */
public class SecurityContext extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public SecurityContext() {
    }

    public SecurityContext(Map<String, ?> values) {
        super(values);
    }
}
