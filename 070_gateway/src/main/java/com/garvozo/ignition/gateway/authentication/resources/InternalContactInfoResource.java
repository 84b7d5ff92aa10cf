/*
 * Plain holder for one contact entry of an internal user; nothing is checked or defaulted.
 */
package com.garvozo.ignition.gateway.authentication.resources;

public record InternalContactInfoResource(
        String contactType,
        String value,
        Integer order) {
}
