package com.garvozo.ignition.common

import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.config.BasicProperty
import com.garvozo.ignition.common.config.BasicPropertySet
import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.browsing.NodeAttribute
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.LoggerEx

/**
 * Holds the shared attribute, session, staging and modify message types, each of which can be
 * turned into a property set and back.
 */
class TagCreatorUtil {
    /**
     * Attributes that can be set on browse nodes during a tag-creation session.
     */
    object Attributes {
        /** The node has changes queued for [Modify.Commit] */
        @JvmField
        val Staged = NodeAttribute("staged")

        /** The node has required properties that are not correctly set. */
        @JvmField
        val ErrorBar = NodeAttribute("errorBar")

        /** Similar to [ErrorBar], but implies that the committing the changes may result in inconsistent state. */
        @JvmField
        val WarningBar = NodeAttribute("warningBar")

        /** Indicates that this node will overwrite a node of the same name when changes are committed. */
        @JvmField
        val Overwritten = NodeAttribute("overwritten")

        /** Indicates that Manual changes to this node will be ignored until the parent is refreshed. */
        @JvmField
        val Ignored = NodeAttribute("ignored")

        /** Indicates that this node cannot accept changes to its members by hand. */
        @JvmField
        val IgnoredMember = NodeAttribute("ignoredMember")

        /** Changes may result in a bad type(Tag in UDT or UDT in Tag) */
        @JvmField
        val BadParentType = NodeAttribute("badParentType")
    }

    /**
     * If all OK, then [tagCount] and [udtCount] will have proper values.  If there is an error, [error] will be
     * set and the other values undefined.
     */
    data class SessionInfo(
        val key: String,
        val tagCount: Long,
        val udtCount: Long,
        val error: QualityCode? = null
    ) {
        /**
         * Every field is always written, error included even when null, and create reads them back
         * with the same private keys.
         */
        fun toConfig(): BoundPropertySet = BasicBoundPropertySet().apply {
            set(Key, key)
            set(TagCount, tagCount)
            set(UdtCount, udtCount)
            set(Error, error)
        }

        companion object {
            /**
             * These keys are private, so the only way to build a config that create can read is
             * toConfig.
             */
            private val Key = BasicProperty("Key", String::class.java)
            private val TagCount = BasicProperty("TagCount", Long::class.java)
            private val UdtCount = BasicProperty("UdtCount", Long::class.java)
            private val Error = BasicProperty("Error", QualityCode::class.java)

            /**
             * From a [toConfig]-produced config
             */
            @JvmStatic
            fun create(config: PropertySet) = SessionInfo(
                key = config.get(Key) as String,
                tagCount = config.get(TagCount) as Long,
                udtCount = config.get(UdtCount) as Long,
                error = config.get(Error)
            )

            /**
             * Alias for creating an error
             */
            @JvmStatic
            fun error(code: QualityCode) = SessionInfo(
                key = "",
                tagCount = 0,
                udtCount = 0,
                error = code
            )
        }
    }

    /**
     * Asks the provider to save the changes staged in the session with the given key.
     */
    data class SaveConfig(val provider: String, val key: String) {

        fun toConfig(): BoundPropertySet = BasicBoundPropertySet().apply {
            set(Provider, provider)
            set(Key, key)
        }

        companion object {
            private val Provider = BasicProperty("Provider", String::class.java)
            private val Key = BasicProperty("Key", String::class.java)
        }
    }

    /**
     * @property updatedTypes True if UDT types have been updated.
     * @property config If not null, contains member staged changes.
     */
    data class StagedDetails(
        val stagedTagCount: Long = 0,
        val stagedUdtCount: Long = 0,
        val tagCollisionCount: Long = 0,
        val udtCollisionCount: Long = 0,
        val config: BoundPropertySet? = null,
        val udtTypes: List<String> = emptyList(),
        val updatedTypes: Boolean = false,
        val quality: List<QualityCode> = emptyList()
    ) {
        /**
         * True if either [stagedTagCount] or [stagedUdtCount] is greater than zero
         */
        val hasChanges get() = stagedTagCount > 0 || stagedUdtCount > 0

        /**
         * Writes every field, including a null config, so create can round-trip the result.
         */
        fun toConfig(): BoundPropertySet = BasicBoundPropertySet().apply {
            set(StagedTagCount, stagedTagCount)
            set(StagedUdtCount, stagedUdtCount)

            set(TagCollisionCount, tagCollisionCount)
            set(UdtCollisionCount, udtCollisionCount)

            set(Changes, config)
            set(UdtTypes, udtTypes)
            set(UdtChange, updatedTypes)
            set(Quality, quality)
        }

        companion object {
            /**
             * Missing counts default to 0 and a missing UdtChange to false. UdtTypes and Quality
             * are cast without a default, so both must be present in the config.
             */
            @JvmStatic
            fun create(config: PropertySet) = StagedDetails(
                stagedTagCount = config.get(StagedTagCount) ?: 0,
                stagedUdtCount = config.get(StagedUdtCount) ?: 0,
                tagCollisionCount = config.get(TagCollisionCount) ?: 0,
                udtCollisionCount = config.get(UdtCollisionCount) ?: 0,
                config = config.get(Changes),
                udtTypes = config.get(UdtTypes) as List<String>,
                updatedTypes = config.get(UdtChange) ?: false,
                quality = config.get(Quality) as List<QualityCode>
            )

            private val StagedTagCount = BasicProperty("StagedTagCount", Long::class.java)
            private val StagedUdtCount = BasicProperty("StagedUdtCount", Long::class.java)

            private val TagCollisionCount = BasicProperty("TagCollisionCount", Long::class.java)
            private val UdtCollisionCount = BasicProperty("UdtCollisionCount", Long::class.java)

            private val Changes = BasicProperty("Changes", BoundPropertySet::class.java)

            /**
             * Untyped so a whole List can be stored under one key. create casts it back to
             * List<String> without checking the element types.
             */
            private val UdtTypes = BasicProperty.of<Any>("UdtTypes")
            private val UdtChange = BasicProperty("UdtChange", Boolean::class.java)
            /**
             * Public, unlike the other keys, so callers can read the quality list straight from a
             * StagedDetails config.
             */
            val Quality: BasicProperty<Any> = BasicProperty.of("Quality")
        }
    }

    /**
     * Each subclass writes its own fields through applyProperties, and create rebuilds it from the
     * stored Type. A new subclass needs a Type entry, properties here and a branch in create.
     */
    sealed class Modify(val type: Type) {

        /**
         * The Type is written first, then each subclass adds its own fields to the same set.
         */
        fun toConfig(): BoundPropertySet = BasicBoundPropertySet().apply {
            set(Properties.type, type)
            applyProperties(this)
        }

        /**
         * Subclasses with no payload (CreateOpcSession, Commit, SessionEnd) keep this empty
         * default.
         */
        internal open fun applyProperties(props: BasicPropertySet) {}

        /**
         * Starts a session for an import, using [fileText] of [fileType].
         */
        data class CreateImportSession(val fileType: String, val fileText: String) : Modify(Type.CreateImportSession){

            override fun applyProperties(props: BasicPropertySet) {
                props[Properties.fileType] = fileType
                props[Properties.fileText] = fileText
            }
        }

        /**
         * Has no payload, so a single instance is enough and create returns this same object.
         */
        object CreateOpcSession : Modify(Type.CreateOpcSession)
        /** Moves the tags (and their members) to the target [to] */
        data class Move(val from: List<Any>, val to: TagPath) : Modify(Type.Move){
            override fun applyProperties(props: BasicPropertySet) {
                props[Properties.from] = from
                props[Properties.to] = to
            }
        }

        /** Applies [config] changes to the tag referenced by [from]. */
        data class Edit(val from: TagPath, val config: BoundPropertySet) : Modify(Type.Edit){
            override fun applyProperties(props: BasicPropertySet) {
                props[Properties.from] = from
                props[Properties.changes] = config
            }
        }

        /** Deletes the tags (and their members) contained within [from] */
        data class Delete(val from: List<TagPath>) : Modify(Type.Delete){
            override fun applyProperties(props: BasicPropertySet) {
                props[Properties.from] = from
            }
        }

        /** Applies all changes made during this session and ends it. */
        object Commit : Modify(Type.Commit)

        /**
         * Named apart from its Type entry CollisionPolicy so the name does not clash with the
         * imported CollisionPolicy type.
         */
        data class ChangeCollisionPolicy(val policy: CollisionPolicy) : Modify(Type.CollisionPolicy){
            override fun applyProperties(props: BasicPropertySet) {
                props[Properties.policy] = policy
            }
        }

        /**
         * Retrieves the given tag or UDT definition so that changes may be made. Bypasses the normal
         * filtration to allow members of instances to be retrieved for editing.
         */
        data class RetrieveForEdit(val tagPath: TagPath) : Modify(Type.RetrieveForEdit){
            override fun applyProperties(props: BasicPropertySet) {
                props[Properties.from] = tagPath
            }
        }

        object SessionEnd : Modify(Type.SessionEnd)

        /**
         * Enum names may be stored in configs, so renaming or removing an entry breaks create for
         * any config that holds it.
         */
        enum class Type {
            CreateImportSession,
            CreateOpcSession,
            Move,
            Edit,
            Delete,
            Commit,
            CollisionPolicy,
            RetrieveForEdit,
            SessionEnd
        }

        /**
         * Private, so Modify configs are only produced through toConfig and only read through
         * create.
         */
        private object Properties {
            val type = BasicProperty("Type", Type::class.java)

            /**
             * Untyped so the same key can hold a single TagPath (Edit, RetrieveForEdit) or a list
             * (Move, Delete). The cast in create picks the shape from the Type.
             */
            val from: BasicProperty<Any> = BasicProperty.of("From")
            val to: BasicProperty<Any> = BasicProperty.of("To")

            /**
             * Uses the same "Changes" name as StagedDetails, but it is a separate property object
             * inside Modify configs.
             */
            val changes = BasicProperty("Changes", BoundPropertySet::class.java)

            val policy = BasicProperty("Policy", CollisionPolicy::class.java)

            val fileType = BasicProperty("FileType", String::class.java)
            val fileText = BasicProperty("FileText", String::class.java)
        }

        companion object {
            /**
             * From a [toConfig]-produced config
             *
             * @throws IllegalArgumentException if the [config] is not valid
             */
            @JvmStatic
            fun create(config: PropertySet): Modify {
                // Dispatches on the stored Type. A missing Type or one with no branch falls to the
                // else and throws IllegalArgumentException. A wrongly typed payload fails later
                // with a ClassCastException from the casts below.
                return when (val type = config.get(Properties.type)) {

                    Type.CreateImportSession -> CreateImportSession(
                        fileType = config.get(Properties.fileType) as String,
                        fileText = config.get(Properties.fileText) as String
                    )

                    Type.CreateOpcSession -> CreateOpcSession

                    // The from list is not checked to hold only TagPath values.
                    Type.Move -> Move(
                        from = config.get(Properties.from) as List<Any>,
                        to = config.get(Properties.to) as TagPath
                    )

                    Type.Edit -> Edit(
                        from = config.get(Properties.from) as TagPath,
                        config = config.get(Properties.changes) as BoundPropertySet
                    )

                    // The unchecked cast does not verify that each element is a TagPath.
                    Type.Delete -> Delete(
                        from = config.get(Properties.from) as List<TagPath>
                    )

                    Type.Commit -> Commit

                    Type.CollisionPolicy -> ChangeCollisionPolicy(
                        policy = config.get(Properties.policy) as CollisionPolicy
                    )

                    // RetrieveForEdit stores its path under the shared "From" key, the same key
                    // Move, Edit and Delete use, so only the Type tells them apart.
                    Type.RetrieveForEdit -> RetrieveForEdit(
                        tagPath = config.get(Properties.from) as TagPath
                    )
                    Type.SessionEnd -> SessionEnd

                    else -> throw IllegalArgumentException("Unknown TagCreate Modify type: $type")
                }
            }
        }
    }

    /**
     * Builds a NodeDescription for a config and always marks it with Attributes.Staged.
     */
    companion object {
        /**
         * Logger for the tag creator, on both the designer and the gateway side.
         */
        @JvmField
        val LOGGER: LoggerEx = LoggerEx.newBuilder().build(TagCreatorUtil::class.java)

        /**
         * Creates a salient NodeDescription for the given config
         *
         * @param config A tag/ud config
         * @return A matching NodeDescription
         */
        @JvmStatic
        fun configToNodeDescription(config: TagConfiguration): NodeDescription =
            NodeDescription.newBuilder()
                .name(config.name)
                .hasChildren(config.children.isNotEmpty())
                .objectType(config.getOrElse(WellKnownTagProps.TagType, null))
                .subTypeId(config.getNonNull(WellKnownTagProps.ValueSource, ""))
                .attributes(Attributes.Staged)
                .build()
    }
}
