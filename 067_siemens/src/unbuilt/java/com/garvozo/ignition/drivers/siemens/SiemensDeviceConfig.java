/*
 * Holds a device's connection settings as three nested records, whose annotations describe how
 * each field shows on a form, grouped by category with defaults and bounds. validate runs the
 * connectivity and device-settings checks, each adding errors to the shared builder, then applies
 * one rule that spans groups. DEFAULT supplies starting values for a new device.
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
     * Starting values are port 102, a 30-second timeout, rack and slot 0, both checkboxes off and
     * no password. The hostname is empty, so requireNotBlank rejects this value until a hostname
     * is entered.
     */
    public static SiemensDeviceConfig DEFAULT = new SiemensDeviceConfig(
        new Connectivity("", 102, Duration.ofSeconds(30)),
        new DeviceSettings(DeviceType.S7_1200, AddressType.SYMBOLIC, 0, 0),
        new Advanced(false, false, null)
    );

    /**
     * Errors are collected on the builder, not thrown, so one call reports every failing field.
     * The last check passes whenever forceSecureConnection is false; when it is true it fails only
     * for AddressType.ABSOLUTE.
     */
    public void validate(ValidationErrors.Builder errors) {
        connectivity.validate(errors);
        deviceSettings.validate(errors);
        errors.check(
            !advanced().forceSecureConnection || deviceSettings().addressType() != AddressType.ABSOLUTE,
            "Force Secure Connection cannot be enabled when using absolute addressing."
        );
    }

    public record Connectivity(
        @FormCategory("CONNECTIVITY") @FormField(FormFieldType.TEXT) @Label("Hostname *") @Required
        @Description("Hostname/IP address of the device.") String hostname,
        @FormCategory("CONNECTIVITY") @Label("Port *") @FormField(FormFieldType.NUMBER)
        @Maximum("65535") @Minimum("1") @DefaultValue("102") @Description("Port to connect to.") int port,
        @FormCategory("CONNECTIVITY") @Label("Timeout *") @FormField(FormFieldType.NUMBER)
        @DefaultValue("30000") @Description("Maximum amount of time to wait for a response in milliseconds.") Duration timeout
    ) {

        /**
         * Timeout counts whole milliseconds from 1 up to Integer.MAX_VALUE, about 24.8 days, so
         * zero or negative fails. A null timeout is reported by requireNotNull, and the range
         * check lets null through so it isn't reported twice.
         */
        private void validate(ValidationErrors.Builder errors) {
            errors.requireNotBlank("connectivity.hostname", hostname)
                .requireNotNull("connectivity.timeout", timeout)
                .checkField(port >= 1 && port <= 65535, "connectivity.port", "Port must be between 1 and 65535")
                .checkField(timeout == null || (timeout.toMillis()>=1 && timeout.toMillis()<=Integer.MAX_VALUE), "connectivity.timeout", "Timeout must not be negative and must be less than 24 days");
        }
    }

    public record DeviceSettings(
        @FormCategory("DEVICE SETTINGS") @Label("Device Type *") @FormField(FormFieldType.SELECT) @Required DeviceType deviceType,
        @FormCategory("DEVICE SETTINGS") @Label("Address Type *") @FormField(FormFieldType.SELECT) @Required AddressType addressType,
        @FormCategory("DEVICE SETTINGS") @Label("Rack Number *") @FormField(FormFieldType.NUMBER)
        @DefaultValue("0") @Maximum("7") @Minimum("0") int rack,
        @FormCategory("DEVICE SETTINGS") @Label("Slot Number *") @FormField(FormFieldType.NUMBER)
        @DefaultValue("0") @Maximum("31") @Minimum("0") int slot
    ) {

        private void validate(ValidationErrors.Builder errors) {
            errors.requireNotNull("deviceSettings.deviceType", deviceType)
                .requireNotNull("deviceSettings.addressType", addressType)
                .check(
                    (deviceType != DeviceType.S7_300 && deviceType != DeviceType.S7_400) || addressType == AddressType.ABSOLUTE,
                    "If connecting to an S7-300 or S7-400, the address type must be ABSOLUTE"
                )
                .checkField(rack >= 0 && rack <= 7, "deviceSettings.rack", "Rack must be between 0 and 7")
                .checkField(slot >= 0 && slot <= 31, "deviceSettings.slot", "Slot must be between 0 and 31");
        }
    }

    /**
     * The password defaults to null and is registered by the extension point as a secret reference
     * at advanced.password.
     */
    public record Advanced(
        @FormCategory("ADVANCED SETTINGS") @Label("Optimize Writes") @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false") boolean optimizeWrites,
        @FormCategory("ADVANCED SETTINGS") @Label("Force Secure Connection") @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false") boolean forceSecureConnection,
        @FormCategory("ADVANCED SETTINGS") @Label("Password") @FormField(FormFieldType.SECRET)
        @DefaultValue("null") SecretConfig password
    ) {

    }
}
