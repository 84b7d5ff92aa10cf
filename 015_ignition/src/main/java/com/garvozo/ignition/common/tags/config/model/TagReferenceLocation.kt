/*
 * Describes one tag reference location: a ResourceId plus string key/value pairs gathered through
 * the nested Builder, which strips leading slashes, drops blank values and rejects the four
 * reserved resource keys. The ResourceId field is transient, so a ProjectResourceId copy is what
 * gets serialized, and readObject converts it back. Callers read the pairs either completely or
 * through referenceMap, which leaves out user and host and is what equals and hashCode compare.
 * entriesWithProjectResourceId flattens the pairs and the resource id parts into one entry list
 * using the same keys that fromMap parses back into a location.
 */
package com.garvozo.ignition.common.tags.config.model

import com.garvozo.ignition.common.project.resource.ProjectResourceId
import com.garvozo.ignition.common.resourcecollection.ResourceId
import com.garvozo.ignition.common.resourcecollection.ResourcePath
import com.garvozo.ignition.common.resourcecollection.ResourceType
import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable

/**
 * TagReferenceLocation represents a single location made of zero or more reference keys and
 * their associated values, tied to the [ResourceId] the location belongs to.
 *
 * Reference keys in [NO_STORE_KEYS] are kept in the complete reference map but are left out of
 * [referenceMap].
 *
 * The supported reference keys are listed below:
 * * [PROPERTY_KEY]
 * * [USER_KEY]
 * * [PROVIDER_KEY]
 * * [HOST_KEY]
 * * [FUNCTION_KEY]
 * * [SCOPE_KEY]
 * * [SCRIPT_KEY]
 * * [SYSTEM_KEY]
 * * [TAG_KEY]
 *
 * Reserved reference keys: module, project, resourceType, resourcePath
 */
open class TagReferenceLocation :
    Serializable {

    /**
     * Serializable copy of resourceId, built in the private constructor; it is the only source
     * readObject has for restoring resourceId.
     */
    private val projectResourceId: ProjectResourceId

    /**
     * Not written by serialization; readObject must rebuild it after defaultReadObject, or it
     * would be left null despite its non-null type.
     */
    @Transient
    var resourceId: ResourceId
        private set

    private val properties: Map<String, String>
    /**
     * Cache for referenceMap, filled on first read; properties never changes after construction,
     * so the cached value stays valid.
     */
    private var filteredProperties: Map<String, String>? = null

    /**
     * Builds a location from the builder and copies its fields, so this instance holds the
     * builder's entries as they were at this call.
     */
    constructor(builder: Builder) {
        val refLocation = builder.build()
        projectResourceId = refLocation.projectResourceId
        properties = refLocation.properties
        resourceId = refLocation.resourceId
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(ois: ObjectInputStream) {
        ois.defaultReadObject()
        // have to reset transient field after de-serialization
        resourceId = toResourceId(projectResourceId)
    }

    /**
     * Only reached from Builder.build, which has already cleaned and checked every key and value.
     */
    private constructor(
        resourceId: ResourceId,
        properties: Map<String, String>
    ) {
        this.projectResourceId =
            ProjectResourceId(
                resourceId.resourceCollectionName,
                com.garvozo.ignition.common.project.resource.ResourcePath(
                    com.garvozo.ignition.common.project.resource.ResourceType(
                        resourceId.resourceType.moduleId(),
                        resourceId.resourceType.typeId()
                    ),
                    resourceId.resourcePath.path.toString()
                )
            )
        this.properties = properties
        this.resourceId = resourceId
    }

    val referenceMap: Map<String, String>
        get() = filteredProperties
            ?: properties
                .filterKeys { it !in NO_STORE_KEYS }
                .also { filteredProperties = it }

    fun getCompleteReferenceMap(): Map<String, String> {
        return properties
    }

    /**
     * Order of the result: filtered properties first, then project and resourcePath only when not
     * blank, module always, and resourceType only when typeId is non-null.
     */
    fun entriesWithProjectResourceId(): List<Map.Entry<String, String>> {
        val resources = ArrayList<Map.Entry<String, String>>()
        // Drops user and host here as well, so those values never reach the flattened list.
        val destination = properties.filterKeys { key -> key !in NO_STORE_KEYS }
        resources.addAll(destination.entries)

        val resourceCollectionName = resourceId.resourceCollectionName
        if (resourceCollectionName.isNotBlank()) {
            resources.add(ResourceEntry(PROJECT_KEY, resourceCollectionName))
        }

        val resourcePathString = resourceId.resourcePath.path.toString()
        if (resourcePathString.isNotBlank()) {
            resources.add(ResourceEntry(RESOURCE_PATH_KEY, resourcePathString))
        }

        val moduleId = resourceId.resourceType.moduleId()
        resources.add(ResourceEntry(MODULE_KEY, moduleId))

        val typeId = resourceId.resourceType.typeId()
        if (typeId != null) {
            resources.add(ResourceEntry(RESOURCE_TYPE_KEY, typeId))
        }

        return resources
    }

    /**
     * Minimal Map.Entry holding the reserved resource keys that are appended to the flattened
     * list.
     */
    private class ResourceEntry(
        override val key: String,
        override val value: String,
    ) : Map.Entry<String, String>

    /**
     * Compares referenceMap rather than properties, so two locations that differ only in user or
     * host are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TagReferenceLocation) return false

        if (resourceId != other.resourceId) return false
        if (referenceMap != other.referenceMap) return false

        return true
    }

    /**
     * Uses the same two fields as equals, keeping equal locations' hash codes equal.
     */
    override fun hashCode(): Int {
        var result = resourceId.hashCode()
        result = 31 * result + referenceMap.hashCode()
        return result
    }

    /**
     * Prints the complete properties, including user and host.
     */
    override fun toString(): String {
        return """TagReferenceLocation(resourceId=$resourceId, properties=$properties)"""
    }

    class Builder (private val resourceId: ResourceId) {

        /**
         * Only holds cleaned, non-blank values under non-reserved keys, because every write goes
         * through put.
         */
        private val map = mutableMapOf<String, String>()

        fun setFunction(function: String?): Builder {
            return put(FUNCTION_KEY, function)
        }

        fun setHost(host: String?): Builder {
            return put(HOST_KEY, host)
        }

        fun setProject(project: String?): Builder {
            return put(PROJECT_KEY, project)
        }

        fun setProperty(property: String?): Builder {
            return put(PROPERTY_KEY, property)
        }

        fun setProvider(provider: String?): Builder {
            return put(PROVIDER_KEY, provider)
        }

        fun setScope(scope: String?): Builder {
            return put(SCOPE_KEY, scope)
        }

        fun setScript(script: String?): Builder {
            return put(SCRIPT_KEY, script)
        }

        fun setSystem(system: String?): Builder {
            return put(SYSTEM_KEY, system)
        }

        fun setTag(tag: String?): Builder {
            return put(TAG_KEY, tag)
        }

        fun setUser(user: String?): Builder {
            return put(USER_KEY, user)
        }

        /**
         * Lets callers store arbitrary keys with builder[key] = value, under the same rules as the
         * named setters.
         */
        operator fun set(key: String, value: String?): Builder {
            return put(key, value)
        }

        fun build(): TagReferenceLocation {
            // toMap takes a snapshot, so later builder calls do not change locations that were
            // already built.
            return TagReferenceLocation(resourceId, map.toMap())
        }

        /**
         * Values are re-run through put, and cleaning an already cleaned value leaves it
         * unchanged, so the copy holds the same entries.
         */
        fun clone(): Builder {
            val newBuilder = Builder(resourceId)
            map.forEach {
                newBuilder.put(it.key, it.value)
            }
            return newBuilder
        }

        private fun put(key: String, value: String?): Builder {
            // A reserved key throws IllegalStateException instead of being stored.
            check(key !in RESOURCE_KEYS) { "Illegal key $key. Key reserved by TagReferenceLocation"}
            // A null or blank value is skipped, so an earlier value stored under that key is kept
            // rather than removed.
            clean(value)?.let { map[key] = it }
            return this
        }

        /**
         * Example: "//a/b" becomes "a/b", while "///" becomes "", which is blank and therefore
         * returns null.
         */
        private fun clean(value: String?): String? {
            if (value == null) return null

            var startIndex = 0
            val end = value.length
            while (startIndex < end && value[startIndex] == '/') {
                startIndex++
            }
            return value.substring(startIndex).takeUnless { it.isBlank() }
        }
    }

    companion object {
        const val MODULE_KEY = "module"
        const val RESOURCE_PATH_KEY = "resourcePath"
        const val RESOURCE_TYPE_KEY = "resourceType"
        const val PROJECT_KEY = "project"

        const val FUNCTION_KEY = "function"
        const val HOST_KEY = "host"
        const val PROPERTY_KEY = "property"
        const val PROVIDER_KEY = "provider"
        const val SCOPE_KEY = "scope"
        const val SCRIPT_KEY = "script"
        const val SYSTEM_KEY = "system"
        const val TAG_KEY = "tag"
        const val USER_KEY = "user"

        const val TAG_SYSTEM_TYPE_ID = "tags"

        /**
         * Keys describing the ResourceId; put refuses them, and they appear only in
         * entriesWithProjectResourceId output.
         */
        private val RESOURCE_KEYS = setOf(
            PROJECT_KEY,
            MODULE_KEY,
            RESOURCE_TYPE_KEY,
            RESOURCE_PATH_KEY
        )

        /**
         * Kept in the complete map but removed from referenceMap and the flattened entry list.
         */
        private val NO_STORE_KEYS = setOf(
            USER_KEY,
            HOST_KEY
        )

        @JvmField
        val TAG_SYSTEM_RESOURCE_TYPE =
            ResourceType("ignition", TAG_SYSTEM_TYPE_ID)

        @JvmField
        val CLIENT_REFERENCE_RESOURCE_PATH: ResourcePath = TAG_SYSTEM_RESOURCE_TYPE.subPath("client")

        @JvmStatic
        fun builder(resourceId: ResourceId): Builder {
            return Builder(resourceId)
        }

        @JvmStatic
        fun fromMap(data: Map<String, String>): TagReferenceLocation {
            // The module key must be present, because the cast to String fails on a missing value;
            // a missing project or resourcePath becomes an empty string.
            val builder = builder(data.parseProjectResource())

            // Reserved keys have already gone into the ResourceId, so they are removed here to
            // pass the builder's check.
            data
                .filterKeys { it !in RESOURCE_KEYS }
                .forEach { (key, value) ->
                    builder[key] = value
                }
            return TagReferenceLocation(builder)
        }

        private fun Map<String, String>.parseProjectResource(): ResourceId {
            val project = this[PROJECT_KEY] ?: ""
            val type =
                ResourceType(this[MODULE_KEY] as String, this[RESOURCE_TYPE_KEY])
            val path = this[RESOURCE_PATH_KEY] ?: ""
            return ResourceId(
                project,
                type,
                path
            )
        }

        /**
         * Reverse of the conversion in the private constructor; it uses the project name as the
         * resource collection name.
         */
        private fun toResourceId(projectResourceId: ProjectResourceId): ResourceId {
            return ResourceId(
                projectResourceId.projectName,
                ResourcePath(
                    ResourceType(
                        projectResourceId.resourceType.moduleId(),
                        projectResourceId.resourceType.typeId()
                    ),
                    projectResourceId.resourcePath.path.toString()
                )
            )
        }
    }
}
