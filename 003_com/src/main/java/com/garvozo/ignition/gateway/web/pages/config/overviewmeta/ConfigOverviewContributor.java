package com.garvozo.ignition.gateway.web.pages.config.overviewmeta;

import java.util.Collections;

public interface ConfigOverviewContributor {

    /**
     * @implNote default implementation returns an empty list
     */
    default Iterable<CommonTaskLink> getActionLinks() {
        // Contributors with no common tasks can rely on this default and need not override it.
        return Collections.emptyList();
    }
}
