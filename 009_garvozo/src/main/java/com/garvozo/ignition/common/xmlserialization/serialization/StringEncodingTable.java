/*
 * Gives each distinct string a sequential integer id from 0, reusing it on repeats.
 */
package com.garvozo.ignition.common.xmlserialization.serialization;

import java.util.HashMap;
import java.util.Map;

public class StringEncodingTable {
    private int nextId = 0;

    Map<String, Integer> strings;

    public StringEncodingTable() {
        strings = new HashMap<String, Integer>();
    }

    /**
     * Null returns -1 and is never stored; for "a","b","a" it returns 0,1,0.
     */
    public int getStringId(String string) {
        if (string == null) {
            return -1;
        }

        if (strings.containsKey(string)) {
            return strings.get(string);
        } else {
            int id = nextId++;
            strings.put(string, id);
            return id;
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Integer> getTable() {
        return strings;
    }
}
