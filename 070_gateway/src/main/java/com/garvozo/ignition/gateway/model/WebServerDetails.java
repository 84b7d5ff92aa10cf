/*
 * Carries a server address plus HTTP and HTTPS ports, each of which may be absent.
 */
package com.garvozo.ignition.gateway.model;

import java.util.OptionalInt;

public record WebServerDetails(
    String address,
    OptionalInt httpPort,
    OptionalInt httpsPort
) {
}
