/*
 * Adapts one config property held in a PropertySet to a JIDE grid row. The constructor fills the
 * row's name, description and category from the property's metadata. Reads go to the set, or to
 * the bound value when the row is bindable and bound. Writes pass through setValue, which checks
 * mutability, skips unchanged values, lets onBeforePropertyChange veto, stores either a binding or
 * a coerced value, then calls onValueChange. A rename swaps the set entry for a new property and
 * calls onMetaChange, so the prop field can change over the wrapper's life.
 */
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

import org.jspecify.annotations.Nullable;

/**
 * Wrapper class around our Property class that stores some extra values/impl and acts as a generic Property
 * value.
 *
 * @param <T> the property value type
 */
public class PropWrapper<T> extends Property {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("designer.editors.configproperty.prop");

    private com.garvozo.ignition.common.config.Property<T> prop;
    private final PropertySet config;
    private boolean isBindable;
    private boolean mutable;
    private boolean metaMutable;

    /**
     * Defaults to a row that is not bindable, whose value can be edited, and whose name cannot be
     * changed.
     */
    public PropWrapper(com.garvozo.ignition.common.config.Property<T> property, PropertySet config) {
        this(property, config, false, true, false);
    }

    public PropWrapper(com.garvozo.ignition.common.config.Property<T> property, PropertySet config, boolean isBindable, boolean mutable, boolean metaMutable) {
        this.prop = property;
        this.config = config;
        this.isBindable = isBindable;
        this.mutable = mutable;
        this.metaMutable = metaMutable;

        // Labels are worked out once here, so later metadata changes do not reach the grid row.
        setName(getPropName(prop));
        setDescription(getPropDescription(prop));
        setCategory(getPropCategory(prop));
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

    @Override
    public void setValue(Object value) {
        setValue(value, false);
    }

    /**
     * With force true, the isModified check is skipped but the mutability check still applies. A
     * PropertyVetoException silently drops the change. Any other failure, such as a failed
     * coercion, shows an error dialog with the value and the property name.
     */
    public void setValue(Object value, boolean force) {
        try {
            logger.debugf("[%s] Set value=%s, mutable? %s", prop.getName(),  value, isMutable());
            if (!isMutable())
                return;

            if (force || isModified(value)) {
                onBeforePropertyChange(value);

                // Only a bindable row stores references as bindings. A BoundValue is passed
                // through as it is, and anything else is passed as its string form.
                if (isBindable() && PropertyUtils.isReference(value)) {
                    PropertyUtils.setPotentialParameterBoundValue(config, prop, value instanceof BoundValue ? value : TypeUtilities.toString(value));
                } else {
                    if (prop.getType() == QualifiedValue.class) {
                        value = BasicQualifiedValue.fromObject(value);
                    }
                    // Values are coerced to the property's declared type before storing, so for
                    // example a typed "5" for an Integer property is stored as a number.
                    config.set(new PropertyValue(prop, TypeUtilities.coerceNullSafe(value, prop.getType())));
                }
                onValueChange();
            }
        } catch (PropertyVetoException ignored) {
        } catch (Exception e) {
            ErrorUtil.showError(String.format("Invalid value '%s' for property '%s'", value, prop.getName()), e);
        }
    }

    public void changePropertyName(String newName) {
        // A rename goes ahead when the name differs and no other property has it, or when only the
        // letter case changes, which the contains check would otherwise reject as a clash. An
        // unchanged name is skipped.
        if (isMetaChangeable() && !TypeUtilities.equals(prop.getName(), newName) && (!config.contains(new BasicProperty<>(newName, Object.class)) || TypeUtilities.equalsIgnoreCase(prop.getName(), newName))) {
            // The current value is read before the old entry is removed. The replacement is built
            // from only the new name and the old type.
            Object curVal = config.get(prop);
            com.garvozo.ignition.common.config.Property<T> renamed = new BasicProperty<>(newName, prop.getType());
            config.remove(prop);
            config.set(new PropertyValue(renamed, curVal));
            // Later reads and writes now target the renamed entry.
            prop = renamed;

            onMetaChange();
        }
    }

    public void changePropertyType(DataType type) {
    }

    /**
     * Example: the current value is a QualifiedValue holding 5 and 5 is proposed. The current
     * value is unwrapped to 5, the two are equal, so there is no change. If the row is bound and a
     * reference is proposed, the existing binding is compared instead of the bound value.
     */
    private boolean isModified(Object proposed){
        Object current = getValue();
        if (current instanceof BoundValue && isBindable() && PropertyUtils.isReference(proposed)) {
            current = ((BoundValue)current).getBinding();
        } else if (current instanceof QualifiedValue && !(proposed instanceof QualifiedValue)) {
            // compare the plain value when a non-qualified value is proposed for a qualified one
            current = ((QualifiedValue)current).getValue();
        }

        return !TypeUtilities.equals(current, proposed);
    }

    /**
     * Hook called after the property value has been changed in the property set
     */
    public void onValueChange() {}

    /**
     * Hook called after the property name has been changed in the property set
     */
    protected void onMetaChange() {}

    /**
     * Hook called before the property value has been changed in the property set.
     * Throw an {@link PropertyVetoException} to block the change
     */
    @SuppressWarnings("unused")
    protected void onBeforePropertyChange(Object value) throws PropertyVetoException {
    }

    public @Nullable Object getValue() {
        // isBound has already confirmed that config is a BoundPropertySet, so the cast holds.
        if (isBindable() && isBound()) {
            return ((BoundPropertySet)config).getBoundValue(prop);
        }

        return config.getOrDefault(prop);
    }

    /**
     * Falls back to the raw name when there is no localized display name.
     */
    protected String getPropName(com.garvozo.ignition.common.config.Property<T> p) {
        if (p instanceof DescriptiveProperty) {
            LocalizedString display = ((DescriptiveProperty)p).getDisplayName();
            return display == null ? p.getName() : display.toString();
        }

        return p.getName();
    }

    protected String getPropDescription(com.garvozo.ignition.common.config.Property<?> p) {
        if (p instanceof DescriptiveProperty) {
            LocalizedString desc = (((DescriptiveProperty)p).getDescription());
            return desc == null ? "" : desc.toString();
        }

        return "";
    }

    /**
     * Uncategorized properties, and those with a null category, are grouped under the localized
     * "words.other" category.
     */
    protected String getPropCategory(com.garvozo.ignition.common.config.Property<?> p) {
        if (p instanceof DescriptiveProperty) {
            LocalizedString cat = (((DescriptiveProperty)p).getCategory());
            return cat == null ? BundleUtil.i18n("words.other") : cat.toString();
        }

        return BundleUtil.i18n("words.other");
    }

    public boolean isBindable() {
        return isBindable;
    }

    public boolean isBound() {
        return config instanceof BoundPropertySet && ((BoundPropertySet)config).isBound(prop);
    }
}
