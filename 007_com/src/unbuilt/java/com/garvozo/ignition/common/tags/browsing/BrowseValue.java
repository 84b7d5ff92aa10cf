/*
 * Carries one browse update that may hold a new value, a new description, a children configuration
 * version, or several of these. The is...Change methods tell a receiver which parts are present.
 * Builder fills a blank instance and can merge in the present parts of an existing update.
 */
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.io.Serializable;

public class BrowseValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private QualifiedValue value = null;
    private NodeDescription info = null;
    /**
     * Starts at 0, which isChildrenConfigChange reads as no change; only a positive version
     * counts.
     */
    private Long childrenConfigVersion = 0L;

    private BrowseValue() {}

    public BrowseValue(QualifiedValue value) {
        this.value = value;
    }

    public BrowseValue(Long childrenConfigVersion) {
        this.childrenConfigVersion = childrenConfigVersion;
    }

    public BrowseValue(NodeDescription browseInfo) {
        this.info = browseInfo;
    }

    public BrowseValue(NodeDescription browseInfo, Long childrenConfigVersion) {
        this.info = browseInfo;
        this.childrenConfigVersion = childrenConfigVersion;
    }

    public boolean isValueChange() {
        return value != null;
    }

    public QualifiedValue getValue() {
        return value;
    }

    public boolean isInfoChange() {
        return info != null;
    }

    public NodeDescription getInfo() {
        return info;
    }

    public boolean isChildrenConfigChange() {
        return this.childrenConfigVersion > 0;
    }

    public Long getChildrenConfigVersion() {
        return childrenConfigVersion;
    }

    @Override
    public String toString() {
        return String.format("BrowseValue [value=%s, info=%s, configVersion=%s]",
            value,
            info,
            childrenConfigVersion);
    }

    public static class Builder {
        BrowseValue v = new BrowseValue();

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Copies only the parts the existing value marks as present, so a version of 0 keeps the
         * default instead of being copied. Setters called afterwards override copied parts.
         */
        public Builder copy(BrowseValue existing) {
            if (existing.isValueChange()) {
                this.value(existing.getValue());
            }
            if (existing.isChildrenConfigChange()) {
                this.childrenConfigVersion(existing.getChildrenConfigVersion());
            }
            if (existing.isInfoChange()) {
                this.info(existing.getInfo());
            }
            return this;
        }

        public Builder childrenConfigVersion(long version) {
            v.childrenConfigVersion = version;
            return this;
        }

        public Builder value(QualifiedValue value) {
            v.value = value;
            return this;
        }

        public Builder info(NodeDescription description) {
            this.v.info = description;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters called after build change a value
         * already handed out.
         */
        public BrowseValue build() {
            return v;
        }
    }

}
