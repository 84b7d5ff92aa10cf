/*
 * Models a tag's editable configuration as two layers, a local TagConfiguration over an optional
 * parent property set, both held in one BoundExtendedPropertySet that receives almost every
 * property read, write and bound-value call. Path, new and removed status are read from the local
 * configuration. The editable, inherited and UDT-member flags and a fallback type are fields of
 * the model. Children sit in a list created on first use; addChild wraps plain configurations in
 * new models that carry this model's inherited and UDT-member flags, and rewrites any child path
 * lying under this model's path.
 */
package com.garvozo.ignition.common.tags.config;

import com.google.common.base.Objects;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class BasicTagConfigurationModel implements TagConfigurationModel {

    private static final long serialVersionUID = 1L;

    /**
     * Returned by isEditable and changed through setEditable. The first and fourth constructors
     * take it as an argument; the other constructors always start the model editable.
     */
    private boolean mutable;
    private final boolean isInherited;
    private final boolean isUdtMember;
    /**
     * Holds the local layer and the parent layer. getLocalConfiguration casts the local side to
     * TagConfiguration, so a local set supplied through the six-flag constructor or setLocal must
     * be one, or that cast throws ClassCastException.
     */
    private final BoundExtendedPropertySet propSet;
    /**
     * Null until the first addChild. getChildren turns null into an empty list, while
     * getNullableChildren returns null as is.
     */
    private List<TagConfigurationModel> children;
    /**
     * Used only as getType's fallback when the TagType property gives nothing; setType writes the
     * property and never this field. The constructors that take just a TagConfiguration leave it
     * null.
     */
    private TagObjectType type;

    public BasicTagConfigurationModel(
        final TagPath path,
        final boolean mutable,
        final boolean inherited,
        final boolean isUdtMember,
        final boolean isNew,
        final TagObjectType type
    ) {
        // isNew picks createNew or createEdit. No parent set is given, so the resulting model has
        // no inherited layer.
        TagConfiguration c = isNew ? BasicTagConfiguration.createNew(path) : BasicTagConfiguration.createEdit(path);
        propSet = new BoundExtendedPropertySet(c, null);
        this.mutable = mutable;
        this.isInherited = inherited;
        this.isUdtMember = isUdtMember;
        this.type = type;
    }

    /**
     * Builds the local layer for path from localConfig and places parentModel under it as the
     * inherited layer.
     */
    public BasicTagConfigurationModel(
        final TagPath path,
        BoundPropertySet localConfig,
        BoundPropertySet parentModel,
        final boolean inherited,
        final boolean isUdtMember,
        final boolean isNew,
        final TagObjectType type
    ) {

        if (localConfig instanceof TagConfiguration) {
            // wrap a TagConfiguration in a plain property set before using it as the local config
            localConfig = new BasicBoundPropertySet(localConfig);
        }

        TagConfiguration c = isNew
            ? BasicTagConfiguration.createNew(path, localConfig)
            : BasicTagConfiguration.createEdit(path, localConfig);


        propSet = new BoundExtendedPropertySet(c, parentModel);
        // Editability is not a parameter of this constructor.
        this.mutable = true;
        this.isInherited = inherited;
        this.isUdtMember = isUdtMember;
        this.type = type;
    }

    public BasicTagConfigurationModel(
        TagConfiguration config,
        boolean isInherited,
        boolean isUdtMember
    ) {
        // The given configuration becomes the local layer unchanged, with no parent, and type
        // stays null.
        this.propSet = new BoundExtendedPropertySet(config, null);
        this.isInherited = isInherited;
        this.isUdtMember = isUdtMember;
        this.mutable = true;

        // The flags are assigned above before this loop because addChild reads them when it wraps
        // each child. Each wrapped child runs this same constructor, so the whole child tree is
        // converted.
        for (TagConfiguration c : config.getChildren()) {
            addChild(c);
        }

    }

    public BasicTagConfigurationModel(
        final boolean isMutable,
        final boolean isInherited,
        final boolean isUdtMember,
        final TagObjectType tagType,
        BoundPropertySet local,
        BoundPropertySet parent
    ) {
        this.mutable = isMutable;
        this.isInherited = isInherited;
        this.isUdtMember = isUdtMember;
        this.type = tagType;

        // Unlike the path-based constructors, local is used as given, with no TagConfiguration
        // built for a path.
        this.propSet = new BoundExtendedPropertySet(local, parent);
    }

    /**
     * As the constructor with isUdtMember, for a tag that is not a UDT member.
     */
    public BasicTagConfigurationModel(TagPath path, BoundPropertySet localConfig, BoundPropertySet parentModel,
                                      boolean inherited, boolean isNew, TagObjectType type) {
        this(path, localConfig, parentModel, inherited, false, isNew, type);
    }

    /**
     * Wraps config directly, for a tag that is not a UDT member.
     */
    public BasicTagConfigurationModel(TagConfiguration config, boolean isInherited) {
        this(config, isInherited, false);
    }

    public static BasicTagConfigurationModel newTag(TagPath path) {
        // Creates an editable, non-inherited, non-UDT-member model through createNew, with Unknown
        // as the fallback type.
        return new BasicTagConfigurationModel(
            path,
            true,
            false,
            false,
            true,
            TagObjectType.Unknown
        );
    }

    @Override
    public boolean isNew() {
        // The new and removed flags live on the local configuration, so replacing it through
        // setLocal also replaces them.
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
        return isInherited;
    }

    @Override
    public boolean isUdtMember() {
        return isUdtMember;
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
        this.mutable = value;
    }

    @Override
    public TagPath getPath() {
        return getLocalConfiguration().getPath();
    }

    @Override
    public String getName() {
        // Returns the Name property when it has a value; otherwise it falls back to the item name
        // of the path.
        return getOrElse(WellKnownTagProps.Name, getPath().getItemName());
    }

    @Override
    public void setName(String name) {
        set(WellKnownTagProps.Name, name);
    }

    @Override
    public TagObjectType getType() {
        // A TagType property value takes precedence, so the type given to a constructor only
        // matters until TagType is set.
        return getOrElse(WellKnownTagProps.TagType, type);

    }

    @Override
    public void setType(TagObjectType type) {
        set(WellKnownTagProps.TagType, type);
    }

    @Override
    public void setPath(TagPath path) {
        // addChild compares child paths against this path, so changing it affects how later
        // children are rewritten.
        this.getLocalConfiguration().setPath(path);
    }

    @Override
    public TagConfiguration getLocalConfiguration() {
        return (TagConfiguration) propSet.getLocal();
    }

    @Override
    public BoundPropertySet getInheritedConfiguration() {
        return propSet.getParent();
    }

    @Override
    public BoundPropertySet getTagProperties() {
        return getLocalConfiguration().getTagProperties();
    }

    public void delete() {}

    @NonNull
    @Override
    public List<TagConfigurationModel> getChildren() {
        // When children exist, the live list is returned and caller changes go into this model.
        // Otherwise the result is the immutable empty list.
        return children != null ? children : Collections.emptyList();
    }

    @Nullable
    @Override
    public List<? extends TagConfiguration> getNullableChildren() {
        return children;
    }

    @Override
    public void addChild(TagConfiguration childModel) {
        if (children == null) {
            children = new ArrayList<>();
        }

        TagConfigurationModel tcm = null;
        // A child that already is a model is added as is and keeps its own flags. Anything else is
        // wrapped in a new model with this model's inherited and UDT-member flags.
        if (childModel instanceof TagConfigurationModel) {
            tcm = (TagConfigurationModel) childModel;
        } else {
            tcm = new BasicTagConfigurationModel(childModel, isInherited, isUdtMember);
        }

        // Only a descendant's path is rewritten, to BasicTagPath.subPath of this path and the
        // child's path; other paths are kept. A child passed in as a model has its own path
        // changed.
        if (getPath().isAncestorOf(tcm.getPath())) {
            tcm.setPath(BasicTagPath.subPath(getPath(), tcm.getPath()));
        }

        // Nothing checks for duplicates, so adding the same child twice lists it twice.
        children.add(tcm);
    }

    @Override
    public String toString() {
        // super.toString is Object's, so data shows the class name and identity hash, not property
        // values.
        return String.format("EditModel[tag=%s, data=%s]", getPath(), super.toString());
    }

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

    @Nullable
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
        // The property has been extended in the local config
        return propSet.getLocal().contains(prop);
    }

    @Override
    public PropertySet getExtension() {
        return propSet.getExtension();
    }

    @Override
    public void merge(PropertySet other, boolean localDefinitionsOnly) {
        propSet.merge(other, localDefinitionsOnly);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasicTagConfigurationModel)) {
            return false;
        }
        BasicTagConfigurationModel that = (BasicTagConfigurationModel) o;
        // Children compare as lists, so a model whose children list was never created is not equal
        // to one holding an empty list, although getChildren shows both as empty.
        return mutable == that.mutable
            && isInherited == that.isInherited
            && isUdtMember == that.isUdtMember
            && Objects.equal(propSet, that.propSet)
            && Objects.equal(children, that.children)
            && type == that.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Because flags, children and property contents can
        // change, the hash changes with them.
        return Objects.hashCode(mutable, isInherited, isUdtMember, propSet, children, type);
    }
}
