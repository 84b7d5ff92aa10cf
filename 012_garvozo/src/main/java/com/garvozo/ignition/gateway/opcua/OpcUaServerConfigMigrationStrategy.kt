package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate
import com.garvozo.ignition.gateway.config.migration.SingletonRecordMigrationStrategy
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.opcua.server.OpcUaServerSettingsRecord

/**
 * Singleton migration strategy for OPC UA server configuration.
 *
 * @param serverConfigEncodingDelegate The [DefaultRecordEncodingDelegate] for encoding/decoding
 * @param recordMeta The [RecordMeta] for [OpcUaServerSettingsRecord]
 * @param resourceType The resource type for OPC UA Server
 */
class OpcUaServerConfigMigrationStrategy internal constructor(
    serverConfigEncodingDelegate: DefaultRecordEncodingDelegate,
    recordMeta: RecordMeta<OpcUaServerSettingsRecord>,
    resourceType: ResourceType,
) : SingletonRecordMigrationStrategy(recordMeta, resourceType, serverConfigEncodingDelegate) {

    /**
     * The name is a fixed string that identifies this migrator. The singleton base class handles
     * encoding and decoding through the given delegate, for the record type described by
     * recordMeta and the given resource type.
     */
    override fun getStrategyName(): String = "OPC UA Server Configuration Migrator"
}
