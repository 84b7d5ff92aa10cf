/*
 * Supplies the pipeline names for the status list, sorted by their string form. As a
 * LoadableDetachableModel it loads once per request and reloads after detach, so newly added
 * pipelines appear on later renders.
 */
package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.common.QualifiedPath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.model.LoadableDetachableModel;

public class PipelineNameModel extends LoadableDetachableModel<List<QualifiedPath>> {
    @Override
    protected List<QualifiedPath> load() {
        ArrayList<QualifiedPath> list = new ArrayList<>(
            AlarmNotificationGatewayHook.get()
                .getAlarmPipelineManager()
                .getPipelineNames());
        // Sorting a new ArrayList leaves the manager's own list in its original order.
        list.sort(Comparator.comparing(QualifiedPath::toString));
        return list;
    }
}
