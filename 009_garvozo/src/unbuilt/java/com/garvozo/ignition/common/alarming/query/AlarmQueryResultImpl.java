/*
 * Holds alarm events as a list and turns them into tables. The main table has one row per event
 * and a fixed column set chosen by the history flag; it is built once and cached. A single event
 * looked up by id can instead be shown as a property/value table of its values.
 */
package com.garvozo.ignition.common.alarming.query;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class AlarmQueryResultImpl extends ArrayList<AlarmEvent> implements AlarmQueryResult, Serializable {


    /**
     * Built on the first getDataset call and reused after that; being transient, a deserialized
     * copy rebuilds it on next use.
     */
    transient Dataset dsCache;
    boolean isHistory = false;

    public AlarmQueryResultImpl(boolean isHistory) {
        this.isHistory = isHistory;
    }

    @Override
    public Dataset getDataset() {
        if (dsCache == null) {
            dsCache = buildDS();
        }
        return dsCache;
    }

    @Override
    public Dataset getAssociatedData(String uuid) {
        AlarmEvent evt = getEvent(uuid);
        return buildADDS(evt);
    }

    @Override
    public AlarmEvent getEvent(String uuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed string; a well-formed id
        // with no matching event gives null.
        UUID id = UUID.fromString(uuid);
        for (AlarmEvent e : this) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    protected Property[] getPropertiesForDS() {
        // History results show EventState and IsSystemEvent, while live results show State
        // instead, so the history table has seven columns and the live one six.
        if (isHistory) {
            return new Property[]{
                    CommonAlarmProperties.EventId, CommonAlarmProperties.Source,
                    CommonAlarmProperties.DisplayPath, CommonAlarmProperties.EventTime,
                    CommonAlarmProperties.EventState, CommonAlarmProperties.Priority, CommonAlarmProperties.IsSystemEvent
            };
        } else {
            return new Property[]{
                    CommonAlarmProperties.EventId, CommonAlarmProperties.Source,
                    CommonAlarmProperties.DisplayPath, CommonAlarmProperties.EventTime,
                    CommonAlarmProperties.State, CommonAlarmProperties.Priority
            };
        }
    }

    protected Dataset buildDS() {
        Property<?>[] props = getPropertiesForDS();

        String[] names = new String[props.length];
        Class<?>[] colTypes = new Class[props.length];
        // Data is column-major, indexed [column][row]: three live events give a 6 by 3 array.
        Object[][] data = new Object[props.length][size()];

        for (int i = 0; i < props.length; i++) {
            // Column headers are property names with the first letter upper-cased.
            names[i] = StringUtils.capitalize(props[i].getName());
            colTypes[i] = props[i].getType();
        }

        for (int row = 0; row < size(); row++) {
            for (int col = 0; col < props.length; col++) {
                data[col][row] = get(row).get(props[col]);
            }
        }
        return new BasicDataset(names, colTypes, data);
    }

    protected Dataset buildADDS(AlarmEvent evt) {
        String[] names = {"Property", "Value"};
        Class[] colTypes = {String.class, Object.class};
        // A null event, from an unknown id, or a null value list yields a table with the two
        // columns and no rows.
        List<PropertyValue> vals = evt == null ? null : evt.getValues();
        Object[][] rawData;
        if (vals != null) {
            rawData = new Object[2][vals.size()];
            for (int i = 0; i < vals.size(); i++) {
                rawData[0][i] = StringUtils.capitalize(vals.get(i).getProperty().getName());
                rawData[1][i] = vals.get(i).getValue();

            }
        } else {
            // no event or no values: empty dataset
            rawData = new Object[2][0];
        }


        return new BasicDataset(names, colTypes, rawData);
    }
}
