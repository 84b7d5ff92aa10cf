/*
 * Implements the gateway-scope alert script functions on top of the alarm system. The status query
 * packs its arguments into DefaultAlertEventFilterParams, converts them to an AlarmFilter with
 * FilterUtilities, queries the alarm manager and converts the resulting alarms back into
 * AlertEvent objects. acknowledgeAlert adds a tag provider prefix to a legacy path, finds the
 * alarm by system, path and state, and acknowledges the first match.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.AlertEventFilterParams;
import com.garvozo.ignition.common.alert.DefaultAlertEventFilterParams;
import com.garvozo.ignition.common.script.builtin.AbstractAlertUtilities;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.gateway.alert.AlertEventAlarmAdapter;
import com.garvozo.ignition.gateway.alert.FilterUtilities;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SystemLibrary(mountPath = "system.alert")
public class GatewayAlertUtilities extends AbstractAlertUtilities {

    static {
        // Load up the bundle file for this class
        BundleUtil.get().addBundle(
            GatewayAlertUtilities.class.getSimpleName(),
            GatewayAlertUtilities.class.getClassLoader(),
            GatewayAlertUtilities.class.getName().replace('.', '/')
        );
    }

    /**
     * Supplies the alarm manager used by the status query and by acknowledgement.
     */
    GatewayContext context;

    public GatewayAlertUtilities(GatewayContext context) {
        this.context = context;
    }

    // Alert history is not queried here; always returns an empty list.
    @Override
    @NotNull
    protected List<AlertEvent> queryAlertHistoryImpl(
        @NotNull String storageProfile,
        @Nullable Date startDate,
        @Nullable Date endDate,
        @Nullable String system,
        @Nullable String path,
        @Nullable String displayPath,
        @Nullable String stateName,
        @Nullable Integer minSeverity,
        @Nullable Integer maxSeverity,
        boolean activeAndUnacked,
        boolean activeAndAcked,
        boolean clearAndUnacked,
        boolean clearAndAcked,
        String sort) {
        return Collections.emptyList();
    }

    @Override
    protected @NotNull List<AlertEvent> queryAlertStatusImpl(
        @Nullable String system,
        @Nullable String path,
        @Nullable String displayPath,
        @Nullable String stateName,
        @Nullable Integer minSeverity,
        @Nullable Integer maxSeverity,
        boolean activeAndUnacked,
        boolean activeAndAcked,
        boolean clearAndUnacked,
        boolean clearAndAcked,
        boolean flatten) {
        // Arguments are passed in constructor order, so the four state booleans keep the positions
        // activeAndUnacked, activeAndAcked, clearAndUnacked, clearAndAcked. flatten is applied
        // separately during conversion to the alarm filter.
        AlertEventFilterParams filter = new DefaultAlertEventFilterParams(
            system,
            path,
            displayPath,
            stateName,
            minSeverity,
            maxSeverity,
            activeAndUnacked,
            activeAndAcked,
            clearAndUnacked,
            clearAndAcked);
        return AlertEventAlarmAdapter.toAlertEvent(context.getAlarmManager().queryStatus(FilterUtilities.toAlarmFilter(
            filter,
            flatten)));
    }

    public void acknowledgeAlert(
        @NotNull  String system,
        @NotNull  String path,
        @NotNull  String stateName,
        String username) {

        // For a system that starts with "sqltags" in any letter case, the text after the first dot
        // becomes a bracketed provider prefix. For example, system "SQLTags.default" with path
        // "Folder/Tag" becomes "[default]Folder/Tag". Without a dot, or with nothing after it, the
        // path is unchanged.
        if (!StringUtils.isBlank(system) && system.toLowerCase().startsWith("sqltags")) {
            int ndx = system.indexOf('.');
            if (ndx > 0) {
                String provider = system.substring(ndx + 1);
                if (!StringUtils.isBlank(provider)) {
                    path = "[" + provider + "]" + path;
                }
            }
        }

        // Only the two unacknowledged state flags are true, so alarms that have already been
        // acknowledged are left out; flatten is false.
        AlarmQueryResult res = context.getAlarmManager().queryStatus(
            FilterUtilities.toAlarmFilter(
                new DefaultAlertEventFilterParams(system, path, null, stateName, null, null, true, false, true, false),
                false));
        // No match is logged as a warning with the system, path, state and user, and nothing is
        // thrown to the script.
        if (res.isEmpty()) {
            LogManager.getLogger("alarm.Scripting.Acknowledge").warn(
                String.format("The acknowledge command for [%s,%s,%s] by '%s' will not be processed, alert was not found, or was already acknowledged.",
                system, path, stateName, username));
        } else {
            // Acknowledge
            AlarmEvent event = res.get(0);
            // If several alarms match, only the first result's id is acknowledged.
            UUID uuid = event.getId();

            EventData data = new EventData();
            // A blank username adds no acknowledging user, so the acknowledgement data may be
            // empty.
            if (!StringUtils.isBlank(username)) {
                data.set(CommonAlarmProperties.AckUser, QualifiedPath.of("usr", username));
            }

            context.getAlarmManager().acknowledge(Arrays.asList(uuid), data);

        }
    }
}
