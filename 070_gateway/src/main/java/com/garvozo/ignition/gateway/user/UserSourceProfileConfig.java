/*
 * Immutable settings for one user source profile. The annotations describe how each field appears
 * in gateway forms: its category, label, widget, description key and default. The compact
 * constructor fills every null except type and failoverProfile with the same defaults the
 * annotations give. After construction, code such as UserSourceExtensionPoint.createKernel can
 * therefore unbox the flags and counts without null checks. Numeric values are kept as given,
 * except that the cache timeout is clamped at zero.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

public record UserSourceProfileConfig(

        @Required
            String type,

        @FormCategory("GENERAL")
            @Label("Schedule Restricted")
            @FormField(FormFieldType.CHECKBOX)
            @DescriptionKey("UserSourceProfileRecord.ScheduleRestricted.Desc")
            @DefaultValue("false")
            Boolean scheduleRestricted,

        @FormCategory("GENERAL")
            @Label("Failover Profile")
            @FormField(FormFieldType.REFERENCE)
            @FormReferenceType("ignition/user-source")
            @Required(false)
            @DescriptionKey("UserSourceProfileRecord.FailoverProfile.Desc")
            String failoverProfile,

        @FormCategory("GENERAL")
            @Label("Failover Mode")
            @FormField(FormFieldType.SELECT)
            @DescriptionKey("UserSourceProfileRecord.FailoverMode.Desc")
            @DefaultValue("HARD")
            AuthenticatorFailoverMode failoverMode,


        @FormCategory("GENERAL")
            @Label("Cache Validation Timeout")
            @FormField(FormFieldType.NUMBER)
            @DescriptionKey("UserSourceProfileRecord.CacheValidationTimeout.Desc")
            @DefaultValue("15")
            Long cacheValidationTimeout,

        @FormCategory("GENERAL")
            @Label("Lockout Enabled")
            @FormField(FormFieldType.CHECKBOX)
            @DescriptionKey("UserSourceProfileRecord.LockoutEnabled.Desc")
            @DefaultValue("true")
            Boolean lockoutEnabled,

        @FormCategory("GENERAL")
            @Label("Lockout Attempts")
            @FormField(FormFieldType.NUMBER)
            @DescriptionKey("UserSourceProfileRecord.LockoutAttempts.Desc")
            @DefaultValue("5")
            Long lockoutAttempts,

        @FormCategory("GENERAL")
            @Label("Lockout Window")
            @FormField(FormFieldType.NUMBER)
            @DescriptionKey("UserSourceProfileRecord.LockoutWindow.Desc")
            @DefaultValue("15")
            Long lockoutWindow

        ) implements ExtensionPointProfileConfig {
    // Same namespace and name pair as UserSourceExtensionPoint.RESOURCE_TYPE, built as a separate
    // instance.
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "user-source");

    // Every argument is null, so the constructor leaves only defaults. The result is not schedule
    // restricted, uses HARD failover and a timeout of 15, and has lockout on with 5 attempts and
    // window 15. Its type and failover profile stay null.
    public static final UserSourceProfileConfig DEFAULT_PROFILE = new UserSourceProfileConfig(null, null, null, null, null, null, null, null);

    // Shorthand for a profile of the given type with every other field defaulted.
    public UserSourceProfileConfig(String type) {
        this(type, null, null, null, null, null, null, null);
    }


    // Runs before the fields are assigned, so reassigning the parameters here changes the stored
    // values.
    public UserSourceProfileConfig {
        if (scheduleRestricted == null) {
            scheduleRestricted = false;
        }
        if (failoverMode == null) {
            failoverMode = AuthenticatorFailoverMode.HARD;
        }
        // A null timeout becomes 15. Any value below 1, such as -5 or 0, is stored as 0, so the
        // stored timeout is never negative.
        if (cacheValidationTimeout == null) {
            cacheValidationTimeout = 15L;
        } else if (cacheValidationTimeout < 1L) {
            cacheValidationTimeout = 0L;
        }
        if (lockoutEnabled == null) {
            lockoutEnabled = true;
        }
        // Lockout attempts and window get defaults only when null; zero or negative values are
        // kept, and createKernel treats them as lockout off.
        if (lockoutAttempts == null) {
            lockoutAttempts = 5L;
        }

        if (lockoutWindow == null) {
            lockoutWindow = 15L;
        }
    }


}
