/*
 * Declares a tag evaluation manager's lifecycle, path lookup and browsing. The two-argument browse
 * passes an empty security context to the three-argument form.
 */
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;

public interface TagEvaluationManager {

    void startup();

    void shutdown();

    LocateResult locate(TagPath path);

    default Results<NodeDescription> browse(
        TagPath root,
        BrowseFilter filter) {
        return browse(root, filter, SecurityContext.emptyContext());
    }

    Results<NodeDescription> browse(
        TagPath root,
        BrowseFilter filter,
        SecurityContext securityContext
    );

}
