/*
 * Registers device types and driver types with a DeviceManager and indexes them by typeId for
 * extension-point lookup. Each registration goes to deviceManager first and then into the map, so
 * a later type with the same id replaces the earlier map entry. DriverTypeAdapter turns a
 * DriverType into a DeviceType: it builds DriverAdapter devices, forwards the driver's
 * settings-record metadata, and adds config-page actions for the driver's links. Those actions
 * find the running driver through DriverAdapter.INSTANCES by the settings record's name, so they
 * have an effect only while an instance under that name exists there.
 */
package com.garvozo.ignition.gateway.opcua

import com.google.common.collect.Maps
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.model.ExtensionPointType
import com.garvozo.ignition.gateway.opcua.server.DeviceManager
import com.garvozo.ignition.gateway.opcua.server.DriverAdapter
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.opcua.server.api.ExtensionManager
import com.garvozo.ignition.gateway.web.components.ConfigPanel
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction
import com.garvozo.ignition.gateway.web.models.KeyValue
import com.garvozo.ignition.gateway.web.models.RecordModel
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import com.garvozo.xopc.driver.api.configuration.DriverType
import com.garvozo.xopc.driver.api.configuration.links.ConfigurationUILink
import com.garvozo.xopc.driver.api.configuration.links.CustomUILink
import com.garvozo.xopc.driver.api.configuration.links.DriverActionLink

import java.util.Locale
import java.util.concurrent.ConcurrentMap

import org.apache.wicket.markup.repeater.RepeatingView
import org.apache.wicket.model.IModel
import org.apache.wicket.model.Model
import org.slf4j.LoggerFactory

import fenmevik.dataset.SRecordInstance

@Suppress("UNUSED")
class OpcUaExtensionManager(private val deviceManager: DeviceManager) : ExtensionManager {
    /**
     * Index read by getExtensionPoint and getExtensionPoints; entries are keyed by typeId, not by
     * object identity.
     */
    private val registeredTypes: ConcurrentMap<String, ExtensionPointType> = Maps.newConcurrentMap()

    override fun registerDeviceType(deviceType: DeviceType) {
        deviceManager.registerDeviceType(deviceType)
        registeredTypes[deviceType.typeId] = deviceType
    }

    fun unregisterDeviceType(deviceType: DeviceType) {
        deviceManager.unregisterDeviceType(deviceType)
        // Removal matches on typeId alone, so any DeviceType carrying the same id removes the
        // entry.
        registeredTypes.remove(deviceType.typeId)
    }

    fun registerDriverType(driverType: DriverType) {
        registerDeviceType(DriverTypeAdapter(driverType))
    }

    /**
     * A new adapter is built here, and the map entry is still removed because the lookup goes by
     * typeId.
     */
    fun unregisterDriverType(driverType: DriverType) {
        unregisterDeviceType(DriverTypeAdapter(driverType))
    }

    override fun getExtensionPoint(typeId: String): ExtensionPointType? = registeredTypes[typeId]

    /**
     * Copies the current values into a new list in the map's iteration order, which is not sorted.
     */
    override fun getExtensionPoints(): List<ExtensionPointType> = registeredTypes.values.toList()

    /**
     * Adapts a DriverType to the DeviceType API, taking the id, name and description from the
     * driver type and delegating record metadata and links to it.
     */
    class DriverTypeAdapter(private val driverType: DriverType) :
        DeviceType(driverType.typeId, driverType.name, driverType.description) {

        override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device =
            DriverAdapter(settings.name, driverType, settings, context)

        override fun getSettingsRecordType(): RecordMeta<out PersistentRecord>? =
            driverType.settingsRecordType

        override fun getSettingsRecordForeignKey(): ReferenceField<*>? =
            driverType.settingsRecordForeignKey

        override fun addRecordInstanceActions(
            view: RepeatingView,
            configPage: IConfigPage,
            parentPanel: ConfigPanel,
            mainRecord: PersistentRecord,
            subRecord: PersistentRecord?,
        ) {
            // Each DriverActionLink and CustomUILink adds one action, a ConfigurationUILink adds
            // one only when subRecord is non-null, and other link kinds add nothing; mainRecord is
            // cast to DeviceSettingsRecord, which throws ClassCastException for any other record
            // type.
            driverType.links.forEach {
                when (it) {
                    is DriverActionLink -> view.add(
                        DriverAction(
                            view.newChildId(),
                            configPage,
                            parentPanel,
                            mainRecord as DeviceSettingsRecord,
                            it,
                        )
                    )
                    is CustomUILink -> view.add(
                        CustomUIAction(
                            view.newChildId(),
                            configPage,
                            parentPanel,
                            mainRecord as DeviceSettingsRecord,
                            it,
                        )
                    )
                    is ConfigurationUILink -> if (subRecord != null) {
                        view.add(
                            ConfigurationUIAction(
                                view.newChildId(),
                                configPage,
                                parentPanel,
                                mainRecord as DeviceSettingsRecord,
                                subRecord,
                                it,
                            )
                        )
                    }
                    else -> { }
                }
            }
        }

        // Orders by the bundle-resolved display names, with unresolved names treated as empty
        // strings; for example, two types whose names both resolve to null compare as 0.
        override fun compareTo(other: ExtensionPointType): Int =
            with(BundleUtil.get()) {
                getString(name).orEmpty().compareTo(getString(other.name).orEmpty())
            }

        // Runs a driver action directly instead of opening a configuration panel.
        private class DriverAction(
            id: String,
            configPage: IConfigPage,
            parentPanel: ConfigPanel,
            record: DeviceSettingsRecord,
            private val driverActionLink: DriverActionLink,
        ) :
            AbstractRecordInstanceAction<DeviceSettingsRecord>(id, configPage, parentPanel, record) {

            override fun createPanel(record: DeviceSettingsRecord): ConfigPanel? {
                // The driver is looked up at click time by record name; if there is no instance or
                // no driver, nothing runs, and null is returned either way, so no panel is
                // created.
                DriverAdapter.INSTANCES[record.name]?.driver?.also {
                    driverActionLink.executeAction(it)
                }

                return null
            }

            /**
             * The label uses the JVM default locale, whereas the other two actions use the
             * component's locale.
             */
            override fun getLabel(): IModel<*> =
                Model.of(driverActionLink.getLinkText(Locale.getDefault()))

            override fun getCssClass(): String = ""
        }

        private class CustomUIAction(
            id: String,
            configPage: IConfigPage,
            parentPanel: ConfigPanel,
            record: DeviceSettingsRecord,
            private val link: CustomUILink,
        ) :
            AbstractRecordInstanceAction<DeviceSettingsRecord>(id, configPage, parentPanel, record) {

            override fun createPanel(record: DeviceSettingsRecord): ConfigPanel? {
                // Returns the link's custom panel only when a driver is registered under the
                // record name; otherwise it returns null.
                val driver = DriverAdapter.INSTANCES[record.name]?.driver

                return if (driver != null) {
                    link.getCustomUI(configPage, parentPanel, driver)
                } else {
                    null
                }
            }

            override fun getLabel(): IModel<*> =
                Model.of(link.getLinkText(getLocale()))

            override fun getCssClass(): String = ""
        }

        private class ConfigurationUIAction(
            id: String,
            configPage: IConfigPage,
            parentPanel: ConfigPanel,
            record: DeviceSettingsRecord,
            subRecord: PersistentRecord,
            private val link: ConfigurationUILink,
        ) :
            AbstractRecordInstanceAction<DeviceSettingsRecord>(id, configPage, parentPanel, record) {

            /**
             * The sub-record is held through a RecordModel; onDetach detaches the model together
             * with the component, and createPanel reads the record back from it.
             */
            private val recordModel: RecordModel<PersistentRecord> = RecordModel(subRecord)

            override fun onDetach() {
                super.onDetach()
                recordModel.detach()
            }

            override fun createPanel(record: DeviceSettingsRecord): ConfigPanel? {
                val subRecord = recordModel.`object`
                // A new ConfigCallback tied to the parent record is created each time the panel is
                // built.
                return link.getConfigurationUI(configPage, parentPanel, subRecord, ConfigCallback(record))
            }

            override fun getLabel(): IModel<*> =
                Model.of(link.getLinkText(getLocale()))

            override fun getCssClass(): String = ""
        }

        // Persists a sub-record edited in the configuration UI and then marks its parent device
        // record as updated.
        private class ConfigCallback(parentRecord: DeviceSettingsRecord) : ConfigurationUILink.Callback {
            /**
             * Only the parent's table name and key values are kept, and the parent is reloaded
             * from them on every save.
             */
            private val tableName: String? = parentRecord.meta.tableName
            private val key: KeyValue = KeyValue(parentRecord as SRecordInstance)

            override fun save(record: PersistentRecord) {
                // The save happens before and outside the try block, so if it fails the exception
                // reaches the caller and no update notification is sent.
                OpcUaModule.context.persistenceInterface.save(record)

                if (tableName != null) {
                    try {
                        // Reloads the parent by table name and key and reports it as updated; any
                        // failure is logged as a warning and not rethrown, because the sub-record
                        // is already stored.
                        val meta = OpcUaModule.context.schemaUpdater.findRecordMeta(tableName)
                        val parentRecord =
                            OpcUaModule.context.persistenceInterface.find(meta as RecordMeta<*>, *key.keyValues)
                        OpcUaModule.context.persistenceInterface.notifyRecordUpdated(parentRecord)
                    } catch (t: Throwable) {
                        LoggerFactory.getLogger("ConfigCallback").warn("Error during notifyRecordUpdated().", t)
                    }
                }
            }
        }
    }
}
