/*
 * Contract for a provider's tree of nodes: startup and shutdown lifecycle, access to the root
 * node, resolving a TagPath into a LocateResult, and browsing the nodes beneath a path.
 */
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.runtime.ProviderRootNode;

/**
 * Manages a tree of Nodes and other Tag related resources
 */
public interface TagEvaluationManager {

    void startup();
    void shutdown();
    ProviderRootNode getRootNode();

    LocateResult locate(TagPath path);
    /**
     * Without a caller context this browses as SecurityContext.emptyContext().
     */
    default Results<NodeDescription> browse(TagPath root, BrowseFilter filter) {
        return browse(root, filter, SecurityContext.emptyContext());
    }

    Results<NodeDescription> browse(TagPath root, BrowseFilter filter, SecurityContext securityContext);

}
