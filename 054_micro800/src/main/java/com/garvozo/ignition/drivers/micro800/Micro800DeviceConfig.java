/*
 * Holds a device's settings as two immutable groups, connectivity and advanced, whose annotations
 * describe the form fields, defaults and bounds shown in the configuration UI. The compact
 * constructor rejects a null group, and DEFAULT supplies starting values for a new device.
 * validate passes one shared ValidationErrors builder through both groups, so each failing field
 * adds a message under its dotted path.
 */
package com.garvozo.ignition.drivers.micro800;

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

import java.util.Objects;

public record Micro800DeviceConfig(Connectivity connectivity, Advanced advanced) {

    /**
     * A null group fails at construction with NullPointerException, so validate and every other
     * reader can dereference connectivity and advanced without checking.
     */
    public Micro800DeviceConfig {
        connectivity = Objects.requireNonNull(connectivity, "connectivity cannot be null");
        advanced = Objects.requireNonNull(advanced, "advanced cannot be null");
    }

    public static final Micro800DeviceConfig DEFAULT = new Micro800DeviceConfig(
        new Connectivity("", 44818, "", 2000, ""),
        new Advanced(5, true, 500, 16000, 2)
    );

    /**
     * Connectivity is checked before advanced, so its messages come first in the builder.
     */
    public void validate(ValidationErrors.Builder errors) {
        this.connectivity.validate(errors);
        this.advanced.validate(errors);
    }

    /**
     * Only hostname, port and timeout are checked in validate. localAddress and connectionPath are
     * optional and accepted as given, including empty.
     */
    public record Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @Required
        @Description("The IP Address of the device.")
        String hostname,

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.NUMBER)
        @Label("Port *")
        @DefaultValue("44818")
        @Minimum("1")
        @Maximum("65535")
        @Required
        @Description("Port to connect to.")
        int port,

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Local Address")
        @Description("Address of network adapter to connect from.")
        String localAddress,

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.NUMBER)
        @Label("Timeout *")
        @DefaultValue("2000")
        @Minimum("1")
        @Required
        @Description("Max amount of time to wait, in milliseconds, for responses from the processor.")
        long timeout,

        @FormCategory("CONNECTIVITY")
        @Label("Connection Path")
        @FormField(FormFieldType.TEXT)
        @Description("Optionally, the connection path to the processor.")
        String connectionPath
    ) {
        public void validate(ValidationErrors.Builder errors) {
            errors.requireNotBlank("connectivity.hostname", this.hostname);
            errors.checkField(this.port >= 1 && this.port <= 65535, "connectivity.port", "must be between 1 and 65,535");
            errors.checkField(this.timeout > 0, "connectivity.timeout", "must be greater than 0");
        }
    }

    /**
     * writePriorityRatio and autoRebrowseEnabled are not checked in validate, so any int ratio
     * passes, including zero or a negative value.
     */
    public record Advanced(
        @FormCategory("ADVANCED")
        @FormField(FormFieldType.NUMBER)
        @Label("Write Priority Ratio")
        @DefaultValue("5")
        @Description("The number of write requests to execute for every read request when an abundance of both " +
            "types are queued up for execution.")
        int writePriorityRatio,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.CHECKBOX)
        @Label("Automatic Rebrowse")
        @DefaultValue("true")
        @Description("Monitor for tag additions and automatically initiate a re-browse when detected. If this is " +
            "disabled tags will only be browsed when connecting and reconnecting.")
        boolean autoRebrowseEnabled,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.NUMBER)
        @Label("CIP Connection Size *")
        @DefaultValue("500")
        @Minimum("1")
        @Required
        @Description("The CIP connection size to use during Forward Open requests.")
        int cipConnectionSize,


        @FormCategory("ADVANCED")
        @FormField(FormFieldType.NUMBER)
        @Label("CIP Connection Timeout *")
        @DefaultValue("16000")
        @Minimum("1")
        @Required
        @Description("Target timeout, in milliseconds, for CIP connections and RPI.")
        int cipConnectionTimeout,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.NUMBER)
        @Label("Max Concurrent Requests *")
        @DefaultValue("2")
        @Minimum("1")
        @Required
        @Description("Controls both the max number of concurrent unconnected requests and the max number of " +
            "concurrent connected requests (and therefore CIP connections) allowed.")
        int concurrentRequests
    ) {
        // For ints, ">= 1" and "> 0" are the same condition, so all three checks enforce the
        // @Minimum("1") bound. Each failure is keyed by its dotted path, for example
        // advanced.cipConnectionSize.
        public void validate(ValidationErrors.Builder errors) {
            errors.checkField(concurrentRequests >= 1, "advanced.concurrentRequests", "must be at least 1");
            errors.checkField(this.cipConnectionSize > 0, "advanced.cipConnectionSize", "must be greater than 0");
            errors.checkField(this.cipConnectionTimeout > 0, "advanced.cipConnectionTimeout", "must be greater than 0");
        }
    }
}
