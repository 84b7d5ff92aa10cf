/*
 * Builds a tag reference location that names an alarm pipeline resource from a tracking context's
 * pipeline path, with an optional property and the current block name as the function.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;

import org.jspecify.annotations.Nullable;

public class AlarmPipelineTagReferenceLocation extends TagReferenceLocation {
    /**
     * The project and pipeline path components become the resource id; prop may be null and is
     * stored as given.
     */
    public static AlarmPipelineTagReferenceLocation from(TrackingContext trackingContext, @Nullable String prop) {
        return new AlarmPipelineTagReferenceLocation(trackingContext.getPipelinePath().getPathComponent("project"),
            trackingContext.getPipelinePath().getPathComponent("pipeline"), prop, trackingContext.getBlockName());
    }

    private AlarmPipelineTagReferenceLocation(String project, String resource, @Nullable String prop, @Nullable String function) {
        super(builder(new ResourceId(project, PipelineDescriptor.RESOURCE_TYPE, resource)).setProperty(prop).setFunction(function));
    }
}
