/*
 * Gateway functions for alert queries and acknowledgement. Live status turns the client's filter
 * parameters into an AlarmFilter, queries the alarm manager and converts the resulting alarm
 * events back into AlertEvent objects. History comes from a named alert storage profile, looked up
 * through the IgnitionGateway singleton rather than the passed context. Acknowledgement is
 * client-protected and credits the action to the session's "userName" attribute.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.AlertEventFilterParams;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alert.AlertEventAlarmAdapter;
import com.garvozo.ignition.gateway.alert.FilterUtilities;
import com.garvozo.ignition.gateway.alert.storage.AlertStorageProfile;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.script.GatewayAlertUtilities;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

public class Alert extends AbstractGatewayFunction {

    public Alert() {
    }

    @GatewayFunction()
    public List<AlertEvent> queryStatus(GatewayContext context, HttpSession session, String projectName, AlertEventFilterParams filterData, boolean flatten) throws Exception {
        // The flatten flag goes to FilterUtilities, which decides how the filter parameters map
        // onto an AlarmFilter.
        AlarmFilter filter = FilterUtilities.toAlarmFilter(filterData, flatten);
        return AlertEventAlarmAdapter.toAlertEvent(context.getAlarmManager().queryStatus(filter));
    }

    @GatewayFunction()
    public List<AlertEvent> queryHistory(GatewayContext context, HttpSession session, String projectName, String profileName, Date start, Date end, String sort,  AlertEventFilterParams filterData) throws Exception {
        AlertStorageProfile profile = IgnitionGateway.get().getAlertStorageManager().getProfile(profileName);

        // An unknown profile name fails fast with the name in the message, instead of causing a
        // NullPointerException on query.
        if (profile == null)
            throw new IllegalArgumentException("Alert storage profile \"" + profileName + "\" does not exist.");

        return profile.query(filterData, start, end, sort);
    }

    @GatewayFunction()
    @ClientProtected(id="alarm")
    public void acknowledge(GatewayContext context, HttpSession session, String projectName, String system, String path, String stateName) {
        // Read straight from the session; a missing attribute gives null, which is passed on as
        // the acknowledging user.
        String username = (String) session.getAttribute("userName");
        // Any failure in acknowledgeAlert is rethrown wrapped in an unchecked RuntimeException, so
        // the method keeps no throws clause.
        try {
            GatewayAlertUtilities utilities = new GatewayAlertUtilities(context);
            utilities.acknowledgeAlert(system, path, stateName, username);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    @GatewayFunction()
    public List<String> getStorageProfiles(GatewayContext context, HttpSession session, String projectName) {
        // Comes from the IgnitionGateway singleton's alert storage manager, the same source
        // queryHistory uses to look profiles up by name.
        List<String> profiles =  IgnitionGateway.get().getAlertStorageManager().getProfileNames();
        return profiles;
    }


}
