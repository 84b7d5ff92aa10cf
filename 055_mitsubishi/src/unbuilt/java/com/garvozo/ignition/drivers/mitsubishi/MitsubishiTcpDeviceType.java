/*
 * Plugs a Mitsubishi TCP device type into the gateway's OPC UA device framework. createDevice
 * finds the profile settings record linked to a device settings record and builds a
 * MitsubishiTcpDevice from it. The two settings accessors tell the framework which record type
 * holds that profile and which reference field links it back. On the configuration page, each
 * device gets the default actions plus an "addresses" action that opens an address panel for that
 * device.
 */
package com.garvozo.ignition.drivers.mitsubishi;

import com.garvozo.ignition.drivers.mitsubishi.web.MitsubishiAddressConfigPanel;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MitsubishiTcpDeviceType extends DeviceType {

    static final String TYPE_ID = "com.garvozo.MitsubishiTcpDeviceType";

    MitsubishiTcpDeviceType() {
        super(
            TYPE_ID,
            "mitsubishi.MitsubishiTcpDeviceType.Name",
            "mitsubishi.MitsubishiTcpDeviceType.Desc");
    }

    @NotNull
    @Override
    public Device createDevice(@NotNull DeviceContext context, @NotNull DeviceSettingsRecord settingsRecord) {
        // The cast assumes the found record is a MitsubishiTcpDeviceSettings, which holds for
        // records stored under the META type from getSettingsRecordType. Any other record type
        // would throw ClassCastException here.
        MitsubishiTcpDeviceSettings settings =
            (MitsubishiTcpDeviceSettings) findProfileSettingsRecord(context.getGatewayContext(), settingsRecord);

        return new MitsubishiTcpDevice(context, settings);
    }

    @Nullable
    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return MitsubishiTcpDeviceSettings.META;
    }

    @Nullable
    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        return MitsubishiTcpDeviceSettings.DEVICE_SETTINGS;
    }

    @Override
    public void addRecordInstanceActions(
        RepeatingView list,
        IConfigPage configPage,
        ConfigPanel parentPanel,
        PersistentRecord mainRecord,
        PersistentRecord subRecord
    ) {
        // Calling super first puts the framework's default actions ahead of the addresses action
        // in the list.
        super.addRecordInstanceActions(list, configPage, parentPanel, mainRecord, subRecord);

        // mainRecord is the Device Settings record; the addresses action is only offered
        // when there is a profile settings record.

        if (subRecord != null) {
            // newChildId gives the action an id that is unique within the RepeatingView, which
            // Wicket requires for each child.
            list.add(new ConfigureTagsInstanceAction(list.newChildId(), configPage, parentPanel,
                (DeviceSettingsRecord) mainRecord));
        }
    }

    class ConfigureTagsInstanceAction extends AbstractRecordInstanceAction {

        /**
         * Kept so createPanel can give the address panel the device settings record, not the
         * record argument it is handed.
         */
        private final DeviceSettingsRecord settingsRecord;

        public ConfigureTagsInstanceAction(
            String id,
            IConfigPage configPage,
            ConfigPanel parentPanel,
            DeviceSettingsRecord settingsRecord
        ) {
            super(id, configPage, parentPanel, settingsRecord);
            this.settingsRecord = settingsRecord;
        }

        @Override
        public IModel getLabel() {
            return Model.of("addresses");
        }

        @Override
        protected String getCssClass() {
            return "config";
        }

        @Override
        protected ConfigPanel createPanel(PersistentRecord record) {
            // Ignores the record parameter and builds the panel from the stored device settings
            // record, using this action's id, page and parent panel.
            return new MitsubishiAddressConfigPanel(
                getId(),
                getConfigPage(),
                getParentPanel(),
                settingsRecord);
        }

    }

}
