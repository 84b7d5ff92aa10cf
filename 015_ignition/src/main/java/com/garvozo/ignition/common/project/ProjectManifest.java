/*
 * Holds a project's title, description, parent name and enabled and inheritable flags as an
 * immutable, serializable value, built directly or through the nested Builder. Its string getters
 * never return null, and the static converters turn an instance into a JSON tree or pretty-printed
 * text.
 */
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Project manifest object.
 */
@Deprecated
public class ProjectManifest implements Serializable {

    /**
     * A fixed serialization version, so serialized instances don't depend on a version computed
     * from the class's members.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One shared pretty-printing Gson is used by both static converters.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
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
        // Values are stored as given, nulls included; the getters replace null strings with empty
        // ones.
        this.title       = title;
        this.description = description;
        this.parent      = parent;
        this.enabled     = enabled;
        this.inheritable = inheritable;
    }

    public String getTitle() {
        return StringUtils.defaultString(title);
    }

    public String getDescription() {
        return StringUtils.defaultString(description);
    }

    /**
     * Returns an empty string when no parent is set, which is the Builder's default because its
     * parent starts as null.
     */
    public String getParent() {
        return StringUtils.defaultString(parent);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    public static JsonObject toGson(ProjectManifest manifest) {
        return GSON.toJsonTree(manifest).getAsJsonObject();
    }

    /**
     * Builds the JSON tree through toGson first, then prints it with indentation.
     */
    public static String toJson(ProjectManifest manifest) {
        return GSON.toJson(toGson(manifest));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * By default the title and description are empty, there is no parent, the project is enabled
     * and it is not inheritable.
     */
    public static class Builder {

        private String title = "";
        private String description = "";
        private String parent = null;
        private boolean enabled = true;
        private boolean inheritable = false;

        private Builder() {}

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setParent(String parent) {
            this.parent = parent;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setInheritable(boolean inheritable) {
            this.inheritable = inheritable;
            return this;
        }

        /**
         * Passes enabled and inheritable before parent, matching the constructor's parameter
         * order.
         */
        public ProjectManifest build() {
            return new ProjectManifest(title, description, enabled, inheritable, parent);
        }
    }
}
