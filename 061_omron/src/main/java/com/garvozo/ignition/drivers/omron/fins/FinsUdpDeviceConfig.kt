/*
 * Holds the settings for one FINS-over-UDP device in three nested groups: connectivity, FINS
 * addressing and request optimization. Each group is a data class whose properties are all vals
 * and carry form metadata for category, label, default and bounds. Validation runs top-down: the
 * outer validate passes one caller-supplied ValidationErrors.Builder to each group in turn, and
 * each group chains its own field checks onto it. DEFAULT builds a starting instance from the
 * values the DefaultValue annotations declare.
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
 * Device settings for the FINS UDP driver. The annotations on the fields drive form generation for the UI.
 */
class FinsUdpDeviceConfig(
    val connectivity: Connectivity,
    val finsSettings: FinsSettings,
    val requestOptimization: RequestOptimization
) {

    /**
     * Nothing is returned; results accumulate in the builder the caller supplies. The same builder
     * passes through all three group validators, connectivity then FINS settings then request
     * optimization, so problems from every group can land in one report.
     */
    fun validate(errors: ValidationErrors.Builder) {
        connectivity.validate(errors)
        finsSettings.validate(errors)
        requestOptimization.validate(errors)
    }

    /**
     * Endpoints for the UDP exchange: the local address and port the gateway binds, the device's
     * address and port, and the per-request timeout in milliseconds.
     */
    data class Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Bind Address *")
        @Description("The hostname or IP address of the Gateway.")
        @Required
        val bindAddress: String,

        @FormCategory("CONNECTIVITY")
        @Label("Bind Port *")
        @Description("The port you wish to create a UDP connection on for the Gateway.")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("9600")
        @Minimum("1")
        @Maximum("65535")
        val bindPort: Int,

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Remote Address *")
        @Description("The hostname or IP address of the device.")
        @Required
        val remoteAddress: String,

        @FormCategory("CONNECTIVITY")
        @Label("Remote Port *")
        @Description("The port your Omron device is listening on.")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("9600")
        @Minimum("1")
        @Maximum("65535")
        val remotePort: Int,

        @FormCategory("CONNECTIVITY")
        @Label("Timeout *")
        @Description("The request timeout, specified in milliseconds.")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2000")
        @Minimum("1")
        @Maximum("60000")
        val timeout: Long
    ) {
        /**
         * The range checks repeat the Minimum and Maximum annotation bounds in code, so they apply
         * to any instance handed to validate, not only to form input. Keys are prefixed
         * "connectivity." to match the outer property that holds this group.
         */
        fun validate(errors: ValidationErrors.Builder) {
            // The calls are chained on the value each one returns. Ranges are inclusive: port 1
            // and port 65535 pass while 0 or 65536 fail, and a timeout of 60000 passes while 60001
            // fails. Timeout is a Long, so its range uses Long literals.
            errors
                .requireNotBlank("connectivity.bindAddress", bindAddress)
                .requireNotBlank("connectivity.remoteAddress", remoteAddress)
                .checkField(bindPort in 1..65535, "connectivity.bindPort", "must be between 1 and 65,535")
                .checkField(remotePort in 1..65535, "connectivity.remotePort", "must be between 1 and 65,535")
                .checkField(timeout in 1L..60000L, "connectivity.timeout", "must be between 1 and 60,000")
        }
    }

    /**
     * Six address numbers, a network, node and unit for the gateway side and the same three for
     * the device side. Each is limited to 0..255, both by annotation and in validate.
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
        @Description("The number of the destination node (the FINS device), typically the last octet of the IP address and set via dials on the front of the device.")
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
        // Every field gets the same inclusive 0..255 check. For example 255 passes, while 256 or
        // -1 adds an error under keys such as "finsSettings.destinationNode". The default of 0 for
        // all six is in range.
        fun validate(errors: ValidationErrors.Builder) {
            errors
                .checkField(sourceNetwork in 0..255, "finsSettings.sourceNetwork", "must be between 0 and 255")
                .checkField(sourceNode in 0..255, "finsSettings.sourceNode", "must be between 0 and 255")
                .checkField(sourceUnit in 0..255, "finsSettings.sourceUnit", "must be between 0 and 255")
                .checkField(destinationNetwork in 0..255, "finsSettings.destinationNetwork", "must be between 0 and 255")
                .checkField(destinationNode in 0..255, "finsSettings.destinationNode", "must be between 0 and 255")
                .checkField(destinationUnit in 0..255, "finsSettings.destinationUnit", "must be between 0 and 255")
        }
    }

    /**
     * Values for how requests are sized and scheduled. maxRequestSize and maxGapSize carry no
     * Minimum or Maximum annotation, and validate does not check them, so any Int is accepted for
     * those two here.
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
         * Only concurrentRequests (1..8) and writePriorityRatio (1..10) are range-checked,
         * matching their annotated bounds. A ratio of 5 passes; 0 or 11 adds an error under
         * "requestOptimization.writePriorityRatio".
         */
        fun validate(errors: ValidationErrors.Builder) {
            errors
                .checkField(concurrentRequests in 1..8, "requestOptimization.concurrentRequests", "must be between 1 and 8")
                .checkField(writePriorityRatio in 1..10, "requestOptimization.writePriorityRatio", "must be between 1 and 10")
        }
    }

    /**
     * Holds a single shared default configuration.
     */
    companion object {
        /**
         * Each numeric value matches the DefaultValue annotation on its field: ports 9600, timeout
         * 2000, all FINS addresses 0, two concurrent requests, size 240, gap 0 and ratio 5. The
         * two address fields have no annotated default and are set to empty strings. The outer
         * class is not a data class, so variants are built by calling copy on the nested groups
         * and passing the results to the constructor.
         */
        val DEFAULT = FinsUdpDeviceConfig(
                connectivity = Connectivity(
                        bindAddress = "",
                        bindPort = 9600,
                        remoteAddress = "",
                        remotePort = 9600,
                        timeout = 2000
                ),
                finsSettings = FinsSettings(
                        sourceNetwork = 0,
                        sourceNode = 0,
                        sourceUnit = 0,
                        destinationNetwork = 0,
                        destinationNode = 0,
                        destinationUnit = 0
                ),
                requestOptimization = RequestOptimization(
                    concurrentRequests = 2,
                    maxRequestSize = 240,
                    maxGapSize = 0,
                    writePriorityRatio = 5
                )
        )
    }
}
