/*
 * Layers a local PropertySet over an inherited parent, so that reads check the local set first and
 * fall back to the parent. The set and merge methods always write to a local set, which
 * getOrCreateLocal creates on first need through the subclass's instantiateLocal, and remove
 * touches only the local set. Extendable values are combined. A local value is extended with the
 * parent's value, a parent-only value is returned as a new extension, and on write only the
 * extension part is stored. Property listings, counts and equality combine both layers.
 */
package com.garvozo.ignition.common.config;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Partial {@link PropertySet} implementation that handles extension and inheritance
 * behavior.
 */
public abstract class AbstractExtendedPropertySet<T extends PropertySet> implements PropertySet {

	/** The inherited set **/
	protected @Nullable T parent;

	/** The local set where changes are made **/
	protected @Nullable T local;

	public AbstractExtendedPropertySet(@Nullable T local, @Nullable T parent) {
		this.parent = parent;
		this.local = local;
	}

	protected AbstractExtendedPropertySet() {
	}

	public @Nullable T getLocal() {
		return local;
	}

	public @Nullable T getParent() {
		return parent;
	}

	public void setLocal(@Nullable T value) {
		this.local = value;
	}

	public void setParent(@Nullable T value) {
		this.parent = value;
	}

	/**
	 * The local set wins whenever it contains the property, even if its value there is null; the
	 * parent is asked only otherwise. The found flag separates a contained null from an absent
	 * property, so only absence yields orElse. orDefault picks getOrDefault on whichever set
	 * answers.
	 */
	@SuppressWarnings("unchecked")
	protected <P> P getImpl(Property<P> prop, P orElse, boolean orDefault) {
		boolean found = false;
		P ret = null;
		if (local != null && local.contains(prop)) {
			found = true;
			ret = orDefault ? local.getOrDefault(prop) : local.get(prop);
			// The local value is extended with the parent's plain get result, not its default.
			if (parent != null && ret instanceof Extendable) {
				ret = (P) ((Extendable) ret).extend(parent.get(prop));
			}
		} else if (parent != null && parent.contains(prop)) {
			found = true;
			ret = orDefault ? parent.getOrDefault(prop) : parent.get(prop);
			if (ret instanceof Extendable) {
				// A parent-only Extendable is returned as its newExtension() result rather than
				// the parent's stored value.
				ret = (P) ((Extendable<?>) ret).newExtension();
			}
		}

		return found ? ret : orElse;
	}

	@Override
	public <P> P get(Property<P> prop) {
		return getImpl(prop, null, false);
	}

	@Override
	public <P> P getOrDefault(Property<P> prop) {
		// Passing the property's own default as orElse means a property in neither layer still
		// resolves to that default.
		return getImpl(prop, prop.getDefaultValue(), true);
	}

	@Override
	public <P> P getOrElse(Property<P> property, P value) {
		return getImpl(property, value, false);
	}

	public <P> P getParentProperty(Property<P> prop) {
		return parent == null ? null : parent.get(prop);
	}

	protected abstract T instantiateLocal();

	/**
	 * Synchronized so that concurrent first writes create only one local set.
	 */
	protected synchronized T getOrCreateLocal() {
		if (local == null) {
			this.local = instantiateLocal();
		}

		return local;
	}

	@Override
	public <P> void set(Property<P> prop, P value) {
		setImpl(prop, value);
	}

	@Override
	public void set(PropertyValue propValue) {
		setImpl(propValue.getProperty(), propValue.getValue());
	}

	protected void setImpl(Property prop, Object val) {
		// Only the extension part of an Extendable is stored locally, and getImpl re-extends it
		// with the parent's value on read.
		if (val instanceof Extendable) {
			val = ((Extendable<?>) val).getExtension();
		}

		getOrCreateLocal().set(prop, val);
	}

	@Override
	public void remove(Property<?> prop) {
		// Removing only from the local set lets a parent value for the same property show through
		// again.
		if (local != null) {
			local.remove(prop);
		}
	}

	@Override
	public boolean contains(Property<?> prop) {
		return (local != null && local.contains(prop)) || (parent != null && parent.contains(prop));
	}

	@Override
	public int getCount() {
		return getProperties().size();
	}

	@Override
	@SuppressWarnings({"UnstableApiUsage"})
	public Collection<Property<?>> getProperties() {
		Collection<Property<?>> localProps = local != null ? local.getProperties() : Collections.emptySet();
		Collection<Property<?>> parentProps = parent != null ? parent.getProperties() : Collections.emptySet();
		// When both layers return Sets, Guava's live union view is returned, in which a property
		// defined in both appears once. Otherwise both are copied into a new HashSet, which also
		// drops duplicates, and getCount counts this deduplicated result.
		if (localProps instanceof Set && parentProps instanceof Set) {
			@SuppressWarnings("unchecked")
			var localSet = (Set<Property<?>>) localProps;
			@SuppressWarnings("unchecked")
			var parentSet = (Set<Property<?>>) parentProps;

			return Sets.union(localSet, parentSet);
		} else {
			Set<Property<?>> props = new HashSet<>();
			props.addAll(localProps);
			props.addAll(parentProps);
			return props;
		}
	}

	@Override
	public @NonNull Iterator<PropertyValue> iterator() {
		return getValues().iterator();
	}

	@Override
	public boolean isExtended(Property<?> prop) {
		// A property counts as extended only when it is set locally and also inherited from the
		// parent chain.
		return (local != null && local.contains(prop) && isInherited(prop));
	}

	@Override
	public boolean isInherited(Property<?> prop) {
		// The recursion walks the whole parent chain, so a property defined several levels up
		// still counts as inherited.
		return (parent != null && (parent.isInherited(prop) || parent.contains(prop)));
	}

	@Override
	public PropertySet getExtension() {
		// Only the local layer is returned, which is the part setImpl stores when this set is
		// itself written into another extended set.
		return local;
	}

	@Override
	public String toString() {
		return String.format("ExtendedPropertySet[local=%s,parent=%s]", this.local, this.parent);
	}

	@Override
	public void merge(PropertySet other, boolean localDefinitionsOnly) {
		getOrCreateLocal().merge(other, localDefinitionsOnly);
	}

	@Override
	public boolean equals(Object o) {
		// Any subclass instance with equal parent and local compares equal, whatever its concrete
		// type.
		if (o instanceof AbstractExtendedPropertySet<?> that) {
			return Objects.equal(parent, that.parent) &&
				   Objects.equal(local, that.local);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(parent, local);
	}
}
