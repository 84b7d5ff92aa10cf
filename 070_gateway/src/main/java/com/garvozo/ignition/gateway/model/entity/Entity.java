package com.garvozo.ignition.gateway.model.entity;

import java.util.Optional;

import org.jspecify.annotations.NonNull;

/**
 * A snapshot of an entity in the Ignition system, containing metadata about its name, description (where applicable),
 * enablement state (where applicable), and various other useful components of entities.
 * <p>
 * Components are optional, so not all Entities will be same.
 */
public interface Entity {

    /**
     * Every component below defaults to empty, so an entity only needs to override the components
     * it actually has.
     */
    @NonNull
    String getName();

    default Optional<DescriptionComponent> getDescription() {
        return Optional.empty();
    }

    default Optional<NavigationComponent> getNavigation() {
        return Optional.empty();
    }

    default Optional<DiagnosticComponent> getDiagnostics() {
        return Optional.empty();
    }

    default Optional<EnablementComponent> getEnablement() {
        return Optional.empty();
    }

    default Optional<AuditComponent> getAudit() {
        return Optional.empty();
    }

    default Optional<ChildrenComponent> getChildren() {
        return Optional.empty();
    }
}
