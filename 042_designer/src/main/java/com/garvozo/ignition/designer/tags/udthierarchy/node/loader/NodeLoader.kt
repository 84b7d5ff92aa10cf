package com.garvozo.ignition.designer.tags.udthierarchy.node.loader

import javax.swing.tree.TreeNode

/**
 * An interface for classes that know how to load UDT hierarchy nodes given some input of type [I].
 */
internal fun interface NodeLoader<I, T : TreeNode> {

    /**
     * Loads the children of [parent]. Errors while loading are expected to be returned in the returned [Result].
     * @throws CancellationException if the loading operation is cancelled before it can be completed. This should *not* be included in the returned [Result]
     */
    suspend fun loadChildren(parent: T, input: I): Result<List<T>>
}
