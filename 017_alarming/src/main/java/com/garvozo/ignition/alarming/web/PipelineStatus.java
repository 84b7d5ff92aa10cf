/*
 * Lists every pipeline from PipelineNameModel, rendering one PipelineStatusView per name. Live
 * view is on by default, so the rows refresh without user action.
 */
package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import org.apache.wicket.Component;
import org.apache.wicket.model.Model;

public class PipelineStatus extends StatusPanel<QualifiedPath> {

    public PipelineStatus(String id) {
        // The second argument is the resource key for the panel's subtitle.
        super(id, "alarm.Status.AlarmPipelines.SubTitle", new PipelineNameModel());
    }

    @Override
    protected Component newItemComponent(String id, QualifiedPath pipelineQp) {
        return new PipelineStatusView(id, Model.of(pipelineQp));
    }

    @Override
    protected boolean defaultLiveViewOn() {
        return true;
    }

}
