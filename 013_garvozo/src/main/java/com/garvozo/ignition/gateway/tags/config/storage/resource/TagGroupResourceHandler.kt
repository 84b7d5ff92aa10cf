/*
 * Keeps one provider's tag group configurations in step with stored configuration resources.
 * startup creates the provider folder, stores the listener and starts a lifecycle factory. Its
 * Lifecycle decodes matching resources, caches them by lowercased name and reports Initial, Added,
 * Updated and Removed events to that listener. register and delete change stored groups by pushing
 * create, modify or delete operations through the ConfigurationManager. The listener is held in an
 * AtomicReference, so callbacks that run after shutdown find null and fire nothing.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.config.PropertyResolver
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.PushException
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.resourcecollection.ResourceFilter
import com.garvozo.ignition.common.resourcecollection.ResourceId
import com.garvozo.ignition.common.resourcecollection.ResourcePath
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration
import com.garvozo.ignition.common.tags.config.TagGson
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.common.util.annotations.GuardedBy
import com.garvozo.ignition.gateway.config.ConfigurationManager
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.DecodedResourceImpl
import com.garvozo.ignition.gateway.resourcecollection.PushOperation
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory
import com.garvozo.ignition.gateway.tags.resource.TagConfigResource
import com.garvozo.ignition.gateway.tags.resource.TagGroupResource
import org.slf4j.MDC
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import java.util.function.Predicate

class TagGroupResourceHandler(
    private val providerName: String,
    private val configManager: ConfigurationManager,
    propertyResolver: PropertyResolver,
) {

    /**
     * Events delivered to the listener. Removed carries only a name, because a deleted resource
     * can no longer be decoded into a configuration.
     */
    sealed interface Event {
        data class Initial(val configs: List<TagGroupConfiguration>, val isNewConfiguration: Boolean) : Event

        data class Added(val config: TagGroupConfiguration) : Event

        data class Updated(val oldConfig: TagGroupConfiguration, val newConfig: TagGroupConfiguration) : Event

        data class Removed(val name: String) : Event
    }

    /**
     * Set in startup before the factory starts, so the Initial event from onStartup reaches it.
     * Cleared in shutdown before the factory stops.
     */
    private val listenerRef = AtomicReference<Consumer<Event>?>()
    private val factory = LifecycleFactory()

    private val gson = TagGson.createTagGroup(propertyResolver)

    inner class Lifecycle(collection: RuntimeResourceCollection) : ResourceCollectionLifecycle(collection) {
        // Every change is passed through here; narrowing to this provider's tag groups is done by
        // the factory's resource filter.
        override fun getResourceChangeFilter(): Predicate<Resource> = Predicate { true }

        // Keyed by lowercased resource name, so "Fast" and "fast" share one entry. The cache
        // decides whether a change is Added or Updated, and whether a deletion fires Removed.
        private val cache = mutableMapOf<String, DecodedResource<TagGroupResource>>()

        override fun onStartup(resources: List<Resource>) {
            ensureProviderFolder()

            // Resources that fail to decode are dropped. If two names collapse to the same
            // lowercase key, associate keeps the later one.
            val decoded = resources.mapNotNull { resource ->
                decode(resource)?.let { resource.resourceName to it }
            }.associate { (n, res) -> n.lowercase() to res }

            // putAll adds to whatever is already cached; only onShutdown clears the cache.
            cache.putAll(decoded)

            // Built from this call's decoded resources rather than the whole cache.
            // isNewConfiguration is true only for the FRESH_INSTALL startup state.
            val configs = decoded.values.map { it.asConfig }
            val isNewConfiguration = configManager.startupState == ConfigurationManager.StartupState.FRESH_INSTALL
            val event = Event.Initial(configs, isNewConfiguration)

            listenerRef.get()?.accept(event)
        }

        override fun onShutdown(resourceIds: List<ResourceId>?) {
            cache.clear()
        }

        override fun onResourcesCreated(resources: List<Resource>) {
            update(resources)
        }

        override fun onResourcesModified(resources: List<Resource>) {
            update(resources)
        }

        // Created and modified resources share this path. The event depends on two things: whether
        // decoding succeeded and whether the lowercase name is already cached. If both are absent,
        // nothing fires. Example: "Fast" is cached and is then modified with content that fails to
        // decode, so Removed("Fast") fires.
        private fun update(resources: List<Resource>) {
            for (resource in resources) {
                val groupName = resource.resourceName
                val newGroup = decode(resource)
                val previousGroup = cache[groupName.lowercase()]

                val event = when {
                    newGroup != null && previousGroup == null -> {
                        cache[groupName.lowercase()] = newGroup
                        Event.Added(newGroup.asConfig)
                    }

                    newGroup != null && previousGroup != null -> {
                        cache[groupName.lowercase()] = newGroup
                        Event.Updated(previousGroup.asConfig, newGroup.asConfig)
                    }

                    // A resource that no longer decodes is reported as removed and dropped from the
                    // cache, so a later successful decode fires Added.
                    newGroup == null && previousGroup != null -> {
                        cache.remove(groupName.lowercase())
                        Event.Removed(groupName)
                    }

                    else -> null
                }

                if (event != null) {
                    listenerRef.get()?.accept(event)
                }
            }
        }

        override fun onResourcesDeleted(resourceIds: List<ResourceId>) {
            for (resourceId in resourceIds) {
                // Deleted resources arrive only as ids, so the group name is taken from the
                // resource path.
                val groupInfo = resourceId.resourcePath.name
                // With or without an underlying resource, we should remove any cached data for this tag group
                val removed = cache.remove(groupInfo.lowercase())

                // But only fire events when we were aware of this being here in the first place, naturally
                if (removed != null) {
                    listenerRef.get()?.accept(Event.Removed(resourceId.resourcePath.name))
                }
            }
        }

        // Returns null instead of throwing, so one bad resource does not stop the rest of a batch.
        // The failure is logged at info level with provider and group set in the MDC.
        fun decode(resource: Resource): DecodedResource<TagGroupResource>? {
            val resourceName = resource.resourceName
            return try {
                DecodedResourceImpl(resource, TagGroupResource.fromResource(resource, gson))
            } catch (e: Exception) {
                logMdc(resourceName) { info("Failed to decode resource $resourceName", e) }
                null
            }
        }
    }

    /**
     * The order matters: folder first, then listener, then factory. This way the listener is in
     * place before any lifecycle callback can fire.
     */
    fun startup(listener: Consumer<Event>) {
        ensureProviderFolder()
        listenerRef.set(listener)
        factory.startup()
    }

    fun shutdown() {
        listenerRef.set(null)
        factory.shutdown()
    }

    @Throws(Exception::class)
    fun register(config: TagGroupConfiguration) {
        // A null or blank name, such as "  ", throws IllegalArgumentException before anything is
        // pushed.
        val name = config.name?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException(
            "Tag Group configuration missing name.",
        )
        logMdc(name) { info("Adding new Tag Group with name: $name") }

        // Need to track for potential renames...
        val originalName = config.originalName
        // A rename deletes the old resource first, then creates or modifies the new one; if the
        // push below fails, the old group is already gone. A null originalName means a new group,
        // so nothing is deleted.
        if (originalName != null && name != originalName) {
            logMdc(originalName!!) { info("Removing stored Tag Group $originalName during rename to $name") }
            delete(originalName) // Delete silently deletes nothing if nothing is there to delete; no need to check
        }

        // The lookup runs after any rename deletion. If a group already exists under the new name,
        // it is overwritten with a modify operation instead of being created.
        val previousGroup = configManager.getResource(resourcePath(name))
        val resource = TagGroupResource.toResource(providerName, config, gson)

        if (previousGroup.isEmpty) {
            pushNewTagGroup(name, resource)
        } else {
            pushUpdateTagGroup(name, previousGroup.get(), resource)
        }
    }

    /**
     * Pushes a create operation for the folder on every call. Startup and onStartup both call it,
     * so any PushException is treated as the folder already existing and is swallowed.
     */
    private fun ensureProviderFolder() {
        try {
            val providerFolder =
                Resource
                    .newBuilder()
                    .setFolder(true)
                    .setResourceCollectionName("core")
                    .setResourcePath(ResourcePath(TagGroupResource.TYPE, providerName))
                    .build()
            val pushOp = ChangeOperation.newCreateOp(providerFolder)
            configManager.push(PushOperation(listOf(pushOp), null))
        } catch (_: PushException) {
            // Folder exists
        }
    }

    /**
     * Path segments are provider then group name under TagGroupResource.TYPE. For example,
     * provider "default" and name "Fast" give [default, Fast].
     */
    private fun resourcePath(name: String): ResourcePath =
        ResourcePath(TagGroupResource.TYPE, StringPath(arrayOf(providerName, name)))

    @GuardedBy("pushLock")
    @Throws(Exception::class)
    private fun pushNewTagGroup(name: String, resource: Resource) {
        logMdc(name) { info("Tag Group named $name does not exist; pushing a create operation.") }
        // Any PushException here is wrapped as IllegalStateException with the original cause, so
        // the caller of register sees the failure.
        val pushOp = ChangeOperation.newCreateOp(resource)
        try {
            configManager.push(listOf(pushOp))
        } catch (e: PushException) {
            // Should always be able to create new resources.  Anything else is an immediate failure
            logMdc(name) { error("Could not create new Tag Group $name!", e) }
            throw IllegalStateException("Unable to add Tag Group: $name", e)
        }
    }

    @Throws(Exception::class)
    private fun pushUpdateTagGroup(name: String, previousGroup: Resource, resource: Resource) {
        logMdc(name) { info("Tag Group named $name exists; pushing a update operation") }
        // The modify operation is paired with a value that TagResourceUtil.TrueSignature derives
        // from the currently stored resource.
        val pushOp = ChangeOperation.newModifyOp(resource, TagResourceUtil.TrueSignature.apply(previousGroup))

        try {
            // A failed modify is logged at error level and rethrown as IllegalStateException
            // carrying the cause.
            configManager.push(listOf(pushOp))
        } catch (e: PushException) {
            logMdc(name) { error("Could not update existing Tag Group $name!", e) }
            throw IllegalStateException("Unable to modify Tag Group: $name", e)
        }
    }

    @Throws(Exception::class)
    fun delete(name: String) {
        logMdc(name) { info("Deleting Tag Group instance named $name") }
        // When nothing is stored under the name, the method returns without pushing. That is why
        // register can call it without checking first.
        val previousGroup = configManager.getResource(resourcePath(name))
        if (previousGroup.isPresent) {
            // Delete by deleting the resource the tag group is stored on
            try {
                // The delete operation is built from the stored resource itself by
                // TagResourceUtil.ResourceToDeleteOp.
                configManager.push(listOf(TagResourceUtil.ResourceToDeleteOp.apply(previousGroup.get())))
            } catch (e: PushException) {
                logMdc(name) { error("Unable to delete tag group $name", e) }
                throw IllegalStateException("Unable to delete Tag Group: $name", e)
            }
        }
    }

    /**
     * Rebuilds a configuration from the decoded resource's property set. The cast throws if the
     * decoded config is not a PropertySet.
     */
    private val DecodedResource<TagGroupResource>.asConfig: TagGroupConfiguration
        get() = TagGroupConfiguration(config().config() as PropertySet)

    // region bits and bobs
    private inner class LifecycleFactory :
        ResourceCollectionLifecycleFactory<Lifecycle>(configManager) {
        // Limits the watched collection to TagGroupResource.TYPE resources under this provider's
        // name.
        private val filter =
            TagConfigResource.ProviderResourceFilter(TagGroupResource.TYPE, providerName, false)

        // Each runtime collection gets its own Lifecycle, and so its own cache, while sharing the
        // handler's listener and gson.
        override fun createLifecycle(collection: RuntimeResourceCollection) = Lifecycle(collection)

        override fun getResourceFilter(): ResourceFilter = filter
    }

    private val logger = LoggerEx.newBuilder().build("tags.execution.groups.resource")

    /**
     * Sets the provider and tagGroup MDC keys only for the duration of one log call. The nested
     * use blocks ensure both keys are removed afterwards, even if logging throws.
     */
    private fun logMdc(tagGroupName: String, doLog: LoggerEx.() -> Unit) {
        MDC.putCloseable("provider", providerName).use {
            MDC.putCloseable("tagGroup", tagGroupName).use {
                logger.doLog()
            }
        }
    }
    // endregion
}
