/*
 * Holds the settings for a FINS/TCP device as three nested groups (connectivity, FINS addressing
 * and request tuning), whose annotated properties describe form fields with categories, labels,
 * defaults and bounds. The top-level validate passes one ValidationErrors.Builder to each group's
 * validate in turn. Each group checks its own fields against the ranges that its Minimum and
 * Maximum annotations declare, and it names each failure with a key made of the property name and
 * its group prefix. DEFAULT builds an instance whose numeric values match the DefaultValue
 * annotations.
 */
package com.garvozo.ignition.drivers.omron.fins

import com.garvozo.ignition.gateway.config.ValidationErrors
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.web.nav.FormFieldType

/**
 * Settings types for FINS/TCP devices.
 */
data class FinsTcpDeviceConfig(
    val connectivity: Connectivity,
    val finsSettings: FinsSettings,
    val requestOptimization: RequestOptimization
) {
    /**
     * The same builder goes to all three groups, so the checks for connectivity, FINS settings and
     * request optimization are all run against it in that order.
     */
    fun validate(errors: ValidationErrors.Builder) {
        connectivity.validate(errors)
        finsSettings.validate(errors)
        requestOptimization.validate(errors)
    }

    /**
     * Network endpoint settings: the target host and port, an optional local adapter address, and
     * the request timeout in milliseconds.
     */
    data class Connectivity(

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @Required
        @Description("Hostname or IP address of the target device.")
        val hostname: String,

        @FormCategory("CONNECTIVITY")
        @Label("Port *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("9600")
        @Description("Port to connect to.")
        @Minimum("1")
        @Maximum("65535")
        val port: Int,

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Local Address")
        @Description("Address of network adapter to connect from.")
        val localAddress: String,

        @FormCategory("CONNECTIVITY")
        @Label("Timeout *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2000")
        @Description("The request timeout, specified in milliseconds.")
        @Minimum("1")
        @Maximum("60000")
        val timeout: Long
    ) {
        /**
         * Only hostname, port and timeout are checked; localAddress is not passed to the builder.
         */
        fun validate(errors: ValidationErrors.Builder) {
            // Each range is inclusive and matches the field's Minimum and Maximum annotations. For
            // example, port 0 fails but 65535 passes, and timeout 60000 passes but 60001 fails.
            // Each checkField call returns a builder, which lets the next check chain on.
            errors.requireNotBlank("connectivity.hostname", this.hostname)
                .checkField((this.port in (1..65535)), "connectivity.port", "must be between 1 and 65,535")
                .checkField((this.timeout in (1..60000)), "connectivity.timeout", "must be between 1 and 60,000")
        }
    }

    /**
     * The six FINS address bytes, a network, node and unit number for both the source and the
     * destination. Each is held as an Int but is meant to fit in 0 to 255.
     */
    data class FinsSettings(

        @FormCategory("FINS SETTINGS")
        @Label("FINS Source Network *")
        @Description("The address number of the source network (the Ignition Gateway).")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Minimum("0")
        @Maximum("255")
        val sourceNetwork: Int,

        @FormCategory("FINS SETTINGS")
        @Label("FINS Source Node *")
        @Description("The number of the source node (the Ignition Gateway), typically the last octet of the IP address.")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Minimum("0")
        @Maximum("255")
        val sourceNode: Int,

        @FormCategory("FINS SETTINGS")
        @Label("FINS Source Unit *")
        @Description("The unit number of the source device (the Ignition Gateway).")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Minimum("0")
        @Maximum("255")
        val sourceUnit: Int,

        @FormCategory("FINS SETTINGS")
        @Label("FINS Destination Network *")
        @Description("The address number of the destination network (the FINS device).")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Minimum("0")
        @Maximum("255")
        val destinationNetwork: Int,

        @FormCategory("FINS SETTINGS")
        @Label("FINS Destination Node *")
        @Description("The number of the destination node (the FINS device), " +
            "typically the last octet of the IP address and set via dials on the front of the device.")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Minimum("0")
        @Maximum("255")
        val destinationNode: Int,

        @FormCategory("FINS SETTINGS")
        @Label("FINS Destination Unit *")
        @Description("The unit number of the destination device (the FINS device).")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Minimum("0")
        @Maximum("255")
        val destinationUnit: Int
    ) {
        // All six fields share the same inclusive bound of 0 to 255, so 255 passes and 256 or -1
        // fails, each reported under its own finsSettings key.
        fun validate(errors: ValidationErrors.Builder) {
            // The message is shared by all six checks below.
            val error0to255 = "must be between 0 and 255"
            errors.checkField((this.sourceNetwork in (0..255)), "finsSettings.sourceNetwork", error0to255)
                .checkField((this.sourceNode in (0..255)), "finsSettings.sourceNode", error0to255)
                .checkField((this.sourceUnit in (0..255)), "finsSettings.sourceUnit", error0to255)
                .checkField((this.destinationNetwork in (0..255)), "finsSettings.destinationNetwork", error0to255)
                .checkField((this.destinationNode in (0..255)), "finsSettings.destinationNode", error0to255)
                .checkField((this.destinationUnit in (0..255)), "finsSettings.destinationUnit", error0to255)
        }
    }

    /**
     * Tuning for how requests are sent: how many run at once, their byte size limit, the address
     * gap allowed when merging, and how many writes run per read.
     */
    data class RequestOptimization(
        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Concurrent Requests *")
        @Description("The number of requests that Ignition will try to send to the device at the same time.")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2")
        @Minimum("1")
        @Maximum("8")
        val concurrentRequests: Int,

        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Max Request Size *")
        @Description("The maximum size of a request in bytes.")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("240")
        val maxRequestSize: Int,

        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Max Gap Size *")
        @Description("The maximum address “gap” to span when optimizing requests to contiguous address locations.")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        val maxGapSize: Int,

        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Write Priority Ratio *")
        @Description("The number of write requests to execute for every read request, when an abundance of both are queued for execution.")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("5")
        @Minimum("1")
        @Maximum("10")
        val writePriorityRatio: Int
    ) {
        /**
         * Only concurrentRequests and writePriorityRatio are range-checked. This matches the
         * annotations, since maxRequestSize and maxGapSize also carry no Minimum or Maximum.
         */
        fun validate(errors: ValidationErrors.Builder) {
            // Both ranges are inclusive. A ratio of 5 means up to five writes run for each read
            // when both kinds are queued, and a value of 0 or 11 is reported under
            // requestOptimization.writePriorityRatio.
            errors.checkField(
                (this.concurrentRequests in (1..8)),
                "requestOptimization.concurrentRequests",
                "must be between 1 and 8"
            )
                .checkField(
                    (this.writePriorityRatio in (1..10)),
                    "requestOptimization.writePriorityRatio",
                    "must be between 1 and 10"
                )
        }
    }

    companion object {
        /**
         * The arguments are positional. Connectivity takes hostname, port, localAddress and
         * timeout; FinsSettings takes source network, node and unit, then the same three for the
         * destination; RequestOptimization takes concurrentRequests 2, maxRequestSize 240,
         * maxGapSize 0 and writePriorityRatio 5.
         */
        val DEFAULT = FinsTcpDeviceConfig(
            connectivity = Connectivity("", 9600, "", 2000),
            finsSettings = FinsSettings(0, 0, 0, 0, 0, 0),
            requestOptimization = RequestOptimization(2, 240, 0, 5)
        )
    }
}
