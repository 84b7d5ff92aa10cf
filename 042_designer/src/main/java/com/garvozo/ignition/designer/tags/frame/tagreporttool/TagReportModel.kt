/*
 * Holds the settings of a tag report as an immutable model and turns them into a tag query builder
 * and back. buildQuery adds each non-empty setting to a fresh builder, and the type, trait and
 * property filters add their own conditions. applyQuery does the reverse: it reads the conditions
 * of a query into a copy of this model, keeping name unchanged. Equality and hashing are written
 * out by hand so that the array fields compare by content.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.model.InheritanceRelationship
import com.garvozo.ignition.common.tags.query.TagQuery
import com.garvozo.ignition.common.tags.query.TagQuery.Builder
import com.garvozo.ignition.common.tags.query.TagQuery.Options
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.PropertyFilter
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.PropertyFilterAndGroup
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.PropertyFilterOrGroup
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.QualityCodeFilterTreeNode
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TraitsFilter
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TypesFilter

data class TagReportModel(
    val name: String = "",
    val tagPath: String = "",
    val options: Options = Options.builder().build(),
    val quality: Array<QualityCode> = arrayOf(),
    val types: TypesFilter,
    val traits: TraitsFilter,
    val ancestorTypes: Array<String> = arrayOf(),
    val properties: PropertyFilterOrGroup = PropertyFilterOrGroup(listOf())
) {
    /**
     * True only when every filter setting is empty; name and options are not checked.
     */
    val isCleared = tagPath.isBlank() &&
            quality.isEmpty() && types.isCleared && traits.isCleared && ancestorTypes.isEmpty() && properties.isEmpty()

    fun buildQuery(): Builder {
        val query = TagQuery.newBuilder()

        query.options(options)

        // A blank path adds no path condition to the query.
        if (!tagPath.isBlank()) {
            query.path(tagPath)
        }

        quality.forEach {
            // Root nodes of the quality tree add a quality-level condition and other codes add an
            // exact-quality condition, so an array with one root code and one other code makes one
            // call of each.
            if (it in QualityCodeFilterTreeNode.RootNodes) {
                query.qualityLevelIs(it)
            } else {
                query.qualityIs(it)
            }
        }

        types.modifyQuery(query)
        traits.modifyQuery(query)

        // Each ancestor type adds its own sub-type hierarchy condition, so two entries add two
        // conditions.
        ancestorTypes.forEach { query.inheritanceHierarchy(it, InheritanceRelationship.SubType) }

        properties.updateQuery(query)

        return query
    }

    /**
     * Settings absent from the query fall back to empty values.
     */
    fun applyQuery(query: TagQuery): TagReportModel {
        val quality = query.getConditionFor(TagQuery.QUALITY)
            ?.conditions?.map { it.quality }?.toTypedArray() ?: emptyArray()

        // Hierarchy conditions with any relationship other than SubType are dropped.
        val ancestorTypes = query.getConditionFor(TagQuery.TYPE_HIERARCHY)
            ?.conditions?.filter { it.relationship == InheritanceRelationship.SubType }?.map { it.typeId }?.toTypedArray()
            ?: emptyArray()

        // Only an OR of AND groups holding plain property conditions can be represented
        val properties = query.getConditionFor(TagQuery.PROPERTIES)
            ?.groupProperties
            ?.let {
                // For example, OR(AND(p1, p2), AND(p3)) maps to two AND groups, while a bare
                // condition under the OR, or a nested group inside an AND, makes the result
                // UNSUPPORTED. An OR with no conditions passes the check and gives an empty group.
                if (it.op == PropertyCondition.GroupConditionOperator.Or
                    && it.conditions.all { it is PropertyCondition.GroupPropertyCondition
                            && it.op == PropertyCondition.GroupConditionOperator.And
                            && it.conditions.none { it is PropertyCondition.GroupPropertyCondition }
                }) {
                    PropertyFilterOrGroup(it.conditions.filterIsInstance<PropertyCondition.GroupPropertyCondition>().map {
                        // Conditions for which fromCondition returns null are dropped.
                        PropertyFilterAndGroup(it.conditions.mapNotNull { PropertyFilter.fromCondition(it) })
                    })
                } else {
                    PropertyFilterOrGroup.UNSUPPORTED
                }
            } ?: PropertyFilterOrGroup()

        // Only the first path of the path condition is kept.
        val tagPath = query.getConditionFor(TagQuery.PATH)
            ?.paths
            ?.firstOrNull()
            ?.path?.toString() ?: ""

        val options = query.options

        val types = types.applyQuery(query)
        val traits = traits.applyQuery(query)

        // The copy keeps this model's name.
        return copy(tagPath = tagPath,
            options = options,
            quality = quality,
            types = types,
            traits = traits,
            ancestorTypes = ancestorTypes,
            properties = properties)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TagReportModel

        if (name != other.name) return false
        if (tagPath != other.tagPath) return false
        if (options != other.options) return false
        // Arrays are compared by content here, because equality for array fields in a data class
        // compares references.
        if (!quality.contentEquals(other.quality)) return false
        if (types != other.types) return false
        if (traits != other.traits) return false
        if (!ancestorTypes.contentEquals(other.ancestorTypes)) return false
        if (properties != other.properties) return false
        if (isCleared != other.isCleared) return false

        return true
    }

    /**
     * Uses the same fields as equals, with content hashes for the arrays, so models that are equal
     * have equal hash codes.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + tagPath.hashCode()
        result = 31 * result + options.hashCode()
        result = 31 * result + quality.contentHashCode()
        result = 31 * result + types.hashCode()
        result = 31 * result + traits.hashCode()
        result = 31 * result + ancestorTypes.contentHashCode()
        result = 31 * result + properties.hashCode()
        result = 31 * result + isCleared.hashCode()
        return result
    }
}
