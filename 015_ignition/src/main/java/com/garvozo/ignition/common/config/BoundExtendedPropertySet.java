/*
 * Layers a local bound-property set over a parent set. Lookups use the local set whenever it
 * contains the property and fall back to the parent otherwise. Writes go only to the local layer,
 * obtained through getOrCreateLocal.
 */
package com.garvozo.ignition.common.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BoundExtendedPropertySet extends AbstractExtendedPropertySet<BoundPropertySet> implements BoundPropertySet
{

	private static final long serialVersionUID = 1L;

	public BoundExtendedPropertySet(BoundPropertySet local, BoundPropertySet parent)
	{
		super(local, parent);
	}

	protected BoundExtendedPropertySet()
	{
	}

	@Override
	protected BoundPropertySet instantiateLocal()
	{
		return new BasicBoundPropertySet();
	}

	@Override
	public boolean isBound(Property<?> prop)
	{
		// If the local set contains the property, it shadows the parent even when it reports the
		// property as unbound, so a parent binding is then hidden.
		if(local!=null && local.contains(prop))
		{
			return local.isBound(prop);
		}
		return parent!=null && parent.isBound(prop);
	}

	@Override
	public void setBoundValue(Property<?> prop, BoundValue value)
	{
		getOrCreateLocal().setBoundValue(prop, value);
	}

	@Override
	public BoundValue getBoundValue(Property<?> prop)
	{
		if(local!=null && local.contains(prop))
		{
			return local.getBoundValue(prop);
		}
		return parent==null?null:parent.getBoundValue(prop);
	}

	@Override
	public Collection<Property<?>> getBoundProperties()
	{
		Set<Property<?>> ret = new HashSet<>();
		if(local!=null)
		{
			ret.addAll(local.getBoundProperties());
		}
		if(parent!=null)
		{
			Collection<Property<?>> superBound = parent.getBoundProperties();
			if(local!=null)
			{
				// Parent-bound properties that the local set contains are skipped because the
				// local entry overrides them; local bindings were already added above.
				superBound.stream()
						.filter(p -> !local.contains(p))
						.forEach(ret::add);
			}
			else
			{
				ret.addAll(parent.getBoundProperties());
			}
		}
		return ret;
	}
}
