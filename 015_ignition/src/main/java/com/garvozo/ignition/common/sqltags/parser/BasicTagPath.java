/*
 * A tag path made of a source, an optional system, a list of component names and a property that
 * defaults to Value. Static helpers build new paths by copying components out of other TagPath
 * instances. Child paths wrap the parent's list in DerivedList instead of copying it, and they
 * record the parent so getParentPath can return it directly. The parent field is transient, so
 * after deserialization it is rebuilt on demand.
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

import org.apache.commons.lang3.StringUtils;

/**
 * A TagPath backed by a list of path elements.
 */
@Deprecated
public class BasicTagPath extends AbstractTagPath implements Serializable {
    private static final long serialVersionUID = 1337572212489684513L;
    protected static final List<String> EMPTY_LIST = new ArrayList<>(0);

    /**
     * Takes the first newParent.getPathLength() components from newParent, then the rest of path
     * from that same index. For example, a/b/c with newParent x/y gives x/y/c. Source, system and
     * property come from path.
     */
    public static BasicTagPath renameParentFolder(final TagPath path, final TagPath newParent) {
        String source = path.getSource();
        String system = path.getSystem();

        List<String> parts = new ArrayList<>(path.getPathLength());
        for (int i = 0; i < newParent.getPathLength(); i++) {
            parts.add(newParent.getPathComponent(i));
        }
        for (int i = newParent.getPathLength(); i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }
        return new BasicTagPath(source, system, parts, path.getProperty());
    }

    public static TagPath append(TagPath root, TagPath other) {
        if (root == null) {
            root = new BasicTagPath(other.getSource(), other.getSystem());
        }

        if (other == null) {
            return root;
        }

        // A blank source or system on root is filled in from other. The property always comes from
        // other. For example, root "s" with [a] plus other [b,c] gives s with a/b/c.
        String source = root.getSource();
        String system = root.getSystem();

        if (StringUtils.isBlank(source)) {
            source = other.getSource();
        }
        if (StringUtils.isBlank(system)) {
            system = other.getSystem();
        }

        List<String> parts = new ArrayList<>(root.getPathLength() + other.getPathLength());

        for (int i = 0; i < root.getPathLength(); i++) {
            parts.add(root.getPathComponent(i));
        }
        for (int i = 0; i < other.getPathLength(); i++) {
            parts.add(other.getPathComponent(i));
        }
        return new BasicTagPath(source, system, parts, other.getProperty());
    }

    public static TagPath append(TagPath root, String name) {
        // A null root gives a single-component path with null source and system. Otherwise the
        // child is built by root.
        return root == null ? new BasicTagPath(null, null, Arrays.asList(name)) : root.getChildPath(name);
    }

    public static BasicTagPath copy(TagPath path) {
        String source = path.getSource();
        String system = path.getSystem();

        List<String> parts = new ArrayList<>(path.getPathLength());
        for (int i = 0; i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }
        return new BasicTagPath(source, system, parts, path.getProperty());
    }

    public static BasicTagPath subPath(TagPath path, int start, int len) {
        List<String> parts = new ArrayList<>(len);
        // The loop is clipped at the path length, so start 1 and len 5 on a/b/c gives b/c. The
        // property is not carried over and becomes Value.
        for (int i = start; i < start + len && i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }
        return new BasicTagPath(path.getSource(), path.getSystem(), parts);
    }

    protected String source;
    protected String system;
    protected List<String> pathParts;
    protected TagProp prop;
    protected transient TagPath parent;

    public BasicTagPath(String source, List<String> pathParts, TagProp prop) {
        this(source, null, pathParts, prop);
    }

    public BasicTagPath(String source, String system, List<String> pathParts, TagProp prop) {
        setPathParts(pathParts);
        this.source = source;
        this.system = system;
        if (prop == null) {
            this.prop = TagProp.Value;
        } else {
            this.prop = prop;
        }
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
        this(source, (String) null, EMPTY_LIST);
    }

    /**
     * A list that is not Serializable is copied into an ArrayList so the path stays serializable.
     * Serializable lists are stored as given and stay shared with the caller.
     */
    protected void setPathParts(List<String> parts) {
        if (parts == null) {
            pathParts = EMPTY_LIST;
        } else if (!(parts instanceof Serializable)) {
            pathParts = new ArrayList<>(parts);
        } else {
            pathParts = parts;
        }
    }

    @Override
    public String getItemName() {
        return getLastPathComponent();
    }

    @Override
    public String getLastPathComponent() {
        // An empty path yields "" instead of failing.
        return pathParts.isEmpty() ? "" : pathParts.get(pathParts.size() - 1);
    }

    @Override
    public TagPath getParentPath() {

        // The result is cached once built. An empty path returns null without caching. A single
        // component gives an empty path with the same source and system. A built parent always has
        // the Value property.
        if (parent == null) {
            if (pathParts.size() > 1) {
                parent = new BasicTagPath(source, system, new ArrayList<>(pathParts.subList(0, pathParts.size() - 1)));
            } else if (pathParts.isEmpty()) {
                return null;
            } else {
                parent = new BasicTagPath(source, system);
            }
        }
        return parent;
    }

    protected void setParent(TagPath value) {
        parent = value;
    }

    @Override
    public TagProp getProperty() {
        return prop;
    }


    @Deprecated
    public boolean isFolder() {
        return false;
    }


    @Override
    public String getSource() {
        // A null source is reported as "", but getSystem returns null as is.
        return source == null ? "" : source;
    }


    @Override
    public String getSystem() {
        return system;
    }


    @Override
    public String getPathComponent(int i) {
        return pathParts.get(i);
    }


    @Override
    public int getPathLength() {
        return pathParts.size();
    }

    /**
     * Create a derived child TagPath. The folder flag is ignored.
     */
    @Deprecated
    public TagPath getChildPath(String nextId, boolean isFolder) {
        return getChildPath(nextId);
    }

    @Override
    public TagPath getChildPath(String nextId) {
        // The child shares this path's list and has this path as its cached parent.
        return createDerivedTagPath(this, source, system, new DerivedList<>(pathParts, nextId), TagProp.Value);
    }

    /**
     * Factory method for client derived TagPath instances.
     */
    protected TagPath createDerivedTagPath(TagPath parent, String source, String system, List<String> parts,
        TagProp prop) {
        // Setting the parent here lets getParentPath return the exact creating instance instead of
        // building a new one.
        BasicTagPath ret = new BasicTagPath(source, system, parts, prop);
        ret.setParent(parent);
        return ret;
    }


    /**
     * An immutable list that delegates to a base list, with an extra final element.
     */
    private static class DerivedList<E> extends AbstractList<E> implements Serializable {
        /**
         * The base list is not copied, so later changes to it show through this list.
         */
        List<E> base;
        E value;

        public DerivedList(List<E> base, E value) {
            this.base = base;
            this.value = value;
        }

        @Override
        public E get(int index) {
            // With base [a,b] and value c, get(2) returns c. Larger indexes go to base.get and
            // fail there.
            if (index == base.size()) {
                return value;
            } else {
                return base.get(index);
            }
        }

        @Override
        public int size() {
            return base.size() + 1;
        }
    }

}
