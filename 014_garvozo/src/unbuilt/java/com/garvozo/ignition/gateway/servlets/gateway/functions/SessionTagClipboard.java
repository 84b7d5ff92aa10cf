/*
 * Holds one pending copy or cut of tags per HTTP session, stored under a fixed session attribute
 * by getOrCreate. setCopyOrCut groups the requested paths by their source, fetches each group's
 * configurations, keeps serialized clones of them and records whether the originals should be
 * removed. paste later hands that recorded action to the tag manager with a chosen destination.
 * isCut and getPaths report on the recorded action, and all of them treat the absence of an action
 * as empty. Only the latest copy or cut that produced configurations is kept.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

// Cut/paste is associated with a user's web session
class SessionTagClipboard {

    /**
     * Null until a copy or cut completes with configurations, and each later completion replaces
     * it.
     */
    @Nullable
    private CopyCutAction lastCopyCutAction;

    void setCopyOrCut(GatewayTagManager tagManager,
                      List<TagPath> tagPaths,
                      boolean removeOriginalTags) {

        // The fetch is asynchronous and not awaited, so this may return before the field is set. A
        // future that completes without configurations leaves the previous action in place.
        tagConfigsForCopyCut(tagPaths, tagManager)
            .whenComplete((configs, error) -> {
                if (configs != null) {
                    lastCopyCutAction = new CopyCutAction(
                        configs,
                        removeOriginalTags
                    );
                }
            });
    }

    private CompletableFuture<List<TagConfigurationModel>> tagConfigsForCopyCut(
        List<TagPath> tagPaths,
        GatewayTagManager tagManager
    ) {
        // groupMapCollate is given each path's source as the grouping key and, per key, a function
        // that resolves that group's paths with the matching tag provider.
        return GroupMapCollate.groupMapCollate(
            tagPaths,
            TagPath::getSource,
            providerName -> {
                TagProvider provider = tagManager.getTagProvider(providerName);

                return paths -> {
                    try {
                        // get() blocks until the provider finishes, so the clone below works on
                        // complete results.
                        List<TagConfigurationModel> configs = provider.getTagConfigsAsync(
                            paths,
                            true,
                            false
                        ).get();

                        // keep a detached copy of the configs rather than the provider's objects
                        ArrayList<TagConfigurationModel> clonedConfig = CloneUtil.cloneBySerialization(
                            (ArrayList<TagConfigurationModel>) configs
                        );
                        return CompletableFuture.completedFuture(clonedConfig);
                    } catch (Exception e) {
                        // A failure for one provider yields an empty list for that group instead
                        // of failing the whole copy, so those tags are left out.
                        return CompletableFuture.completedFuture(Collections.emptyList());
                    }
                };
            }
        );
    }

   List<QualityCode> paste(GatewayTagManager tagManager,
                           TagPath destination,
                           SecurityContext securityContext) throws Exception {

        // With nothing copied or cut, paste does nothing and returns an empty list.
        if (lastCopyCutAction != null) {
            return lastCopyCutAction.paste(tagManager, destination, securityContext);
        } else {
            return Collections.emptyList();
        }
    }

    public Optional<Boolean> isCut() {
        // Empty means nothing is recorded, true means a cut, and false means a copy.
        return lastCopyCutAction == null
            ? Optional.empty()
            : Optional.of(lastCopyCutAction.removeOriginalTags);
    }

    public List<TagPath> getPaths() {
        // The paths come from the stored configurations, so they cover only what was actually
        // fetched, not every path that was requested.
        return lastCopyCutAction == null
            ? Collections.emptyList()
            : lastCopyCutAction.tagConfigs.stream()
                .map(TagConfiguration::getPath)
                .collect(Collectors.toList());
    }

    /**
     * Immutable record of one copy or cut: the cloned configurations and whether the originals are
     * removed on paste.
     */
    private static class CopyCutAction {
        private final List<TagConfigurationModel> tagConfigs;
        private final boolean removeOriginalTags;

        CopyCutAction(List<TagConfigurationModel> tagConfigs, boolean removeOriginalTags) {
            this.tagConfigs = tagConfigs;
            this.removeOriginalTags = removeOriginalTags;
        }

        List<QualityCode> paste(
            GatewayTagManager tagManager,
            TagPath destination,
            SecurityContext securityContext)
            throws Exception {

            // Blocks on the tag manager's paste and returns the quality codes it yields. Nothing
            // clears the action afterwards, so it can be pasted again.
            return tagManager.pasteTags(tagConfigs,
                    destination,
                    removeOriginalTags,
                    securityContext)
                .get();
        }
    }

    public static SessionTagClipboard getOrCreate(HttpSession session) {
        String sessionKey = "session-clipboard";
         SessionTagClipboard clipboard = (SessionTagClipboard) session.getAttribute(sessionKey);
        // The first access in a session creates and stores the clipboard, so later requests in
        // that session share the same instance.
        if (clipboard == null) {
            clipboard = new SessionTagClipboard();
            session.setAttribute(sessionKey, clipboard);
        }
        return clipboard;
    }
}
