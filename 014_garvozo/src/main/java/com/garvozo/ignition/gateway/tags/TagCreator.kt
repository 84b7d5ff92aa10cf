/*
 * Every request first drops idle sessions, then finds its session by key. Session work is run
 * either on the provider's creator queue through submitCreatorTask or on this class's single
 * daemon thread, and is guarded by a lock on the Session object. A session keeps a
 * case-insensitive tree of StagedNodes whose paths match provider paths, and placeholder nodes
 * stand for existing provider folders. After each change, details() counts the staged nodes and
 * asks the provider which paths already exist to report collisions. shutdown() clears the running
 * flag so that later calls return fixed "not running" answers.
 */
package com.garvozo.ignition.gateway.tags

import com.garvozo.ignition.common.TagCreatorUtil
import com.garvozo.ignition.common.TagCreatorUtil.Attributes
import com.garvozo.ignition.common.TagCreatorUtil.Modify
import com.garvozo.ignition.common.TagCreatorUtil.SessionInfo
import com.garvozo.ignition.common.TagCreatorUtil.StagedDetails
import com.garvozo.ignition.common.browsing.BrowseFilter
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.config.PropertySetDiff
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.tags.importexport.TagImporterFactory
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

/**
 * Server side of the tag creator: holds the staging sessions of one provider.
 *
 * A session stages tags taken from a [Source] (an import file, or OPC browse results) in a tree
 * that shadows the provider's own tree. Browsing a session merges the provider's nodes with the
 * staged ones, and [Modify.Commit] saves the staged tags to the provider with the session's
 * collision policy.
 */
class TagCreator(private val provider: TagProviderImpl, private val context: GatewayContext) {

    /**
     * Where the tags of a session come from.
     */
    interface Source {
        /**
         * Describes a new session with the given key.
         */
        fun createSessionData(key: String): SessionInfo

        /**
         * Whether the modification has to run on the provider's execution queue. Work that
         * reaches outside the provider (like reading OPC servers) should not block it.
         */
        fun useProviderExecutionQueue(modify: Modify): Boolean

        /**
         * Builds the configuration to stage for one item of a [Modify.Move].
         */
        fun getConfigForStaging(path: Any?): TagConfiguration
    }

    /**
     * Keys are the keys that Source.createSessionData returns. An entry is removed by SessionEnd,
     * by the idle purge or by shutdown.
     */
    private val sessions = ConcurrentHashMap<String, Session>()

    /**
     * Runs the work that must stay off the provider queue: decoding import files and reading
     * source items for moves. As a daemon thread, it doesn't keep the JVM alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tag-creator-${provider.name}").apply { isDaemon = true }
    }

    /**
     * Volatile so a shutdown on one thread is seen by request threads, which check it in run()
     * before each submission.
     */
    @Volatile
    private var running = true

    /**
     * Applies a [Modify] (in [TagCreatorUtil.Modify.toConfig] form) to the session with the given
     * key. Creating a session answers a [SessionInfo] config; everything else answers a
     * [StagedDetails] config.
     */
    fun modify(sessionKey: String?, changes: PropertySet, securityContext: SecurityContext): CompletableFuture<PropertySet> {
        // Expiry only happens here and in browse, so an idle session lingers until the next
        // request reaches this creator.
        purgeIdleSessions()
        // An unparseable request is the one case that yields a failed future. Every later failure
        // is reported as a quality code inside a normal result.
        val modify = try {
            Modify.create(changes)
        } catch (e: Exception) {
            return CompletableFuture.failedFuture(e)
        }

        // An import session is decoded on the creator thread. An OPC session is created right here
        // on the calling thread, with no running check.
        return when (modify) {
            is Modify.CreateImportSession -> run(false, SessionInfo.error(NOT_RUNNING).toConfig()) {
                createImportSession(modify)
            }

            is Modify.CreateOpcSession -> CompletableFuture.completedFuture(
                createSession(OpcImportSource(context, provider)).toConfig()
            )

            else -> {
                // A missing key, an unknown key and an expired key all give the same answer: a
                // completed StagedDetails carrying Bad_NotFound.
                val session = sessionKey?.let { sessions[it] }
                    ?: return CompletableFuture.completedFuture(
                        StagedDetails(quality = listOf(noSession(sessionKey))).toConfig()
                    )
                // Touched before the work is queued, so a long queue wait doesn't let the purge
                // drop the session.
                session.touch()
                val notRunning: PropertySet = StagedDetails(quality = listOf(NOT_RUNNING)).toConfig()
                // Session state is only touched on the provider's queue. When the source asks not
                // to block that queue (reading an OPC server), the items of a move are read from
                // the source on the creator's own thread first.
                val prepared: CompletableFuture<Map<Any, TagConfiguration>> =
                    if (modify is Modify.Move && !session.source.useProviderExecutionQueue(modify)) {
                        // The source read happens on the creator thread. The resulting map is
                        // handed to apply, which then skips reading those items on the provider
                        // queue.
                        run(false, emptyMap()) { session.readSourceItems(modify.from) }
                    } else {
                        // An empty map makes apply read every item from the source itself, on the
                        // provider queue.
                        CompletableFuture.completedFuture(emptyMap())
                    }
                // The apply step only starts once the read step is done. The exceptionally stage
                // turns an exception from the read step into an Error_Exception quality rather
                // than a failed future.
                prepared.thenCompose { items ->
                    run(true, notRunning) {
                        try {
                            // The lock stops a browse and a modification, or two modifications,
                            // from changing the same session tree at the same time.
                            synchronized(session) {
                                session.apply(modify, items, securityContext).toConfig()
                            }
                        } catch (e: Exception) {
                            // Logged only at debug level. The caller sees the message as an
                            // Error_Exception quality in the result.
                            TagCreatorUtil.LOGGER.debug("Error applying tag creator modification '${modify.type}'.", e)
                            StagedDetails(quality = listOf(QualityCode.Error_Exception.derive(e.message))).toConfig()
                        }
                    }
                }.exceptionally { e ->
                    StagedDetails(quality = listOf(QualityCode.Error_Exception.derive(e.message))).toConfig()
                }
            }
        }
    }

    /**
     * Browses the session with the given key. Paths under the provider browse the staged tree
     * merged with the provider; any other source browses the session's import source.
     */
    fun browse(sessionKey: String?, path: TagPath, single: Boolean, securityContext: SecurityContext): CompletableFuture<Results<NodeDescription>> {
        // Same lookup, touch and missing-session answer as in modify(), but the answer here is a
        // Results carrying Bad_NotFound.
        purgeIdleSessions()
        val session = sessionKey?.let { sessions[it] }
            ?: return CompletableFuture.completedFuture(Results(noSession(sessionKey)))
        session.touch()
        // Browsing always runs on the provider queue under the session lock, because it reads both
        // the staged tree and the provider.
        return run(true, Results(NOT_RUNNING)) {
            try {
                synchronized(session) {
                    session.browse(path, single, securityContext)
                }
            } catch (e: Exception) {
                TagCreatorUtil.LOGGER.debug("Error browsing tag creator session '$sessionKey'.", e)
                Results(QualityCode.Error_Exception.derive(e.message))
            }
        }
    }

    /**
     * Drops every session and stops the creator's own thread.
     */
    fun shutdown() {
        // The flag is cleared first, so calls that arrive while the sessions are being cleared
        // already get the not-running answer. shutdownNow interrupts any creator task that is
        // running.
        running = false
        sessions.clear()
        executor.shutdownNow()
    }

    /**
     * Has three outcomes: the fallback value when stopped, the provider's creator queue with the
     * same fallback passed through, or this class's own thread.
     */
    private fun <T> run(onProviderQueue: Boolean, whenNotRunning: T, task: () -> T): CompletableFuture<T> {
        if (!running) {
            return CompletableFuture.completedFuture(whenNotRunning)
        }
        if (onProviderQueue) {
            // The Supplier wrapper adapts the Kotlin lambda to the Java functional interface that
            // submitCreatorTask takes.
            return provider.submitCreatorTask(Supplier { task() }, whenNotRunning)
        }
        return try {
            CompletableFuture.supplyAsync({ task() }, executor)
        } catch (e: RejectedExecutionException) {
            // Covers the gap between the running check and the executor being shut down: a
            // rejected submission answers the fallback value.
            CompletableFuture.completedFuture(whenNotRunning)
        }
    }

    /**
     * TagImporterFactory returns null for a file type it can't handle, which becomes a
     * Bad_Unsupported error session rather than an exception.
     */
    private fun createImportSession(modify: Modify.CreateImportSession): PropertySet {
        val decoder = TagImporterFactory.createFor(modify.fileType)
            ?: return SessionInfo.error(
                QualityCode.Bad_Unsupported.derive("Unsupported import format '${modify.fileType}'")
            ).toConfig()

        return try {
            // The file is decoded relative to an empty root path. Every decoded configuration goes
            // into one FileImportSource.
            val configs = decoder.decodeData(modify.fileText, BasicTagPath(""), null)
            createSession(FileImportSource(configs)).toConfig()
        } catch (e: Exception) {
            // A decode failure is logged as a warning and returned as a SessionInfo error, so no
            // session is stored.
            TagCreatorUtil.LOGGER.warn("Unable to read tag import for the tag creator.", e)
            SessionInfo.error(QualityCode.Error_Exception.derive(e.message)).toConfig()
        }
    }

    /**
     * The source may answer with an error, and then nothing is registered. The session is stored
     * under the key that the source returns in info.
     */
    private fun createSession(source: Source): SessionInfo {
        val key = UUID.randomUUID().toString()
        val info = source.createSessionData(key)
        if (info.error == null) {
            sessions[info.key] = Session(info.key, source)
        }
        return info
    }

    private fun purgeIdleSessions() {
        // With the 30-minute timeout, a session last touched 31 minutes before a request is
        // removed during that request.
        val cutoff = System.currentTimeMillis() - SESSION_TIMEOUT_MS
        sessions.values.removeIf { it.lastAccess < cutoff }
    }

    private fun noSession(key: String?): QualityCode =
        QualityCode.Bad_NotFound.derive("No tag creator session '$key' for provider '${provider.name}'")

    /**
     * One node of a session's staged tree. Placeholders stand for folders of the provider that
     * only hold staged tags; they are not saved themselves.
     */
    private class StagedNode(
        var name: String,
        val props: BoundPropertySet,
        var placeholder: Boolean
    ) {
        // Keys ignore case, so "Pump" and "pump" name the same child, and adding one replaces the
        // other. Iteration is in case-insensitive sorted order, which sets the order of browse
        // results and of committed configurations.
        val children: MutableMap<String, StagedNode> = TreeMap(String.CASE_INSENSITIVE_ORDER)

        // An explicit TagType always wins. Without one, a node with no children is an AtomicTag
        // and a node with children is a Folder.
        val type: TagObjectType
            get() = props.getOrElse(WellKnownTagProps.TagType, null)
                ?: if (children.isEmpty()) TagObjectType.AtomicTag else TagObjectType.Folder

        // Replaces any existing child whose name matches case-insensitively.
        fun add(child: StagedNode) {
            children[child.name] = child
        }

        /**
         * Whether this node or anything below it is a real staged change.
         */
        fun hasStaged(): Boolean = !placeholder || children.values.any { it.hasStaged() }

        // overwrites is true when the provider already has a node of that name. Placeholders get
        // neither the Staged nor the Overwritten attribute. subTypeId is the ValueSource, or empty
        // when none is set.
        fun toDescription(overwrites: Boolean): NodeDescription {
            val builder = NodeDescription.newBuilder()
                .name(name)
                .hasChildren(children.isNotEmpty())
                .objectType(type)
                .subTypeId(props.getOrElse(WellKnownTagProps.ValueSource, null) ?: "")
            if (!placeholder) {
                builder.attributes(Attributes.Staged)
                if (overwrites) {
                    builder.attributes(Attributes.Overwritten)
                }
            }
            return builder.build()
        }

        /**
         * The configuration to save, with the given absolute path and all children.
         */
        fun toConfig(path: TagPath): TagConfiguration {
            // The properties are copied into a new set. Name is set from the node's current name,
            // so a rename done in edit() shows up in the saved configuration.
            val config = BasicTagConfiguration.createNew(path, BasicBoundPropertySet(props))
            config.set(WellKnownTagProps.Name, name)
            children.values.forEach { config.addChild(it.toConfig(path.getChildPath(it.name))) }
            return config
        }

        companion object {
            /**
             * The name override applies only to this node, and children keep their own config
             * names. TagType falls back to config.type so that later type checks see the type even
             * when the properties lack it.
             */
            fun from(config: TagConfiguration, name: String? = null): StagedNode {
                val node = StagedNode(
                    name ?: config.name,
                    BasicBoundPropertySet(config.tagProperties),
                    false
                )
                if (node.props.getOrElse(WellKnownTagProps.TagType, null) == null) {
                    node.props.set(WellKnownTagProps.TagType, config.type)
                }
                node.props.set(WellKnownTagProps.Name, node.name)
                config.children.forEach { node.add(from(it)) }
                return node
            }

            /**
             * Every folder built here has its Name and TagType set. placeholder is true only for
             * folders that already exist in the provider, plus the root.
             */
            fun folder(name: String, placeholder: Boolean): StagedNode {
                val props = BasicBoundPropertySet()
                props.set(WellKnownTagProps.Name, name)
                props.set(WellKnownTagProps.TagType, TagObjectType.Folder)
                return StagedNode(name, props, placeholder)
            }
        }
    }

    private inner class Session(val key: String, val source: Source) {
        /**
         * Written by request threads in touch() and read by the purge on whatever thread handles
         * the next request.
         */
        @Volatile
        var lastAccess: Long = System.currentTimeMillis()

        /**
         * Starts as Abort, changes only through ChangeCollisionPolicy, and is read only by
         * commit().
         */
        var policy: CollisionPolicy = CollisionPolicy.Abort

        /**
         * A placeholder that stands for the provider root. Its children sit at the top-level
         * provider paths, and prune and commit never remove the root itself.
         */
        val root: StagedNode = StagedNode.folder("", true)

        fun touch() {
            lastAccess = System.currentTimeMillis()
        }

        /**
         * Reads the configurations to stage for the source items among the given ones.
         */
        fun readSourceItems(items: List<Any>): Map<Any, TagConfiguration> {
            // Paths into the staging tree are skipped because they are moved within the tree, not
            // read. The map uses the request's own item objects as keys, so apply can find each
            // one with sourceItems[it].
            val configs = LinkedHashMap<Any, TagConfiguration>()
            items.filterNot { it is TagPath && isStagingPath(it) }
                .forEach { configs[it] = source.getConfigForStaging(it) }
            return configs
        }

        /**
         * @param sourceItems configurations already read for the items of a move; items not
         *   in it are read from the source here
         */
        fun apply(modify: Modify, sourceItems: Map<Any, TagConfiguration>, securityContext: SecurityContext): StagedDetails = when (modify) {
            is Modify.Move -> {
                // Items are moved in request order. A later item with the same name as an earlier
                // one replaces it in the target folder.
                modify.from.forEach { move(it, modify.to, sourceItems[it]) }
                // The types list changed when the target is under the _types_ folder or when any
                // moved staging path came out of it.
                details(updatedTypes = isTypesPath(modify.to) || modify.from.any { it is TagPath && isStagingPath(it) && isTypesPath(it) })
            }

            is Modify.Edit -> {
                // Edit changes one path, so the types flag depends only on that path.
                edit(modify.from, modify.config)
                details(updatedTypes = isTypesPath(modify.from))
            }

            is Modify.Delete -> {
                modify.from.forEach { remove(it) }
                details(updatedTypes = modify.from.any { isTypesPath(it) })
            }

            is Modify.ChangeCollisionPolicy -> {
                // A policy change alone stages nothing, so the returned counts are the same as
                // before.
                policy = modify.policy
                details()
            }

            is Modify.RetrieveForEdit -> retrieve(modify.tagPath)

            is Modify.Commit -> commit(securityContext)

            is Modify.SessionEnd -> {
                // The session removes itself from the map, and later requests with this key get
                // the not-found answer.
                sessions.remove(key)
                StagedDetails()
            }

            else -> throw IllegalArgumentException("Unexpected tag creator modification '${modify.type}'")
        }

        // region paths

        private fun isStagingPath(path: TagPath): Boolean =
            path.source != null && path.source.equals(provider.name, ignoreCase = true)

        /**
         * Only the first path component is checked, without regard to case. An empty path never
         * counts as a types path.
         */
        private fun isTypesPath(path: TagPath): Boolean =
            path.pathLength > 0 && path.getPathComponent(0).equals(TYPES_FOLDER, ignoreCase = true)

        private fun components(path: TagPath): List<String> =
            (0 until path.pathLength).map { path.getPathComponent(it) }

        /**
         * Gives a relative list of components the provider's name as its source, which is the form
         * the provider and isStagingPath expect.
         */
        private fun providerPath(parts: List<String>): TagPath = BasicTagPath(provider.name, parts)

        /**
         * An empty path returns the root. Any missing step returns null, and every step matches
         * names case-insensitively.
         */
        private fun find(path: TagPath): StagedNode? {
            var node = root
            for (part in components(path)) {
                node = node.children[part] ?: return null
            }
            return node
        }

        /**
         * Finds or builds the staged folder for the given path. Folders that exist in the
         * provider become placeholders; missing ones are staged as new folders.
         */
        private fun folderFor(path: TagPath): StagedNode {
            // A missing folder becomes a placeholder only when its parent is a placeholder and the
            // provider has that path. For example, if provider folder A exists but A/B doesn't, A
            // becomes a placeholder and B a staged folder. Everything below a staged folder is
            // staged without asking the provider.
            var node = root
            val parts = components(path)
            for (i in parts.indices) {
                val part = parts[i]
                node = node.children[part] ?: run {
                    val exists = node.placeholder && providerConfig(providerPath(parts.subList(0, i + 1))) != null
                    StagedNode.folder(part, exists).also { node.add(it) }
                }
            }
            return node
        }

        /**
         * Blocks for up to 30 seconds. A timeout or a failed lookup throws into the caller's error
         * handling, and a missing tag gives null.
         */
        private fun providerConfig(path: TagPath): TagConfiguration? =
            provider.getTagConfigsAsync(listOf(path), false, false).get(30, TimeUnit.SECONDS).firstOrNull()

        /**
         * A browse with bad quality counts as "no provider children", so the view then shows only
         * staged nodes. The map matches names case-insensitively, like the staged tree.
         */
        private fun providerChildren(path: TagPath, securityContext: SecurityContext): Map<String, NodeDescription> {
            val results = provider.browseAsync(providerPath(components(path)), BrowseFilter(), securityContext)
                .get(30, TimeUnit.SECONDS)
            if (results.resultQuality?.isNotGood == true) {
                return emptyMap()
            }
            val children = TreeMap<String, NodeDescription>(String.CASE_INSENSITIVE_ORDER)
            results.results?.forEach { children[it.name] = it }
            return children
        }

        // endregion

        // region modifications

        private fun move(item: Any, to: TagPath, readConfig: TagConfiguration?) {
            // The target folder is built before the item is checked. So a move whose source turns
            // out to be missing still leaves any newly built target folders behind.
            val target = folderFor(to)
            if (item is TagPath && isStagingPath(item)) {
                // Moving inside the staging tree
                val parent = find(item.parentPath as TagPath) ?: return
                // When the parent or the node is missing, the move does nothing.
                val node = parent.children.remove(item.itemName) ?: return
                target.add(node)
                // The move can leave empty the placeholders it came from, and prune removes them.
                prune(root)
                return
            }

            // Items read earlier on the creator thread are used as they are, and only the others
            // are read from the source here.
            val config = readConfig ?: source.getConfigForStaging(item)
            val name = config.name
            // A configuration with no name is a source root, so its top-level children are staged
            // directly into the target instead.
            if (name.isNullOrEmpty()) {
                // The root of a source: stage every top level item
                config.children.forEach { stage(target, StagedNode.from(it)) }
            } else {
                stage(target, StagedNode.from(config, name))
            }
        }

        /**
         * When the target has a placeholder with the same name, the new node takes over that
         * placeholder's staged children, unless it has a child of the same name itself. For
         * example, placeholder Pumps holding staged P1, replaced by a staged Pumps holding P2,
         * ends up holding both P1 and P2. A staged node with the same name is replaced completely.
         */
        private fun stage(target: StagedNode, node: StagedNode) {
            val existing = target.children[node.name]
            if (existing != null && existing.placeholder) {
                // Keep what is already staged below the provider folder
                existing.children.values.forEach { if (!node.children.containsKey(it.name)) node.add(it) }
            }
            target.add(node)
        }

        /**
         * A missing node, or one that is only a placeholder, first becomes a real staged node.
         * Under a placeholder parent, that node starts from the provider's current properties
         * without its children. Otherwise it starts empty, with just its name.
         */
        private fun edit(path: TagPath, changes: BoundPropertySet) {
            var node = find(path)
            if (node == null || node.placeholder) {
                val parent = folderFor(path.parentPath as TagPath)
                val existing = if (parent.placeholder || parent === root) providerConfig(providerPath(components(path))) else null
                val staged = if (existing != null) {
                    StagedNode.from(existing, path.itemName).also { it.children.clear() }
                } else {
                    StagedNode(path.itemName, BasicBoundPropertySet(), false).also {
                        it.props.set(WellKnownTagProps.Name, path.itemName)
                    }
                }
                // Staged children that hung under the former placeholder move to the new real
                // node, so they are kept.
                node?.children?.values?.forEach { staged.add(it) }
                parent.add(staged)
                node = staged
            }

            // The changes are applied to the node's own property set, so they show up in the saved
            // configuration and in retrieve.
            applyChanges(node.props, changes)

            // A changed Name property means a rename, so the node is re-keyed in its parent's map
            // and not left under its old key.
            val newName = node.props.getOrElse(WellKnownTagProps.Name, null)
            if (newName != null && newName != node.name) {
                val parent = find(path.parentPath as TagPath)
                parent?.children?.remove(node.name)
                node.name = newName
                parent?.add(node)
            }
        }

        /**
         * Removals from a diff are applied first, then plain values, then bound values, so a
         * property that is removed and set again in one change stays set.
         */
        private fun applyChanges(target: BoundPropertySet, changes: PropertySet) {
            if (changes is PropertySetDiff) {
                changes.removed.forEach { target.remove(it) }
            }
            for (pv in changes) {
                target.set(pv)
            }
            if (changes is BoundPropertySet) {
                for (prop in changes.boundProperties) {
                    changes.getBoundValue(prop)?.let { target.setBoundValue(prop, it) }
                }
            }
        }

        /**
         * A path whose parent isn't in the staged tree is ignored. The removed subtree is dropped
         * from the session completely.
         */
        private fun remove(path: TagPath) {
            val parent = find(path.parentPath as TagPath) ?: return
            parent.children.remove(path.itemName)
            prune(root)
        }

        /**
         * Drops placeholders that no longer hold staged changes.
         */
        private fun prune(node: StagedNode) {
            // Children are pruned first, so a placeholder that only held placeholders emptied in
            // this pass is removed in the same pass.
            node.children.values.forEach { prune(it) }
            node.children.values.removeIf { it.placeholder && !it.hasStaged() }
        }

        /**
         * A staged node returns a copy of its own properties. A placeholder or a missing node
         * shows the provider's current configuration instead, or null when the provider has none.
         */
        private fun retrieve(path: TagPath): StagedDetails {
            val node = find(path)
            val config: BoundPropertySet? = if (node != null && !node.placeholder) {
                BasicBoundPropertySet(node.props)
            } else {
                providerConfig(providerPath(components(path)))?.tagProperties
            }
            return details(config = config, udtTypes = udtTypes())
        }

        /**
         * Nothing staged means no save call, and only the counts are returned.
         */
        private fun commit(securityContext: SecurityContext): StagedDetails {
            val configs = mutableListOf<TagConfiguration>()
            collectConfigs(root, emptyList(), configs)
            if (configs.isEmpty()) {
                return details()
            }

            // Blocks for up to five minutes. Staged nodes are cleared only when every returned
            // quality is good, so after any failure the whole tree stays staged for another try.
            val quality = provider.saveTagConfigsAsync(configs, policy, securityContext).get(5, TimeUnit.MINUTES)
            // Checked before the tree may be cleared, because clearing would remove the _types_
            // node.
            val updatedTypes = root.children[TYPES_FOLDER]?.hasStaged() == true
            if (quality.all { it.isGood }) {
                root.children.clear()
            }
            return details(updatedTypes = updatedTypes, quality = quality)
        }

        /**
         * Placeholders are only walked through. Each topmost real node becomes one configuration
         * that carries its entire subtree, with its absolute provider path.
         */
        private fun collectConfigs(node: StagedNode, parts: List<String>, into: MutableList<TagConfiguration>) {
            for (child in node.children.values) {
                val childParts = parts + child.name
                if (child.placeholder) {
                    collectConfigs(child, childParts, into)
                } else {
                    into.add(child.toConfig(providerPath(childParts)))
                }
            }
        }

        // endregion

        // region browsing

        fun browse(path: TagPath, single: Boolean, securityContext: SecurityContext): Results<NodeDescription> {
            // Paths whose source isn't this provider point into the session's import source, not
            // into the staged tree.
            if (!isStagingPath(path)) {
                return browseSource(path, single)
            }

            // For a single node, a real staged node wins and is marked Overwritten when the
            // provider also has it. Otherwise the provider's node is returned, and if neither
            // exists the answer is Bad_NotFound.
            if (single) {
                val parent = path.parentPath as TagPath
                val node = find(parent)?.children?.get(path.itemName)
                val providerNode = providerChildren(parent, securityContext)[path.itemName]
                val desc = when {
                    node != null && !node.placeholder -> node.toDescription(providerNode != null)
                    providerNode != null -> providerNode
                    else -> return Results(QualityCode.Bad_NotFound)
                }
                return Results(listOf(desc))
            }

            // Provider children go in first, then staged children replace them by name, ignoring
            // case.
            val merged = TreeMap<String, NodeDescription>(String.CASE_INSENSITIVE_ORDER)
            val providerNodes = providerChildren(path, securityContext)
            merged.putAll(providerNodes)
            find(path)?.children?.values?.forEach { child ->
                val providerNode = providerNodes[child.name]
                // A placeholder that matches a provider node keeps the provider's description,
                // with hasChildren forced to true because staged nodes sit below it.
                merged[child.name] = if (child.placeholder && providerNode != null) {
                    NodeDescription.newBuilder().copy(providerNode).hasChildren(true).build()
                } else {
                    child.toDescription(providerNode != null)
                }
            }
            return Results(merged.values.toList())
        }

        /**
         * A single browse describes the configuration itself, and a list browse describes its
         * children.
         */
        private fun browseSource(path: TagPath, single: Boolean): Results<NodeDescription> {
            val config = source.getConfigForStaging(path)
            val nodes = if (single) listOf(config) else config.children
            return Results(nodes.map { TagCreatorUtil.configToNodeDescription(it) })
        }

        // endregion

        // region details

        private fun details(
            config: BoundPropertySet? = null,
            udtTypes: List<String> = emptyList(),
            updatedTypes: Boolean = false,
            quality: List<QualityCode> = emptyList()
        ): StagedDetails {
            // Counts are rebuilt from the whole tree on every call, so each reply reflects the
            // tree after the change.
            val counts = Counts()
            count(root, emptyList(), false, counts)

            var tagCollisions = 0L
            var udtCollisions = 0L
            if (counts.paths.isNotEmpty()) {
                // One batched lookup for all staged paths. Results are matched by index with
                // counts.paths, and a non-null result means the provider already has that path,
                // which counts as a collision.
                val existing = provider.getTagConfigsAsync(counts.paths.map { it.first }, false, false)
                    .get(30, TimeUnit.SECONDS)
                existing.forEachIndexed { i, model ->
                    if (model != null) {
                        if (counts.paths[i].second) udtCollisions++ else tagCollisions++
                    }
                }
            }

            return StagedDetails(
                stagedTagCount = counts.tags,
                stagedUdtCount = counts.udts,
                tagCollisionCount = tagCollisions,
                udtCollisionCount = udtCollisions,
                config = config,
                udtTypes = udtTypes,
                updatedTypes = updatedTypes,
                quality = quality
            )
        }

        /**
         * paths pairs each counted provider path with whether it is a UDT definition, for the
         * collision split.
         */
        private inner class Counts {
            var tags = 0L
            var udts = 0L
            val paths = mutableListOf<Pair<TagPath, Boolean>>()
        }

        /**
         * The staged flag is passed down, so everything below a real node counts. Folders count as
         * tags, so a staged folder holding two tags adds three to the tag count.
         */
        private fun count(node: StagedNode, parts: List<String>, staged: Boolean, counts: Counts) {
            for (child in node.children.values) {
                val childParts = parts + child.name
                val isStaged = staged || !child.placeholder
                if (isStaged) {
                    // Only UDT definitions go into the udt count. UDT instances count as tags.
                    val isUdt = child.type == TagObjectType.UdtType
                    if (isUdt) counts.udts++ else counts.tags++
                    counts.paths.add(providerPath(childParts) to isUdt)
                }
                // Members of UDT definitions and instances are part of their parent
                if (child.type != TagObjectType.UdtType && child.type != TagObjectType.UdtInstance) {
                    // Recursion stops at UDT definitions and instances, so their members are
                    // neither counted nor checked for collisions.
                    count(child, childParts, isStaged, counts)
                }
            }
        }

        /**
         * Ids of the UDT definitions of the provider and of the session.
         */
        private fun udtTypes(): List<String> {
            // A set that ignores case merges a provider type with a staged one of the same id. The
            // result is in sorted order.
            val types = sortedSetOf<String>(String.CASE_INSENSITIVE_ORDER)
            provider.getTagConfigsAsync(listOf(BasicTagPath(provider.name, listOf(TYPES_FOLDER))), true, false)
                .get(30, TimeUnit.SECONDS)
                .firstOrNull()
                ?.children
                ?.forEach { collectTypes(it, "", types) }
            // Staged types are added on top of the provider's types, so types that are staged but
            // not yet committed already show in the list.
            root.children[TYPES_FOLDER]?.children?.values?.forEach { collectStagedTypes(it, "", types) }
            return types.toList()
        }

        /**
         * Ids are slash-joined paths below _types_; for example, _types_/Motors/Pump gives
         * "Motors/Pump". Only folders are descended, and only UDT definitions are added.
         */
        private fun collectTypes(config: TagConfiguration, prefix: String, into: MutableSet<String>) {
            val id = prefix + config.name
            when (config.type) {
                TagObjectType.UdtType -> into.add(id)
                TagObjectType.Folder -> config.children.forEach { collectTypes(it, "$id/", into) }
                else -> {}
            }
        }

        /**
         * Uses the same id rules as collectTypes but walks the staged nodes, so the inferred node
         * type decides.
         */
        private fun collectStagedTypes(node: StagedNode, prefix: String, into: MutableSet<String>) {
            val id = prefix + node.name
            when (node.type) {
                TagObjectType.UdtType -> into.add(id)
                TagObjectType.Folder -> node.children.values.forEach { collectStagedTypes(it, "$id/", into) }
                else -> {}
            }
        }

        // endregion
    }

    companion object {
        /**
         * The top-level folder name that marks UDT definitions, compared without regard to case.
         */
        private const val TYPES_FOLDER = "_types_"

        /**
         * Sessions not used for this long are dropped.
         */
        private val SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(30)

        /**
         * The one fallback quality given whenever work can't be submitted because the creator or
         * the provider is not running.
         */
        private val NOT_RUNNING: QualityCode = QualityCode.Bad_Disabled.derive("Tag provider is not running")
    }
}
