package com.garvozo.ignition.gateway.metrics;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Health checks that are properly shown as banners on the Gateway webpage need to provide a human-readable
 * title and resolution text, and optionally a link to documentation for how to fix it.
 */
public interface CriticalHealthCheck {
    /**
     * Title and resolution text are both needed for the check to show as a banner on the Gateway
     * webpage.
     */
    String getTitle();
    String getResolutionText();
    default Optional<String> getResolutionUrl() { return Optional.empty(); }
    /**
     * A null label means the banner offers no action.
     */
    @Nullable default String getActionLabel() { return null; }
}
