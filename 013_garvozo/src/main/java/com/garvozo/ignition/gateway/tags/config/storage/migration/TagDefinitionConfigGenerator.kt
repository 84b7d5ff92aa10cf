package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.StringPath.ROOT
import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.config.BasicProperty
import com.garvozo.ignition.common.tags.NodeId
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigMigration.Error
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigMigration.ErrorHandler
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigOutput.Event
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagMigrationProgress.Phase
import com.garvozo.ignition.gateway.tags.config.storage.migration.nodes.NonMemberNode
import com.garvozo.ignition.gateway.tags.config.storage.migration.nodes.UdtHolder

/**
 * Generates output for updated config system from Legacy data.
 *
 *  Helpful information:
 *  - The "default value" and "persisted value" reserved property names are noted in the [Context].
 */
class TagDefinitionConfigGenerator {

    /**
     * Provides information on the current processing environment.
     *
     * @param path the root path for relative paths.
     * @param output the output interface.
     * @param errorHandler reports errors in definitions.
     * @param progress reports migration progress.
     */
    data class Context(
        val path: StringPath,
        val output: TagConfigOutput,
        val errorHandler: ErrorHandler,
        val progress: TagMigrationProgress = TagMigrationProgress.NO_OP
        ) : ErrorHandler by errorHandler {

        /**
         * These names are reserved for the persisted-value and default-value properties and are
         * shared with whatever receives this context.
         */
        val valuePersistenceReservedProp: BasicProperty<Any> = BasicProperty.of("valuePersistence")
        val defaultValueReservedProp: BasicProperty<Any> = BasicProperty.of("defaultValue")
    }

    /**
     * Generates a new set of data based on the contents provided.
     *
     * @param configs the definitions to migrate.
     * @param output the output interface.
     * @param errorHandler reports errors in definitions.
     * @param progress reports migration progress.
     */
    fun generateOutput(
        configs: List<TagConfigDefinition>,
        output: TagConfigOutput,
        errorHandler: ErrorHandler,
        progress: TagMigrationProgress = TagMigrationProgress.NO_OP
    ) {
        val context = Context(ROOT, output, errorHandler, progress)

        val processor = ConfigProcessor(context)

        // Standard tags are output before UDTs so that folder nodes are marked as output and have
        // paths when findPathForUdt looks them up.
        progress.enterPhase(Phase.BuildingStandardTags)
        loadNonMemberTags(processor, configs)
        progress.enterPhase(Phase.AssemblingStandardTags)
        outputNonMemberTags(processor)

        progress.enterPhase(Phase.BuildingUdts)
        loadComplexTags(processor, configs)
        progress.enterPhase(Phase.AssemblingUdts)
        outputComplexTags(processor)
    }

    private fun loadNonMemberTags(processor: ConfigProcessor, configs: List<TagConfigDefinition>) {

        val nonMemberTags: List<TagConfigDefinition> = configs
            .filter(::isNonMember)
            .filter(::isNotTypesFolder) // remove the key _types_ folder, because that gets re-generated here.

        nonMemberTags.forEach(processor::loadNonMemberTag)
    }

    private fun outputNonMemberTags(processor: ConfigProcessor) {
        processor.outputNonMemberTags()
    }

    private fun loadComplexTags(processor: ConfigProcessor, configs: List<TagConfigDefinition>) {

        val complexTags: List<UdtConfigDefinition> = configs.filterIsInstance<UdtConfigDefinition>()

        processor.rootContext.progress.udtsFound(complexTags.size)
        complexTags.forEach(processor::loadComplexTag)
    }

    private fun outputComplexTags(processor: ConfigProcessor) {
        processor.outputComplexTags()
    }

    /**
     * Tracks state.
     *
     * @param rootContext the current context.
     */
    internal class ConfigProcessor(val rootContext: Context) {

        private val providerRoot: NonMemberNode = NonMemberNode(NodeId.forChain())

        private val nonMemberNodes: MutableMap<NodeId, NonMemberNode> = mutableMapOf()

        private val typeIdToNode: MutableMap<String, UdtHolder> = mutableMapOf()

        private val udtDependencyTree: DependencyTree<String, UdtHolder> = DependencyTree(UdtHolder::typeId)

        /**
         * The `_types_` folder is always created here, which is why loadNonMemberTags drops any
         * `_types_` definition from the input instead of loading it twice.
         */
        init {
            createAndLoadTypesFolder()
        }

        /**
         * Adds non-member tags to storage.
         *
         * @param config the config item.
         */
        fun loadNonMemberTag(config: TagConfigDefinition) {
            // A node may already exist as a placeholder parent created by a child seen earlier;
            // computeIfAbsent fills that node in instead of replacing it, so its children are
            // kept.
            val node: NonMemberNode = nonMemberNodes.computeIfAbsent(config.id, ::NonMemberNode).apply {
                this.definition = config
            }

            // A tag with no folder hangs from the provider root. A folder id that is never defined
            // leaves a parentless node, which outputNonMemberTags reports as a missing definition.
            config.folder?.also {
                nonMemberNodes.computeIfAbsent(it, ::NonMemberNode).also { parent ->
                    parent.addChild(node)
                }
            } ?: providerRoot.addChild(node)
        }

        /**
         * Outputs folder nodes and then the atomic (non UDT) tags.
         */
        fun outputNonMemberTags() {

            val output: TagConfigOutput = rootContext.output
            output.write(Event.Folder(ROOT, BasicTagConfiguration()))

            // traverse non-member tags and create folders where needed.
            providerRoot.output(rootContext)

            // report missing parents
            nonMemberNodes.values.filterNot(NonMemberNode::haveParent).forEach {
                val error = Error.MissingDefinition(
                    id = it.id,
                    parentId = NodeId.forChain(),
                    parentPath = ROOT,
                    affectedDefinitions = it.allChildren()
                )

                rootContext.onError(error)
            }
        }

        /**
         * Registers a UDT definition and the types of its UDT instance members in the dependency tree.
         *
         * @param config the config item.
         */
        fun loadComplexTag(config: UdtConfigDefinition) {
            val udtHolder: UdtHolder = loadUdtDefinition(config) ?: return

            val members: List<TagConfigDefinition> = config.members

            members
                .filter { it.type == TagObjectType.UdtInstance }
                .forEach { loadUdtMember(udtHolder, it) }
        }

        /**
         * Loads the definition for the UDT and registers the type.
         *
         * @param definition the config definition.
         * @return the written UDT holder.
         */
        private fun loadUdtDefinition(definition: UdtConfigDefinition): UdtHolder? {
            val name: String = definition.name ?: run {
                val error = Error.BadDefinition(definition, "Missing name.")
                rootContext.onError(error)
                return null
            }

            // If the folder id is set but no node exists for it, the definition is reported as a
            // missing folder and skipped; only a null folder id falls back to the root path.
            val folder: NonMemberNode? = definition.folder?.run(nonMemberNodes::get)

            val path = definition.folder?.run {
                folder?.path?.getChildPath(name) ?: run {
                    val error = Error.MissingFolder(definition)
                    rootContext.onError(error)
                    return null
                }
            } ?: rootContext.path.getChildPath(name)

            // Keys are lowercased so that definitions and references that differ only in case
            // share one holder; a second definition at the same path reuses the existing holder.
            val udtHolder: UdtHolder = path.toString().lowercase().run {
                typeIdToNode.computeIfAbsent(this, ::UdtHolder)
            }

            // Initially, all definitions are added as roots of the dependency tree.
            udtDependencyTree.addRoot(udtHolder)

            // cleanTypeId strips the types part from the type id, so the parent key becomes
            // `_types_/<rest>` in addDependency.
            val parentType: UdtHolder? = definition.cleanTypeId?.run {
                addDependency(udtHolder = udtHolder, typeId = this)
            }

            udtHolder.addDefinition(definition, parentType)

            return udtHolder
        }

        /**
         * Populates the dependency tree with data.
         *
         * @param udtHolder the child UDT
         * @param typeId the common path from the migration path to the parent.
         * @return the parent UDT (Either defined or not defined.)
         */
        private fun addDependency(udtHolder: UdtHolder, typeId: String): UdtHolder {
            // Type ids are taken relative to the `_types_` folder, so the prefix is added and the
            // whole path lowercased to match the keys made in loadUdtDefinition; a reference to a
            // type not yet loaded still gets a holder here, so order of loading does not matter.
            val fullTypeId: String = StringPath.parse("_types_/" + typeId).toString().lowercase()

            val dependency: UdtHolder = typeIdToNode.computeIfAbsent(fullTypeId, ::UdtHolder)

            udtDependencyTree.addDependency(udtHolder, dependency)

            return dependency
        }

        /**
         * Checks the member's name and registers its type as a dependency of the parent.
         *
         * @param udtHolder the parent definition.
         * @param member the child definition.
         */
        fun loadUdtMember(udtHolder: UdtHolder, member: TagConfigDefinition) {

            // A member without a name is reported but its type dependency is still registered, so
            // the parent UDT's ordering is unaffected.
            member.name ?: run { rootContext.errorHandler.onError(Error.BadDefinition(member, "Missing name.")) }

            member.cleanTypeId?.run { addDependency(udtHolder, this) }
        }

        /**
         * Processes the stored UDT type lineages breadth first and outputs them in groups.
         */
        fun outputComplexTags() {
            // preserve push order.
            val groups: MutableMap<StringPath, UdtGroup> = mutableMapOf()

            val output: TagConfigOutput = rootContext.output
            output.write(Event.Folder(StringPath.parse("_types_"), BasicTagConfiguration()))

            // Breadth first means every UDT of one lineage depth is processed before the next, and
            // the returned flag decides whether its dependants are visited.
            udtDependencyTree.traverseBreadthFirst { udtHolder, dependencyCount ->
                processUdt(groups, udtHolder, dependencyCount)
            }

            // Groups are written only after the whole traversal, so each folder's event holds all
            // its UDTs.
            groups.values.forEach { it.outputGroup(rootContext.output) }
        }

        private fun processUdt(
            groups: MutableMap<StringPath, UdtGroup>,
            udtHolder: UdtHolder,
            dependencyCount: Int
        ): Boolean {
            var processDependants = false

            // Roots with no dependencies are always built; otherwise the holder decides from the
            // count whether all its parents have been reached yet, so a UDT is never built before
            // the types it depends on.
            if (dependencyCount == 0 || udtHolder.canProcess(dependencyCount)) {
                val path = findPathForUdt(udtHolder)

                if (path == null) {
                    // Every definition merged into this holder gets its own error, since each may
                    // name a different folder.
                    udtHolder.definitions()
                        .map(Error::MissingFolder)
                        .forEach(rootContext::onError)
                } else {
                    logger.tracex { "Building UDT: $path" }

                    val models = groups
                        .computeIfAbsent(path, ::UdtGroup)
                        .models

                    udtHolder.buildConfig(rootContext, typeIdToNode)
                        ?.also {
                            rootContext.progress.udtBuilt()
                            models.add(it)
                        }
                    // Dependants are only walked once this UDT has a path, even when buildConfig
                    // returned null; a UDT whose folder is missing stops its whole lineage.
                    processDependants = true
                }
            }

            return processDependants
        }

        /**
         * Returns the output path for the UDT, or null if none of its folders has been output.
         */
        private fun findPathForUdt(udtHolder: UdtHolder): StringPath? {

            // A UDT with no folder ids, or only null ones, goes to the root path; otherwise the
            // first of its folders that has already been output is used, and null means none was.
            if (udtHolder.folderIds.all { it == null }) {
                return rootContext.path
            }

            return udtHolder.folderIds.asSequence()
                .mapNotNull { nonMemberNodes[it] }
                .find(NonMemberNode::outputted)
                ?.path
        }

        /**
         * creates the `_types_` - the minimum needed to get everything working.
         */
        private fun createAndLoadTypesFolder() {
            val typesId: NodeId = NodeId.forChain("_types_")

            val typesNode: NonMemberNode = nonMemberNodes.computeIfAbsent(typesId, ::NonMemberNode)

            val properties: BasicBoundPropertySet = BasicBoundPropertySet().apply {
                set(WellKnownTagProps.Name, "_types_")
                set(WellKnownTagProps.TagType, TagObjectType.Folder)
            }

            typesNode.definition = TagConfigDefinition(typesId, null, properties, 0)

            providerRoot.addChild(typesNode)
        }

        /**
         * Holds built configuration data for output.
         *
         * @param path the output path for the definitions.
         */
        class UdtGroup(val path: StringPath, val models: MutableList<TagConfiguration> = mutableListOf()) {

            /**
             * Outputs the collected data for a group of configs.
             */
            fun outputGroup(output: TagConfigOutput) {
                // Groups whose UDTs all failed to build still exist in the map; they are skipped
                // so no empty event is written.
                if (models.isEmpty()) return

                // Paths under `_types_` are written as type definitions; anything else is written
                // as tag configuration.
                val event: Event = if (inTypesFolder(path))
                    Event.TypeConfigGroup(path, models)
                else
                    Event.TagConfigGroup(path, true, models)

                output.write(event)
            }
        }
    }

    companion object {
        private val logger: LoggerEx = LoggerEx.newBuilder().build("tags.migration")

        private val typesFolderId: NodeId = NodeId.forChain("_types_")

        /**
         * Tests whether the path's first component is the `_types_` folder.
         */
        fun inTypesFolder(path: StringPath): Boolean =
            path.pathLength > 0 && path.getPathComponent(0).equals("_types_", ignoreCase = true)

        /**
         * Determines if this is not either a UDT or a UDT Member.
         */
        fun isNonMember(config: TagConfigDefinition): Boolean =
            config !is UdtConfigDefinition && !config.id.isMember

        /**
         * Prevents the folder definition for '_types_' from being outputted after it has been already.
         */
        fun isNotTypesFolder(config: TagConfigDefinition): Boolean =
            config.id != typesFolderId

        /**
         * Returns the relative last portion of the extension path that 'this' provides.
         */
        internal val TagConfigDefinition.name: String?
            get() = config.get(WellKnownTagProps.Name)?.takeIf(String::isNotEmpty)

        /**
         * Returns the type id provided by the definition.
         *
         * @return The dependent type id.
         */
        internal val TagConfigDefinition.typeId: String?
            get() = config.get(WellKnownTagProps.TypeId)?.takeIf(String::isNotEmpty)

        /**
         * Returns the type id as a non-type path.
         *
         * @return The converted type id, or the raw type id if it can't be converted.
         */
        internal val TagConfigDefinition.cleanTypeId: String?
            get() = try {
                // Any parse failure, including a null type id, falls back to the raw type id,
                // which is null when the property is absent or empty.
                val path: TagPath = TagPathParser.parse(typeId)
                TagConstants.makeNonTypePath(path).toStringPartial()
            } catch (ignored: Exception) {
                typeId
            }
    }
}
