/*
 * Holds the settings shared by every audit profile: a type name, which is required, and the number
 * of days to keep records. The annotations describe how each field appears as a form field. The
 * compact constructor rejects a null type and fills in a retention value when none is given.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

public record AuditProfileConfig(
    @Required
    @Description("The name of the audit profile type")
    String type,

    @FormCategory("GENERAL")
    @Minimum("0")
    @DefaultValue("90")
    @Label("Retention *")
    @FormField(FormFieldType.NUMBER)
    @Description("How long (in days) should audit records be kept? If set to 0, pruning will be disabled.")
    Integer retentionDays) implements ExtensionPointProfileConfig {

    public AuditProfileConfig {
        // A missing type makes construction fail at once, before any profile is created.
        if (type == null) {
            throw new IllegalArgumentException("type is required");
        }

        // Only null is replaced. An explicit 0 is kept, so pruning stays off. A null value becomes
        // 7 days on the edge edition and 90 days everywhere else.
        if (retentionDays == null) {
            retentionDays = PlatformEdition.isEdge() ? 7 : 90;
        }
    }
}
