/*
 * Holds the configuration for an audit profile that forwards events to another system's audit
 * profile over the gateway network. Two fields name the target and are required, and two advanced
 * fields control store-and-forward use and group size. The compact constructor fills defaults and
 * validates the values. The copy methods return new instances with a changed target, which sends
 * them through the same checks.
 */
package com.garvozo.ignition.gateway.audit.settings;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

public record RemoteAuditProfileSettings(
        @Required
        @FormCategory(FormCategoryConstants.REMOTE_SETTINGS)
        @Label("Target System *")
        @Description("The remote system to send audit events to over the Gateway Network.")
        @FormReferenceType("ignition/gateway-network/gateways")
        @FormField(FormFieldType.REFERENCE)
        String targetSystem,

        @Required
        @FormCategory(FormCategoryConstants.REMOTE_SETTINGS)
        @Label("Target Profile *")
        @Description("The audit profile on the remote system to log events into.")
        @FormField(FormFieldType.TEXT)
        String targetProfile,

        @FormCategory(FormCategoryConstants.ADVANCED)
        @Label("Use Store and Forward")
        @Description("If enabled, audit events will be stored through the store and forward system. If not enabled, they will be stored " +
                "directly against the remote Gateway.")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        Boolean useStoreAndForward,

        @FormCategory(FormCategoryConstants.ADVANCED)
        @Label("Max Group Size")
        @Description("The maximum number of data points that can be sent per request. This value is used in conjunction with the " +
                "store and forward settings to dictate how much data is sent at once. 0=unlimited")
        @FormField(FormFieldType.NUMBER)
        @Minimum("0")
        @DefaultValue("0")
        Integer maxGroupSize
) {
    /**
     * The steps run in order: the required fields are checked, then defaults are filled, then the
     * range is checked. The default for maxGroupSize must be filled before the check, because
     * comparing a null Integer with 0 would unbox it and throw a NullPointerException.
     */
    public RemoteAuditProfileSettings {
        if (targetSystem == null)
            throw new IllegalArgumentException("targetSystem cannot be null");
        if (targetProfile == null)
            throw new IllegalArgumentException("targetProfile cannot be null");

        // A null value becomes 0, matching the form default.
        if (maxGroupSize == null)
            maxGroupSize = 0;
        if (useStoreAndForward == null)
            useStoreAndForward = true;

        // Enforces the same lower bound that @Minimum("0") declares for the form, so a value set
        // in code is held to it as well. For example, -1 is rejected, while 0 is accepted.
        if (maxGroupSize < 0)
            throw new IllegalArgumentException("maxGroupSize must be greater than or equal to 0");
    }

    /**
     * Despite the "set" name, this returns a new instance and leaves this one unchanged. A null
     * system throws from the constructor.
     */
    public RemoteAuditProfileSettings setTargetSystem(String system) {
        return new RemoteAuditProfileSettings(system, targetProfile, useStoreAndForward, maxGroupSize);
    }

    public RemoteAuditProfileSettings setTargetProfile(String profile) {
        return new RemoteAuditProfileSettings(targetSystem, profile, useStoreAndForward, maxGroupSize);
    }

    /**
     * Replaces both target fields in one copy, so both new values are validated together.
     */
    public RemoteAuditProfileSettings setTarget(String system, String profile) {
        return new RemoteAuditProfileSettings(system, profile, useStoreAndForward, maxGroupSize);
    }
}
