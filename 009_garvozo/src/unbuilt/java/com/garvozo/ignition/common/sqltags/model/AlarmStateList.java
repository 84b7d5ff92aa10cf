package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.Base64;

import java.util.ArrayList;

/**
 * A list of {@link AlarmState} configuration objects.
 */
public class AlarmStateList extends ArrayList<AlarmState> {

    public AlarmStateList() {
    }

    public AlarmStateList(AlarmStateList copy) {
        // Clones each element, so edits to the copy's states leave the original untouched.
        for (int i = 0; i < copy.size(); i++) {
            add(copy.get(i).clone());
        }
    }

    /**
     * A convenience method to serialize this list to a base 64 string.
     * @return the serialized list as a base 64 string
     */
    public String toBase64String() throws Exception {
        return Base64.encodeObject(this, 2);
    }

    /**
     * Loads a previously encoded list of tag alarm states from a String representation of it.
     * @param str The aforementioned String representation of the AlarmStateList.
     * @return A deserialized AlarmStateList
     */
    public AlarmStateList fromBase64String(String str) {
        // Throws ClassCastException if the string decodes to something other than an
        // AlarmStateList.
        return (AlarmStateList) Base64.decodeToObject(str);
    }
}
