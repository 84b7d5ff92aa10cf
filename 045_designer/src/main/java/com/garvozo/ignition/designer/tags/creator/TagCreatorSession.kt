package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.TagCreatorUtil
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.config.BoundPropertySetDiff
import com.garvozo.ignition.common.gui.progress.TaskProgressListener
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfigurationModel
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TreeTablePanel
import com.garvozo.ignition.designer.tags.suspend
import com.garvozo.ignition.designer.tags.tree.RootStagingNode
import com.garvozo.ignition.designer.tags.tree.StagingTree
import com.garvozo.ignition.designer.tags.tree.node.EmptyRootNode
import com.garvozo.ignition.designer.tags.tree.node.StagingSource
import com.garvozo.ignition.designer.tags.tree.node.TagConfigResult
import com.garvozo.ignition.designer.tags.tree.node.ignoreUdt
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn

/**
 * Client-side interface for manipulating a staged set of changes, and forwarding changes
 * to the server to apply.
 */
class TagCreatorSession(
    val scope: CoroutineScope,
    val context: DesignerContext,
    val selectedPanel: TreeTablePanel?,
    val provider: String,
    info: TagCreatorUtil.SessionInfo,
) {
    /**
     * No replay buffer, so only collectors already subscribed when modifyStaging emits see each
     * update; a late collector waits for the next modification.
     */
    internal val _stagedDetails: MutableSharedFlow<TagCreatorUtil.StagedDetails> = MutableSharedFlow()

    val stagedDetails: Flow<TagCreatorUtil.StagedDetails> = _stagedDetails

    // Emits only when the staged _types_ object has changed, so UDT trees only rebuild if needed
    val udtChange: Flow<Boolean> = _stagedDetails.map { it.updatedTypes }.filter { it }

    val key = info.key

    val tagCount = info.tagCount
    val udtCount = info.udtCount

    /**
     * Starts with false so subscribers have a value before any modification, and with a replay of
     * 1 and eager sharing, late subscribers get the latest flag at once.
     */
    val hasChanges: SharedFlow<Boolean> = _stagedDetails.map { it.hasChanges }.onStart {
        emit(false)
    }.shareIn(scope, SharingStarted.Eagerly, 1)

    /**
     * Short-hand for directly browsing the server side tag creator session.
     */
    suspend fun browse(path: TagPath, single: Boolean): Results<NodeDescription> {
        val queryResults = context.tagManager
            .creatorBrowse(provider, key, path, single)
            .suspend(60, TimeUnit.SECONDS)
        // On a result that is not good, an empty Results is returned rather than the bad result,
        // so callers see no children instead of an error.
        if (queryResults.resultQuality.isNotGood) {
            // The warning is logged on a separate coroutine after a 100 ms delay, so the browse
            // call returns without waiting on logging.
            scope.launch {
                delay(100)
                // TODO we probably want to alert this in some fashion to the user, rather than the Debug Log
                val s = BundleUtil.i18n(
                    "TagCreator.Browse.Warning.Message",
                    key,
                    queryResults.toString()
                )
                TagCreatorUtil.LOGGER.warn(s)
            }
            return Results()
        }
        return queryResults
    }

    /**
     * Each call sends a RetrieveForEdit modification to the server and waits up to 60 seconds for
     * the staged config.
     */
    suspend fun getConfig(path: TagPath): TagConfigResult {
        val req = TagCreatorUtil.Modify.RetrieveForEdit(path)

        val stagedConfig = context.tagManager
            .creatorModify(provider, key, req.toConfig())
            .suspend(60, TimeUnit.SECONDS)

        // Unlike modifyStaging, this result is not emitted, so reading a config for edit never
        // triggers hasChanges or udtChange.
        val stagedDetails = TagCreatorUtil.StagedDetails.create(stagedConfig)

        return TagConfigResult(
            BasicTagConfiguration(path, stagedDetails.config, true),
            stagedDetails.udtTypes
        )
    }

    /**
     * Request that the user is cherry-picking be applied to their selected tag,
     * and then saved in the staged tree.
     */
    suspend fun updateConfig(path: TagPath, config: BoundPropertySetDiff) {
        modifyStaging(TagCreatorUtil.Modify.Edit(path, config))
    }

    suspend fun addNode(config: TagConfiguration) {
        // Adding a node is sent as an Edit at the config's own path, the same request updateConfig
        // uses.
        modifyStaging(TagCreatorUtil.Modify.Edit(config.path, config.tagProperties))
    }

    suspend fun changePolicy(policy: CollisionPolicy) {
        modifyStaging(TagCreatorUtil.Modify.ChangeCollisionPolicy(policy))
    }

    suspend fun delete(nodes: List<StagingNode>) {
        val removedPaths = nodes.map { it.tagPath }.toList()
        // An empty selection sends no request, so no server round trip and no emission happen.
        if (removedPaths.isNotEmpty()) {
            modifyStaging(TagCreatorUtil.Modify.Delete(removedPaths))
        }
    }

    /**
     * The list is cast without checking elements; a non-TagPath element fails only where an
     * element is later used as a TagPath.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun move(paths: List<Any>, destination: TagPath) {
        modifyStaging(TagCreatorUtil.Modify.Move(paths as List<TagPath>, destination))
    }

    /**
     * Convenience method for sending, and updating the information as part of one step.
     */
    internal suspend fun modifyStaging(modify: TagCreatorUtil.Modify) {
        // Server round trip runs on the IO dispatcher; the emit happens there too, so collectors
        // of stagedDetails are suspended from this context.
        withContext(Dispatchers.IO) {
            val config = context.tagManager
                .creatorModify(provider, key, modify.toConfig())
                .suspend(60, TimeUnit.SECONDS)

            val stagedDetails = TagCreatorUtil.StagedDetails.create(config)

            // emit suspends until every current collector has taken the value, since the flow has
            // no buffer.
            _stagedDetails.emit(stagedDetails)
        }
    }

    /**
     * Creates the base staging tag tree where users can explore the tags they are currently creating.
     */
    fun createTagStagingTree(): StagingTree {
        val props = selectedPanel?.tree?.tagModel?.props
        val root = props?.let {
            // don't include udt when attempting to get the root staging node.
            RootStagingNode(
                this,
                it,
                NodeBrowseInfo(
                    props.path,
                    NodeDescription.newBuilder()
                        .name(props.name)
                        .objectType(TagObjectType.Provider)
                        .build()
                ),
                StagingSource(this).ignoreUdt()
            )
        }

        val title = BundleUtil.i18n("Objects.Tag")

        return createStagingTree(root, title, props)
    }

    private fun createStagingTree(
        root: RootStagingNode?,
        title: String,
        props: TagProviderProps?
    ): StagingTree {
        // With no selected panel, props is null and an EmptyRootNode stands in for the root.
        val model = StagedNodeTreeModel(root ?: EmptyRootNode(context), props, context)
        return StagingTree(context, model, title, props)
    }

    /**
     * Creates the _types_ staging tag tree - where users can explore the UDTs they are currently creating
     */
    fun createUdtStagingTree(): StagingTree {
        val props = selectedPanel?.tree?.tagModel?.props

        // we coerce our "realized" root path to look like the UDT folder.
        val root = props?.let {
            // The root's browse info points at the provider path plus "_types_" and is described
            // as a folder, and its source is not limited by ignoreUdt, unlike the tag tree.
            RootStagingNode(
                this,
                it,
                NodeBrowseInfo(
                    it.path.getChildPath("_types_"),
                    NodeDescription.newBuilder()
                        .name("_types_")
                        .subTypeId("_types_")
                        .objectType(TagObjectType.Folder)
                        .build()
                ),
                StagingSource(this)
            )
        }

        val title = BundleUtil.i18n("Objects.Definition")
        return createStagingTree(root, title, props)
    }

    /**
     * Sends SessionEnd for this key; commitStaging calls this before applying.
     */
    suspend fun close() {
        context.tagManager
            .creatorModify(provider, key, TagCreatorUtil.Modify.SessionEnd.toConfig())
            .suspend(60, TimeUnit.SECONDS)
    }

    fun commitStaging() {
        ClientProgressManager.getInstance().runTask(CommitTask())
    }

    inner class CommitTask : AsyncClientTask {
        override fun getTaskTitle(): String {
            return "Committing Changes"
        }

        /**
         * Cancelling is refused because the server calls in run cannot be stopped once runBlocking
         * has started.
         */
        override fun canCancel(): Boolean {
            return false
        }

        override fun run(progressListener: TaskProgressListener?) {
            val progressUpdater = TaskProgressUpdater(progressListener)
            progressUpdater.setIndeterminate(true)
            progressUpdater.setNote("Saving Tags...")

            // Blocks the progress task thread until the gateway has saved the staged tags; the
            // resulting staged details are emitted to the session's collectors.
            runBlocking(block = CommitStagingBlock(this@TagCreatorSession))
        }
    }
}
