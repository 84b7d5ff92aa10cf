package com.garvozo.ignition.common.config;

/**
 * This controller class acts as an interface between a Swing client/GUI and some form of property configuration workflow.
 *
 * The controller holds a model representing the properties being edited but also exposes some control methods that allow
 * the GUI to give the user control over push/pull actions against the underlying property storage and triggered updates.
 */
public class PropertyConfigurationController {

    ConfigurationPropertyModel model;
    PropertySet target;
    /**
     * Stored and exposed but not consulted by any logic here.
     */
    boolean isIntersection;
    boolean isNew;
    /**
     * Reported through isInherited(), not through an isExtension() getter.
     */
    boolean isExtension;

    PropertySet contextProperties;

    public PropertyConfigurationController(PropertySet target) {
        // Default model is built directly over the target; both flags are false.
        this(target, new BasicConfigurationPropertyModel(target), false, false);
    }

    public PropertyConfigurationController(PropertySet target, ConfigurationPropertyModel model) {
        this(target, model, false, false);
    }

    public PropertyConfigurationController(
        PropertySet target,
        ConfigurationPropertyModel model,
        boolean isIntersection,
        boolean isExtension
    ) {
        this.target = target;
        this.model = model;
        this.isIntersection = isIntersection;
        this.isExtension = isExtension;
    }

    public ConfigurationPropertyModel getModel() {
        return model;
    }

    public PropertySet getTarget() {
        return target;
    }

    public boolean isIntersection() {
        return isIntersection;
    }

    public boolean isInherited() {
        return isExtension;
    }

    /**
     * Returns true if the property in question is declared and inherited when this controller's target {@link PropertySet}
     * descends from another.
     */
    public boolean isPropertyInherited(Property<?> prop) {
        return getTarget().isInherited(prop);
    }

    public boolean isPropertyExtended(Property<?> prop) {
        return getTarget().isExtended(prop);
    }

    /**
     * Returns true if the property in question has been modified in such a way that it exists in this target's edit
     * set.
     */
    public boolean isPropertyModified(Property<?> prop) {
        PropertySet t = getTarget();
        // Only a PropertySetConfig tracks edits, so any other target reports nothing as modified.
        if (t instanceof PropertySetConfig) {
            return ((PropertySetConfig) t).isModified(prop);
        } else {
            return false;
        }

    }

    /**
     * Marks the property in question as reverted inside its parent's {@link PropertySet} which causes it to be removed
     * from local edits if it was modified and should cause any inherited value to be restored.
     */
    public void revertProperty(Property<?> prop) {
        PropertySet t = getTarget();
        // No-op unless the target supports edits; other sets have no local changes to revert.
        if (t instanceof PropertySetEdit) {
            ((PropertySetEdit) t).revert(prop);
        }
    }

    /**
     * Writes pending edits into the source; the edit set is then replaced with an empty one.
     */
    public void commitChanges() {
        if (target instanceof PropertySetConfig) {
            ((PropertySetConfig) target).mergeDiffToSource();
        }
    }

    public void discardChanges() {
        if (target instanceof PropertySetConfig) {
            ((PropertySetConfig) target).discardChanges();
        }
    }

    public boolean supportsBindings() {
        // Always false here, and getBindables returns null to match.
        return false;
    }

    public String[] getBindables() {
        return null;
    }

    /**
     * Created lazily under the controller's lock, so concurrent callers share one instance.
     */
    public synchronized PropertySet getContextProperties() {
        if (contextProperties == null) {
            contextProperties = new BasicPropertySet();
        }
        return contextProperties;
    }
}
