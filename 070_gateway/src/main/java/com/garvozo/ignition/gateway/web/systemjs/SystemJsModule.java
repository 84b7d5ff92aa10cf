package com.garvozo.ignition.gateway.web.systemjs;

import org.jspecify.annotations.NonNull;

/**
 * An entry for System.js mapping a module name to a matching url.
 */
public record SystemJsModule(@NonNull String name, @NonNull String url) {}
