/*
 * Reports the gateway's HTTP addresses and its redundancy project state, reading every value from
 * the redundancy manager. The list methods return master or backup addresses as given. The
 * single-address methods return the first entry, or null when the list is empty. getAll joins
 * masters, then backups. Both overrides at the end return false for the session and active-node
 * requirement checks.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

public class GatewayAddresses extends AbstractGatewayFunction {

    @GatewayFunction
    @Nullable
    public HttpURL getIndependentAddress(GatewayContext context, HttpSession session, String projectName) {
        // The cast assumes the web resource manager is a WebResourceManagerImpl. When the web
        // server config auto-detects the public address, null is returned; otherwise the result is
        // the first master address, which can also be null.
        if (((WebResourceManagerImpl) context.getWebResourceManager()).getWebServerManager().getConfig()
            .isAutoDetectPublicAddress()) {
            return null;
        }

        return getMasterAddress(context, session, projectName);
    }

    /**
     * @deprecated in favor of {@link #getMasterAddress(GatewayContext, HttpSession, String)}
     */
    @GatewayFunction
    @Deprecated
    public List<HttpURL> getMaster(GatewayContext context, HttpSession session, String projectName) {
        RedundancyManager rm = context.getRedundancyManager();
        return rm.getAllHttpAddresses().getMasterAddresses();
    }

    @GatewayFunction
    public HttpURL getMasterAddress(GatewayContext context, HttpSession session, String projectName) {
        RedundancyManager rm = context.getRedundancyManager();
        List<HttpURL> masterAddresses = rm.getAllHttpAddresses().getMasterAddresses();
        // For example, masters [a, b] give a, and an empty list gives null.
        return masterAddresses.isEmpty() ? null : masterAddresses.get(0);
    }

    /**
     * @deprecated in favor of {@link #getBackupAddress(GatewayContext, HttpSession, String)}
     */
    @GatewayFunction
    @Deprecated
    public List<HttpURL> getBackup(GatewayContext context, HttpSession session, String projectName) {
        RedundancyManager rm = context.getRedundancyManager();
        return rm.getAllHttpAddresses().getBackupAddresses();
    }
    @GatewayFunction
    public HttpURL getBackupAddress(GatewayContext context, HttpSession session, String projectName) {
        RedundancyManager rm = context.getRedundancyManager();
        List<HttpURL> backupAddresses = rm.getAllHttpAddresses().getBackupAddresses();
        // Same rule as getMasterAddress, applied to the backup list.
        return backupAddresses.isEmpty() ? null : backupAddresses.get(0);
    }

    @GatewayFunction
    public List<HttpURL> getAll(GatewayContext context, HttpSession session, String projectName) {
        GatewayAddressGroup group = context.getRedundancyManager().getAllHttpAddresses();
        // Masters come first, then backups: one master m and one backup b give [m, b]. Any address
        // that appears in both lists is kept twice.
        List<HttpURL> combined = new ArrayList<>();
        combined.addAll(group.getMasterAddresses());
        combined.addAll(group.getBackupAddresses());
        return combined;
    }

    @GatewayFunction
    public String getProjectState(GatewayContext context, HttpSession session, String projectName) {
        RedundancyManager rm = context.getRedundancyManager();
        // The state's toString is returned, so callers receive its text form.
        ProjectState state = rm.getCurrentState().getProjState();
        return state.toString();
    }

    @Override
    public boolean isSessionRequired() {
        return false;
    }

    @Override
    public boolean isActiveNodeRequired() {
        return false;
    }
}
