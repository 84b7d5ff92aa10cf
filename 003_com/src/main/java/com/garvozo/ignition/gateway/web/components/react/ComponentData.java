/*
 * A contract for objects that can render themselves as a JSON object.
 */
package com.garvozo.ignition.gateway.web.components.react;

import org.json.JSONException;
import org.json.JSONObject;

public interface ComponentData {

    JSONObject toJson() throws JSONException;

}
