/*
 * Reports an entity's enabled state and whether it can change, and changes it asynchronously
 * through setEnabled.
 */
package com.garvozo.ignition.gateway.model.entity;

import java.util.concurrent.CompletableFuture;

public interface EnablementComponent {

    boolean isEnabled();

    boolean isEnabledStateMutable();

    CompletableFuture<Void> setEnabled(boolean enabled, String username);

}
