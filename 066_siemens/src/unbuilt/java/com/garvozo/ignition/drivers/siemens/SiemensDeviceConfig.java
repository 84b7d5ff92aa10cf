/*
 * Describes and checks the settings for one Siemens device, grouped as connectivity, device
 * settings and advanced options. The annotations drive the gateway form's categories, labels,
 * defaults and ranges. validate on the top-level record calls the private checks in Connectivity
 * and DeviceSettings, then applies one rule spanning two groups, all into the same
 * ValidationErrors.Builder. DEFAULT supplies the initial values offered for a new device.
 */
package com.garvozo.ignition.drivers.siemens;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

import java.time.Duration;

public record SiemensDeviceConfig(
    Connectivity connectivity,
    DeviceSettings deviceSettings,
    Advanced advanced
) {

    /**
     * Port 102, a 30 second timeout, an S7-1200 with symbolic addressing at rack 0 slot 0, both
     * flags off and no password; hostname is left empty.
     */
    public static SiemensDeviceConfig DEFAULT = new SiemensDeviceConfig(
        new Connectivity("", 102, Duration.ofSeconds(30)),
        new DeviceSettings(
            DeviceType.S7_1200, AddressType.SYMBOLIC, 0, 0
        ),
        new Advanced(false, false, null)
    );


    /**
     * timeout is a Duration in code but is entered and serialized as milliseconds, which is why
     * its default annotation reads 30000.
     */
    public record Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @Required
        @Description("Hostname/IP address of the device.")
        String hostname,

        @FormCategory("CONNECTIVITY")
        @Label("Port *")
        @FormField(FormFieldType.NUMBER)
        @Maximum("65535")
        @Minimum("1")
        @DefaultValue("102")
        @Required
        @Description("Port to connect to.")
        int port,

        @FormCategory("CONNECTIVITY")
        @Label("Timeout *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("30000")
        @Required
        @Description("Maximum amount of time to wait for a response in milliseconds.")
        Duration timeout
    ) {

        private void validate(ValidationErrors.Builder errors) {
            // A null timeout is reported by requireNotNull and skips the range check. The upper
            // bound is Integer.MAX_VALUE ms, about 24.8 days, because SiemensDevice narrows the
            // timeout to an int. A zero or negative duration is rejected.
            errors.requireNotBlank("connectivity.hostname", hostname).requireNotNull("connectivity.timeout", timeout)
                .checkField(port >= 1 && port <= 65535, "connectivity.port", "Port must be between 1 and 65535")
                .checkField(timeout == null || (timeout.toMillis() >= 1 && timeout.toMillis() <= Integer.MAX_VALUE), "connectivity.timeout",
                    "Timeout must not be negative and must be less than 24 days");
        }
    }

    /**
     * password is a SecretConfig, not text. SiemensDevice turns it into a Secret and reads the
     * plaintext when configuring the client. A null value leaves the client password unset.
     */
    public record Advanced(
        @FormCategory("ADVANCED SETTINGS")
        @Label("Optimize Writes")
        @FormField(FormFieldType.CHECKBOX)
        boolean optimizeWrites,

        @FormCategory("ADVANCED SETTINGS")
        @Label("Force Secure Connection")
        @FormField(FormFieldType.CHECKBOX)
        boolean forceSecureConnection,

        @FormCategory("ADVANCED SETTINGS")
        @Label("Password")
        @FormField(FormFieldType.SECRET)
        @DefaultValue("null")
        SecretConfig password
    ) {
    }

    /**
     * The group checks run before the cross-group rule, and every check adds its findings to the
     * same builder passed in by the caller.
     */
    public void validate(ValidationErrors.Builder errors) {
        connectivity.validate(errors);
        deviceSettings.validate(errors);

        // The condition fails only when forceSecureConnection is true and the address type is
        // ABSOLUTE. For example, force on with SYMBOLIC passes, while force on with ABSOLUTE adds
        // the error.
        errors
            .check(
                !advanced().forceSecureConnection() ||
                !deviceSettings().addressType().equals(AddressType.ABSOLUTE),
                "Force Secure Connection cannot be enabled when using absolute addressing."
            );
    }

    /**
     * rack is limited to 0..7 and slot to 0..31, both in the form annotations and again in
     * validate below.
     */
    public record DeviceSettings(
        @FormCategory("DEVICE SETTINGS")
        @Label("Device Type *")
        @FormField(FormFieldType.SELECT)
        @Required
        DeviceType deviceType,

        @FormCategory("DEVICE SETTINGS")
        @Label("Address Type *")
        @FormField(FormFieldType.SELECT)
        @Required
        AddressType addressType,

        @FormCategory("DEVICE SETTINGS")
        @Label("Rack Number *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Maximum("7")
        @Minimum("0")
        @Required
        int rack,

        @FormCategory("DEVICE SETTINGS")
        @Label("Slot Number *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Maximum("31")
        @Minimum("0")
        @Required
        int slot
    ) {

        private void validate(ValidationErrors.Builder errors) {
            // The device-type rule reads as (not S7_300 and not S7_400) or ABSOLUTE, since &&
            // binds tighter than ||. An S7_300 with SYMBOLIC adds the error, an S7_400 with
            // ABSOLUTE passes, and an S7_1200 passes with either type.
            errors.requireNotNull("deviceSettings.deviceType", deviceType)
                .requireNotNull("deviceSettings.addressType", addressType)
                .check(deviceType != DeviceType.S7_300 && deviceType != DeviceType.S7_400 || addressType == AddressType.ABSOLUTE,
                    "If connecting to an S7-300 or S7-400, the address type must be ABSOLUTE"
                )
                .checkField(rack >= 0 && rack <= 7, "deviceSettings.rack", "Rack must be between 0 and 7")
                .checkField(slot >= 0 && slot <= 31, "deviceSettings.slot", "Slot must be between 0 and 31");
        }
    }
}
