package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;
import com.garvozo.ignition.gateway.tags.config.TagConfigurationManager;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProvider;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;

public interface GatewayTagManager extends TagManager {

    public TagConfigurationManager getConfigManager();

    /**
     * Returns null when no provider has the given name.
     */
    @Nullable
    public TagProvider getTagProvider(@Nonnull String name);

    /**
     * Gets a list of the actively running tag providers.
     *
     * @return The list of providers.
     */
    @Nonnull
    public List<TagProvider> getTagProviders();

    /**
     * Returns a list of the names of all the tag providers.
     *
     * @return A list of the names of the providers.
     */
    public List<String> getTagProviderNames();

   /**
     * Creates, or returns an already existing managed provider with the given configuration.
     *
     * @param config config instance
     * @return the provider that was created, or a reference to a provider that already exists.
     */
    public ManagedTagProvider getOrCreateManagedProvider(ManagedTagProviderConfiguration config);

    /**
     * Creates, or returns an already existing managed provider with the given configuration.
     *
     * @param config config instance
     * @param forceReCreation recreate an existing provider of that name with this configuration
     * @param startProvider start the provider once it is created
     * @return the provider that was created, or the provider already existing
     */
    public ManagedTagProvider getOrCreateManagedProvider(ManagedTagProviderConfiguration config,
                                                         boolean forceReCreation,
                                                         boolean startProvider);

    /**
     * @return the managed provider of that name, or null if there is none
     */
    @Nullable
    public ManagedTagProvider getManagedProvider(String name);

    /**
     * Shuts the named provider down and creates it again from its saved configuration.
     *
     * @return false if the provider could not be found or restarted
     */
    public boolean restartTagProvider(String name);

    //return the system tags
    public GatewaySystemTags getSystemTags();

    /**
     * Listeners are keyed by a slash-separated path, and removal must pass the same path and
     * listener that were added.
     */
    public void addTagStructureListener(String slashPath, TagStructureListener listener);
    public void removeTagStructureListener(String slashPath, TagStructureListener listener);

    /** Counts the number of licensed tags out of all those that exist */
    public int getLicensedTagCount();

    /**
     * Returns the maximum number of tags that can be configured.
     */
    public int getLicensedTagLimit();

    /**
     * @return A future that returns a list of quality codes for the pasted tags
     */
    public CompletableFuture<List<QualityCode>> pasteTags(List<TagConfigurationModel> toCopy, TagPath parentPath, boolean deleteOriginal, SecurityContext securityContext);

    /**
     * Runs with an empty security context.
     */
    public default CompletableFuture<List<QualityCode>> pasteTags(List<TagConfigurationModel> toCopy, TagPath parentPath, boolean deleteOriginal) {
        return pasteTags(toCopy, parentPath, deleteOriginal, SecurityContext.emptyContext());
    }

    /**
     * @return A future that returns a list of quality codes for the rename operation
     */
    public CompletableFuture<List<QualityCode>> renameTag(TagPath existing, String newName, CollisionPolicy collisionPolicy, SecurityContext securityContext);

    /**
     * Runs with an empty security context.
     */
    public default CompletableFuture<List<QualityCode>> renameTag(TagPath existing, String newName, CollisionPolicy collisionPolicy) {
        return renameTag(existing, newName, collisionPolicy, SecurityContext.emptyContext());
    }

    /**
     * Runs with an empty security context.
     */
    public default CompletableFuture<Results<NodeDescription>> browseAsync (TagPath parentPath, BrowseFilter filter) {
        return browseAsync(parentPath, filter, SecurityContext.emptyContext());
    }

}
