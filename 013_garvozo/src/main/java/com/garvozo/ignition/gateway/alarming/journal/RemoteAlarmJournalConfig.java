/*
 * Configuration for a remote alarm journal: which gateway and journal to target, whether to route
 * through store and forward, and the maximum group size. The annotations supply the form category,
 * label, field type, default and minimum that the web form shows for each value.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

/**
 * The config for a {@link RemoteAlarmJournal}
 */
public record RemoteAlarmJournalConfig(RemoteGateway remoteGateway, Advanced advanced, Other other) {
    /**
     * Both values are required. targetServer is chosen from the gateway network's known gateways
     * and parsed into a ServerId, and targetJournal names the journal on that gateway.
     */
    public record RemoteGateway (
        @Required
        @FormCategory("REMOTE GATEWAY")
        @Label("Gateway Name *")
        @FormField(FormFieldType.REFERENCE)
        @FormReferenceType("ignition/gateway-network/gateways")
        String targetServer,
        @Required
        @FormCategory("REMOTE GATEWAY")
        @Label("Alarm Journal *")
        @FormField(FormFieldType.TEXT)
        String targetJournal
    ) { }

    /**
     * Defaults to true. When it is false, RemoteAlarmJournal hands each event directly to its sink
     * instead of queuing it.
     */
    public record Advanced (
        @FormCategory("ADVANCED")
        @Label("Use Store and Forward")
        @FormField(FormFieldType.CHECKBOX)
        @Description("If enabled, alarm journal events will be stored through the store and forward system." +
                     " If not enabled, they will be stored directly against the remote gateway.")
        @DefaultValue("true")
        Boolean useStoreAndForward
    ) { }

    /**
     * Required, with a default and minimum of 0; the value is passed unchanged to the
     * RemoteAlarmSink constructor.
     */
    public record Other (
        @Required
        @FormCategory("ADVANCED")
        @Label("Max Group Size *")
        @DefaultValue("0")
        @Minimum("0")
        @FormField(FormFieldType.NUMBER)
        Integer maxGroupSize
    ) {}
}
