/*
 * Declares an audit profile settings type that has no configurable fields.
 */
package com.garvozo.ignition.gateway.audit.settings;

public record LocalAuditProfileSettings() {
}
