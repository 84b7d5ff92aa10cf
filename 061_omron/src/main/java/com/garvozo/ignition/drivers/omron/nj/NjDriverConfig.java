/*
 * Holds the driver's form-backed configuration as two nested records, one for connection details
 * and one for advanced tuning, whose annotations describe each form field, its label, default and
 * bounds. The outer validate passes one shared ValidationErrors.Builder to each nested validate,
 * and each reports failures under a dotted key such as "advanced.slotNumber". DEFAULT supplies
 * starting values with an empty hostname, which the hostname check is there to catch.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

public record NjDriverConfig(Connectivity connectivity, Advanced advanced) {

    public static final NjDriverConfig DEFAULT =
        new NjDriverConfig(
            new Connectivity("", "", 2000L),
            new Advanced(1994, 0.0d, 0, 2)
        );

    /**
     * Both nested validators are called in turn on the same builder, so one call gathers the
     * errors from both groups.
     */
    public void validate(ValidationErrors.Builder errors) {
        connectivity.validate(errors);
        advanced.validate(errors);
    }

    public record Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @Required
        @Description("The hostname or IP address of the device.")
        String hostname,

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Local Address")
        @Description("Address of network adapter to connect from.")
        String localAddress,

        @FormCategory("CONNECTIVITY")
        @Label("Timeout *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2000")
        @Description("The request timeout, specified in milliseconds.")
        long timeout
    ) {
        /**
         * Only the hostname is checked here; localAddress and timeout carry no validation in this
         * method.
         */
        void validate(ValidationErrors.Builder errors) {
            errors.requireNotBlank("connectivity.hostname", hostname);
        }
    }

    public record Advanced(
        @FormCategory("ADVANCED")
        @Label("Connection Size *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("1994")
        @Minimum("502")
        @Maximum("1994")
        @Description("The CIP connection size to use.")
        int connectionSize,

        @FormCategory("ADVANCED")
        @Label("Date/Time Offset *")
        @FormField(FormFieldType.NUMBER)
        @Description("Offset in hours for Date/Time values.")
        @DefaultValue("0.0")
        @Minimum("-24")
        @Maximum("24")
        double dateTimeOffsetHours,

        @FormCategory("ADVANCED")
        @Label("Slot Number *")
        @FormField(FormFieldType.NUMBER)
        @Description("The slot number in the backplane in which the CPU is located.")
        @DefaultValue("0")
        @Minimum("0")
        int slotNumber,

        @FormCategory("ADVANCED")
        @Label("Concurrency *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2")
        @Description("The number of concurrently issued requests allowed.")
        int concurrentRequests
    ) {
        void validate(ValidationErrors.Builder errors) {
            errors.checkField(
                    connectionSize >= 502 && connectionSize <= 1994,
                    "advanced.connectionSize",
                    "must be between 502 and 1,994"
                )
                .checkField(
                    dateTimeOffsetHours >= -24 && dateTimeOffsetHours <= 24,
                    "advanced.dateTimeOffsetHours",
                    "must be between -24 and 24"
                )
                .checkField(
                    slotNumber >= 0,
                    "advanced.slotNumber",
                    "must be greater than or equal to 0"
                );
        }
    }
}
