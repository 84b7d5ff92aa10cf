/*
 * Gives a Swing tree node whose children load in a coroutine, with a spinner or error child
 * standing in while loading or after a failure. activate launches loadAndSetChildren, which runs
 * loadChildren on the IO dispatcher, swaps in a Loaded or Error state, notifies the callback, then
 * calls onLoaded. Every TreeNode query reads the visible list of the current state, which
 * applyFilter derives from the original list using the stored filter and sort. loadingMutex orders
 * activate, deactivate and waitOnLoad around the loading job, while stateMutex orders state
 * replacement against filter and sort changes.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node

import com.garvozo.ignition.designer.tags.udthierarchy.node.SuspendingTreeNode.ActivationStrategy.Default
import com.garvozo.ignition.designer.tags.udthierarchy.node.SuspendingTreeNode.ActivationStrategy.SkipLoading
import com.garvozo.ignition.designer.tags.udthierarchy.node.SuspendingTreeNode.State.Error
import com.garvozo.ignition.designer.tags.udthierarchy.node.SuspendingTreeNode.State.Loaded
import com.garvozo.ignition.designer.tags.udthierarchy.node.SuspendingTreeNode.State.Loading
import com.garvozo.ignition.designer.tags.udthierarchy.node.SuspendingTreeNode.State.NotLoading
import java.util.Collections
import java.util.Comparator
import java.util.Enumeration
import javax.swing.tree.TreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Subclasses supply loadChildren; parent is only handed back by getParent.
 */
internal abstract class SuspendingTreeNode(private val parent: TreeNode?) : TreeNode {

    private val loadingMutex = Mutex() // Use to ensure Loading and activate/deactivate coroutines are serial
    private val stateMutex = Mutex() // Use to ensure loading+applying changes + filtering are serial

    /**
     * SkipLoading only skips setLoading, so no spinner child or notification appears, but the load
     * is still launched.
     */
    var activationStrategy: ActivationStrategy = Default

    /**
     * Read without a lock by the TreeNode methods, so the tree sees whichever state was last
     * assigned.
     */
    var state: State = NotLoading
        private set

    abstract suspend fun loadChildren(): Result<List<TreeNode>>

    open fun createLoadingNode(): SuspendingTreeNode {
        return LoadingSuspendingTreeNode(this)
    }

    open fun createErrorNode(throwable: Throwable): SuspendingTreeNode {
        return ErrorSuspendingTreeNode(this, throwable)
    }

    private var filter: ((TreeNode) -> Boolean)? = null
    private var sort: Comparator<TreeNode>? = null
    private var loadingJob: Job? = null

    /**
     * Loading with a null job arises after deactivate cancelled a load midway, so the next
     * activate restarts it.
     */
    open suspend fun activate(scope: CoroutineScope, callback: TreeChange.Callback) {
        loadingMutex.withLock {
            stateMutex.withLock {
                // Loaded and Loading states skip activation, so repeated calls never start a
                // second load; a fresh, failed or interrupted node loads.
                if (state is NotLoading || state is Error || (state is Loading && loadingJob == null)) {
                    // Not loading or previous load failed
                    if (activationStrategy != SkipLoading) {
                        // Set state to loading and notify callback
                        setLoading(scope, callback)
                    }

                    // do loading
                    loadingJob = scope.launch {
                        // The job is launched and the locks are released at once, so activate
                        // returns before the children arrive.
                        loadAndSetChildren(scope, callback)
                    }
                }
            }
        }
    }

    // Waits on loading coroutine to finish,
    // approximate point that the state has been updated
    suspend fun waitOnLoad(): State {
        // The job is read under the lock but joined outside it, so deactivate can still take the
        // lock while this waits; with no job the join is skipped.
        loadingMutex.withLock {
            loadingJob
        }?.join()
        return stateMutex.withLock {
            state
        }
    }

    open suspend fun deactivate() {
        loadingMutex.withLock {
            loadingJob?.cancelAndJoin()
            loadingJob = null
            // The spinner node is itself a SuspendingTreeNode, so its own loading is stopped too.
            stateMutex.withLock { (state as? Loading)?.node?.deactivate() }
        }
    }

    private suspend fun setLoading(scope: CoroutineScope, callback: TreeChange.Callback) {
        // From NotLoading there are zero children, so the spinner is inserted at index 0;
        // otherwise the existing slot 0 is reported changed.
        val change = if (state is NotLoading) { // Show spinner
            TreeChange.NodesInserted(this, intArrayOf(0))
        } else { // Show already loaded children or previous load error and spinner over it
            TreeChange.NodesChanged(this, intArrayOf(0))
        }

        val loadingNode = createLoadingNode()

        // State is set before notifying so the tree, when it re-reads the children, finds the
        // spinner.
        state = Loading(loadingNode)

        callback.notify(change)

        loadingNode.activate(scope, callback)
    }

    private suspend fun loadAndSetChildren(scope: CoroutineScope, callback: TreeChange.Callback) {
        // Load children in the background, then set real state
        val load = withContext(Dispatchers.IO) {
            loadChildren()
        }
        val error = load.exceptionOrNull()

        var replaceNode = false
        val newState = stateMutex.withLock {
            // Deactivate and clear any nodes
            state.original.filterIsInstance<SuspendingTreeNode>().forEach { it.deactivate() }

            // With the Default strategy, Loading has one visible child, so an error replaces it
            // via NodesChanged; with SkipLoading from NotLoading there are zero, so the error node
            // is inserted.
            replaceNode = state.visible.size == 1

            state = if (error == null) {
                load.getOrThrow().let {
                    // first is taken from the unfiltered list; visible comes from the current
                    // filter and sort.
                    Loaded(it.firstOrNull(), it, applyFilter(it))
                }
            } else {
                Error(createErrorNode(error))
            }
            state
        }

        if (load.isSuccess) {
            // The child count can differ from before, so the whole structure is reported changed.
            callback.notify(TreeChange.NodeStructureChanged(this))
        } else {
            if (replaceNode) {
                callback.notify(TreeChange.NodesChanged(this, intArrayOf(0)))
            } else {
                callback.notify(TreeChange.NodesInserted(this, intArrayOf(0)))
            }
        }

        // Receives the state captured inside the lock, not a later re-read.
        onLoaded(scope, newState, callback)
    }

    /**
     * Hook after each load; does nothing unless overridden.
     */
    open suspend fun onLoaded(scope: CoroutineScope, state: State, callback: TreeChange.Callback) {

    }

    suspend fun setFilter(filter: (TreeNode) -> Boolean, onApplied: suspend (internalNode: State, newNode: State) -> Unit) {
        sortOrFilterChange({ this.filter = filter }, onApplied)
    }

    suspend fun setSort(sort: Comparator<TreeNode>, onApplied: suspend (internalNode: State, newNode: State) -> Unit) {
        sortOrFilterChange({ this.sort = sort }, onApplied)
    }

    /**
     * Only a Loaded state is recomputed now; in other states the stored filter or sort takes
     * effect at the next load, and onApplied gets the same state twice. onApplied runs while
     * stateMutex is held.
     */
    private suspend fun sortOrFilterChange(doSet: () -> Unit, onApplied: suspend (internalNode: State, newNode: State) -> Unit) {
        stateMutex.withLock {
            doSet()
            val original = state
            if (original is Loaded) {
                state = Loaded(original.first, original.original, applyFilter(original.original))
            }
            val new = state
            onApplied(original, new)
        }
    }

    /**
     * Resetting to NotLoading and reporting a structure change clears the children first, so
     * activate then inserts a fresh spinner.
     */
    suspend fun reload(scope: CoroutineScope, callback: TreeChange.Callback) {
        deactivate()
        stateMutex.withLock {
            state = NotLoading
            callback.notify(TreeChange.NodeStructureChanged(this))
        }
        activate(scope, callback)
    }

    /**
     * The filter runs before the sort; with neither set the same list is returned.
     */
    private fun applyFilter(data: List<TreeNode>): List<TreeNode> {
        val filter = this.filter
        val sort = this.sort
        return if (filter != null && sort != null) {
            data.filter(filter).sortedWith(sort)
        } else if (filter != null) {
            data.filter(filter)
        } else if (sort != null) {
            data.sortedWith(sort)
        } else {
            data
        }
    }

    // Helpers
    fun getChild(filter: (TreeNode) -> Boolean) = state.original.firstOrNull(filter)

    // TreeNode

    override fun getChildAt(childIndex: Int) = state.visible[childIndex]

    override fun getChildCount() = state.visible.size

    override fun getParent() = parent

    override fun getIndex(node: TreeNode?) = state.visible.indexOf(node)

    /**
     * Nodes not yet Loaded report non-leaf, so the tree offers to expand them before any children
     * exist.
     */
    override fun isLeaf() = state is Loaded && state.visible.isEmpty()

    override fun children(): Enumeration<out TreeNode> = Collections.enumeration(state.visible)

    /**
     * original holds every child; visible is what the tree shows and defaults to the same list.
     */
    sealed class State(val original: List<TreeNode>, val visible: List<TreeNode> = original) {
        object NotLoading : State(emptyList())

        data class Loading(val node: SuspendingTreeNode) : State(node.let(::listOf))

        class Error(val node: TreeNode) : State(node.let(::listOf))

        class Loaded(val first: TreeNode?, original: List<TreeNode>, visible: List<TreeNode>) : State(original, visible)
    }

    sealed class ActivationStrategy {
        object Default : ActivationStrategy()
        object SkipLoading : ActivationStrategy()
    }
}
