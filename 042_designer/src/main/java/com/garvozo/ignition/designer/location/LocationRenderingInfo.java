package com.garvozo.ignition.designer.location;

import java.util.Objects;
import java.util.StringJoiner;

import javax.swing.Icon;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A builder used to construct a representation of information on how to display a {@link Location}.
 * <br/>
 * Unless an explicit label is set, the label is a '>' delimited list
 * of individual sections added as path elements.
 */
public class LocationRenderingInfo {
    /**
     * Joins elements with " > ", e.g. "Tags", "Motor" gives "Tags > Motor". With no elements the
     * default label is an empty string.
     */
    private final StringJoiner pathBuilder = new StringJoiner(" > ");
    /**
     * Null means no explicit label, so getLabel falls back to the joined path elements.
     */
    private String label = null;
    private Icon icon = null;
    private String tooltip = null;
    private boolean isLocatable = false;

    /**
     * Sets an explicit label.
     * Overrides the default behavior of rendering a '>' delimited list of path elements
     * in the order they were provided via {@link #addPathElement(String)}/{@link #addNamedPathElement(String, String)}.
     *
     * @param label the label text
     * @return self for chaining calls
     */
    public LocationRenderingInfo setLabel(String label) {
        // Passing null brings back the path-based label. An empty string still counts as an
        // explicit label.
        this.label = label;
        return this;
    }

    /**
     * Adds to the internal list of path elements that are used for the default label.
     * Order of calls influences the path order. Null elements are ignored.
     *
     * @param label Str or null
     * @return self for chaining calls
     */
    public LocationRenderingInfo addPathElement(@Nullable String label) {
        if (label != null) {
            this.pathBuilder.add(label);
        }
        return this;
    }

    /**
     * Adds to the internal list of named path elements that are used for the default label.
     * Order of calls influences the path order.
     *
     * @param title   Str representing path element title
     * @param element Str representing path element
     * @return self for chaining calls
     */
    public LocationRenderingInfo addNamedPathElement(String title, String element) {
        // Always adds an element, unlike addPathElement. Null parts appear as the text "null". For
        // example, ("Tag", "Motor1") adds "Tag : Motor1".
        this.pathBuilder.add(title + " : " + element);
        return this;
    }

    /**
     * Sets the optional icon on the renderer.
     *
     * @param icon The icon to render when displaying this entry
     * @return self for chaining calls
     */
    public LocationRenderingInfo setIcon(Icon icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Sets the optional tooltip on the result
     *
     * @param tooltip tooltip STR or null
     * @return self for chaining calls
     */
    public LocationRenderingInfo setTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /**
     * Sets the isLocatable flag
     *
     * @param isLocatable true if this result can be acted upon (ex. via {@link Locatable#locate(Location)})
     * @return self for chaining calls
     */
    public LocationRenderingInfo setLocatable(boolean isLocatable) {
        this.isLocatable = isLocatable;
        return this;
    }

    public @Nullable Icon getIcon() {
        return icon;
    }

    public @Nullable String getTooltip() {
        return tooltip;
    }

    public @NonNull String getLabel() {
        // An explicit label always wins, and the path is joined only when none is set. Path
        // elements added after setLabel never show.
        return Objects.requireNonNullElseGet(label, pathBuilder::toString);
    }

    public boolean isLocatable() {
        return isLocatable;
    }

}
