package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.codahale.metrics.MetricRegistry
import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.SystemProps
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.tags.config.storage.ProviderTagStorageManager
import com.garvozo.ignition.gateway.tags.config.storage.migration.DependencyTree
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.RecursiveTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.measureTimedValue

/**
 * Loads TagConfiguration resources and passes them to the provided storage listener. Tag configurations may be
 * loaded *asynchronously* if the storage listener allows parallel loading.
 *
 * Asynchronous loading uses a [DependencyTree] to determine the order in which configs are loaded in parallel: a
 * config is only loaded once the configs it depends on (its parent, or the UDT definition it references) have been
 * loaded. Non-complex tags are loaded first, complex tags (UDTs/UDT instances) afterwards.
 */
class TagConfigLoader(
    private val storageListener: ProviderTagStorageManager.TagStorageListener,
    private val metrics: MetricRegistry,
    parentLogger: LoggerEx,
    private val createChild: (parent: TagConfiguration, overrides: TagConfiguration) -> TagConfiguration,
    private val createFolder: (path: TagConfiguration) -> TagConfiguration,
) {
    private val logger: LoggerEx = parentLogger.createSubLogger(javaClass)

    private val nonComplexTree: DependencyTree<StringPath, TagConfiguration> =
        DependencyTree(NonComplexConfigPathKey)
    private val udtTree: DependencyTree<String, DependencyNode<TagConfiguration>> =
        DependencyTree(UdtNodeTypePathKey)

    /** Used for naming threads in our [workPool]. */
    private val workerIndex = AtomicInteger(0)

    /** Indicates the desired parallelism of the work pool, will be capped to a minimum value of 1. */
    private val threadPoolParallelism = poolParallelism

    /**
     * Parallel loading needs both the listener's consent and more than one thread. Otherwise
     * everything loads on the calling thread.
     */
    private val useAsync: Boolean = storageListener.allowParallelLoad() && threadPoolParallelism > 1

    /** Work pool used for parallel loading. */
    private val workPool: ForkJoinPool by lazy {
        // asyncMode true gives FIFO ordering for forked tasks that are never joined. Worker
        // threads are named tag-loader-worker-0, -1 and so on.
        ForkJoinPool(
            threadPoolParallelism,
            { pool ->
                ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool)
                    .apply { name = "tag-loader-worker-${workerIndex.getAndIncrement()}" }
            },
            null,
            true,
        )
    }

    fun process(
        typeConfigs: List<TagConfiguration>,
        tagConfigs: List<TagConfiguration>,
    ): List<QualityCode> {
        logger.debugf(
            "Processing %d types and %d tags: async=%s, parallelism=%d",
            typeConfigs.size,
            tagConfigs.size,
            useAsync,
            threadPoolParallelism,
        )
        // Types are processed before tags, so both trees are fully built before any asynchronous
        // loading begins.
        processTypes(typeConfigs)
        // In the synchronous path, non-complex tags reach the listener right here, in list order,
        // while complex tags wait in udtTree.
        processTags(tagConfigs)

        val codes = when (useAsync) {
            // Non-complex tags finish before any UDT is loaded. This is because the first invoke
            // blocks until its entire tree is done.
            true -> loadNonComplexAsync() + loadComplexAsync()
            false -> {
                metrics.timer("outputTypes").time {
                    processDependencies(udtTree.roots)
                }
                emptyList<QualityCode>()
            }
        }
        metrics.meter("stealCount").mark(workPool.stealCount)
        // The pool is shut down only in the async path, so each loader is meant to call process
        // only once.
        if (useAsync) workPool.shutdown()
        return codes
    }

    private fun processTypes(typeConfigs: List<TagConfiguration>) {
        // break each type config down into process-able dependencies
        metrics.timer("processTypes").time {
            typeConfigs.forEach { processConfig(it, true) }
        }
    }

    private fun processTags(tagConfigs: List<TagConfiguration>) {
        metrics.timer("processTags").time {
            tagConfigs.forEach { processConfig(it, false) }
        }
    }

    private fun loadNonComplexAsync(): List<QualityCode> {
        // start processing from the roots of non-complex tree (tags without parents)
        val (tagResults, duration) = measureTimedValue {
            workPool.invoke(
                ProcessNonComplexAction(nonComplexTree, storageListener, nonComplexTree.roots),
            )
        }.also {
            logger.debugf("Processed non-complex tags in %sms", it.duration.inWholeMilliseconds)
        }
        metrics.timer("outputTags").update(duration.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        return tagResults
    }

    /**
     * Only roots whose dependencies are already satisfied start the run. The others are reached
     * later through their dependencies.
     */
    private fun loadComplexAsync(): List<QualityCode> {
        // start processing from the roots of the UDT tree that have no pending dependencies
        val (udtResults, duration) = measureTimedValue {
            workPool.invoke(
                udtTree.roots.filter { it.shouldProcess(udtTree) }.let { roots ->
                    ProcessUDTAction(udtTree, storageListener, roots)
                },
            )
        }.also {
            logger.debugf("Processed UDTs in %sms", it.duration.inWholeMilliseconds)
        }
        metrics.timer("outputTypes").update(duration.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        return udtResults
    }

    private fun processConfig(config: TagConfiguration, isType: Boolean) {
        // add complex tags and, when loading asynchronously, other tags to their dependency tree
        if (config.type.isComplexTag) {
            addUdtDependencies(config, isType)
        } else if (useAsync) {
            createParentDependency(config)
        } else {
            // if we're not processing asynchronously, immediately handle non-complex tags
            storageListener.onInitialLoad(config)
        }
    }

    private fun addUdtDependencies(config: TagConfiguration, isUdtDef: Boolean) {
        // Keys are lowercased partial paths, so a definition matches a type id reference that
        // differs only in case.
        val root = udtTree.addRoot(DependencyNode(config.path.toStringPartial().lowercase(), config))
        // Setting the config here also covers the case where addRoot returns a node that already
        // has a null config, such as one first created as a type id placeholder.
        root.config = config
        addUdtDependency(root, config, true, isUdtDef)
    }

    private fun addUdtDependency(
        root: DependencyNode<TagConfiguration>,
        config: TagConfiguration,
        isRoot: Boolean,
        inUdtDef: Boolean,
    ) {
        if (config.type.isComplexTag) {
            // depend on the UDT definition named by the type id; without one, a root config stays a root
            config[WellKnownTagProps.TypeId]?.takeUnless { it.isBlank() }?.also { typeId ->
                udtTree.addDependency(
                    root,
                    DependencyNode(
                        TagPathParser.parseSafe(typeId)?.let(TagConstants::makeTypePath)?.toStringPartial()?.lowercase()
                            ?: typeId.lowercase(),
                        null,
                    ),
                )
            } ?: if (isRoot) udtTree.addRoot(root) else null
        }
        // Children are walked only inside UDT definitions. Each child is merged with its parent
        // through createChild, and its type id dependencies attach to the same root.
        if (inUdtDef) {
            config.children.forEach { overrides ->
                addUdtDependency(root, createChild(config, overrides), false, true)
            }
        }
    }

    private fun createParentDependency(config: TagConfiguration) {
        // derive parent path
        val parentPath = (config as? ResourceTagConfiguration)?.resourcePath?.parentPath
            ?: StringPath.from(config.path.parentPath)
        // an unknown parent makes the config a root, otherwise it depends on its parent folder
        when (nonComplexTree.getValue(parentPath)) {
            // The parent is looked up only among configs added earlier. A child that comes before
            // its parent in the list therefore becomes a root.
            null -> nonComplexTree.addRoot(config)
            else -> nonComplexTree.addDependency(config, parentPath) { createFolder(config) }
        }
    }

    private fun processDependencies(nodes: List<DependencyNode<TagConfiguration>>) {
        // This is the synchronous counterpart of ProcessUDTAction. A node is loaded only on the
        // check that finds all its dependencies done, and then its dependants are walked
        // depth-first.
        nodes.filter { it.shouldProcess(udtTree) }.forEach { root ->
            root.config?.let(storageListener::onInitialLoad)
            processDependencies(udtTree.getDependants(root))
        }
    }

    /**
     * A UDT entry in the dependency tree, keyed by its lowercased type path.
     */
    internal data class DependencyNode<Config : TagConfiguration>(
        val typePath: String,
        var config: Config?,
    ) {
        /** Counts how often this node has been checked for processing by one of its processed dependencies. */
        private val processCount = AtomicInteger(0)

        /** The number of dependencies, used in lazy initialization during [shouldProcess]. */
        @Volatile
        private var dependencyCount: Int? = null

        fun shouldProcess(tree: DependencyTree<String, DependencyNode<Config>>): Boolean {
            // The dependency count is read from the tree only on the first check and cached after
            // that. The tree must already be complete when processing starts.
            dependencyCount = dependencyCount ?: tree.getDependencies(this).size

            val processCount = processCount.incrementAndGet()
            // A node becomes ready when the number of checks equals its dependency count. Each
            // processed dependency checks it once, so the call made by its last dependency returns
            // true. With 3 dependencies, the third call returns true and the first two return
            // false. A node with no dependencies is ready on its first check.
            return dependencyCount == 0 || dependencyCount == processCount
        }
    }

    /**
     * Processes [nodes] from the [tree] of non-complex tags. Passes each processed tag to the [storageListener], then
     * processes the dependants of each node as subtasks, collating the results of all [storageListener] calls.
     */
    private data class ProcessNonComplexAction(
        val tree: DependencyTree<StringPath, TagConfiguration>,
        val storageListener: ProviderTagStorageManager.TagStorageListener,
        val nodes: List<TagConfiguration>,
    ) : RecursiveTask<List<QualityCode>>() {
        override fun compute(): List<QualityCode> {
            // collate our results
            val res = nodes.map { storageListener.onInitialLoad(it) }.flatten()
            val subtasks = nodes.mapNotNull { n ->
                tree.getDependants(n).takeIf { it.isNotEmpty() }?.let { dependants ->
                    ProcessNonComplexAction(tree, storageListener, dependants)
                }
            }
            // join the subtask results to our own
            return res + invokeAll(subtasks).flatMap { it.join() }
        }
    }

    /**
     * Loads [nodes] into the storage provided by [storageListener], and maintains the proper dependency chain in the
     * [tree]. Since multiple UDT instances may depend on the same definition, a dependant is only processed once all
     * of its dependencies have been processed.
     */
    private data class ProcessUDTAction(
        val tree: DependencyTree<String, DependencyNode<TagConfiguration>>,
        val storageListener: ProviderTagStorageManager.TagStorageListener,
        val nodes: List<DependencyNode<TagConfiguration>>,
    ) : RecursiveTask<List<QualityCode>>() {
        override fun compute(): List<QualityCode> = when {
            // Lists longer than COMPLEX_FORK_NODE_COUNT are only split, never loaded here. Only
            // batches of at most 2 nodes call the listener.
            nodes.size > COMPLEX_FORK_NODE_COUNT -> {
                // too many nodes for one task, split into subtasks
                invokeAll(createSubtasks(nodes)).flatMap { res -> res.join() }
            }
            else -> {
                // process and find its dependants
                val res = nodes.mapNotNull { it.config }
                    .map(storageListener::onInitialLoad)
                    .flatten()

                // check their dependencies for readiness to process
                val ready = nodes.flatMap { tree.getDependants(it) }
                    .filter { it.shouldProcess(tree) }

                // fork subtasks for the dependants that are ready
                res + invokeAll(createSubtasks(ready)).flatMap { it.join() }
            }
        }

        private fun createSubtasks(
            nodes: List<DependencyNode<TagConfiguration>>,
        ): List<ProcessUDTAction> =
            nodes.windowed(COMPLEX_FORK_NODE_COUNT, COMPLEX_FORK_NODE_COUNT, true)
                .map { ProcessUDTAction(tree, storageListener, it) }
    }

    companion object {
        private const val COMPLEX_FORK_NODE_COUNT = 2

        private val poolParallelism: Int
            get() {
                // The system property overrides the common pool's parallelism.
                val count = SystemProps.TAG_LOADER_THREAD_POOL_SIZE.valueOrNull ?: ForkJoinPool.getCommonPoolParallelism()
                // A configured size of zero or less is raised to 1, which also turns off async
                // loading.
                return maxOf(1, count)
            }

        @JvmStatic
        fun tagConfig(
            storageListener: ProviderTagStorageManager.TagStorageListener,
            metrics: MetricRegistry,
            logger: LoggerEx,
        ): TagConfigLoader =
            TagConfigLoader(
                storageListener,
                metrics,
                logger,
                CreateChildFromOverrides,
                CreateParentFolder,
            )
    }
}
