/*
 * Holds the alarm events a query returned and can also present them as tables. getDataset builds a
 * table with one row per event on first use and caches it. getAssociatedData looks an event up by
 * UUID string and turns its property values into a two-column property/value table. The history
 * flag, which is kept when copying, chooses which columns the main table has, and the index
 * constants must line up with the order of getPropertiesForDS.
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
    /**
     * Built by the first getDataset call and reused as is after that; because it is transient, it
     * is empty again after deserialization.
     */
    private transient Dataset dsCache;

    private boolean isHistory = false;

    /**
     * Column positions follow the order in which getPropertiesForDS lists its properties, and
     * buildDS switches on them to pick each column's type and conversion. IS_SYSTEM_EVENT exists
     * only in the seven-column history layout.
     */
    public static final int EVENT_ID        = 0;
    public static final int SOURCE          = 1;
    public static final int DISPLAY_PATH    = 2;
    public static final int EVENT_TIME      = 3;
    public static final int EVENT_STATE     = 4;
    public static final int PRIORITY        = 5;
    public static final int IS_SYSTEM_EVENT = 6;


    /**
     * Constructs a store with no events
     *
     * @param isHistory Indicates if this is a history store or not.
     */
    public AlarmQueryResultImpl(final boolean isHistory) {
        this.isHistory = isHistory;
    }

    public AlarmQueryResultImpl(final AlarmQueryResult copy) {
        super(copy);

        // Only an AlarmQueryResultImpl carries the history flag; a copy of any other
        // AlarmQueryResult keeps the default of false.
        if (copy instanceof AlarmQueryResultImpl) {
            this.isHistory = ((AlarmQueryResultImpl) copy).isHistory;
        }
    }


    /**
     * Null or empty input gives null, and a single result is returned itself rather than copied.
     * Otherwise a new list starts as a copy of the first result, taking its history flag, and the
     * rest are appended in order, so results of 2, 0 and 3 events give one list of 5.
     */
    public static AlarmQueryResult buildFrom(final List<AlarmQueryResult> results) {
        if (results == null || results.isEmpty()) return null;
        if (results.size() == 1) return results.get(0);

        AlarmQueryResultImpl res = new AlarmQueryResultImpl(results.get(0));
        for (int i = 1; i < results.size(); i++) {
            res.addAll(results.get(i));
        }

        return res;
    }

    @Override
    public Dataset getDataset() {
        if (dsCache == null)
            dsCache = buildDS();

        return dsCache;
    }

    @Override
    public Dataset getAssociatedData(final String uuid) {
        AlarmEvent evt = getEvent(uuid);

        return buildAssociatedData(evt);
    }


    @Override public AlarmEvent getEvent(String uuid) {
        // UUID.fromString throws IllegalArgumentException on a malformed string. A well-formed id
        // with no match returns null, which buildAssociatedData turns into an empty table.
        UUID id = UUID.fromString(uuid);
        for (AlarmEvent e : this) {
            if (e.getId().equals(id))
                return e;
        }
        return null;
    }

    protected Property[] getPropertiesForDS() {
        // History results show EventState and IsSystemEvent, while live results show State in the
        // fifth column and have only six columns.
        if (isHistory)
            return new Property[] {CommonAlarmProperties.EventId, CommonAlarmProperties.Source, CommonAlarmProperties.DisplayPath, CommonAlarmProperties.EventTime, CommonAlarmProperties.EventState,
                    CommonAlarmProperties.Priority, CommonAlarmProperties.IsSystemEvent};
        else
            return new Property[] {CommonAlarmProperties.EventId, CommonAlarmProperties.Source, CommonAlarmProperties.DisplayPath, CommonAlarmProperties.EventTime, CommonAlarmProperties.State,
                    CommonAlarmProperties.Priority};
    }

    protected Dataset buildDS() {
        Property<?>[] props = getPropertiesForDS();

        String[] names = new String[props.length];
        Class<?>[] colTypes = new Class[props.length];
        Object[] dataRow = new Object[props.length];

        // Column names are capitalized property names. Types come from the column position, except
        // EVENT_TIME, which falls to default and uses the property's own type.
        for (int col = 0; col < props.length; col++) {
            names[col] = StringUtils.capitalize(props[col].getName());

            switch (col) {
                case EVENT_ID:
                case SOURCE:
                case DISPLAY_PATH:
                    colTypes[col] = String.class;
                    break;

                case EVENT_STATE:
                case PRIORITY:
                    colTypes[col] = Integer.class;
                    break;
                case IS_SYSTEM_EVENT:
                    colTypes[col] = Boolean.class;
                    break;
                default:
                    colTypes[col] = props[col].getType();
            }

        }


        DatasetBuilder builder = DatasetBuilder.newBuilder().colNames(names).colTypes(colTypes);

        // The same dataRow array serves every event, and each pass overwrites all of its columns
        // before addRow.
        for (AlarmEvent propertyValues : this) {
            for (int col = 0; col < props.length; col++) {

                switch (col) {
                    // EVENT_TIME, and any index without a case of its own, keep the raw property
                    // value.
                    case EVENT_TIME:
                    default:
                        dataRow[col] = propertyValues.get(props[col]);
                        break;

                    case EVENT_ID:
                    case SOURCE:
                    case DISPLAY_PATH:
                        dataRow[col] = TypeUtilities.toString(propertyValues.get(props[col]));
                        break;

                    case EVENT_STATE:
                    case PRIORITY:
                        dataRow[col] = TypeUtilities.toInteger(propertyValues.get(props[col]));
                        break;

                    case IS_SYSTEM_EVENT:
                        dataRow[col] = TypeUtilities.toBool(propertyValues.get(props[col]));
                        break;
                }

            }

            builder.addRow(dataRow);
        }

        return new BasicDataset(builder.build());
    }

    protected Dataset buildAssociatedData(AlarmEvent evt) {
        String[] names = {"Property", "Value"};
        Class[] colTypes = {String.class, Object.class};

        // A null event or a null value list gives a table with the two columns and no rows.
        List<PropertyValue> vals = evt == null ? null : evt.getValues();

        final Object[][] rawData;
        if (vals != null) {
            // rawData is column-major: index 0 holds the names and index 1 the values, one entry
            // per property value, so three values give a 2x3 array.
            rawData = new Object[2][vals.size()];
            for (int i = 0; i < vals.size(); i++) {
                rawData[0][i] = StringUtils.capitalize(vals.get(i).getProperty().getName());
                rawData[1][i] = vals.get(i).getValue();
            }
        } else {
            rawData = new Object[2][0];
        }


        return new BasicDataset(names, colTypes, rawData);
    }
}
