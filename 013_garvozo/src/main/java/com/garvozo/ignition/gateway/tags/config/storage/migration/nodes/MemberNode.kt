/*
 * Models one tag or UDT member during config migration. A node either holds its own property set
 * or falls back to a super-type node for its name, tag type and value source. Nodes are built from
 * a tag definition, from a UDT definition, or as an unloaded placeholder. A placeholder must
 * receive applyDefinition before createdInherited can copy it under a new root. Inherited copies
 * start with no local config and excluded from output.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration.nodes

import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.tags.NodeId
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition

class MemberNode(val id: NodeId) {

    /**
     * Consulted by the getters when localConfig lacks a property; only createdInherited sets it,
     * so chains can span several levels.
     */
    private var superType: MemberNode? = null
    var includeInOutput: Boolean = false

    var folderId: NodeId? = null;
    var inherited: Boolean = false
        private set
    var localConfig: BoundPropertySet? = null
        private set


    private var placeholder: Boolean = false

    val name: String?
        get() {
            return localConfig?.get<String>(WellKnownTagProps.Name) ?: superType?.name;
        }


    val tagType: TagObjectType
        get() {
            // Lookup runs from local config up the super-type chain, then to a default; an
            // inherited copy whose source has no TagType resolves to AtomicTag.
            return localConfig?.get<TagObjectType>(WellKnownTagProps.TagType) ?: superType?.tagType ?: TagObjectType.AtomicTag;
        }

    val valueSource: String
        get() {
            return localConfig?.get<String>(WellKnownTagProps.ValueSource) ?: superType?.valueSource ?: "memory";
        }

    @Throws(IllegalStateException::class)
    fun createdInherited(newRoot: NodeId): MemberNode {
        // Computed before the placeholder check so the error names the id the copy would have had.
        val inheritedId = newRoot.inheritedMemberId(id);
        // A placeholder has no loaded definition yet, so there is nothing to inherit from.
        if (placeholder) {
            throw IllegalStateException("Cannot inherit from member that hasn't been loaded. id=[${inheritedId}]");
        }
        else {
            return MemberNode(
                id = inheritedId
            ).apply {
                // The folder is remapped under newRoot like the id, keeping the copy in the
                // matching folder of the new tree.
                folderId = this@MemberNode.folderId?.let { newRoot.inheritedMemberId(it) }
                includeInOutput = false;
                inherited = true;
                superType = this@MemberNode;
            }
        }
    }


    fun applyDefinition(definition: TagConfigDefinition) {
        // An empty Parameters set is removed from the definition's own config first, so it alone
        // cannot make includeInOutput true.
        definition.config.get<BoundPropertySet>(WellKnownTagProps.Parameters)?.also { params ->
            if (params.count == 0) {
                definition.config.remove(WellKnownTagProps.Parameters);
            }
        }

        folderId = definition.folder;
        includeInOutput = definition.config.count > 0;
        placeholder = false


        localConfig = definition.config;
    }


    companion object {
        fun forUdt(definition: UdtConfigDefinition): MemberNode {
            return MemberNode(definition.id).apply {
                folderId = definition.folder
                // UDT nodes leave includeInOutput false.
                localConfig = definition.config
            }
        }

        fun forDefinition(definition: TagConfigDefinition): MemberNode {
            return MemberNode(definition.id).apply {
                includeInOutput = true;
                inherited = false;
                folderId = definition.folder;
                localConfig = definition.config;
            }
        }

        fun placeholder(id: NodeId): MemberNode {
            return MemberNode(id).apply {
                placeholder = true;
            }
        }
    }

    override fun toString(): String {
        // Falls back to the id when neither local nor inherited name exists.
        return this.localConfig?.get<String>(WellKnownTagProps.Name) ?: superType?.name ?: id.toString();
    }

}
