/*
 * Wraps one tag configuration as an editing model. A BoundExtendedPropertySet joins the local
 * configuration with an optional parent set that supplies inherited values. Property reads and
 * writes go through that joined set, while path, new and removed state come from the local
 * configuration. Child configurations are wrapped as models and stored with paths made relative to
 * this model's path. getType falls back to the type given at construction when no TagType property
 * is set.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates a configuration model, a group of bound property definitions. Intended to be used for configuration editing,
 * providing the corrective "change model" to encapsulate potentially inherited and locally defined properties.
 */
public class BasicTagConfigurationModel implements TagConfigurationModel {

    private static final long serialVersionUID = 1L;

    /**
     * Reported by isEditable. Only the first constructor lets a caller choose it; the other two
     * start with true.
     */
    private boolean mutable;
    /**
     * Fixed at construction and handed on to every child that addChild has to wrap.
     */
    private final boolean isInherited;
    private List<TagConfigurationModel> children;
    /**
     * The fallback for getType. The constructor that wraps an existing configuration leaves it
     * null.
     */
    private TagObjectType type;

    /**
     * Holds the local configuration and the optional parent set, and takes all property
     * delegation.
     */
    private BoundExtendedPropertySet propSet;


    /**
     * Constructs a model with only one set of properties defined. They are handled as "local" properties
     */
    public BasicTagConfigurationModel(TagPath path, boolean mutable, boolean inherited, boolean isNew, TagObjectType type) {
        // createNew is given an empty set. When the path's item name differs from the Name
        // property's default, createNew sets Name from that item name. createEdit sets nothing.
        TagConfiguration c = isNew ? BasicTagConfiguration.createNew(path) : BasicTagConfiguration.createEdit(path);
        // There is no parent set, so every property comes from the local configuration alone.
        propSet = new BoundExtendedPropertySet(
                c,
                null
        );

        this.mutable = mutable;
        isInherited = inherited;
        this.type = type;
    }


    public BasicTagConfigurationModel(TagPath path, BoundPropertySet localConfig, BoundPropertySet parentModel,
                                      boolean inherited, boolean isNew, TagObjectType type) {
        // A tag configuration is copied into a plain property set before being wrapped in a new configuration
        if (localConfig instanceof TagConfiguration) {
            localConfig = new BasicBoundPropertySet(localConfig);
        }

        // When isNew and localConfig already has a Name that differs from the path's item name,
        // createNew moves the path to the same parent's child with that name. For example, a path
        // ending in B with Name C ends in C. When localConfig has no Name, createNew fills it in
        // from the path instead.
        TagConfiguration c = isNew ? BasicTagConfiguration.createNew(path, localConfig) : BasicTagConfiguration.createEdit(path, localConfig);
        propSet = new BoundExtendedPropertySet(
                c,
                parentModel
        );

        // This constructor is always editable, unlike the first.
        mutable = true;
        isInherited = inherited;
        this.type = type;
    }

    /**
     * Uses the given configuration directly as the local set, with no parent. type stays null, so
     * getType returns null when TagType is unset.
     */
    public BasicTagConfigurationModel(TagConfiguration config, boolean isInherited) {
        propSet = new BoundExtendedPropertySet(config, null);
        this.isInherited = isInherited;
        mutable = true;

        // Each child goes through addChild, which wraps plain configurations with this same
        // constructor. This recurses through the whole child tree and carries this model's
        // inherited flag.
        for (TagConfiguration c : config.getChildren()) {
            addChild(c);
        }
    }

    public static BasicTagConfigurationModel newTag(TagPath path) {
        // The new model is editable, not inherited and new, and its type is Unknown until a
        // TagType property is set.
        return new BasicTagConfigurationModel(path, true, false, true, TagObjectType.Unknown);
    }

    @Override
    public boolean isNew() {
        // The new and removed flags live in the local configuration, not in this model.
        return getLocalConfiguration().isNew();
    }

    @Override
    public void setNew(boolean value) {
        getLocalConfiguration().setNew(value);
    }

    @Override
    public boolean isRemoved() {
        return getLocalConfiguration().isRemoved();
    }

    @Override
    public boolean isInherited() {
        // A model-level flag, distinct from isInherited(prop), which asks the joined set about a
        // single property.
        return isInherited;
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        return propSet.isInherited(prop);
    }

    @Override
    public boolean isEditable() {
        return mutable;
    }

    public void setEditable(boolean value) {
        mutable = value;
    }

    @Override
    public TagPath getPath() {
        // Returns the local configuration's getPath. For a new configuration, that path follows
        // the configuration's own Name property.
        return getLocalConfiguration().getPath();
    }

    @Override
    public String getName() {
        // Needs a non-null path. getPath() is dereferenced to build the fallback before Name is
        // checked, because Java evaluates arguments eagerly.
        return getOrElse(WellKnownTagProps.Name,getPath().getItemName());
    }

    @Override
    public void setName(String name) {
        set(WellKnownTagProps.Name, name);
    }

    @Override
    public TagObjectType getType() {
        // A TagType value in the property set overrides the type passed to the constructor.
        return getOrElse(WellKnownTagProps.TagType,type);
    }

    @Override
    public void setType(TagObjectType type) {
        set(WellKnownTagProps.TagType, type);
    }

    @Override
    public void setPath(TagPath path) {
        getLocalConfiguration().setPath(path);
    }

    @Override
    public TagConfiguration getLocalConfiguration() {
        // The cast holds because each constructor puts a TagConfiguration in as the local set.
        // setLocal must also be given one, or this method throws ClassCastException.
        return (TagConfiguration)propSet.getLocal();
    }

    @Override
    public BoundPropertySet getInheritedConfiguration() {
        return propSet.getParent();
    }

    @Override
    public BoundPropertySet getTagProperties() {
        return getLocalConfiguration().getTagProperties();
    }

    public void delete() {

    }

    @Override
    public List<TagConfigurationModel> getChildren() {
        // The list is created lazily and returned live. Items added to it directly skip the
        // wrapping and path rewriting that addChild does.
        if (children == null) {
            children = new ArrayList<>();
        }

        return children;
    }

    @Override
    public void addChild(TagConfiguration childModel) {
        if (children == null) children = new ArrayList<>();

        TagConfigurationModel tcm = null;
        // A child that is already a model is stored as the same instance. A plain configuration is
        // wrapped in a new model.
        if (childModel instanceof TagConfigurationModel) {
            tcm = (TagConfigurationModel)childModel;
        } else {
            tcm = new BasicTagConfigurationModel(childModel, isInherited);
        }

        // A child whose path lies under this model's path is rewritten relative to it through
        // BasicTagPath.subPath. Children outside this path keep their paths.
        if (getPath().isAncestorOf(tcm.getPath())) {
            tcm.setPath(BasicTagPath.subPath(getPath(), tcm.getPath()));
        }

        children.add(tcm);
    }

    @Override
    public String toString() {
        // super here is Object, so data shows the class name and identity hash, not the
        // properties.
        return String.format("EditModel[tag=%s, data=%s]",
                getPath(),
                super.toString());
    }

    //region <<< PropertySet Delegation Methods >>>>>

    @Override
    public boolean isBound(Property<?> prop) {
        return propSet.isBound(prop);
    }

    public BoundPropertySet getLocal() {
        return propSet.getLocal();
    }

    public BoundPropertySet getParent() {
        return propSet.getParent();
    }

    @Override
    public void setBoundValue(Property<?> prop, BoundValue value) {
        propSet.setBoundValue(prop, value);
    }

    public void setLocal(BoundPropertySet value) {
        propSet.setLocal(value);
    }

    public void setParent(BoundPropertySet value) {
        propSet.setParent(value);
    }

    @Override
    public BoundValue getBoundValue(Property<?> prop) {
        return propSet.getBoundValue(prop);
    }

    @Override
    public Collection<Property<?>> getBoundProperties() {
        return propSet.getBoundProperties();
    }

    @Override
    public <T> T get(Property<T> prop) {
        return propSet.get(prop);
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        return propSet.getOrDefault(prop);
    }

    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        return propSet.getOrElse(property, value);
    }

    public <T> T getParentProperty(Property<T> prop) {
        return propSet.getParentProperty(prop);
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        propSet.set(prop, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        propSet.set(propValue);
    }

    @Override
    public void remove(Property<?> prop) {
        propSet.remove(prop);
    }

    @Override
    public boolean contains(Property<?> prop) {
        return propSet.contains(prop);
    }

    @Override
    public int getCount() {
        return propSet.getCount();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        return propSet.getProperties();
    }

    @Override
    public List<PropertyValue> getValues() {
        return propSet.getValues();
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return propSet.iterator();
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        // Only checks the local set, so inherited properties are not counted as extended
        return ((BoundPropertySet)propSet.getLocal()).contains(prop);
    }

    @Override
    public PropertySet getExtension() {
        return propSet.getExtension();
    }

    @Override
    public void merge(PropertySet other, boolean localDefinitionsOnly) {
        propSet.merge(other, localDefinitionsOnly);
    }
    //endregion
}
