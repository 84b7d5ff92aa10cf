/*
 * Flattens a Reference into the type, name and property of its source resource for JSON responses.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.gateway.config.Reference;

public record RefRecord(
        String type,
        String name,
        String property) {

    public RefRecord(Reference ref) {
        this(
                ref.getSourceResource().getResourceType().toString(),
                ref.getSourceResource().getName(),
                ref.getSourceProperty());
    }
}
