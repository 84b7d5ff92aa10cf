package com.garvozo.xopc.driver.api.configuration;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry;

import java.util.Collections;
import java.util.List;

/**
 * A kind of device driver: its id, the bundle keys of its name and description, its settings
 * record, how a driver is created for a device, and the links shown beside a device of this type.
 */
public abstract class DriverType extends BaseExtensionPointType {

    /**
     * @param typeId the id that devices of this type are saved under.
     * @param nameKey the bundle key of the type's name.
     * @param descriptionKey the bundle key of the type's description.
     */
    public DriverType(String typeId, String nameKey, String descriptionKey) {
        // The name and description are passed as bundle keys, not as text.
        super(typeId, nameKey, descriptionKey);
    }

    /**
     * Creates the driver of one device.
     *
     * @param driverContext the context the driver runs in.
     * @param deviceSettings the device's settings record.
     * @return the new driver.
     */
    public abstract Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings);

    /**
     * @return the links shown beside a device of this type; none by default.
     */
    public List<LinkEntry> getLinks() {
        // Collections.emptyList() is shared and cannot be changed, so a type with links overrides
        // this method instead of adding to the returned list.
        return Collections.emptyList();
    }

}
