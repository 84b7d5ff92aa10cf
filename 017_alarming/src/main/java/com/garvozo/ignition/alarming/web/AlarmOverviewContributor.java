/*
 * Builds the single Systems Overview entry for alarm pipelines. It fetches the alarm-notification
 * module's pipeline manager and counts the pipeline names that currently have at least one
 * tracking context. The entry pairs that "active of total" text with a link to the pipeline status
 * page. The count is computed again on every call, so the entry reflects the manager's state at
 * that moment.
 */
package com.garvozo.ignition.alarming.web;

import com.google.common.collect.Multimap;
import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManagerImpl;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.InfoLine;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.SystemsEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Allows the Alarm Notification module to add a System's Overview entry for alarm status.
 */
public class AlarmOverviewContributor implements OverviewContributor {

    @Override
    public Iterable<SystemsEntry> getSystemsEntries(GatewayContext context) {
        // Stays zero when no pipelines are defined, so the count loop below can be skipped
        // entirely.
        int activeCount = 0;
        AlarmNotificationGatewayHook module =
            (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");
        AlarmPipelineManagerImpl manager =
            (AlarmPipelineManagerImpl) module.getAlarmPipelineManager();
        List<QualifiedPath> pipelineNames = manager.getPipelineNames();
        int totalCount = pipelineNames.size();
        // With no pipeline names there is nothing to look up, so the tracking-context map is never
        // fetched.
        if (totalCount > 0) {
            Multimap<QualifiedPath, TrackingContext> trackingContextsMap = manager.getTrackingContexts();
            for (QualifiedPath path : pipelineNames) {
                Collection trackingContext = trackingContextsMap.get(path);
                // isNotEmpty is false for both null and empty collections, so a pipeline with no
                // tracked events is counted as idle.
                if (CollectionUtils.isNotEmpty(trackingContext)) {
                    activeCount++;
                }
            }
        }
        // The InfoLine text comes from formatActiveCount, and the path points at the pipeline
        // status page.
        SystemsEntry activePipelines = new SystemsEntry("Alarm Pipelines",
            new InfoLine(formatActiveCount(activeCount, totalCount), false),
            "/web/status/sys.alarm-pipelines");
        return Collections.singletonList(activePipelines);
    }

    @Nonnull
    private String formatActiveCount(int activeCount, int totalCount) {
        // A zero total shows the NoActive message instead of a "0 of 0" count.
        if (totalCount == 0) {
            return BundleUtil.get().getStringLenient("alarm.Status.Overview.NoActive");
        } else {
            // The active and total counts are passed as the message arguments; for example, 2 busy
            // pipelines out of 5 gives arguments 2 and 5.
            return BundleUtil.get()
                .getStringLenient("alarm.Status.Overview.ActiveCount", activeCount, totalCount);
        }
    }
}
