/*
 * One search hit: an item name and its integer match score.
 */
package com.garvozo.ignition.gateway.web.search;

public record ItemResult(String name, int matchStrength) {
}
