/*
 * Defines a source of stored providers and their tag config definitions, plus a combiner that
 * folds UDT member definitions into their owning UDT definition. The combiner needs each UDT
 * processed before its members, because members find their owner by entity id in definitions,
 * which is filled only when a UDT itself arrives. Every accepted config has its permission model
 * upgraded, with members passing true and all others false.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.config.MutablePropertyValueSource
import com.garvozo.ignition.common.tags.NodeId
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil

interface TagDefinitionProvider {

    val providers: List<Provider>

    fun getTagConfigs(providerId: Long, errorHandler: TagConfigMigration.ErrorHandler): List<TagConfigDefinition>

    data class Provider(val id: Long, val name: String)

    class UDTMemberCombiner(private val errorHandler: TagConfigMigration.ErrorHandler) {

        private val tagConfigs = ArrayList<TagConfigDefinition>()
        private val definitions = HashMap<NodeId, UdtConfigDefinition>()

        fun processConfig(definition: TagConfigDefinition) {
            if (isUdt(definition.id, definition.type)) {

                TagPermissionsUtil.upgradePermissionModel(
                    definition.config as MutablePropertyValueSource,
                    false
                )

                UdtConfigDefinition(
                    definition.id,
                    definition.folder,
                    definition.config,
                    definition.rank
                ).also {
                    // Keyed by entity id so later member definitions sharing that entity id can
                    // find this owner.
                    definitions[definition.id.entityId] = it
                    tagConfigs.add(it)
                }
            } else if (definition.id.isMember) {
                val owner = definitions[definition.id.entityId]
                if (owner != null) {
                    // A member with no folder of its own takes the owner's id as its folder.
                    if (definition.folder == null) {
                        definition.folder = owner.id
                    }

                    TagPermissionsUtil.upgradePermissionModel(
                        definition.config as MutablePropertyValueSource,
                        true
                    )

                    owner.addMember(definition)
                } else {
                    // A member whose owner was not seen earlier is reported and left out of the
                    // output.
                    errorHandler.onError(TagConfigMigration.Error.BadDefinition(definition, "Owner not found"))
                }
            } else {
                TagPermissionsUtil.upgradePermissionModel(
                    definition.config as MutablePropertyValueSource,
                    false
                )

                tagConfigs.add(definition)
            }
        }

        fun getConfigs(): List<TagConfigDefinition> {
            // Returns the backing list itself, so later processConfig calls also show up in it.
            return tagConfigs
        }
    }

    companion object {
        fun isUdt(id: NodeId, type: TagObjectType?): Boolean {
            // Member nodes never count as UDTs, whatever their type, and a null type gives false.
            return !id.isMember && (type === TagObjectType.UdtType || type === TagObjectType.UdtInstance)
        }
    }
}
