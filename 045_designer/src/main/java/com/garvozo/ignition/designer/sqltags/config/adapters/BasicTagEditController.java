/*
 * Wraps the PropertySet being edited (one tag, or several tags at once when isMulti is true) and
 * sends every edit through it. After each change it fires a property change event named after the
 * property, so registered listeners can re-read the value. Context passed to the constructor
 * (path, flags, new/inherited state) is returned as given. Edits are dropped silently while
 * editing is disabled. Edit resources come from the tag manager's "_system_" config model and are
 * cached until a forced refresh.
 */
package com.garvozo.ignition.designer.sqltags.config.adapters;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetEdit;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BasicTagEditController<T extends PropertySet> implements TagEditController<T> {

    private T target;
    /**
     * True when the target represents several tags at once; isMulti reports it.
     */
    private boolean isIntersection;
    private boolean inherited;
    private TagPath relativePath;
    private Flags tagFlags;
    private boolean isNew;
    private String[] expandables;



    /**
     * While false, set, remove, revert and merge return at once, leaving the target unchanged and
     * firing no events.
     */
    private boolean editsEnabled = true;

    /**
     * Listeners register per property name, matching the names fireChange sends.
     */
    private PropertyChangeSupport propSupport = new PropertyChangeSupport(this);
    private LoggerEx log = LoggerEx.newBuilder().build(getClass());



    /**
     * Built lazily by getEditResources and reused on later calls unless forceRefresh is passed.
     */
    private TagEditResources tagEditResourceCache = null;

    @Deprecated
    private TagProviderMeta provMeta;
    DesignerContext context;

    public BasicTagEditController(
        DesignerContext context,
        T target,
        boolean intersection,
        boolean inherited,
        TagProviderMeta provMeta,
        Flags tagEditingFlags,
        TagPath relativePath,
        boolean isNew) {

        this.context = context;
        this.target = target;
        this.isIntersection = intersection;
        this.inherited = inherited;
        // A null flags argument becomes an empty Flags, so getEditingFlags never returns null.
        this.tagFlags = tagEditingFlags == null ? new Flags() : tagEditingFlags;
        this.relativePath = relativePath;
        this.isNew = isNew;
        this.provMeta = provMeta;
    }

    @Override
    public DesignerContext getContext() {
        return context;
    }

    @Override
    public TagEditResources getEditResources(boolean forceRefresh) {
        if(tagEditResourceCache==null || forceRefresh){
            // The new object is assigned before the lookups, so a failed load still returns a
            // resources object, possibly empty, rather than null, and later calls do not retry
            // unless forced.
            tagEditResourceCache = new TagEditResources();
            try {
                // get() blocks until the future completes; any failure, interruption included,
                // lands in the catch below and is only logged.
                ConfigurationPropertyModel tagConfigModel = context.getTagManager().getTagConfigModelAsync("_system_").get();
                // Each resource is set only when the model supplies allowed values for it;
                // otherwise that entry stays unset.
                tagConfigModel.getAllowedValues(TagEditResources.ALARM_EXT_PROP_RESOURCE).ifPresent(p ->
                    tagEditResourceCache.set(TagEditResources.ALARM_EXT_PROPERTIES, p.toArray(new AlarmProperty[0]))
                );
                tagConfigModel.getAllowedValues(TagEditResources.ALARM_PIPELINE_RESOURCE).ifPresent(p ->
                    tagEditResourceCache.set(TagEditResources.ALARM_PIPELINES, p.toArray(new String[0]))
                );
            } catch (Exception e){
                log.error("Error loading extended tag properties.",e);
            }
        }
        return tagEditResourceCache;
    }

    @Override
    public void setEditable(boolean value) {
        editsEnabled = value;
    }

    @Override
    public T getTarget() {
        return target;
    }

    @Override
    public ExtendedTagType  getType() {
        return (ExtendedTagType)TypeUtilities.coerceGeneric(getNonNull(TagProp.TagType, 0),TagType.class);
    }

    @Override
    public String[] getExpandibles() {
        return this.expandables;
    }

    public void setExpandables(String[] values) {
        this.expandables=values;
    }

    @Override
    public DataType[] getAllowedDataTypes() {
        // No filtering: every DataType is offered whatever the tag type.
        return DataType.values();
    }

    @Override
    public boolean isNewTag() {
        return isNew;
    }

    @Override
    public boolean isMulti() {
        return isIntersection;
    }

    @Override
    public boolean isInherited() {
        return inherited;
    }

    @Override
    public Flags getEditingFlags() {
        return tagFlags;
    }

    @Override
    public TagPath getPath() {
        return relativePath;
    }

    @Override
    public String getSourceName() {
        return relativePath.getSource();
    }

    @Override
    @Deprecated
    public TagProviderMeta getProviderMeta() {
        return provMeta;
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        if (!editsEnabled) return;
        log.debugf("Set[%s->%s]", prop, value);
        target.set(prop, value);
        // The event fires after the target is updated, so a listener that reads back through get
        // sees the new value.
        fireChange(prop);
    }

    public void set(PropertyValue propValue) {
        if (!editsEnabled) return;
        log.debugf("SetPV[%s->%s]", propValue.getProperty(), propValue.getValue());
        target.set(propValue);
        fireChange(propValue.getProperty());
    }

    @Override
    public void remove(Property<?> prop) {
        if (!editsEnabled) return;
        log.debugf("Remove[%s]", prop);
        target.remove(prop);
        fireChange(prop);
    }

    @Override
    public void revert(Property<?> prop) {
        if (!editsEnabled) return;
        log.debugf("Revert[%s]", prop);
        // A PropertySetEdit can undo its own change; any other PropertySet just has the property
        // removed.
        if (target instanceof PropertySetEdit) ((PropertySetEdit) target).revert(prop);
        else target.remove(prop);
        fireChange(prop);
    }

    @Override
    public void merge(PropertySet other, boolean localOnly) {
        if (!editsEnabled) return;
        target.merge(other, localOnly);
        // An event fires for each property of other, and none when other is null.
        if (other != null) {
            for (Property<?> p : other.getProperties()) {
                fireChange(p);
            }
        }
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propSupport.removePropertyChangeListener(propertyName, listener);
    }

    protected void fireChange(Property<?> property) {
        fireChange(property.getName());
    }

    protected void fireChange(String propName) {
        // The false/true pair carries no meaning. PropertyChangeSupport skips events whose old and
        // new values are equal and non-null, so these fixed, different values make every call
        // reach the listeners, who must read the actual value from the controller.
        propSupport.firePropertyChange(propName, false, true);
    }


    @Override
    public boolean isModified(Property<?> property) {
        // Only a PropertySetEdit tracks modifications; any other target reports false for every
        // property.
        if (target instanceof PropertySetEdit) {
            return ((PropertySetEdit) target).isModified(property);
        }
        return false;
    }

    /**
     * The read methods from here on delegate directly to the target and ignore editsEnabled.
     */
    public Collection<Property<?>> getProperties() {
        return target.getProperties();
    }

    @Override
    public <T1> T1 get(Property<T1> prop) {
        return target.get(prop);
    }


    public boolean contains(Property<?> prop) {
        return target.contains(prop);
    }


    @Override
    public <T1> T1 getOrDefault(Property<T1> prop) {
        return target.getOrDefault(prop);
    }

    public <T1> T1 getOrElse(Property<T1> prop, T1 value) {
        return target.getOrElse(prop, value);
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        return target.isExtended(prop);
    }

    public boolean isInherited(Property<?> prop) {
        return target.isInherited(prop);
    }

    public List<PropertyValue> getValues() {
        return target.getValues();
    }

    public Iterator<PropertyValue> iterator() {
        return target.iterator();
    }

    public int getCount() {
        return target.getCount();
    }
}
