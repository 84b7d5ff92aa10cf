/*
 * Supplies optional description text and icon URL, plus a map of JSON detail values by key.
 */
package com.garvozo.ignition.gateway.model.entity;

import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Map;
import java.util.Optional;

public interface DescriptionComponent {

    Optional<String> getDescription();

    Optional<String> getIconUrl();

    Map<String, JsonElement> getDetails();

}
