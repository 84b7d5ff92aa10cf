/*
 * Builds a sorted tree of browse elements by recursively browsing the tag data source named by
 * source. Folders get their children fetched and expanded, and items that are not complete get
 * their details filled in. The whole tree is built during construction, waiting on each browse
 * request in turn. execute does nothing and initOpcItems returns null, so results are read from
 * elementTree or getElementTreeJson.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions

import com.garvozo.ignition.common.opc.BrowseElement
import com.garvozo.ignition.common.opc.BrowseElementTree
import com.garvozo.ignition.common.opc.elementTreeToJson
import com.garvozo.ignition.common.opc.isFolder
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.gateway.model.GatewayContext

class OpcElementTransfer(context: GatewayContext, val source: String, elements: List<BrowseElement>) : OpcItemImport(context, null, null, elements) {
    var elementTree: BrowseElementTree? = null

    // folders first, then by item name
    private val nodeSorter = compareByDescending<BrowseElementTree.Node> {
        it.isFolder()
    }.thenBy { it.element.itemName }

    init {
        initElements()
    }

    override fun execute(securityContext: SecurityContext?) {
    }

    override fun initOpcItems(): List<OpcItem>? {
        return null
    }

    private fun initElements() {
        initProgressListener()

        // If elements is null, no tree is built and elementTree stays null.
        elements?.map(BrowseElementTree::Node)
            ?.sortedWith(nodeSorter)?.let {
                val tree = BrowseElementTree(it)
                tree.children.forEach(::createChildNodes)
                elementTree = tree
            }
    }

    private fun createChildNodes(node: BrowseElementTree.Node) {
        // Once cancelled, later nodes return early with no children fetched and no count added.
        if (progListener.isCanceled) {
            return
        }

        if (node.isFolder()) {
            val children = fetchFolderChildren(node.element)
            if (children != null) {
                // Each child is expanded before its siblings are sorted, so the browse is
                // depth-first.
                node.children = children.map { e -> BrowseElementTree.Node(e).also(::createChildNodes) }
                    .sortedWith(nodeSorter)
            }
        } else if (!node.element.isComplete) {
            // No catch here, so a missing detail response aborts construction of the whole tree.
            fetchItemDetails(node.element)?.let { e ->
                node.element.fillInDetails(e)
                assert(node.element.isComplete)
                progListener.increment()
            } ?: throw Exception("No response received for details request on item ${node.element.itemName}")
        }

        totalCount++
        progListener.increment()
    }

    private fun fetchFolderChildren(element: BrowseElement): Collection<BrowseElement>? {
        return context.tagManager.browseTagDataSourcesAsync(source, element.createRequestElement(3),null).get().results
    }

    private fun fetchItemDetails(element: BrowseElement): BrowseElement? {
        return context.tagManager.browseTagDataSourcesAsync(source, element.createRequestElement(4), null).get().results?.run {
            // Only the first result is used; an empty or null result becomes null, which leads to
            // the exception in createChildNodes.
            if (isNotEmpty()) elementAt(0) else null
        }
    }

    fun getElementTreeJson(): String? {
        return elementTreeToJson(elementTree)
    }
}
