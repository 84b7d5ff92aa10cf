/*
 * Moves, copies and pastes tags between tag providers, returning one quality code per requested
 * tag. Both public entry points check that every path names a source and resolve the destination
 * provider. They then split the request by source provider through GroupMapCollate. A cut within
 * one provider goes to that provider's own move; every other group goes through copyTagsInternal,
 * which blocks on the source configurations, re-targets them under the destination, saves them,
 * and for a cut removes the originals that saved well. Lookup failures and exceptions inside
 * copyTagsInternal come back as quality codes in completed futures.
 */
package com.garvozo.ignition.gateway.tags.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Keeps no per-call state in fields; providers are resolved by name on each call through the
 * lookup function.
 */
public class GatewayTagManagerLogic {
    private final LoggerEx logger;
    /**
     * Maps a provider name to its provider; a null result is treated as not found and becomes an
     * Error_Configuration code for each affected tag.
     */
    private final Function<String, GatewayTagProvider> tagProviderLookup;

    public GatewayTagManagerLogic(LoggerEx logger, Function<String, GatewayTagProvider> tagProviderLookup) {
        this.logger = logger;
        this.tagProviderLookup = tagProviderLookup;
    }

    /**
     * When copy is false and a group's source provider is the same instance as the destination
     * provider, the provider moves the tags itself. Every other case copies the configurations,
     * and a cross-provider move then deletes the originals that were saved.
     */
    public CompletableFuture<List<QualityCode>> moveTagsAsync(
        List<TagPath> tags,
        TagPath destination,
        boolean copy,
        CollisionPolicy collisionPolicy,
        SecurityContext securityContext
    ) {
        // A path without a source makes the whole call throw IllegalArgumentException
        // synchronously instead of returning a future.
        Preconditions.checkArgument(
            tags.stream().allMatch(p -> p.getSource() != null),
            "all TagPaths must specify a source"
        );
        Preconditions.checkArgument(destination.getSource() != null, "all TagPaths must specify a source");

        GatewayTagProvider destProv = tagProviderLookup.apply(destination.getSource());
        // A missing destination fails every tag with the same code, sized to tags.size() so the
        // result keeps one entry per input.
        if (destProv == null) {
            return destinationProviderNotFound(destination.getSource(), tags.size());
        }

        return GroupMapCollate.groupMapCollate(
            tags,
            TagPath::getSource,
            providerName -> {
                // Source providers are resolved per group, so only tags from an unknown provider
                // get the not-found code while the other groups proceed.
                GatewayTagProvider provider = tagProviderLookup.apply(providerName);
                if (provider == null) {
                    return paths -> providerNotFound(providerName, paths.size());
                }

                // Identity comparison: only a cut within one provider uses its native move instead
                // of a save followed by a delete.
                boolean canMove = !copy && destProv == provider;
                if (canMove) {
                    return paths ->
                        provider.moveTagsAsync(paths, destination, collisionPolicy, securityContext);
                }
                else {
                    // The supplier defers fetching configurations until copyTagsInternal runs, and
                    // fetches only this group's paths.
                    return paths -> copyTagsInternal(
                        provider,
                        destProv,
                        paths,
                        () -> provider.getTagConfigsAsync(paths, true, true),
                        destination,
                        copy,
                        collisionPolicy,
                        securityContext
                    );
                }
            }
        );
    }

    /**
     * Unlike moveTagsAsync, the configurations come from the caller, collisions are always
     * resolved with the Rename policy, and removeOriginal plays the role of a cut.
     */
    public CompletableFuture<List<QualityCode>> pasteTags(
        List<TagConfigurationModel> tagConfigs,
        TagPath destination,
        boolean removeOriginal,
        SecurityContext securityContext
    ) {
        Preconditions.checkArgument(
            tagConfigs.stream().allMatch(p -> p.getPath().getSource() != null),
            "all TagPaths must specify a source"
        );
        Preconditions.checkArgument(destination.getSource() != null, "destination TagPath must specify a source");

        // Empty input returns before the destination lookup, so an unknown destination gives an
        // empty list here rather than an error.
        if (tagConfigs.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        TagProvider destProvider = tagProviderLookup.apply(destination.getSource());
        if (destProvider == null) {
            return destinationProviderNotFound(destination.getSource(), tagConfigs.size());
        }

        return GroupMapCollate.groupMapCollate(
            tagConfigs,
            config -> config.getPath().getSource(),
            providerName -> {
                GatewayTagProvider sourceProvider = tagProviderLookup.apply(providerName);

                if (sourceProvider == null) {
                    return paths -> providerNotFound(providerName, paths.size());
                }


                // A same-provider cut paste becomes a native move of the configurations' paths;
                // the supplied configurations themselves are not used on this branch.
                boolean isCutPaste = removeOriginal && destProvider == sourceProvider;

                if (isCutPaste) {
                    return sourceConfigs -> sourceProvider.moveTagsAsync(
                        sourceConfigs.stream().map(TagConfiguration::getPath).toList(),
                        destination,
                        CollisionPolicy.Rename,
                        securityContext
                    );
                }
                else {
                    return sourceConfigs -> copyTagsInternal(
                        sourceProvider,
                        destProvider,
                        sourceConfigs.stream().map(TagConfiguration::getPath).toList(),
                        () -> CompletableFuture.completedFuture(
                            sourceConfigs.stream().map(c -> prepareForPaste(c, false)).toList()
                        ),
                        destination,
                        !removeOriginal,
                        CollisionPolicy.Rename,
                        securityContext
                    );
                }
            }
        );
    }

    /**
     * One shared error code is repeated size times, keeping the result aligned with the group's
     * inputs.
     */
    private CompletableFuture<List<QualityCode>> providerNotFound(String providerName, int size) {
        QualityCode errorCode = QualityCode.Error_Configuration.derive("Tag provider '%s' not found".formatted(providerName));
        return CompletableFuture.completedFuture(Collections.nCopies(size, errorCode));
    }

    private CompletableFuture<List<QualityCode>> destinationProviderNotFound(String providerName, int size) {
        QualityCode errorCode =
            QualityCode.Error_Configuration.derive("Destination tag provider '%s' not found".formatted(providerName));
        return CompletableFuture.completedFuture(Collections.nCopies(size, errorCode));
    }

    /**
     * Result slot i belongs to the i-th source configuration and to paths.get(i). The loop first
     * fills the slots of skipped or rejected tags, then the save results fill the rest in order.
     * Any exception, such as a folder-move violation or an Abort collision on a single tag, fails
     * every path with Error_Exception carrying its message. Saving happens after the loop, so
     * nothing has been written when the loop throws.
     */
    @SuppressWarnings("checkstyle:NestedForDepth")
    private CompletableFuture<List<QualityCode>> copyTagsInternal(
        TagProvider src,
        TagProvider dest,
        List<TagPath> paths,
        Supplier<CompletableFuture<List<TagConfigurationModel>>> configSupplier,
        TagPath destination,
        boolean copy,
        CollisionPolicy policy,
        SecurityContext securityContext
    ) {
        ArrayList<TagConfiguration> configs = new ArrayList<>();
        QualityCode[] ret = new QualityCode[paths.size()];
        List<TagPath> toRemove = new ArrayList<>();
        // Identity comparison; when true, every saved configuration is flagged as new.
        boolean differentProvider = src != dest;

        try {
            // Blocks the calling thread until the source configurations are available.
            List<TagConfigurationModel> srcTags = configSupplier.get().get();

            for (int i = 0; i < srcTags.size(); i++) {
                TagConfigurationModel m = srcTags.get(i);

                TagPath fullDestination = destination.getChildPath(m.getName());
                boolean isFolderDrag = TagObjectType.Folder == m.getType() && !copy;
                boolean noPathChange = m.getPath().equals(fullDestination);

                if (isFolderDrag) {
                    // Example: moving folder a/b into a/b/c makes a/b an ancestor of the
                    // destination; moving it into a/b is the same destination; moving it into a
                    // gives fullDestination a/b, an unchanged path.
                    boolean isAncestor = m.getPath().isAncestorOf(destination);
                    boolean isSameDestination = destination.equals(m.getPath());

                    if (isAncestor) {
                        throw new Exception(String.format("Cannot move a folder to a child of itself '%s'", m.getPath()));
                    }
                    else if (isSameDestination) {
                        throw new Exception(String.format("Cannot move a folder to itself '%s'", m.getPath()));
                    }
                    else if (noPathChange) {
                        throw new Exception(String.format("Cannot move a folder to same location '%s'", m.getPath()));
                    }
                }

                boolean shouldIgnore;

                // Only Abort and Ignore need a lookup before saving; other policies are left to
                // saveTagConfigsAsync.
                if (CollisionPolicy.Abort == policy || CollisionPolicy.Ignore == policy) {
                    shouldIgnore = checkForCollision(
                        fullDestination,
                        dest,
                        policy
                    );

                    if (shouldIgnore) {
                        // An ignored tag counts as good, is not saved, and its original is not
                        // removed even on a cut.
                        ret[i] = QualityCode.Good.derive("Ignored");
                        continue;
                    }
                }

                // A move onto its current location is reported good without saving, while a copy
                // to the same place still goes through the save.
                if (noPathChange && !copy) {
                    ret[i] = QualityCode.Good;
                    continue;
                }

                m.setPath(fullDestination);

                if (differentProvider || copy) {
                    m.setNew(true);
                }

                // A model that is neither editable nor of a known type is reported Bad_NotFound
                // and left out of the save.
                if (!m.isEditable() && m.getType() == TagObjectType.Unknown) {
                    ret[i] = QualityCode.Bad_NotFound;
                    continue;
                }

                // What gets saved is a deep serialized clone of the local configuration tree, not
                // the model itself.
                configs.add(getLocalCloneConfigurationDeep(m));
            }

            // do the add
            List<QualityCode> saveRes = dest.saveTagConfigsAsync(configs, policy, securityContext).get();

            // Maps save results back to result slots, with j skipping slots the loop already set.
            // Example: ret is [Good, null, Bad_NotFound, null] and saveRes is [a, b], so a lands
            // in slot 1 and b in slot 3.
            int j = 0;
            for (int i = 0; i < saveRes.size(); i++) {
                QualityCode qc = saveRes.get(i);
                while (ret[j] != null) {
                    j++;
                }

                ret[j] = qc;

                // if we're cutting, prepare for removal of the original.
                if (!copy && qc.isGood()) {
                    // Only originals whose save returned good are removed; paths.get(j) relies on
                    // paths sharing the order of the source configurations.
                    toRemove.add(paths.get(j));
                }
            }

            // remove
            if (!toRemove.isEmpty()) {
                // Removal results are only logged, so the returned codes reflect the save even if
                // a removal fails.
                List<QualityCode> removeResults = src.removeTagConfigsAsync(toRemove, securityContext).get();
                logger.debugf("Cut operation tag removal removed: %s, results=%s", toRemove, removeResults);
            }

            return CompletableFuture.completedFuture(Arrays.asList(ret));
        }
        catch (Exception e) {
            // Every path gets the same code, including tags already saved when the failure comes
            // after saveTagConfigsAsync.
            logger.error("Error copying tags.", e);
            return CompletableFuture.completedFuture(
                Collections.nCopies(paths.size(), QualityCode.Error_Exception.derive(e.getMessage()))
            );
        }
    }

    /**
     * Clones the model's local configuration by serialization and attaches a recursively cloned
     * copy of each child.
     */
    private TagConfiguration getLocalCloneConfigurationDeep(TagConfigurationModel model) {
        TagConfiguration local = model.getLocalConfiguration();
        TagConfiguration ret = CloneUtil.cloneBySerialization(local);

        for (TagConfigurationModel m : model.getChildren()) {
            ret.addChild(getLocalCloneConfigurationDeep(m));
        }

        return ret;
    }

    /**
     * Browses the destination path with no filter; any returned node counts as an existing tag.
     * Abort throws CollisionException, Ignore returns true, and any other policy returns false.
     */
    private boolean checkForCollision(TagPath destination, TagProvider targetProvider, CollisionPolicy policy)
        throws Exception {
        boolean ignore = false;

        Results<NodeDescription> r = targetProvider.browseAsync(destination, BrowseFilter.NONE).get();
        if (r.getReturnedSize() > 0) {
            if (policy == CollisionPolicy.Abort) {
                throw new CollisionException(destination);
            }
            else if (policy == CollisionPolicy.Ignore) {
                ignore = true;
            }
        }

        return ignore;
    }

    /**
     * Builds a new model with src's path, type and flags, taking properties from the whole model,
     * or only from its local configuration when localOnly is set.
     */
    private TagConfigurationModel prepareForPaste(TagConfigurationModel src, boolean localOnly) {
        BoundPropertySet newLocal = new BasicBoundPropertySet(localOnly ? src.getLocalConfiguration() : src);

        TagConfigurationModel ret = new BasicTagConfigurationModel(
            src.getPath(),
            newLocal,
            null,
            src.isInherited(),
            src.isUdtMember(),
            true,
            src.getType()
        );

        // Once a complex tag is reached, localOnly becomes true for all its descendants, so
        // members below it carry only their local configuration.
        if (!src.getChildren().isEmpty()) {
            src
                .getChildren()
                .stream()
                .map(c -> prepareForPaste(c, localOnly || src.getType().isComplexTag()))
                .forEach(ret::addChild);
        }

        return ret;
    }

    /**
     * Its message, with the full path, becomes the text of the Error_Exception code given to every
     * path of the failed copy.
     */
    private static class CollisionException extends Exception {
        public CollisionException(TagPath path) {
            super(
                String.format(
                    "Tag '%s' already exists, and 'abort' collision policy has been specified",
                    path.toStringFull()
                )
            );
        }
    }
}
