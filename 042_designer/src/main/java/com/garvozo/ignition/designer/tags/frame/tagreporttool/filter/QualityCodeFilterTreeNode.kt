/*
 * Builds a two-level checkbox tree for filtering by quality code: a root with no value, four
 * category nodes, and under each category every code its predicate accepts apart from the category
 * itself. toPaths and toCodes convert between code arrays and selection paths with the same rule.
 * A selected category stands for itself alone; otherwise the category's matching codes are listed.
 * Children are set only inside createRoot and only read afterwards.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool.filter

import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.designer.tags.frame.tagreporttool.TreeComboBoxPanel
import java.util.Collections
import java.util.Enumeration
import javax.swing.tree.TreeNode

private typealias Q = QualityCode

/**
 * Implementation of [TreeNode] that knows how to represent the tree of hierarchical selections available
 * for [QualityCode] values that are used to filter.
 */
class QualityCodeFilterTreeNode private constructor(
    private val parent: QualityCodeFilterTreeNode?,
    override val value: QualityCode?
) : TreeComboBoxPanel.CheckBoxTreeNode<Q> {

    companion object {
        /**
         * The order here fixes both the order of the category nodes and the order of the results
         * from toPaths and toCodes.
         */
        val RootNodes = arrayOf(Q.Good, Q.Bad, Q.Error, Q.Uncertain)

        /**
         * Maps each category to the predicate that decides which codes belong under it.
         */
        private val filters = mapOf(
            Q.Good to Q::isGood,
            Q.Bad to Q::isBad,
            Q.Error to Q::isError,
            Q.Uncertain to Q::isUncertain
        )

        fun createRoot(): QualityCodeFilterTreeNode =
            QualityCodeFilterTreeNode(null, null).apply {
                val values = Q.values()

                children = RootNodes.map {
                    QualityCodeFilterTreeNode(this, it).apply {
                        // The category is excluded so it never appears as its own child. A code
                        // accepted by two predicates appears under both categories.
                        children = values.filter { v -> v != it && filters[it]?.invoke(v) == true }
                            .map { v -> QualityCodeFilterTreeNode(this, v) }
                    }
                }
            }

        fun toPaths(codes: Array<Q>): Array<TreeComboBoxPanel.SelectionPath<out Q>> {
            val codeSet = codes.toSet()
            return RootNodes.flatMap { root ->
                if (codeSet.contains(root)) {
                    listOf(TreeComboBoxPanel.SelectionPath(root, arrayOf(root.codeName), true))
                } else {
                    // Without the category itself, each matching code becomes a two-element path
                    // of category name then code name, so a code matching two categories yields
                    // two paths.
                    codes.filter { code -> code != root && filters[root]?.invoke(code) == true }.map { code ->
                        TreeComboBoxPanel.SelectionPath(code, arrayOf(root.codeName, code.codeName))
                    }
                }
            }.toTypedArray()
        }

        fun toCodes(paths: Array<TreeComboBoxPanel.SelectionPath<out Q>>): Array<Q> {
            // Paths with a null item are dropped.
            val cleanCodes = paths.mapNotNull(TreeComboBoxPanel.SelectionPath<out Q>::item)
            val cleanCodeSet = cleanCodes.toSet()

            return RootNodes.flatMap { root ->
                if (cleanCodeSet.contains(root)) {
                    listOf(root)
                } else {
                    // Keeps only the codes under this category, in their incoming order; a fully
                    // selected category replaces them all.
                    cleanCodes.filter { code -> code != root && filters[root]?.invoke(code) == true }
                }
            }.toTypedArray()
        }

        private val Q.codeName: String
            get() = Q.getCodeName(this)
    }

    private var children = listOf<QualityCodeFilterTreeNode>()

    override fun getChildAt(childIndex: Int): TreeNode = children[childIndex]

    override fun getChildCount(): Int = children.size

    override fun getParent(): TreeNode? = parent

    override fun getIndex(node: TreeNode?): Int = children.indexOf(node)

    override fun getAllowsChildren(): Boolean = true

    override fun isLeaf(): Boolean = children.isEmpty()

    /**
     * Enumerates a copy of the list of children.
     */
    override fun children(): Enumeration<out TreeNode> = Collections.enumeration(children.toList())

    /**
     * The value-less root prints as "root".
     */
    override fun toString(): String = value?.let(Q::getCodeName) ?: "root"
}
