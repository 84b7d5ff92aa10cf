/*
 * A list of alarm events that can also present them as a dataset and look one up by id string.
 */
package com.garvozo.ignition.common.alarming.query;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.util.List;

public interface AlarmQueryResult extends List<AlarmEvent> {
    public Dataset getDataset();

    public Dataset getAssociatedData(String uuid);

    public AlarmEvent getEvent(String uuid);
}
