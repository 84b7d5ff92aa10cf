/*
 * Lists the variables an alert expression may name, each paired with the Java type it yields and a
 * legacy mark. getFrom maps each constant to the matching AlertMessage getter. getDisplayList
 * returns the names of the non-legacy constants in alphabetical order.
 */
package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * The set of variables available to target dynamic alert text on targets
 */
public enum AlertVariable {
    DATE(Date.class, true),
    TIME(Date.class),
    VALUE(Object.class),
    PREVIOUS_VALUE(Object.class, true),
    ITEM_NAME(String.class, true),
    GROUP_NAME(String.class, true),
    FOLDER_PATH(String.class, true),
    STATE_NAME(String.class),
    ALARM_FLAGS(Integer.class),
    ALARM_TYPE(String.class),
    ITEM_PATH(String.class),
    SEVERITY(Integer.class),
    ITEM_UNITS(Integer.class, true), // legacy, never set
    DISPLAY_PATH(String.class),
    NOTES(String.class),
    SYSTEM(String.class);

    private Class<?> dataType;
    private boolean isLegacy;


    private AlertVariable(Class<?> type, boolean legacy) {
        this.dataType = type;
        this.isLegacy = legacy;
    }


    private AlertVariable(Class<?> type) {
        this(type, false);
    }


    public Class<?> getDataType() {
        return dataType;
    }


    /**
     * Retrieve a property from the alert message.
     */
    public Object getFrom(AlertMessage m) {
        switch (this) {
            case ALARM_FLAGS:
                return m.getAlertFlags();
            case ALARM_TYPE:
                // Bits are tested in the order active, clear, acknowledged, and the first one set
                // wins, so flags 10 (active and acknowledged) yield active. With none of bits 2, 4
                // and 8 set, for example register only, the result is unknown.
                int flags = m.getAlertFlags();
                // active = 2, clear = 4, acknowledged = 8
                if ((flags & 2) > 0) return "active";
                if ((flags & 4) > 0) return "clear";
                if ((flags & 8) > 0) return "acknowledged";
                return "unknown";
            case DATE:
            case TIME:
                return m.getTimestamp();
            // All four path-like variables return the same full path, with no splitting.
            case FOLDER_PATH:
            case ITEM_PATH:
            case GROUP_NAME:
            case ITEM_NAME:
                return m.getPath();
            case ITEM_UNITS: return 0;
            case VALUE:
                return m.getValue();
            case PREVIOUS_VALUE:
                throw new NotImplementedException();
                
            case SEVERITY:
                AlertSeverity sev = m.getStateSeverity();
                // A missing severity reads as 0 rather than null.
                return sev == null? 0 : sev.getIntValue();
                
            case STATE_NAME:
                return m.getStateName();

            case DISPLAY_PATH:
                return m.getDisplayPath();

            case NOTES:
                return m.getNotes();

            case SYSTEM:
                return m.getSystem();

            default:
                return null;
        }
    }



    /**
     * Walks every constant, not just this one, so the result is the same whichever constant it is
     * called on; legacy ones such as DATE and ITEM_UNITS are left out.
     */
    public List<String> getDisplayList() {
        List<String> ret = new ArrayList<String>();
        for (AlertVariable v : values()) {
            if (!v.isLegacy) {
                ret.add(v.name());
            }
        }
        Collections.sort(ret);
        return ret;
    }
}
