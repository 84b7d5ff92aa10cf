package com.garvozo.ignition.common.project;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Project manifest object.
 */
@Deprecated
public class ProjectManifest implements Serializable {

    /**
     * Version 1 of the serialized form; changing fields breaks deserialization of existing
     * streams.
     */
    private static final long serialVersionUID = 1L;
    private final String title;
    private final String description, parent;
    private final boolean enabled, inheritable;

    public ProjectManifest(
        String title,
        String description,
        boolean enabled,
        boolean inheritable,
        String parent
    ) {
        this.title       = title;
        this.description = description;
        this.parent      = parent;
        this.enabled     = enabled;
        this.inheritable = inheritable;
    }

    public String getTitle() {
        // The getters never return null; unset text fields come back as an empty string.
        return StringUtils.defaultString(title);
    }

    public String getDescription() {
        return StringUtils.defaultString(description);
    }

    public String getParent() {
        return StringUtils.defaultString(parent);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInheritable() {
        return inheritable;
    }
}
