/*
 * Exposes gateway-scoped alert functions to scripts under system.alert, backed by the gateway's
 * alert storage and alarm manager. History queries look up a named storage profile and pass it a
 * filter built from the script arguments. Status queries turn the same kind of filter into an
 * alarm filter, query live alarm status and convert the results back to alert events.
 * Acknowledging finds the first unacknowledged matching alarm and acknowledges it by id. The
 * gateway context given at construction is the only shared state.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.AlertEventFilterParams;
import com.garvozo.ignition.common.alert.DefaultAlertEventFilterParams;
import com.garvozo.ignition.common.script.builtin.AbstractAlertUtilities;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.gateway.alert.AlertEventAlarmAdapter;
import com.garvozo.ignition.gateway.alert.FilterUtilities;
import com.garvozo.ignition.gateway.alert.storage.AlertStorageProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.python.core.Py;

@PythonBuiltinLib(mountPath = "system.alert", scope = "G")
public class GatewayAlertUtilities extends AbstractAlertUtilities {

    GatewayContext context;

    static {
        // Registers this class's resource bundle under its simple name, which is the key the
        // docBundlePrefix on acknowledgeAlert uses; the bundle path is the fully qualified name
        // with dots turned into slashes.
        BundleUtil.get().addBundle(GatewayAlertUtilities.class.getSimpleName(), GatewayAlertUtilities.class.getClassLoader(), GatewayAlertUtilities.class.getName().replace('.', '/'));
    }

    public GatewayAlertUtilities(GatewayContext context) {
        this.context = context;
    }

    @Override
    protected List<AlertEvent> queryAlertHistoryImpl(String storageProfile, Date startDate, Date endDate, String system, String path, String displayPath, String stateName, Integer minSeverity, Integer maxSeverity, boolean activeAndUnacked, boolean activeAndAcked, boolean clearAndUnacked, boolean clearAndAcked, String sortPath) throws Exception {
        AlertStorageProfile profile = context.getAlertStorageManager().getProfile(storageProfile);
        // An unknown profile name is raised to the script as a Python ValueError rather than
        // returning an empty list.
        if (profile == null) {
            throw Py.ValueError("Alert storage profile \"" + storageProfile + "\" doesn't exist.");
        }

        return profile.query(new DefaultAlertEventFilterParams(system, path, displayPath, stateName, minSeverity, maxSeverity, activeAndUnacked, activeAndAcked, clearAndUnacked, clearAndAcked)
            , startDate, endDate, sortPath);

    }

    @Override
    protected List<AlertEvent> queryAlertStatusImpl(String system, String path, String displayPath, String stateName, Integer minSeverity, Integer maxSeverity, boolean activeAndUnacked, boolean activeAndAcked, boolean clearAndUnacked, boolean clearAndAcked, boolean secondaryAlerts) throws Exception {
        AlertEventFilterParams filter = new DefaultAlertEventFilterParams(system, path, displayPath, stateName, minSeverity, maxSeverity, activeAndUnacked, activeAndAcked, clearAndUnacked, clearAndAcked);

        // The secondaryAlerts flag is used only when building the alarm filter, not in the alert
        // filter parameters.
        return AlertEventAlarmAdapter.toAlertEvent(context.getAlarmManager().queryStatus(FilterUtilities.toAlarmFilter(filter, secondaryAlerts)));

    }

    @NoHint
    @ScriptFunction(docBundlePrefix = "GatewayAlertUtilities")
    public void acknowledgeAlert(@ScriptArg("system") String system, @ScriptArg("path") String path, @ScriptArg("stateName") String stateName, @ScriptArg("user") String username) throws Exception {
        // For a system such as "SQLTags.default" and path "Tank/Level", the text after the first
        // dot becomes a provider prefix, giving "[default]Tank/Level". With no dot, or nothing
        // after it, the path is left unchanged.
        if (!StringUtils.isBlank(system) && system.toLowerCase().startsWith("sqltags")) {
            //for sqltags, they append the provider name to the SQLTags part, so refactor to the expected path format
            int ndx = system.indexOf(".");
            if (ndx > 0) {
                String provider = system.substring(ndx+1);
                if (!StringUtils.isBlank(provider)) {
                    path = "[" + provider + "]" + path;
                }
            }
        }

        // The four state flags select only active-unacked and clear-unacked alarms, so alarms that
        // are already acknowledged never match. Display path and severity are left unfiltered.
        AlarmQueryResult res = context.getAlarmManager().queryStatus(FilterUtilities.toAlarmFilter(new DefaultAlertEventFilterParams(system, path, null, stateName, null, null, true, false, true, false), false));
        // A missing or already acknowledged alarm only logs a warning; no exception reaches the
        // script.
        if (res.size() == 0) {
            LogManager.getLogger("Alarming.Scripting.Acknowledge").warn(String.format("The acknowledge command for [%s,%s,%s] by '%s' will not be processed, alert was not found, or was already acknowleged.", system, path, stateName, username));
        } else {
            // When several alarms match, only the first result is acknowledged.
            UUID event = res.get(0).getId();

            EventData data = new EventData();
            // A blank username leaves the acknowledging user unset in the event data.
            if (!StringUtils.isBlank(username)) {
                data.set(CommonAlarmProperties.AckUser, QualifiedPath.of("usr", username));
            }
            context.getAlarmManager().acknowledge(Arrays.asList(event), data);
        }
    }


}
