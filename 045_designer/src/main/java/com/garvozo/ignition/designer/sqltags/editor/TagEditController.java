package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.beans.PropertyChangeListener;

/**
 * What the classic tag editor's pages and property editors edit: the properties of one tag, or
 * the shared properties of several tags at once, as a property set whose changes are recorded on
 * the target, together with what the editor needs to know about the edit (the tag's type and
 * path, whether it is new, inherited or one of several, which properties may be edited and the
 * resources the editors offer). Each change of a property is announced to the listeners
 * registered under the property's name.
 *
 * @param <T> the property set the edits are written to
 */
public interface TagEditController<T extends PropertySet> extends PropertySet {

    DesignerContext getContext();

    /**
     * The lists the editors offer for choosing (alarm pipelines, extended alarm properties);
     * built on first use and kept unless a refresh is forced.
     */
    TagEditResources getEditResources(boolean forceRefresh);

    /**
     * While false, changes are ignored.
     */
    void setEditable(boolean value);

    /**
     * The property set the edits are written to.
     */
    T getTarget();

    ExtendedTagType getType();

    /**
     * The names of the parameters that "{name}" references in the tag's text properties may use,
     * or null when the tag has none.
     */
    String[] getExpandibles();

    /**
     * The data types the tag may be given.
     */
    DataType[] getAllowedDataTypes();

    /**
     * Whether the tag is being created rather than edited.
     */
    boolean isNewTag();

    /**
     * Whether several tags are edited at once.
     */
    boolean isMulti();

    /**
     * Whether the tag inherits its configuration, so that a property's value is either inherited
     * or overridden.
     */
    boolean isInherited();

    /**
     * Which parts of the tag may be edited, as flags of the tag type's metadata.
     */
    Flags getEditingFlags();

    TagPath getPath();

    /**
     * The name of the tag provider of the tag.
     */
    String getSourceName();

    @Deprecated
    TagProviderMeta getProviderMeta();

    /**
     * Puts the property back to the value it had before the edit.
     */
    void revert(Property<?> prop);

    /**
     * Whether the property was changed in this edit.
     */
    boolean isModified(Property<?> property);

    /**
     * The listener hears only changes of the named property.
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Must name the same property the listener was added under.
     */
    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
