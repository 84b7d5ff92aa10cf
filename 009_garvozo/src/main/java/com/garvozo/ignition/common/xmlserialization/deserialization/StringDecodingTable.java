package com.garvozo.ignition.common.xmlserialization.deserialization;

import java.util.HashMap;
import java.util.Map;

/**
 *  This class maps referenceIds to strings during binary deserialization. When the class serializer sees a
 *  string, it will encode it using binary serialization as a [referenceId, string]. During deserialization,
 *  re-occurances of the referenceId need only have the referenceId.
 */
public class StringDecodingTable {

    /**
     * Keyed by reference id. Putting an id a second time replaces the earlier string.
     */
    Map<Integer, String> strings = new HashMap<>();

    public void putString(int id, String s) {
        strings.put(id, s);
    }

    /**
     *  If the id is < 0, then this is a null reference.
     */
    public String getString(int id) {
        if (id < 0) {
            return null;
        }
        // An id that was never put also yields null, the same as a negative id.
        return strings.get(id);
    }

    public int getStringCount() {
        return strings.size();
    }
}
