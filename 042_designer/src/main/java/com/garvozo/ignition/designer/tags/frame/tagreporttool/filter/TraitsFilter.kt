/*
 * Holds a tag report's trait selection as a map from attribute id to a flag, and turns it into a
 * checkbox combo group and into query conditions. toItemGroup makes one TraitsItem for each shown
 * attribute, and each toggle returns a fresh copy instead of changing the map in place. applyQuery
 * rebuilds a selection from an existing query, and modifyQuery writes the chosen ids into a query
 * builder.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool.filter

import com.garvozo.ignition.client.tags.attribute.TagAttributeManager
import com.garvozo.ignition.common.tags.browsing.NodeAttribute
import com.garvozo.ignition.common.tags.query.TagQuery
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.tags.frame.tagreporttool.CheckBoxComboBox
import javax.swing.Icon

/**
 * The display name of a trait, from the bundle key of its tag tree attribute.
 */
private val NodeAttribute.i18n: String
    get() = "TagTree.Attribute.$id".i18n

/**
 * The attribute set is the pool of items offered, while the map keys are the ids currently chosen.
 */
class TraitsFilter(
    private val attributes: Set<NodeAttribute>,
) : LinkedHashMap<String, Boolean>() {

    /**
     * An empty map counts as cleared, and so does a key mapped to false.
     */
    val isCleared: Boolean
        get() = !values.any { it }

    fun toItemGroup(
        iconGenerator: (NodeAttribute) -> TagAttributeManager.IconGroup?,
    ): CheckBoxComboBox.ItemGroup<TraitsFilter> {
        return CheckBoxComboBox.ItemGroup(
            this,
            "TagReportToolDialog.Filter.Traits.Title".i18n,
            items = attributes.mapNotNull { attr ->
                attr.takeIf {
                    val title = it.i18n

                    // skip attributes whose title starts with U+00BF
                    !title.startsWith("\u00BF")
                }
                    ?.let { TraitsItem(iconGenerator, it) }
            },
            CheckBoxComboBox.ItemGroup.maxCountTitle(1),
        )
    }

    /**
     * Only ids flagged true are passed, so with nothing selected builder.attributes gets an empty
     * vararg.
     */
    fun modifyQuery(builder: TagQuery.Builder) {
        builder.attributes(
            *filter { (_, enabled) -> enabled }
                .map { NodeAttribute(it.key) }
                .toTypedArray()
        )
    }

    companion object {

        fun clone(clone: TraitsFilter): TraitsFilter {
            return TraitsFilter(clone.attributes).also { new ->
                new.putAll(clone)
            }
        }
    }

    /**
     * Starts from an empty filter, so the current entries are dropped, and a query with no
     * node-attribute condition gives an empty selection.
     */
    fun applyQuery(query: TagQuery): TraitsFilter {
        return TraitsFilter(attributes).also { new ->
            query.getConditionFor(TagQuery.NODE_ATTRIBUTES)
                ?.values
                ?.forEach { type ->
                    new[type.id] = true
                }
        }
    }

    fun createEmpty(): TraitsFilter {
        return TraitsFilter(attributes)
    }

    class TraitsItem(
        private val iconGenerator: (NodeAttribute) -> TagAttributeManager.IconGroup?,
        private val attr: NodeAttribute,
    ) : CheckBoxComboBox.Item<TraitsFilter> {

        override val title: String = attr.i18n

        override fun icon(selected: Boolean): Icon? {
            return iconGenerator(attr)?.let {
                if (selected) it.iconSelected else it.defaultIcon
            }
        }

        override fun isEnabled(value: TraitsFilter): Boolean {
            return value.getOrDefault(attr.id, false)
        }

        /**
         * Works on a copy so the caller's filter is unchanged, and turning an item off removes its
         * key rather than storing false.
         */
        override fun toggle(value: TraitsFilter): TraitsFilter {
            return clone(value).apply {
                // This calls the item's own isEnabled, which reads the original value, not the
                // copy.
                val enabled = !isEnabled(value)

                if (enabled) {
                    put(attr.id, true)
                } else {
                    remove(attr.id)
                }
            }
        }
    }
}
