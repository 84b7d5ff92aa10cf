/*
 * Holds a device's settings as an immutable record of three groups (connection, PLC addressing and
 * request optimization) that MitsubishiTcpDevice reads when building its client, executor and
 * optimizers. The compact constructor rejects a null group, but range checks are separate.
 * validate() asks each group to add field errors, keyed by dotted paths such as
 * "connectivity.port", to a shared builder, so every failing field is reported in one pass instead
 * of stopping at the first. The annotations on each component describe its form field, label and
 * default.
 */
package com.garvozo.ignition.drivers.mitsubishi;

import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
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

public record MitsubishiTcpDeviceConfig(
    Connectivity connectivity,
    DeviceSettings deviceSettings,
    RequestOptimization requestOptimization
) {

    /**
     * Only the presence of each group is enforced here; field values are checked by validate().
     */
    public MitsubishiTcpDeviceConfig {
        Objects.requireNonNull(connectivity, "connectivity cannot be null");
        Objects.requireNonNull(deviceSettings, "deviceSettings cannot be null");
        Objects.requireNonNull(requestOptimization, "requestOptimization cannot be null");
    }

    public static final MitsubishiTcpDeviceConfig DEFAULT = new MitsubishiTcpDeviceConfig(
        new Connectivity("", 1025, "", 5000),
        new DeviceSettings(MelsecSeries.iQR, 255, 0, 1023, 0),
        new RequestOptimization(-1, 5)
    );

    public void validate(ValidationErrors.Builder errors) {
        connectivity.validate(errors);
        requestOptimization.validate(errors);
        deviceSettings.validate(errors);
    }

    public record Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @Required
        @Description("The IP Address of the device.")
        String hostname,

        @FormCategory("CONNECTIVITY")
        @Label("Port *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("1025")
        @Minimum("1")
        @Maximum("65535")
        @Description("Port to connect to.")
        int port,

        @FormCategory("CONNECTIVITY")
        @Label("Local Address")
        @FormField(FormFieldType.TEXT)
        @Description("Address of network adapter to connect from.")
        String localAddress,

        @FormCategory("CONNECTIVITY")
        @Label("Timeout *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("5000")
        @Description("The request timeout, specified in milliseconds.")
        int timeout
    ) {
        public void validate(ValidationErrors.Builder errors) {
            // Hostname must not be blank. localAddress has no check, and the device passes it to
            // the client as given.
            errors.requireNotBlank("connectivity.hostname", hostname);
            errors.checkField(port >= 1 && port <= 65535, "connectivity.port", "must be between 1 and 65,535");
            // Both bounds are inclusive: 0 and 16,383,750 pass, 16,383,751 fails.
            errors.checkField(timeout >= 0 && timeout <= 16_383_750, "connectivity.timeout", "must be between 0 and 16,383,750");
        }
    }

    public record RequestOptimization(
        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Max Gap Size *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("-1")
        @Description("The maximum address “gap” to span when optimizing requests to contiguous address locations. Increasing the max gap size will reduce the number requests but increase the amount of data requested.")
        int maxGapSize,

        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Write Priority Ratio *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("5")
        @Minimum("1")
        @Maximum("10")
        @Description("The number of write requests to execute for every read request when an abundance of both types are queued up for execution.")
        int writePriorityRatio
    ) {
        public void validate(ValidationErrors.Builder errors) {
            // Only writePriorityRatio is range-checked; maxGapSize is accepted as any int,
            // including the default of -1, and goes straight to ReadOptimizer. The ratio goes to
            // RequestExecutor.create.
            errors.checkField(writePriorityRatio >= 1 && writePriorityRatio <= 10, "requestOptimization.writePriorityRatio", "must be between 1 and 10");
        }
    }

    public record DeviceSettings(
        @FormCategory("DEVICE SETTINGS")
        @Label("Series")
        @FormField(FormFieldType.SELECT)
        @DefaultValue("iQR")
        @Description("If disabled all registers will be read in individual read requests. Disable with caution.")
        MelsecSeries series,

        @FormCategory("DEVICE SETTINGS")
        @Label("PC Number *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("255")
        @Description("The network module station number of an access target.")
        int pcNumber,

        @FormCategory("DEVICE SETTINGS")
        @Label("Network Number *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Description("The network number of an access target.")
        int networkNumber,

        @FormCategory("DEVICE SETTINGS")
        @Label("Request Destination Module I/O Number *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("1023")
        @Description("The start input/output number of a multi-drop connection source module, or the CPU module of a multiple CPU system.")
        int destinationIoModuleNumber,

        @FormCategory("DEVICE SETTINGS")
        @Label("Request Destination Module Station Number *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Description("The station number of an access target module when accessing a multi-drop connection station.")
        int destinationModuleStationNumber
    ) {
        public void validate(ValidationErrors.Builder errors) {
            // && binds tighter than ||, so this reads as 1..120, or 255, or 254. For example, 0
            // and 121 fail and 254 passes. The messages' hex bounds equal the decimals: 0x78 is
            // 120, 0xEF is 239, 0x3FF is 1023 and 0x1F is 31.
            errors.checkField(pcNumber >= 1 && pcNumber <= 120 || pcNumber == 255 || pcNumber == 254, "deviceSettings.pcNumber", "must be between 0x01 and 0x78, or equal to 0xFF or equal to 0xFE");
            // All four ranges are inclusive, and the network and PC numbers fit the short casts
            // the device applies.
            errors.checkField(networkNumber >= 0 && networkNumber <= 239, "deviceSettings.networkNumber", "must be between 0x00 and 0xEF");
            errors.checkField(destinationIoModuleNumber >= 0 && destinationIoModuleNumber <= 1023, "deviceSettings.destinationIoModuleNumber", "must be between 0x00 and 0x03FF");
            errors.checkField(destinationModuleStationNumber >= 0 && destinationModuleStationNumber <= 31, "deviceSettings.destinationModuleStationNumber", "must be between 0x00 and 0x1F");
        }
    }

}
