package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.util.Flags;

/**
 * Boolean feature flags that tag providers expose about their restrictions and capabilities.
 */
public class TagProviderAttributes extends Flags {
    /**
     * These defaults say the provider has external data sources and complex types and is not
     * informational. Subclasses change them by overriding.
     */
    public boolean hasExternalDataSources() {
        return true;
    }

    public boolean hasComplexTypes() {
        return true;
    }

    public boolean isInformational() {
        return false;
    }
}
