/*
 * Profile configuration shared by every alarm journal resource: the type string selects the
 * extension point. The form annotations describe queryOnly and default it to false; it marks a
 * journal that only answers queries. The journal manager uses RESOURCE_TYPE to build its extension
 * point collection and resource metadata.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

public record AlarmJournalConfig(
    String type,

    @FormCategory("GENERAL")
    @Label("Query Only")
    @FormField(FormFieldType.CHECKBOX)
    @Description("If true, this alarm journal will not be capable of storing events. Any attempt to store events will be discarded.")
    @DefaultValue("false")
    Boolean queryOnly
) implements ExtensionPointProfileConfig {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "alarm-journal");
}
