/*
 * Holds alarm events as a list and presents them as datasets. One is a summary table with a row
 * per event; the other is a two-column property/value table for a single event looked up by its
 * id. The history flag decides which properties become columns, and the column index constants
 * steer each column's type and value conversion in buildDS. buildFrom merges several results into
 * one.
 */
package com.garvozo.ignition.common.alarming.query;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class AlarmQueryResultImpl extends ArrayList<AlarmEvent> implements AlarmQueryResult, Serializable {

    // Built lazily, so subsequent calls to getDataset() return the same object.
    private transient Dataset dsCache;

    /**
     * Stays false for the no-arg constructor and for copies made from results of another class.
     */
    private boolean isHistory = false;

    // properties contained in current/active and historic.
    public static final int EVENT_ID = 0;
    public static final int SOURCE = 1;
    public static final int DISPLAY_PATH = 2;
    public static final int EVENT_TIME = 3;
    public static final int EVENT_STATE = 4;
    public static final int PRIORITY = 5;
    /**
     * Index 6 exists only in the seven-entry history array, so for live results buildDS never
     * reaches this case.
     */
    public static final int IS_SYSTEM_EVENT = 6; // historic only

    public AlarmQueryResultImpl(boolean isHistory) {
        this.isHistory = isHistory;
    }

    public AlarmQueryResultImpl(AlarmQueryResult copy) {
        super(copy);
        // Only an AlarmQueryResultImpl carries the flag; copying any other AlarmQueryResult keeps
        // its events but leaves isHistory false.
        if (copy instanceof AlarmQueryResultImpl queryResult) {
            isHistory = queryResult.isHistory;
        }
    }

    public AlarmQueryResultImpl() {}

    public static AlarmQueryResult buildFrom(List<AlarmQueryResult> results) {
        if (results == null || results.isEmpty()) {
            // A fresh, empty live result, not a history one.
            return new AlarmQueryResultImpl();
        }

        // The caller gets the very same object back, so changes to it also show in the input
        // list's element.
        if (results.size() == 1) {
            // Avoid unnecessary transformation if it's not needed.
            return results.get(0);
        }

        // For example, results holding 2, 0 and 3 events give one list of 5 events, in input
        // order.
        AlarmQueryResultImpl res = new AlarmQueryResultImpl(results.get(0)); // isHistory is taken from the first result
        for (int i = 1; i < results.size(); i++) {
            res.addAll(results.get(i));
        }
        return res;
    }

    @Override
    public Dataset getDataset() {
        // Built once from the events present at the first call; later calls hand back that same
        // dataset.
        if (dsCache == null) {
            dsCache = buildDS();
        }
        return dsCache;
    }

    @Override
    public Dataset getAssociatedData(String uuid) {
        AlarmEvent evt = getEvent(uuid);
        // When no event matches, evt is null and the result is an empty Property/Value table.
        return buildAssociatedData(evt);
    }

    @Override
    public AlarmEvent getEvent(String uuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed string; the loop is a
        // linear scan that returns null when no event has the id.
        UUID id = UUID.fromString(uuid);
        for (AlarmEvent e : this) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Builds a new array on each call; the index constants assume exactly this column order, with
     * State or EventState at position 4.
     */
    protected Property[] getPropertiesForDS() {
        if (isHistory) {
            return new Property[] { CommonAlarmProperties.EventId, CommonAlarmProperties.Source,
                    CommonAlarmProperties.DisplayPath, CommonAlarmProperties.EventTime,
                    CommonAlarmProperties.EventState, CommonAlarmProperties.Priority,
                    CommonAlarmProperties.IsSystemEvent };
        } else {
            return new Property[] { CommonAlarmProperties.EventId, CommonAlarmProperties.Source,
                    CommonAlarmProperties.DisplayPath, CommonAlarmProperties.EventTime,
                    CommonAlarmProperties.State, CommonAlarmProperties.Priority };
        }
    }

    protected Dataset buildDS() {
        final Property<?>[] props = getPropertiesForDS();

        final String[] names = new String[props.length];
        Class<?>[] colTypes = new Class<?>[props.length];
        Object[] dataRow = new Object[props.length];

        for (int col = 0; col < props.length; col++) {
            // For example, a property named "priority" becomes the column "Priority".
            names[col] = StringUtils.capitalize(props[col].getName());
            switch (col) {
                case EVENT_ID:
                case SOURCE:
                case DISPLAY_PATH:
                    colTypes[col] = String.class;
                    break;
                case EVENT_STATE:
                    // fall-through
                    //$FALL-THROUGH$
                case PRIORITY:
                    colTypes[col] = Integer.class;
                    break;
                case IS_SYSTEM_EVENT:
                    colTypes[col] = Boolean.class;
                    break;
                default:
                    // Only index 3, the event time, reaches here, so that column keeps the
                    // property's own type.
                    colTypes[col] = props[col].getType();
            }
        }

        // dataRow is reused for every event, and each of its columns is overwritten before addRow.
        DatasetBuilder builder = DatasetBuilder.newBuilder().colNames(names).colTypes(colTypes);
        for (AlarmEvent propertyValues : this) {
            for (int col = 0; col < props.length; col++) {
                switch (col) {
                    case EVENT_ID:
                    case SOURCE:
                    case DISPLAY_PATH:
                        dataRow[col] = TypeUtilities.toString(propertyValues.get(props[col]));
                        break;
                    case EVENT_STATE:
                        // fall through
                        //$FALL-THROUGH$
                    case PRIORITY:
                        // Both the state and priority columns are converted to Integer to match
                        // the column type set above.
                        dataRow[col] = TypeUtilities.toInteger(propertyValues.get(props[col]));
                        break;
                    case IS_SYSTEM_EVENT:
                        dataRow[col] = TypeUtilities.toBool(propertyValues.get(props[col]));
                        break;
                    default:
                        dataRow[col] = propertyValues.get(props[col]);
                }
            }
            builder.addRow(dataRow);
        }

        return new BasicDataset(builder.build());
    }

    protected Dataset buildAssociatedData(AlarmEvent evt) {
        String[] names = new String[]{"Property", "Value"};
        Class[] colTypes = new Class[]{String.class, Object.class};

        List<PropertyValue> vals = evt == null ? null : evt.getValues();

        Object[][] rawData;
        if (vals != null) {
            // The array is column-major: rawData[0] holds the capitalized names and rawData[1] the
            // values, so three values give a 2 by 3 array.
            rawData = new Object[2][vals.size()];
            for (int i = 0; i < vals.size(); i++) {
                rawData[0][i] = StringUtils.capitalize(vals.get(i).getProperty().getName());
                rawData[1][i] = vals.get(i).getValue();
            }
        } else {
            // A missing event or missing values give two columns and zero rows.
            rawData = new Object[2][0];
        }

        return new BasicDataset(names, colTypes, rawData);
    }

    public boolean isHistory() {
        return isHistory;
    }
}
