/*
 * Names the alert properties that alert expressions can reference, each with a declared result
 * type and a legacy flag, and maps each one to a value read from an alert message. Legacy
 * constants are left out of the display list but still resolve by name in alert expressions.
 */
package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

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
    ITEM_UNITS(Integer.class, true),
    DISPLAY_PATH(String.class),
    NOTES(String.class),
    SYSTEM(String.class);


    private Class<?> dataType;
    private boolean isLegacy;

    private AlertVariable( Class<?> type, boolean isLegacy ) {
        this.dataType = type;
        this.isLegacy = isLegacy;
    }

    /**
     * Defaults to non-legacy; six of the sixteen constants pass true instead.
     */
    private AlertVariable( Class<?> type ) {
        this( type, false );
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public Object getFrom( AlertMessage m ) {
        switch ( this ) {
            case ALARM_FLAGS:
                return m.getAlertFlags();
            case ALARM_TYPE:
                // The bits are tested in order and the first set one wins. Flags 6 has bits 2 and
                // 4 set, so it yields "active"; flags 1 sets none of them and yields "unknown".
                int flags = m.getAlertFlags();
                if ( ( flags & 2 ) > 0 )
                    return "active";
                if ( ( flags & 4 ) > 0 )
                    return "clear";
                if ( ( flags & 8 ) > 0 )
                    return "acknowledged";
                return "unknown";
            case DATE:
            case TIME:
                return m.getTimestamp();
            // All four path-style names return the same full path from the message.
            case FOLDER_PATH:
            case ITEM_PATH:
            case GROUP_NAME:
            case ITEM_NAME:
                return m.getPath();
            case ITEM_UNITS:
                return 0; // STUB
            case VALUE:
                return m.getValue();
            case PREVIOUS_VALUE:
                throw new UnsupportedOperationException( "Not Implemented" );
            case SEVERITY:
                // A missing severity reads as 0 instead of failing.
                AlertSeverity sev = m.getStateSeverity();
                return sev == null ? 0 : sev.getIntValue();
            case STATE_NAME:
                return m.getStateName();
            case DISPLAY_PATH:
                return m.getDisplayPath();
            case NOTES:
                return m.getNotes();
            case SYSTEM:
                return m.getSystem();
        }
        
        return null;
    }

    /**
     * Gives the same result whichever constant it is called on, because it walks values(). The
     * result is the ten non-legacy names in alphabetical order, starting with ALARM_FLAGS and
     * ending with VALUE.
     */
    public List<String> getDisplayList() {
        List<String> ret = new ArrayList<String>();
        for ( AlertVariable v : values() ) {
            if ( ! v.isLegacy ) {
                ret.add( v.name() );
            }
        }

        Collections.sort( ret );

        return ret;
    }
}
