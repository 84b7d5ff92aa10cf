/*
 * Registers the programmable simulator as a device type. The constructor hands the base class the
 * type id, localization keys and config class, and createDevice builds a
 * ProgrammableSimulatorDevice from the typed config. defaultSettings supplies that config and
 * validate checks it. The web UI component and the single menu action both point at the same
 * SystemJS module.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class ProgrammableSimulatorDeviceExtensionPoint
        extends DeviceExtensionPoint<ProgrammableSimulatorDeviceConfig> {

    public static final String TYPE_ID = "ProgrammableSimulatorDevice";

    /**
     * Shared by the device's UI component and the Edit Program menu action, so both load from one
     * script path.
     */
    private static final SystemJsModule jsModule = new SystemJsModule("com.garvozo.opcua",
            "/res/opc-ua/js/web-ui/opcclientconnections.js"
    );

    public ProgrammableSimulatorDeviceExtensionPoint() {
        super(
                TYPE_ID,
                "opcua.ProgrammableSimulatorDevice.nameKey",
                "opcua.ProgrammableSimulatorDevice.descriptionKey",
                ProgrammableSimulatorDeviceConfig.class
        );
    }

    @Override
    protected Device createDevice(
            DeviceContext context,
            DeviceProfileConfig profileConfig,
            ProgrammableSimulatorDeviceConfig deviceConfig
    ) {

        // The profile config is not used; only the context and the simulator-specific config reach
        // the device.
        return new ProgrammableSimulatorDevice(context, deviceConfig);
    }

    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // Returns the same component for every component type, keyed by TYPE_ID.
        return Optional.of(new ReactComponentInfo(TYPE_ID, jsModule));
    }

    @Override
    public Optional<ProgrammableSimulatorDeviceConfig> defaultSettings() {
        return Optional.of(ProgrammableSimulatorDeviceConfig.DEFAULT);
    }

    @Override
    protected void validate(@Nullable ProgrammableSimulatorDeviceConfig definition, ValidationErrors.Builder errors) {
        // A null definition is reported as a message instead of being dereferenced.
        if (definition == null) {
            errors.addMessage("Settings cannot be null");
        }
        else {
            definition.validate(errors);
        }
    }

    public List<MenuAction> getMenuActions() {
        // The only action, whose component is looked up as SimulatorConfig in the shared module.
        return List.of(
                new MenuAction(
                        "Edit Program",
                        "Simulator Configuration",
                        new ReactComponentInfo("SimulatorConfig", jsModule)
                )
        );
    }
}
