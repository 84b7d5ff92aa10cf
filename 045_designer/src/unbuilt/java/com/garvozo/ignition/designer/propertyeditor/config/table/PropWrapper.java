package com.garvozo.ignition.designer.propertyeditor.config.table;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.jidesoft.grid.Property;

import java.beans.PropertyVetoException;

import javax.annotation.Nullable;

/**
 * A JIDE DefaultProperty wrapper class. Helps us join the table view of the property with 
 * the background PropertySet.
 */
public class PropWrapper<T> extends Property {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("designer.editors.configproperty.prop");

    private com.garvozo.ignition.common.config.Property<T> prop;
    private final PropertySet config;
    private boolean isBindable;
    private boolean mutable;
    private boolean metaMutable;

    public PropWrapper(com.garvozo.ignition.common.config.Property<T> prop, PropertySet config) {
        // Defaults: not bindable, value editable, name not changeable.
        this(prop, config, false, true, false);
    }

    public PropWrapper(com.garvozo.ignition.common.config.Property<T> prop,
                       PropertySet config,
                       boolean isBindable,
                       boolean mutable,
                       boolean metaMutable) {

        this.prop = prop;
        this.config = config;
        this.isBindable = isBindable;
        this.mutable = mutable;
        this.metaMutable = metaMutable;

        // Name, description and category are read once here, so later changes to the backing
        // property are not reflected in these table fields.
        setName(getPropName(this.prop));
        setDescription(getPropDescription(this.prop));
        setCategory(getPropCategory(this.prop));
    }

    public com.garvozo.ignition.common.config.Property<T> getProperty() {
        return prop;
    }

    public boolean isMutable() {
        return mutable;
    }

    public boolean isMetaChangeable() {
        return metaMutable;
    }

    /**
     * Set the value of the backing property in the background config. The value is only
     * written if it differs from the current one.
     *
     * There is a {@link #setValue(Object, boolean)} variant allowing for forced change regardless
     * of {@link #isModified(Object)}.
     *
     * @param value the value to be set
     */
    public void setValue(Object value) {
        this.setValue(value, false);
    }

    /**
     * @see #setValue(Object)
     */
    public void setValue(Object value, boolean force) {
        try {
            logger.debugf("[%s] Set value=%s, mutable? %s", prop.getName(), value, this.isMutable());
            // Read-only wrappers drop every write, even forced ones.
            if (!this.isMutable()) {
                return;
            }

            // Without force, a value equal to the current one causes no write, no veto check and
            // no onValueChange.
            if (force || isModified(value)) {
                this.onBeforePropertyChange(value);
                // References on a bindable wrapper are stored as bindings; a BoundValue is passed
                // as is, anything else as its string form.
                if (this.isBindable() && PropertyUtils.isReference(value)) {
                    PropertyUtils.setPotentialParameterBoundValue(
                            config,
                            prop,
                            value instanceof BoundValue ? value : TypeUtilities.toString(value)
                    );
                } else {
                    // A plain value for a QualifiedValue property is wrapped first so the coercion
                    // below sees the expected type.
                    if (prop.getType() == QualifiedValue.class) {
                        value = BasicQualifiedValue.fromObject(value);
                    }
                    config.set(new PropertyValue<>(prop, TypeUtilities.coerceNullSafe(value, prop.getType())));
                }

                this.onValueChange();
            }
        } catch (PropertyVetoException ex) {
            // vetoed; the value stays unchanged
        } catch (Exception ex) {
            // Any other failure, such as a value that cannot be coerced to the property type, is
            // reported to the user instead of thrown.
            ErrorUtil.showError(String.format("Invalid value '%s' for property '%s'", value, prop.getName()));
        }
    }

    /**
     * Changes the name of this property. Does some validation to make sure it's not already existing
     * in the PropertySet that is backing us.
     */
    public void changePropertyName(String value) {

        // The rename is skipped when the name is identical or already used by another property,
        // unless the new name differs only in letter case, which is always allowed.
        if (this.isMetaChangeable()) {

            //if the name has not changed but only the case, then proceed to rename
            if (TypeUtilities.equals(this.prop.getName(), value)
                    || (config.contains(new BasicProperty<>(value, Object.class))
                    && !TypeUtilities.equalsIgnoreCase(this.prop.getName(), value))) {

                //invalid operation,or, an existing property at that name
            } else {
                //do the rename
                Object curVal = config.get(this.prop);
                // The old entry is removed before the new one is set so a case-only rename does
                // not leave both names behind.
                com.garvozo.ignition.common.config.Property<T> renamed = new BasicProperty<>(value, this.prop.getType());
                config.remove(this.prop);

                // The renamed property keeps the value and type but becomes a plain BasicProperty,
                // dropping any descriptive metadata.
                config.set(new PropertyValue<>(renamed, curVal));
                this.prop = renamed;

                onMetaChange();
            }

        }
    }

    /**
     * Does nothing by default.
     */
    public void changePropertyType(DataType type) {

    }

    private boolean isModified(Object proposed) {
        // Compares against the effective value: the binding for bound references, or the inner
        // value when a plain value is proposed against a QualifiedValue.
        Object current = this.getValue();

        if (current instanceof BoundValue && this.isBindable() && PropertyUtils.isReference(proposed)) {
            current = ((BoundValue) current).getBinding();
        } else if (current instanceof QualifiedValue && (!(proposed instanceof QualifiedValue))) {
            // compare a plain proposed value against the qualified value's inner value
            current = ((QualifiedValue) current).getValue();
        }

        return !TypeUtilities.equals(current, proposed);
    }

    public void onValueChange() {}

    /**
     * Override to indicate that some meta-change has taken place.
     */
    protected void onMetaChange() {

    }

    /**
     * Hook called immediately prior to the property value being changed.
     * Gives consumers "final approval" for the new value through a veto
     * preventing the change.
     */
    protected void onBeforePropertyChange(Object newValue) throws PropertyVetoException {}

    /**
     * Get the value of the backing property. This is a call to
     * {@code config.getOrDefault(this.prop)},
     * but isBindable is also checked and getBoundValue called if appropriate.
     */
    public @Nullable Object getValue() {
        // Bound values are only read when the wrapper is bindable and the config holds a binding;
        // otherwise the default applies.
        if (this.isBindable() && this.isBound()) {
            return ((BoundPropertySet) config).getBoundValue(this.prop);

        } else {
            return config.getOrDefault(this.prop);

        }
    }

    /**
     * Get the display name of the backing property. Use this custom method as opposed to
     * calling {@code this.prop.getName()} because that property name may differ from a descriptive
     * localized proxy.
     *
     * @param prop the backing property
     * @return the display name
     */
    protected String getPropName(com.garvozo.ignition.common.config.Property<T> prop) {

        if (prop instanceof DescriptiveProperty) {
            LocalizedString display = ((DescriptiveProperty<?>) prop).getDisplayName();

            // Falls back to the raw property name when no display name is set.
            return (display == null) ? prop.getName() : display.toString();

        } else {
            return prop.getName();
        }
    }

    protected String getPropDescription(com.garvozo.ignition.common.config.Property<?> prop) {
        if (prop instanceof DescriptiveProperty) {
            LocalizedString desc = ((DescriptiveProperty<?>) prop).getDescription();
            return desc == null ? "" : desc.toString();
        }

        return "";
    }

    protected String getPropCategory(com.garvozo.ignition.common.config.Property<?> prop) {

        if (prop instanceof DescriptiveProperty) {
            LocalizedString cat = ((DescriptiveProperty<?>) prop).getCategory();
            // Properties without a category are grouped under the localized "other" word.
            return (cat == null) ? BundleUtil.i18n("words.other") : cat.toString();
        }

        return BundleUtil.i18n("words.other");
    }

    /**
     * Override to indicate this property wrapper is bindable.
     */
    public boolean isBindable() {
        return isBindable;
    }

    /**
     * Whether the backing config holds a binding for this property.
     */
    public boolean isBound() {
        // Configs that are not a BoundPropertySet never count as bound.
        return (config instanceof BoundPropertySet) && (((BoundPropertySet) config).isBound(this.prop));
    }
}
