package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.io.Serializable;

/**
 * Represents a TagValueChange or a TagInfoChange, or both. This is a subset of the data in
 * {@link NodeDescription}
 */
public class BrowseValue implements Serializable {
    /**
     * Fields are plain references, so a BrowseValue is serializable only if its QualifiedValue and
     * NodeDescription are.
     */
    private static final long serialVersionUID = 1L;

    private QualifiedValue value = null;
    private NodeDescription info = null;
    /**
     * Zero means "no children change"; isChildrenConfigChange tests for a value above zero, so
     * versions must start at 1.
     */
    private Long childrenConfigVersion = 0L;

    /**
     * Only the Builder uses this constant; it leaves all three parts unset.
     */
    private BrowseValue() {
    }

    public BrowseValue(final QualifiedValue value) {
        this.value = value;
    }

    /**
     * A null version here makes isChildrenConfigChange throw on unboxing, and a version of 0 or
     * below is treated as no change.
     */
    public BrowseValue(final Long childrenConfigVersion) {
        this.childrenConfigVersion = childrenConfigVersion;
    }

    public BrowseValue(final NodeDescription browseInfo) {
        info = browseInfo;
    }

    public BrowseValue(final NodeDescription browseInfo, final Long childrenConfigVersion) {
        info = browseInfo;
        this.childrenConfigVersion = childrenConfigVersion;
    }

    /**
     * @return true if this object represents a tag value change
     */
    public boolean isValueChange() {
        return value != null;
    }

    /** @return the new Qualified value, if applicable */
    public QualifiedValue getValue() {
        return value;
    }

    /**
     * @return true if this object represents a tag description change
     */
    public boolean isInfoChange() {
        return info != null;
    }

    /** @return the new tag description, if applicable */
    public NodeDescription getInfo() {
        return info;
    }

    /**
     * @return true if the children configuration version has changed, indicating that the list of children
     * may have changed
     */
    public boolean isChildrenConfigChange() {
        // Unboxes the Long, so a null set through the public constructor throws
        // NullPointerException here.
        return childrenConfigVersion > 0L;
    }

    /** @return the new children config version, if applicable. */
    public Long getChildrenConfigVersion() {
        return childrenConfigVersion;
    }

    @Override
    public String toString() {
        return String.format(
                "BrowseValue [value=%s, info=%s, configVersion=%s]",
                value, info, childrenConfigVersion
        );
    }

    public static class Builder {


        /**
         * The builder hands out this same instance from build(), so calling a setter after build()
         * changes the object already returned, and repeated build() calls return one shared
         * object.
         */
        BrowseValue v = new BrowseValue();

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Copies into the builder the data that is present in the given BrowseValue.
         */
        public Builder copy(final BrowseValue existing) {
            // Only parts the source flags as present are copied, so fields already set on this
            // builder survive where the source has nothing; a version of zero or less is never
            // copied.
            if (existing.isValueChange()) {
                value(existing.getValue());
            }
            if (existing.isChildrenConfigChange()) {
                childrenConfigVersion(existing.getChildrenConfigVersion());
            }
            if (existing.isInfoChange()) {
                info(existing.getInfo());
            }
            return this;
        }

        /**
         * Takes a primitive, so the builder cannot set a null version.
         */
        public Builder childrenConfigVersion(final long version) {
            v.childrenConfigVersion = version;
            return this;
        }

        public Builder value(final QualifiedValue value) {
            v.value = value;
            return this;
        }

        public Builder info(final NodeDescription description) {
            v.info = description;
            return this;
        }

        public Builder clearInfo() {
            v.info = null;
            return this;
        }

        public BrowseValue build() {
            return v;
        }
    }
}
