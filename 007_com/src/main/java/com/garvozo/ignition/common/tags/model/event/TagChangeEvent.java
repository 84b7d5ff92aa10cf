package com.garvozo.ignition.common.tags.model.event;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * When a tag changes, this is the event that is passed to a TagChangeListener.
 */
public class TagChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;
    private QualifiedValue value;
    private int[] indexes;
    private TagPath tagPath;
    /**
     * Defaults to false for the two constructors that take no flag.
     */
    private boolean initial = false;

    public TagChangeEvent(TagPath path, QualifiedValue value) {
        this.tagPath = path;
        this.value = value;
    }

    public TagChangeEvent(TagPath path, QualifiedValue value, boolean initial) {
        this.tagPath = path;
        this.value = value;
        this.initial = initial;
    }

    /**
     * A null index array means the whole value changed.
     */
    public TagChangeEvent(TagPath path, QualifiedValue value, int[] arrayIndexes) {
        this(path, value);
        indexes = arrayIndexes;
    }

    public TagChangeEvent(TagPath path, QualifiedValue value, int[] arrayIndexes, boolean initial) {
        this(path, value, arrayIndexes);
        this.initial = initial;
    }

    public boolean isInitial() {
    	return initial;
    }

    /**
     * @return The absolute path that was subscribed to. The name of this tag might not match the name of the tag in the config, which
     * is not accessible from the event.
     */
    public TagPath getTagPath() {
        return tagPath;
    }

    /**
     * @return the new value of the tag
     */
    public QualifiedValue getValue() {
        return value;
    }

    /**
     * If this is null, the entire value changed.
     *
     * @return the array indexes (outer most to inner most) of the changed array elements.
     */
    public int[] getChangedArrayIndexes() {
        return indexes;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
