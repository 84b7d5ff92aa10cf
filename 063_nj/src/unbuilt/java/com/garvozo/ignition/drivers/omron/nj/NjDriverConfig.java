/*
 * Driver settings for a gateway configuration form, split into a connectivity group and an
 * advanced group whose annotations drive how each field is labelled, categorised and defaulted.
 * DEFAULT supplies starting values, and validate passes one ValidationErrors.Builder down to each
 * group so problems from both groups are collected together rather than thrown.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

public record NjDriverConfig(
    Connectivity connectivity,
    Advanced advanced
) {
    /**
     * The advanced defaults fall inside the ranges Advanced.validate enforces: 1994 is the
     * inclusive upper limit for connection size, and an offset of 0 and slot 0 both pass.
     */
    public static final NjDriverConfig DEFAULT = new NjDriverConfig(
        new Connectivity(
            "",
            "",
            2000
        ),
        new Advanced(
            1994,
            0,
            0,
            2
        )
    );

    /**
     * Connectivity is checked before advanced; both append to the same builder, so one call can
     * report a blank hostname and a bad connection size at once.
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
        @Required
        long timeout
    ) {
        /**
         * Hostname is the only field checked here; its error key is prefixed with the group name
         * in the same way as the advanced keys.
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
        @Description("The CIP connection size to use.")
        @Required
        int connectionSize,

        @FormCategory("ADVANCED")
        @Label("Date/Time Offset *")
        @FormField(FormFieldType.NUMBER)
        @Description("Offset in hours for Date/Time values.")
        @Required
        double dateTimeOffsetHours,

        @FormCategory("ADVANCED")
        @Label("Slot Number *")
        @FormField(FormFieldType.NUMBER)
        @Description("The slot number in the backplane in which the CPU is located.")
        @Required
        int slotNumber,

        @FormCategory("ADVANCED")
        @Label("Concurrency *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2")
        @Description("The number of concurrently issued requests allowed.")
        @Required
        int concurrentRequests
    ) {
        void validate(ValidationErrors.Builder errors) {
            // Each checkField call returns the builder, and every condition is evaluated, so one
            // failure does not hide the others. Bounds are inclusive: a connection size of 502
            // passes and 501 fails, and an offset of 24.5 fails. Slot has only a lower bound.
            errors.checkField(
                connectionSize >= 502 && connectionSize <= 1994,
                "advanced.connectionSize",
                "must be between 502 and 1,994"
            ).checkField(
                dateTimeOffsetHours >= -24 && dateTimeOffsetHours <= 24,
                "advanced.dateTimeOffsetHours",
                "must be between -24 and 24"
            ).checkField(
                slotNumber >= 0,
                "advanced.slotNumber",
                "must be greater than or equal to 0"
            );
        }
    }
}
