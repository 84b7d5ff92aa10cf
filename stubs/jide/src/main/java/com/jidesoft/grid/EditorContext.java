// Stand-in for com.jidesoft.grid.EditorContext (JIDE Grids, commercial, no registry serves it): names a kind of cell editor or renderer for a type.
package com.jidesoft.grid;

import java.util.Objects;

/**
 * A name that picks, among the editors or renderers registered for a type, a special one;
 * {@link #DEFAULT_CONTEXT} picks the usual one.
 */
public class EditorContext {

    public static final EditorContext DEFAULT_CONTEXT = new EditorContext("");

    private final String name;
    private Object userObject;

    public EditorContext(String name) {
        this.name = name;
    }

    public EditorContext(String name, Object userObject) {
        this.name = name;
        this.userObject = userObject;
    }

    public String getName() {
        return name;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EditorContext other && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
