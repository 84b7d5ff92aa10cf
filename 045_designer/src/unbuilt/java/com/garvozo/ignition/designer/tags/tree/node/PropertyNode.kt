/*
 * Represents a single tag property in the tag tree, and it can be expanded only when its value is
 * an array or a Dataset. Assigning currentValue classifies the new value and stores its category.
 * getAllowsChildren and isLeaf read that category, so whether the node expands follows the most
 * recently assigned value. executeChildrenBrowse inspects the node's value again and builds one
 * child per array element or one per Dataset column.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.values.ArrayValueTreeNode
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import java.lang.reflect.Array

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
     * Starts as Scalar, and the setter turns a null assignment into Scalar, so reads never return
     * null.
     */
    private var valCat: ValueCategory? = ValueCategory.Scalar
        set(value) {
            field = value ?: ValueCategory.Scalar
        }


    override var currentValue: QualifiedValue?
        get() = super.currentValue
        set(newValue) {
            super.currentValue = newValue

            // A null qualified value or a null inner value counts as Scalar. Otherwise arrays are
            // checked before Dataset, and any other class, such as an Integer, is Scalar.
            val cat = when (val targetType = newValue?.value?.javaClass) {
                null -> ValueCategory.Scalar
                else -> {
                    when {
                        targetType.isArray -> ValueCategory.Array
                        Dataset::class.java.isAssignableFrom(targetType) -> ValueCategory.Dataset
                        else -> ValueCategory.Scalar
                    }
                }
            }

            if(valCat != cat) {
                valCat = cat
            }
        }

    override val subscriptionPath: TagPath? = tagPath

    override fun isLeaf(): Boolean = !allowsChildren

    /**
     * Only the Array and Dataset categories allow children, and isLeaf is the negation of this.
     */
    override fun getAllowsChildren(): Boolean = valCat != ValueCategory.Scalar

    override fun executeChildrenBrowse(): MutableList<BrowseTreeNode> {
        val value = this.value?.value
        val children = when {
            value == null -> listOf()
            // For an int[3] value this yields three ArrayValueTreeNode children with indexes 0, 1
            // and 2 and component type int.
            value::class.java.isArray -> {
                val len = Array.getLength(value)
                (0 until len).map { ArrayValueTreeNode(this, this, it, value::class.java.componentType) }
            }
            Dataset::class.java.isAssignableFrom(value::class.java) -> {
                val ds = value as Dataset
                (0 until ds.columnCount).map { col ->
                    val colName = ds.getColumnName(col)
                    // Each column path is a sibling of the property, named itemName[col]. For
                    // example, item Value and column 1 give Value[1] under the same parent path.
                    // The result is null if tagPath or its parent path is null.
                    val colPath = tagPath?.parentPath?.getChildPath(String.format("%s[%s]", tagPath?.itemName, col))
                    val type = Array.newInstance(ds.getColumnType(col), 0) // simple way to get an array with the right type- but do we really want an actual object array here?
                    val info = NodeBrowseInfo(
                        colPath,
                        NodeDescription.newBuilder().name(colName).dataType(type::class.java).objectType(TagObjectType.Property).hasChildren(true).build()
                    )
                    DatasetColumnTreeNode(this, info, colName, ds)
                }
            }
            else -> listOf()
        }
        return children.toMutableList()
    }

    override fun updateDescription() {
    }
}
