/*
 * Contract for checking a JSON element, alone or with its root node and location, and returning
 * validation messages.
 */
package com.garvozo.ignition.common.jsonschema;

import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Set;

public interface JsonValidator {

    String AT_ROOT = "$";

    Set<ValidationMessage> validate(JsonElement jsonElement);

    Set<ValidationMessage> validate(JsonElement jsonElement, JsonElement rootNode, String at);
}
