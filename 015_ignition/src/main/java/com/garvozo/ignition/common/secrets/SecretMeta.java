/*
 * Record holding only the name of one secret.
 */
package com.garvozo.ignition.common.secrets;

public record SecretMeta(String name) {
}
