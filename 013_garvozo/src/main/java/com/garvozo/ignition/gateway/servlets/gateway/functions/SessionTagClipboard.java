/*
 * Keeps, per HTTP session, the last copy or cut of tags so a later paste can replay it. A cut
 * stores only the selected paths and moves them on paste. A copy stores deep-cloned
 * configurations, fetched per provider, and pastes those. lastCopyCutAction is the only state:
 * each setCopyOrCut replaces it (for a copy, once the configs arrive), and paste can be repeated
 * against it.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagConfigurationUtilities;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * A clipboard for handling copy/cut operations, intended to be used with a session.
 * Copy content will be supplied as a tag configurations from multiple providers.
 */
@SuppressWarnings("SimplifyStreamApiCallChains")
class SessionTagClipboard {

    /**
     * Null until the first cut or completed copy; until then paste returns an empty list and isCut
     * is false.
     */
    private @Nullable CopyCutAction lastCopyCutAction;

    SessionTagClipboard() {
    }


    /**
     * Capture copy or cut content.
     */
    void setCopyOrCut(GatewayTagManager tagManager, List<TagPath> tagPaths, boolean removeOriginalTags) {

        // A cut replaces the action immediately. A copy replaces it only when the asynchronous
        // fetch completes with non-null configs, so a paste issued before then, or after a failed
        // fetch, replays the previous action.
        if (removeOriginalTags) {
            // Cut
            lastCopyCutAction = new CutAction(tagPaths);
        } else {
            // Copy
            tagConfigsForCopyCut(tagPaths, tagManager)
                    .whenComplete((configs, error) -> {
                        if (configs != null)
                            lastCopyCutAction = new CopyAction(TagConfigurationUtilities.mergePaths(configs));
                    });

        }
    }


    /**
     * Groups paths by provider name so each provider is asked once for all its paths, then
     * collates the per-provider results into one future. Any exception in a group, including from
     * the config request, yields an empty list for that group, so its tags drop out of the copy.
     */
    private CompletableFuture<List<TagConfigurationModel>> tagConfigsForCopyCut(List<TagPath> tagPaths,
                                                                                GatewayTagManager tagManager) {
        // group by provider so we retrieve configs in batches
        return GroupMapCollate.groupMapCollate(tagPaths, TagPath::getSource,
                providerName -> {
            TagProvider provider = tagManager.getTagProvider(providerName);
            return paths -> {
                try {
                    // The serialization copy means the stored configurations share no objects with
                    // what the provider returned.
                    @SuppressWarnings("unchecked")
                    List<TagConfigurationModel> configs = provider.getTagConfigsAsync(paths, true, true).get();
                    // deep copy by serialization
                    ArrayList<TagConfigurationModel> clonedConfig = CloneUtil.cloneBySerialization((ArrayList<TagConfigurationModel>) configs);
                    return CompletableFuture.completedFuture(clonedConfig);

                } catch (Exception e) {
                    return CompletableFuture.completedFuture(Collections.emptyList());
                }
            };
        });
    }


    List<QualityCode> paste(GatewayTagManager tagManager, TagPath destination, SecurityContext securityContext) throws Exception {
        if (lastCopyCutAction != null) {
            return lastCopyCutAction.apply(tagManager, destination, securityContext);
        }
        return Collections.emptyList();
    }

    /**
     * @return {@code true} if this represents tags from a cut action, {@code false} if it's from a copy action
     */
    public Boolean isCut() {
        // Also false when nothing has been captured yet.
        return lastCopyCutAction instanceof CutAction;
    }

    public List<TagPath> getPaths() {
        return lastCopyCutAction == null
                ? Collections.emptyList()
                : lastCopyCutAction.getPaths();
    }

    /**
     * Represents a cut or copy clipboard state.  Can be used to re-apply the copy/move multiple times.
     */
    private interface CopyCutAction {
        List<TagPath> getPaths();

        List<QualityCode> apply(GatewayTagManager tagManager, TagPath destination, SecurityContext securityContext) throws Exception;
    }

    private static class CopyAction implements CopyCutAction {

        private final List<TagConfigurationModel> tagConfigs;

        CopyAction(List<TagConfigurationModel> tagConfigs) {
            this.tagConfigs = tagConfigs;
        }

        @Override
        public List<TagPath> getPaths() {
            // Paths come from the stored, merged configurations rather than from the paths passed
            // to setCopyOrCut.
            return tagConfigs.stream().map(TagConfiguration::getPath).collect(Collectors.toList());
        }

        @Override
        public List<QualityCode> apply(GatewayTagManager tagManager, TagPath destination, SecurityContext securityContext) throws Exception {
            // Blocks until the paste finishes and returns its quality codes; the same stored
            // configs are reused on every paste.
            return tagManager.pasteTags(tagConfigs, destination, false, securityContext).get();
        }
    }

    private static class CutAction implements CopyCutAction {

        private final List<TagPath> paths;

        private CutAction(List<TagPath> paths) {
            this.paths = paths;
        }

        @Override
        public List<TagPath> getPaths() {
            return paths;
        }

        @Override
        public List<QualityCode> apply(GatewayTagManager tagManager, TagPath destination, SecurityContext securityContext) throws Exception {
            // Name collisions at the destination are resolved by renaming, and the call blocks
            // until the move finishes.
            return tagManager.moveTagsAsync(paths, destination, false, CollisionPolicy.Rename, securityContext).get();
        }
    }

    /**
     * Fetches the clipboard stored under a fixed session attribute, creating and storing one on
     * first use, so every request in the same session shares it.
     */
    public static SessionTagClipboard getOrCreate(HttpSession session) {
        String sessionKey = "session-clipboard";

        SessionTagClipboard clipboard = (SessionTagClipboard) session.getAttribute(sessionKey);
        if (clipboard == null) {
            clipboard = new SessionTagClipboard();
            session.setAttribute(sessionKey, clipboard);
        }
        return clipboard;
    }
}
