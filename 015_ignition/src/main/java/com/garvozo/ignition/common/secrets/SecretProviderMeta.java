/*
 * Record holding a secret provider's name, description and type.
 */
package com.garvozo.ignition.common.secrets;

public record SecretProviderMeta(String name, String description, String type) {
}
