/*
 * Keeps a registry of device types keyed by type id, passing each registration and removal to the
 * DeviceManager and mirroring it in a concurrent map that serves lookups by id and listings.
 * Driver types are wrapped in DriverTypeAdapter, which presents a DriverType as a DeviceType. The
 * adapter builds DriverAdapter devices, takes its settings record meta from the driver type, and
 * turns the driver's links into action components on a config page. Actions find the running
 * DriverAdapter by settings record name in DriverAdapter.INSTANCES. ConfigCallback saves an edited
 * sub-record, then re-reads the parent record by its key and notifies listeners.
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
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry

import java.util.Locale
import java.util.concurrent.ConcurrentMap

import org.apache.wicket.markup.repeater.RepeatingView
import org.apache.wicket.model.IModel
import org.apache.wicket.model.Model
import org.slf4j.LoggerFactory

import fenmevik.dataset.SRecordInstance

class OpcUaExtensionManager(private val deviceManager: DeviceManager) : ExtensionManager {
    /**
     * Maps typeId to its type. A second registration with the same id replaces the earlier entry.
     */
    private val registeredTypes: ConcurrentMap<String, ExtensionPointType>

    init {
        registeredTypes = Maps.newConcurrentMap()
    }

    /**
     * The manager is called first, so if it throws, the map is left unchanged.
     */
    override fun registerDeviceType(deviceType: DeviceType) {
        deviceManager.registerDeviceType(deviceType)
        registeredTypes[deviceType.typeId] = deviceType
    }

    fun unregisterDeviceType(deviceType: DeviceType) {
        deviceManager.unregisterDeviceType(deviceType)
        // Removal goes by typeId alone, so any instance carrying the same id removes the stored
        // entry.
        registeredTypes.remove(deviceType.typeId)
    }

    fun registerDriverType(driverType: DriverType) {
        registerDeviceType(DriverTypeAdapter(driverType))
    }

    fun unregisterDriverType(driverType: DriverType) {
        // A fresh adapter is built here rather than the one registered earlier; the map entry is
        // still removed because it is keyed by typeId.
        unregisterDeviceType(DriverTypeAdapter(driverType))
    }

    /**
     * Returns null for an id that was never registered or has been unregistered.
     */
    override fun getExtensionPoint(typeId: String): ExtensionPointType? {
        return registeredTypes[typeId]
    }

    /**
     * Each read copies the current values into a new list, so later registrations do not change a
     * list already returned; the order follows the map's iteration order.
     */
    val extensionPoints: List<ExtensionPointType>
        get() = registeredTypes.values.toList()

    class DriverTypeAdapter(private val driverType: DriverType) :
        DeviceType(driverType.typeId, driverType.name, driverType.description) {
        // The settings record's name becomes the device name.
        override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device {
            return DriverAdapter(settings.name, driverType, context, settings)
        }

        override val settingsRecordType: RecordMeta<out PersistentRecord>?
            get() = driverType.getSettingsRecordType()

        override val settingsRecordForeignKey: ReferenceField<*>?
            get() = driverType.getSettingsRecordForeignKey()

        // Each link yields at most one action, in the order given by getLinks, and each action
        // gets a fresh child id from the view. DriverActionLink and CustomUILink always yield one;
        // link kinds not listed here are skipped. mainRecord is cast to DeviceSettingsRecord, so a
        // record of another type throws ClassCastException.
        override fun addRecordInstanceActions(
            view: RepeatingView, configPage: IConfigPage, parentPanel: ConfigPanel, mainRecord: PersistentRecord,
            subRecord: PersistentRecord?
        ) {
            for (entry: LinkEntry in driverType.getLinks()) {
                if (entry is DriverActionLink) {
                    val s: String = view.newChildId()
                    val action: AbstractRecordInstanceAction<*> =
                        DriverAction(s, configPage, parentPanel, mainRecord as DeviceSettingsRecord, entry as DriverActionLink)
                    view.add(action)
                } else if (entry is CustomUILink) {
                    val s: String = view.newChildId()
                    val action: AbstractRecordInstanceAction<*> =
                        CustomUIAction(s, configPage, parentPanel, mainRecord as DeviceSettingsRecord, entry as CustomUILink)
                    view.add(action)
                } else if (entry is ConfigurationUILink && subRecord != null) {
                    val s: String = view.newChildId()
                    val action: AbstractRecordInstanceAction<*> = ConfigurationUIAction(
                        s, configPage, parentPanel, mainRecord as DeviceSettingsRecord, subRecord,
                        entry as ConfigurationUILink
                    )
                    view.add(action)
                }
            }
        }

        // Orders types by their localized names from BundleUtil; a name with no bundle entry
        // counts as "" and sorts first. The comparison is case-sensitive, so "a" sorts after "Z",
        // and two types named "A" and "B" compare as negative.
        override fun compareTo(other: ExtensionPointType): Int {
            val name0: String = BundleUtil.get().getString(getName()) ?: ""
            val name1: String = BundleUtil.get().getString(other.getName()) ?: ""
            return name0.compareTo(name1)
        }

        // Runs a driver command instead of opening a panel.
        private class DriverAction(
            id: String, configPage: IConfigPage, parentPanel: ConfigPanel,
            record: DeviceSettingsRecord, private val driverActionLink: DriverActionLink
        ) : AbstractRecordInstanceAction<DeviceSettingsRecord>(id, configPage, parentPanel, record) {
            override fun getLabel(): IModel<*> {
                // Uses the JVM default locale, while the other actions use the component's locale.
                return Model.of(driverActionLink.getLinkText(Locale.getDefault()))
            }

            /**
             * Executes the link's action on the running driver and always returns null, so no
             * panel opens. If no adapter is stored under the record's name, or its driver is null,
             * nothing runs.
             */
            override fun createPanel(record: DeviceSettingsRecord): ConfigPanel? {
                val adapter: DriverAdapter? = DriverAdapter.INSTANCES[record.name]

                adapter?.driver?.also {
                    driverActionLink.executeAction(it)
                }

                return null
            }

            override fun getCssClass(): String = ""
        }

        private class CustomUIAction(
            id: String, configPage: IConfigPage, parentPanel: ConfigPanel,
            record: DeviceSettingsRecord, private val link: CustomUILink
        ) : AbstractRecordInstanceAction<DeviceSettingsRecord>(id, configPage, parentPanel, record) {
            override fun getLabel(): IModel<*> {
                return Model.of(link.getLinkText(locale))
            }

            /**
             * Returns the link's custom panel for the running driver, or null when no adapter or
             * driver is found for the record's name.
             */
            override fun createPanel(record: DeviceSettingsRecord): ConfigPanel? {
                val adapter: DriverAdapter? = DriverAdapter.INSTANCES[record.name]
                val driver = adapter?.driver
                if (driver != null) {
                    return link.getCustomUI(configPage, parentPanel, driver)
                }

                return null
            }

            override fun getCssClass(): String = ""
        }

        private class ConfigurationUIAction(
            id: String, configPage: IConfigPage, parentPanel: ConfigPanel,
            record: DeviceSettingsRecord, subRecord: PersistentRecord,
            private val link: ConfigurationUILink
        ) : AbstractRecordInstanceAction<DeviceSettingsRecord>(id, configPage, parentPanel, record) {
            /**
             * Holds the sub-record through a RecordModel, which is detached together with this
             * component in onDetach.
             */
            private val recordModel: RecordModel<PersistentRecord>

            init {
                recordModel = RecordModel(subRecord)
            }

            override fun onDetach() {
                super.onDetach()
                recordModel.detach()
            }

            override fun getLabel(): IModel<*> {
                return Model.of(link.getLinkText(locale))
            }

            /**
             * Always returns a panel. The callback carries the main record so that saving the
             * sub-record can refresh it.
             */
            override fun createPanel(record: DeviceSettingsRecord): ConfigPanel {
                val subRecord = recordModel.getObject()
                return link.getConfigurationUI(configPage, parentPanel, subRecord, ConfigCallback(record))
            }

            override fun getCssClass(): String = ""
        }

        // Stores only the parent's table name and key values, not the record itself, and uses them
        // to find the parent again on save.
        private class ConfigCallback(parentRecord: DeviceSettingsRecord) : ConfigurationUILink.Callback {
            private val key: KeyValue
            private val tableName: String?

            init {
                tableName = parentRecord.meta.tableName
                // Throws ClassCastException if the parent record is not an SRecordInstance.
                key = KeyValue(parentRecord as SRecordInstance)
            }

            /**
             * Saves the edited sub-record first. If the parent's table name is known, it resolves
             * the meta by that name, finds the parent by its stored key values and notifies
             * listeners. With a null table name, no notification is sent.
             */
            override fun save(record: PersistentRecord) {
                OpcUaModule.context.persistenceInterface.save(record)
                if (tableName != null) {
                    // Look up the parent record again and notify listeners that it changed.
                    try {
                        val meta = OpcUaModule.context.schemaUpdater.findRecordMeta(tableName) as RecordMeta<*>
                        val persistenceInterface = OpcUaModule.context.persistenceInterface
                        val parentRecord = persistenceInterface.find(meta, *key.keyValues)
                        OpcUaModule.context.persistenceInterface.notifyRecordUpdated(parentRecord)
                    } catch (t: Throwable) {
                        LoggerFactory.getLogger("ConfigCallback").warn("Error during notifyRecordUpdated().", t)
                    }
                }
            }
        }
    }
}
