package com.garvozo.ignition.common.config;

/**
 * Base class for the various property configuration controllers. Deals with managing a many-layered source
 * of configuration.
 *
 */
public class PropertyConfigurationController {

	ConfigurationPropertyModel model;
	PropertySet target;

	boolean isIntersection;
	boolean isNew;
	boolean isExtension;
	boolean isUdtMember;

	PropertySet contextProperties;

	/**
	 * Plain controller: not an intersection, not inherited and not a UDT member.
	 */
	public PropertyConfigurationController(PropertySet target, ConfigurationPropertyModel model) {
		this(target, model, false, false, false);
	}

	public PropertyConfigurationController(PropertySet target, ConfigurationPropertyModel model,
			boolean isIntersection, boolean isExtension, boolean isUdtMember) {
		this.target = target;
		this.model = model;
		this.isIntersection = isIntersection;
		this.isExtension = isExtension;
		this.isUdtMember = isUdtMember;
	}

	public ConfigurationPropertyModel getModel() {
		return model;
	}

	/**
	 * Returns the property set currently being edited. This could be the current configuration object itself or a
	 * diff object.
	 *
	 * @return the property set being edited
	 */
	public PropertySet getTarget() {
		return target;
	}

	public boolean isIntersection() {
		return isIntersection;
	}

	/**
	 * Reports the isExtension flag given at construction.
	 */
	public boolean isInherited() {
		return isExtension;
	}

	public boolean isUdtMember() {
		return isUdtMember;
	}

	public boolean isPropertyInherited(Property<?> prop) {
		return getTarget().isInherited(prop);
	}

	public boolean isPropertyExtended(Property<?> prop) {
		return getTarget().isExtended(prop);
	}

	/**
	 * Only PropertySetConfig targets track modifications; any other target reports nothing as
	 * modified.
	 */
	public boolean isPropertyModified(Property<?> prop) {
		PropertySet t = getTarget();
		if (t instanceof PropertySetConfig) {
			return ((PropertySetConfig) t).isModified(prop);
		}
		return false;
	}

	public void revertProperty(Property<?> prop) {
		PropertySet t = getTarget();
		// Silently does nothing for targets that are not PropertySetEdit.
		if (t instanceof PropertySetEdit) {
			((PropertySetEdit) t).revert(prop);
		}
	}

	// only applicable to PropertySetConfig targets since they may have an edit layer
	public void commitChanges() {
		if (target instanceof PropertySetConfig) {
			((PropertySetConfig) target).mergeDiffToSource();
		}
	}

	// only applicable to PropertySetConfig targets since they may have an edit layer
	public void discardChanges() {
		if (target instanceof PropertySetConfig) {
			((PropertySetConfig) target).discardChanges();
		}
	}

	public boolean supportsBindings() {
		return false;
	}

	/**
	 * Null rather than an empty array; callers must check, matching supportsBindings returning
	 * false.
	 */
	public String[] getBindables() {
		return null;
	}

	/**
	 * Created lazily on first request and then reused; synchronized so concurrent callers share
	 * one instance.
	 */
	public synchronized PropertySet getContextProperties() {
		if (contextProperties == null) {
			contextProperties = new BasicPropertySet();
		}

		return contextProperties;
	}
}
