/*
 * Represents a tag path as a source, an optional system, a list of string components and a
 * TagProp, with the property defaulting to Value. Static helpers build new paths by copying,
 * slicing, concatenating or re-rooting the components of other TagPath instances. Child paths are
 * made without copying: DerivedList presents the parent's component list plus one extra name, and
 * the child keeps a link to its parent. That link is transient, so after deserialization
 * getParentPath rebuilds it lazily from all but the last component.
 */
package com.garvozo.ignition.common.sqltags.parser;

import com.garvozo.ignition.common.sqltags.model.AbstractTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is an  implementation of a hierarchical ID for tags. It's really a fancy array/list of strings with some other properties
 * that identify where the path came from and what property of the tag it refers to.
 */
public class BasicTagPath extends AbstractTagPath implements Serializable {

    private static final long serialVersionUID = 1337572212489684513L;
    protected static final List<String> EMPTY_LIST = new ArrayList<String>(0);

    /**
     * Replaces the leading components with those of newParent and keeps the rest of path from
     * index newParent.getPathLength() on. For example, path a/b/c with newParent x/y gives x/y/c.
     * The source, system and property come from path, and if newParent is at least as long as
     * path, the result holds only newParent's components.
     */
    public static BasicTagPath renameParentFolder(TagPath path, TagPath newParent) {
        String source = path.getSource();
        String system = path.getSystem();
        List<String> parts = new ArrayList<String>(path.getPathLength());

        for (int i = 0; i < newParent.getPathLength(); i++) {
            parts.add(newParent.getPathComponent(i));
        }

        for (int i = newParent.getPathLength(); i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath(source, system, parts, path.getProperty());
    }

    /**
     * Appends two paths resulting in a new path that has all of the parts of both. Source and system are taken
     * from the root path, falling back to those of the other path when missing. The property comes from the other path.
     * @param root the leading path; may be null
     * @param other the path whose parts are appended
     * @return the combined path
     */
    public static TagPath append(TagPath root, TagPath other) {
        // A null root becomes an empty path carrying other's source and system; this dereferences
        // other, so the two arguments must not both be null.
        if (root == null) {
            root = new BasicTagPath(other.getSource(), other.getSystem());
        }

        if (other == null) {
            return root;
        }

        String source = root.getSource();
        String system = root.getSystem();

        // BasicTagPath.getSource never returns null, so this fallback applies only to other
        // TagPath implementations used as root.
        if (source == null) {
            source = other.getSource();
        }

        if (system == null) {
            system = other.getSystem();
        }

        // For example, root components a,b and other components c,d give a,b,c,d, with the
        // property taken from other.
        List<String> parts = new ArrayList<String>(root.getPathLength() + other.getPathLength());

        for (int i = 0; i < root.getPathLength(); i++) {
            parts.add(root.getPathComponent(i));
        }

        for (int i = 0; i < other.getPathLength(); i++) {
            parts.add(other.getPathComponent(i));
        }

        return new BasicTagPath(source, system, parts, other.getProperty());
    }

    /**
     * With no root, the name becomes a one-component path with an empty source and no system;
     * otherwise it becomes a child of root.
     */
    public static TagPath append(TagPath root, String name) {
        return root == null ? new BasicTagPath(null, null, Arrays.asList(name)) : root.getChildPath(name);
    }

    public static BasicTagPath copy(TagPath path) {
        String source = path.getSource();
        String system = path.getSystem();
        List<String> parts = new ArrayList<String>(path.getPathLength());

        for (int i = 0; i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath(source, system, parts, path.getProperty());
    }

    /**
     * Copies up to len components starting at start and stops early at the end of path, so an
     * oversized len is clipped: start 1 and len 5 on a/b/c give b/c. The property is reset to
     * Value.
     */
    public static BasicTagPath subPath(TagPath path, int start, int len) {
        List<String> parts = new ArrayList<String>(len);

        for (int i = start; i < (start + len) && i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }

        return new BasicTagPath(path.getSource(), path.getSystem(), parts);
    }

    protected String source;
    protected TagProp prop;
    protected String system;
    protected List<String> pathParts;
    /**
     * Cached parent, either set directly when a child path is created or computed lazily by
     * getParentPath; being transient, it is rebuilt after deserialization.
     */
    protected transient TagPath parent;

    public BasicTagPath(String source, List<String> pathParts, TagProp p) {
        this(source, null, pathParts, p);
    }
    public BasicTagPath(String source, String system, List<String> pathParts, TagProp p) {
        setPathParts(pathParts);
        this.source = source;
        this.system = system;

        // A null property defaults to Value, so a path built through these constructors has a
        // non-null property.
        if (p == null) {
            p = TagProp.Value;
        }

        this.prop = p;
    }
    public BasicTagPath(String source, String system, List<String> pathParts) {
        this(source, system, pathParts, null);
    }

    public BasicTagPath(String source, List<String> pathParts) {
        this(source, null, pathParts);
    }

    public BasicTagPath(String source, String system) {
        this(source, system, EMPTY_LIST);
    }

    public BasicTagPath(String source) {
        this(source, null, EMPTY_LIST);
    }

    protected void setPathParts(List<String> pathParts) {
        if (pathParts == null) {
            this.pathParts = EMPTY_LIST;
        } else {

            // Lists that are not serializable are copied into an ArrayList so the path stays
            // serializable. Serializable lists, DerivedList included, are kept by reference, so
            // later changes to the caller's list show through.
            if (!(pathParts instanceof Serializable)) {
                this.pathParts = new ArrayList<String>(pathParts);
            } else {
                this.pathParts = pathParts;
            }

        }
    }

    @Override
    public String getItemName() {
        return getLastPathComponent();
    }

    /**
     * An empty path yields an empty string rather than an index error.
     */
    public String getLastPathComponent() {
        return pathParts.size() > 0 ?
               pathParts.get(pathParts.size() - 1) : "";
    }

    public TagPath getParentPath() {

        // A path with two or more components gets a parent holding all but the last one, so a/b/c
        // gives a/b. Shorter paths get an empty parent with the same source and system. The result
        // is cached in parent.
        if (parent == null) {

            if (pathParts.size() > 1) {
                parent = new BasicTagPath(source, system, new ArrayList(pathParts.subList(0, pathParts.size() - 1)));
            } else if (pathParts.size() > 1) {
                return null;
            } else {
                parent = new BasicTagPath(source,system);
            }

        }

        return parent;
    }

    protected void setParent(TagPath parent) {
        this.parent = parent;
    }

    public TagProp getProperty() {
        return prop;
    }

    @Deprecated
    public boolean isFolder() {
        return false;
    }

    @Override
    public String getSource() {
        // A null source is reported as an empty string, while getSystem can still return null.
        return source == null ? "" : source;
    }

    @Override
    public String getSystem() {
        return this.system;
    }

    @Override
    public String getPathComponent(int i) {
        return pathParts.get(i);
    }

    @Override
    public int getPathLength() {
        return pathParts.size();
    }

    @Override
    @Deprecated
    public TagPath getChildPath(String nextId, boolean folder) {
        return this.getChildPath(nextId);
    }

    @Override
    public TagPath getChildPath(String nextId) {
        // The child shares this path's component list through DerivedList instead of copying it,
        // records this path as its parent and is given the Value property.
        return createDerivedTagPath(this, source, system, new DerivedList<String>(pathParts, nextId), TagProp.Value);
    }

    protected TagPath createDerivedTagPath(TagPath parent, String source, String system, List<String> parts, TagProp p) {
        BasicTagPath ret = new BasicTagPath(source, system, parts, p);
        ret.setParent(parent);
        return ret;
    }

    /**
     * Read-only list view of base plus one trailing element: index base.size() returns value, and
     * lower indexes read from base, so a child of a/b reads as a/b/name. Changes to base show
     * through, and size is always one more than base.
     */
    private static class DerivedList<E> extends AbstractList<E> implements Serializable {
        List<E> base;
        E value;

        public DerivedList(List<E> base, E value) {
            this.base = base;
            this.value = value;
        }

        public E get(int index) {

            if (index == base.size()) {
                return value;
            } else {
                return base.get(index);
            }

        }

        public int size() {
            return base.size() + 1;
        }

    }

}
