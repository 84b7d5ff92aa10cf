package com.garvozo.vision.api.client.components.model.security;

/**
 * What a component does for a user who lacks access to it, identified by name.
 */
public record ComponentRestriction(String name) {
}
