/*
 * Holds one browse result as a mutable Result: a display path, a qualified path, a has-children
 * flag, an optional type and optional metadata. The getters fill gaps on read: the type falls back
 * to the path's last component id, and absent metadata reads as PropertySet.EMPTY. equals,
 * hashCode and toString use the stored fields instead.
 */
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class BasicResult implements Result {
    private static final long serialVersionUID = -6485621468819650731L;

    private Path displayPath;

    private QualifiedPath path;

    private boolean hasChildren;

    private String type;

    private @Nullable PropertySet metadata;


    public BasicResult() {
    }

    /**
     * Copy constructor. Metadata is never a deep copy.
     *
     * @param copy the result to copy.
     */
    public BasicResult(Result copy) {
        this.displayPath = copy.getDisplayPath();
        this.path = copy.getPath();
        this.hasChildren = copy.hasChildren();
        // Through getType, a type that the source derives from its path is stored here as an
        // explicit type, so getExplicitType on the copy can be non-null.
        this.type = copy.getType();
        // A BasicResult source without metadata yields PropertySet.EMPTY here, so the copy stores
        // EMPTY rather than null.
        this.metadata = copy.getMetadata();
    }

    /**
     * Leaves displayPath and type null, so getType reads the type from the path.
     */
    public BasicResult(QualifiedPath path, boolean hasChildren) {
        this.path = path;
        this.hasChildren = hasChildren;
    }

    @Override
    public Path getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(Path displayPath) {
        this.displayPath = displayPath;
    }

    @Override
    public QualifiedPath getPath() {
        return path;
    }

    public void setPath(QualifiedPath path) {
        this.path = path;
    }

    @Override
    public String getType() {
        if (type != null) {
            return type;
        } else {
            // For example, with no type set and a path whose last component id is "tag", this
            // returns "tag". With neither set, it returns null.
            return path == null ? null : path.getLastPathComponentId();
        }
    }

    /**
     * Gives only the stored type, without getType's path fallback.
     */
    public @Nullable String getExplicitType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean hasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    @Override
    public PropertySet getMetadata() {
        return Objects.requireNonNullElse(metadata, PropertySet.EMPTY);
    }

    public void setMetadata(@Nullable PropertySet metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean equals(Object o) {
        // Only another BasicResult can be equal; other Result implementations never are, even with
        // identical getter values.
        if (o instanceof BasicResult that) {
            return this.hasChildren == that.hasChildren
                && Objects.equals(this.displayPath, that.displayPath)
                && Objects.equals(this.path, that.path)
                && Objects.equals(this.type, that.type)
                && Objects.equals(this.metadata, that.metadata);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            displayPath,
            path,
            hasChildren,
            type,
            metadata
        );
    }

    @Override
    public String toString() {
        return "Result[" +
                "displayPath=" + displayPath + ", " +
                "path=" + path + ", " +
                "metadata=" + metadata + ", " +
                "hasChildren=" + hasChildren + ", " +
                "type=" + type +
                ']';
    }
}
