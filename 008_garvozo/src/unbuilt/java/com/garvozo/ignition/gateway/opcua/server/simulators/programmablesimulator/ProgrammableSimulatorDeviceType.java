/*
 * Registers the programmable simulator as a device type. It supplies the type id and the bundle
 * keys for name and description, the settings record type and its link to the device record, and a
 * factory that loads the settings record for a device record and builds a
 * ProgrammableSimulatorDevice from it. For the gateway config UI it adds a plain record edit form
 * and an "edit program" action per record. That action opens a ProgramTable for the device, and
 * its callback saves the edited record and then signals an update on the main device record.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.web.ProgramTable;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.xopc.driver.api.configuration.links.ConfigurationUILink;

import java.io.Serializable;
import java.util.Locale;

import org.apache.wicket.Application;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.jetbrains.annotations.NotNull;

public class ProgrammableSimulatorDeviceType extends DeviceType {

    /**
     * The device returns this same id from getTypeId, which ties each instance back to this type.
     */
    public static final String TYPE_ID = "ProgrammableSimulatorDevice";

    public ProgrammableSimulatorDeviceType() {
        super(
            TYPE_ID,
            "opcua.ProgrammableSimulatorDevice.nameKey",
            "opcua.ProgrammableSimulatorDevice.descriptionKey"
        );
    }

    /**
     * The holder idiom creates the singleton on the first getInstance call; JVM class
     * initialisation makes that creation happen once across threads.
     */
    private static class InstanceHolder {
        static final ProgrammableSimulatorDeviceType INSTANCE = new ProgrammableSimulatorDeviceType();
    }

    public static ProgrammableSimulatorDeviceType getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return ProgrammableSimulatorSettings.META;
    }

    /**
     * This field links a ProgrammableSimulatorSettings record to its owning device settings
     * record.
     */
    public ReferenceField<?> getSettingsRecordForeignKey() {
        return ProgrammableSimulatorSettings.DEVICE_SETTINGS;
    }

    @NotNull
    @Override
    public Device createDevice(
        @NotNull DeviceContext context,
        @NotNull DeviceSettingsRecord record
    ) {
        // The cast depends on findProfileSettingsRecord returning a record of the type named by
        // getSettingsRecordType, which is ProgrammableSimulatorSettings.META.
        ProgrammableSimulatorSettings settings = (ProgrammableSimulatorSettings) findProfileSettingsRecord(
            context.getGatewayContext(),
            record
        );
        return new ProgrammableSimulatorDevice(context, settings);
    }

    public ConfigPanel newRecordConfigPanel(
        PersistentRecord[] records,
        IConfigPage configPage,
        ConfigPanel parentPanel
    ) {
        return new RecordEditForm(configPage, parentPanel, Model.of("Programmable Simulator"), records);
    }

    public void addRecordInstanceActions(
        RepeatingView view,
        IConfigPage configPage,
        ConfigPanel parentPanel,
        PersistentRecord mainRecord,
        PersistentRecord subRecord
    ) {
        // One action is added per record instance; its panel is built only when the link is used.
        AbstractLinkAction action = new AbstractLinkAction(
            view.newChildId(),
            configPage,
            parentPanel
        ) {
            @Override
            public IModel getLabel() {
                return Model.of("edit program");
            }

            @Override
            protected String getCssClass() {
                return null;
            }

            @Override
            public ConfigPanel getPanel() {
                ProgramConfigLink link = new ProgramConfigLink();
                // The device name comes from the main record, while the program itself is edited
                // on subRecord.
                link.setDeviceName(mainRecord.getString(DeviceSettingsRecord.NAME));

                return link.getConfigurationUI(
                    this.configPage,
                    this.parentPanel,
                    subRecord,
                    (ConfigurationUILink.Callback & Serializable) r -> {
                        try {
                            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
                            context.getPersistenceInterface().save(r);
                            context.getPersistenceInterface().notifyRecordUpdated(mainRecord);
                        } catch (Exception e) {
                            LoggerEx.newBuilder()
                                .build(this.getClass())
                                .error("Error notifying Simulator record of update");
                        }
                    }
                );
            }
        };
        view.add(action);
    }

    /**
     * setDeviceName must be called before getConfigurationUI, because the name is handed straight
     * to the ProgramTable.
     */
    private static class ProgramConfigLink implements ConfigurationUILink {
        private String deviceName;

        @Override
        public String getLinkText(Locale locale) {
            // The "EditProgram" text is looked up leniently for the requested locale.
            return BundleUtil.get().getStringLenient(locale, "EditProgram");
        }

        @Override
        public ConfigPanel getConfigurationUI(
            IConfigPage configPage,
            ConfigPanel returnPanel,
            PersistentRecord subRecord,
            Callback callback
        ) {
            return new ProgramTable(
                "program-table",
                deviceName,
                configPage,
                returnPanel,
                subRecord,
                callback
            );
        }

        public void setDeviceName(String string) {
            deviceName = string;
        }
    }
}
