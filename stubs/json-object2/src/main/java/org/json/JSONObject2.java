// Stand-in for org.json.JSONObject2 (an addition to the org.json library that no registry serves).
package org.json;

/**
 * A {@link JSONObject} read from JSON text; callers treat it as a JSONObject.
 */
public class JSONObject2 extends JSONObject {
    /**
     * Parses the text of one JSON object.
     *
     * @param source text that starts with '{' and ends with '}'
     * @throws JSONException if the text is not a well-formed JSON object
     */
    public JSONObject2(String source) throws JSONException {
        super(source);
    }
}
