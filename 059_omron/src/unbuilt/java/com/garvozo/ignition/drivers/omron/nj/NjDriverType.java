/*
 * Registers the NJ driver type with the gateway. It names the settings table and the column that
 * ties a settings row to a device, and builds an NjDriver from a device's settings row. It also
 * adds one Import Tags link to the device configuration page, and that link opens the tag address
 * editor only for an enabled device.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.drivers.omron.nj.web.NjAddressConfigPanel;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.driver.api.configuration.links.ConfigurationUILink;
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry;

import java.util.List;
import java.util.Locale;

import org.apache.wicket.Application;
import org.apache.wicket.feedback.FeedbackMessage;

import fenmevik.dataset.SQuery;

public class NjDriverType extends DriverType {

    public static final String TYPE_ID = "com.garvozo.omron.NjDriver";

    public NjDriverType() {
        // The identifier is passed to the superclass together with two resource bundle keys, one
        // for the display name and one for the description.
        super(
                TYPE_ID,
                "omron.NjDriverType.Name",
                "omron.NjDriverType.Description");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return NjDriverSettings.META;
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        return NjDriverSettings.DEVICE_SETTINGS;
    }

    @Override
    public Driver createDriver(DriverContext driverContext,
                               DeviceSettingsRecord deviceSettings) {

        // The cast relies on getSettingsRecordType returning NjDriverSettings.META, so the profile
        // row found is an NjDriverSettings.
        NjDriverSettings driverSettings = (NjDriverSettings) findProfileSettingsRecord(
            driverContext.getGatewayContext(),
            deviceSettings
        );

        return new NjDriver(driverContext, driverSettings);
    }


    @Override
    public List<LinkEntry> getLinks() {
        // Returns a mutable list holding the single import link, and no other links are offered.
        return Lists.newArrayList(new NjDriverType.ImportTagsLink());
    }

    /**
     * A link on the device page whose UI is built on demand from the settings record being edited.
     */
    private class ImportTagsLink implements ConfigurationUILink {
        @Override
        public String getLinkText(Locale locale) {
            return BundleUtil.get().getStringLenient(locale, "omron.NjDriverType.ImportTags");
        }

        @Override
        public ConfigPanel getConfigurationUI(
            IConfigPage iConfigPage,
            ConfigPanel configPanel,
            PersistentRecord record,
            Callback callback
        ) {
            // The gateway context comes from the running Wicket application, because the link
            // receives only UI objects and the settings record.
            var context = ((IgnitionWebApp) Application.get()).getContext();
            // Loads the device row whose id equals the settings row's DEVICE_SETTINGS_ID, the key
            // the two rows share.
            var deviceSettings = (DeviceSettingsRecord) context.getPersistenceInterface().queryOne(
                    new SQuery<DeviceSettingsRecord>(DeviceSettingsRecord.META)
                        .eq(DeviceSettingsRecord.ID, record.getLong(NjDriverSettings.DEVICE_SETTINGS_ID))
            );

            // An enabled device gets the editor panel. A disabled one adds a warning to the
            // calling panel (level 300 is Wicket's WARNING) and returns null instead of a panel.
            if (deviceSettings.getBoolean(DeviceSettingsRecord.ENABLED)) {
                return new NjAddressConfigPanel("nj-address-config-panel", iConfigPage, configPanel, deviceSettings);
            } else {
                configPanel.getFeedbackMessages().add(new FeedbackMessage(
                    configPanel,
                    BundleUtil.get().getStringLenient("omron.NjDriverType.Feedback.DeviceDisabled"),
                    300
                ));
                return null;
            }
        }
    }

}
