/*
 * Shows a tag property whose value can be expanded in the tag tree. Each time currentValue is
 * assigned, the value is sorted as scalar, array or dataset. That category decides whether the
 * node allows children. Browsing then builds one child per array element or one per dataset column
 * from the value as it is at that moment.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ValueNode
import com.garvozo.ignition.client.tags.tree.node.values.ArrayValueTreeNode
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath

class PropertyNode(
    info: NodeBrowseInfo?,
    tagSource: TagSource,
    parent: BrowseTreeNode
) : TagTreeNode(info, tagSource, parent) {
    enum class ValueCategory {
        Scalar,
        Array,
        Dataset
    }

    /**
     * The private setter maps null to Scalar, so the category is never null even though the type
     * allows it.
     */
    private var valCat: ValueCategory? = ValueCategory.Scalar
        private set(cat) {
            field = cat ?: ValueCategory.Scalar
        }

    override var currentValue: QualifiedValue?
        get() = super.currentValue
        set(value) {
            super.currentValue = value
            val v = value?.value
            // Checks run in order: null, then a Java array, then a Dataset. Anything else, such as
            // a String or Integer, counts as Scalar.
            val cat = when {
                v == null -> ValueCategory.Scalar
                v.javaClass.isArray -> ValueCategory.Array
                Dataset::class.java.isAssignableFrom(v.javaClass) -> ValueCategory.Dataset
                else -> ValueCategory.Scalar
            }
            if (valCat != cat) valCat = cat
        }

    /**
     * Evaluated once at construction, so it keeps the tagPath value from that moment.
     */
    override val subscriptionPath: TagPath? = tagPath

    /**
     * Scalar values make a leaf; arrays and datasets become expandable.
     */
    override fun isLeaf(): Boolean = !allowsChildren

    override fun getAllowsChildren() = valCat != ValueCategory.Scalar

    /**
     * Builds a fresh list on each call from `value`. A null value or a scalar yields an empty
     * list.
     */
    override fun executeChildrenBrowse() = mutableListOf<BrowseTreeNode>().apply {
        val v = value?.value
        when {
            v == null -> {}
            v.javaClass.isArray -> {
                for (i in 0 until java.lang.reflect.Array.getLength(v)) {
                    // Each child gets the index and the array's component type; a three-element
                    // array yields indices 0, 1 and 2.
                    add(ArrayValueTreeNode(this@PropertyNode as ValueNode, this@PropertyNode, i, v.javaClass.componentType))
                }
            }
            Dataset::class.java.isAssignableFrom(v.javaClass) -> {
                v as Dataset
                for (col in 0 until v.columnCount) {
                    val colName = v.getColumnName(col)
                    // Builds a sibling path under the parent. For an item named `Data` and column
                    // 2, the path is `Data[2]`. A null tagPath makes colPath null.
                    val colPath = tagPath?.parentPath?.getChildPath(String.format("%s[%s]", tagPath?.itemName, col))

                    val description = NodeDescription.newBuilder()
                        .name(colName)
                        .dataType(java.lang.reflect.Array.newInstance(v.getColumnType(col), 0).javaClass)
                        .objectType(TagObjectType.Property)
                        .hasChildren(true)
                        .build()
                    val info = NodeBrowseInfo(colPath, description)

                    add(DatasetColumnTreeNode(this@PropertyNode, info, colName, v))
                }
            }
            else -> {}
        }
    }

    override fun updateDescription() {}
}
