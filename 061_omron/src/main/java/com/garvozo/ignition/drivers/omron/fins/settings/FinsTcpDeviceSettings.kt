/*
 * Stores the connection and request settings of one FINS-over-TCP device as a persistent record.
 * It holds the target host and port, an optional local address, a timeout, the FINS source and
 * destination network, node and unit, and limits on concurrency, request size, gap size and write
 * priority. Each accessor pair reads or writes one value through the inherited typed getters and
 * setters, keyed by a field descriptor in the companion object. The descriptors all register with
 * the shared META. The record is tied to a general DeviceSettingsRecord through its primary key.
 */
package com.garvozo.ignition.drivers.omron.fins.settings

import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

import kotlin.jvm.JvmField

import fenmevik.dataset.SFieldFlags

class FinsTcpDeviceSettings : PersistentRecord() {
    /**
     * Every instance returns the same companion META, so all records of this class share one field
     * layout.
     */
    override fun getMeta(): RecordMeta<*> {
        return META
    }

    /**
     * Hostname is mandatory, and it is the only mandatory setting here that has no default.
     */
    fun getHostname(): String? {
        return getString(HOSTNAME)
    }

    fun setHostname(hostname: String?) {
        setString(HOSTNAME, hostname)
    }

    /**
     * The port defaults to 9600 on its descriptor.
     */
    fun getPort(): Int {
        return getInt(PORT)
    }

    fun setPort(port: Int) {
        setInt(PORT, port)
    }

    /**
     * The local address is the only setting without the mandatory flag, and its default is null,
     * hence the nullable String.
     */
    fun getLocalAddress(): String? {
        return getString(LOCAL_ADDRESS)
    }

    fun setLocalAddress(localAddress: String?) {
        setString(LOCAL_ADDRESS, localAddress)
    }

    /**
     * The timeout defaults to 2000 and is the only setting stored as a Long.
     */
    fun getTimeout(): Long {
        return getLong(TIMEOUT)
    }

    fun setTimeout(timeout: Long) {
        setLong(TIMEOUT, timeout)
    }


    /**
     * All six source and destination network, node and unit values default to 0.
     */
    fun getSourceNetwork(): Int {
        return getInt(SOURCE_NETWORK)
    }

    fun setSourceNetwork(sourceNetwork: Int) {
        setInt(SOURCE_NETWORK, sourceNetwork)
    }

    fun getSourceNode(): Int {
        return getInt(SOURCE_NODE)
    }

    fun setSourceNode(sourceNode: Int) {
        setInt(SOURCE_NODE, sourceNode)
    }

    fun getSourceUnit(): Int {
        return getInt(SOURCE_UNIT)
    }

    fun setSourceUnit(sourceUnit: Int) {
        setInt(SOURCE_UNIT, sourceUnit)
    }

    fun getDestinationNetwork(): Int {
        return getInt(DESTINATION_NETWORK)
    }

    fun setDestinationNetwork(destinationNetwork: Int) {
        setInt(DESTINATION_NETWORK, destinationNetwork)
    }

    fun getDestinationNode(): Int {
        return getInt(DESTINATION_NODE)
    }

    fun setDestinationNode(destinationNode: Int) {
        setInt(DESTINATION_NODE, destinationNode)
    }

    fun getDestinationUnit(): Int {
        return getInt(DESTINATION_UNIT)
    }

    fun setDestinationUnit(destinationUnit: Int) {
        setInt(DESTINATION_UNIT, destinationUnit)
    }

    /**
     * The concurrent request count defaults to 2.
     */
    fun getConcurrentRequests(): Int {
        return getInt(CONCURRENT_REQUESTS)
    }

    fun setConcurrentRequests(concurrentRequests: Int) {
        setInt(CONCURRENT_REQUESTS, concurrentRequests)
    }

    /**
     * The write priority ratio defaults to 5.
     */
    fun getWritePriorityRatio(): Int {
        return getInt(WRITE_PRIORITY_RATIO)
    }

    fun setWritePriorityRatio(writePriorityRatio: Int) {
        setInt(WRITE_PRIORITY_RATIO, writePriorityRatio)
    }

    /**
     * The maximum request size defaults to 240.
     */
    fun getMaxRequestSize(): Int {
        return getInt(MAX_REQUEST_SIZE)
    }

    fun setMaxRequestSize(maxRequestSize: Int) {
        setInt(MAX_REQUEST_SIZE, maxRequestSize)
    }

    /**
     * The maximum gap size defaults to 0.
     */
    fun getMaxGapSize(): Int {
        return getInt(MAX_GAP_SIZE)
    }

    fun setMaxGapSize(maxGapSize: Int) {
        setInt(MAX_GAP_SIZE, maxGapSize)
    }

    /**
     * Companion values initialize from top to bottom. META must stay first because every
     * descriptor passes it to its constructor, and DEVICE_SETTINGS_ID must come before
     * DEVICE_SETTINGS, which takes it as its key.
     */
    companion object {
        @JvmField
        val META = RecordMeta(FinsTcpDeviceSettings::class.java, "FinsTcpDeviceSettings")

        @JvmField
        val DEVICE_SETTINGS_ID: LongField = LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY)

        /**
         * Links this record to a DeviceSettingsRecord through DEVICE_SETTINGS_ID, the primary key
         * declared just above.
         */
        @JvmField
        val DEVICE_SETTINGS: ReferenceField<DeviceSettingsRecord> =
            ReferenceField(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID)

        @JvmField
        val HOSTNAME: StringField = StringField(META, "Hostname", SFieldFlags.SMANDATORY)

        @JvmField
        val PORT: IntField = IntField(META, "Port", SFieldFlags.SMANDATORY).apply { setDefault(9600) }

        @JvmField
        val LOCAL_ADDRESS: StringField = StringField(META, "LocalAddress").setDefault(null)

        @JvmField
        val TIMEOUT: LongField = LongField(META, "Timeout", SFieldFlags.SMANDATORY).apply { setDefault(2000L) }

        @JvmField
        val SOURCE_NETWORK: IntField = IntField(META, "SourceNetwork", SFieldFlags.SMANDATORY).apply { setDefault(0) }

        @JvmField
        val SOURCE_NODE: IntField = IntField(META, "SourceNode", SFieldFlags.SMANDATORY).apply { setDefault(0) }

        @JvmField
        val SOURCE_UNIT: IntField = IntField(META, "SourceUnit", SFieldFlags.SMANDATORY).apply { setDefault(0) }

        @JvmField
        val DESTINATION_NETWORK: IntField =
            IntField(META, "DestinationNetwork", SFieldFlags.SMANDATORY).apply { setDefault(0) }

        @JvmField
        val DESTINATION_NODE: IntField =
            IntField(META, "DestinationNode", SFieldFlags.SMANDATORY).apply { setDefault(0) }

        @JvmField
        val DESTINATION_UNIT: IntField =
            IntField(META, "DestinationUnit", SFieldFlags.SMANDATORY).apply { setDefault(0) }

        @JvmField
        val CONCURRENT_REQUESTS: IntField =
            IntField(META, "ConcurrentRequests", SFieldFlags.SMANDATORY).apply { setDefault(2) }

        /**
         * The result of setDefault is assigned straight to an IntField here, whereas most other
         * descriptors call it inside apply and keep the constructed field.
         */
        @JvmField
        val MAX_REQUEST_SIZE: IntField =
            IntField(META, "MaxRequestSize", SFieldFlags.SMANDATORY).setDefault(240)

        @JvmField
        val MAX_GAP_SIZE: IntField =
            IntField(META, "MaxGapSize", SFieldFlags.SMANDATORY).setDefault(0)

        @JvmField
        val WRITE_PRIORITY_RATIO: IntField =
            IntField(META, "WritePriorityRatio", SFieldFlags.SMANDATORY).apply { setDefault(5) }
    }

}
