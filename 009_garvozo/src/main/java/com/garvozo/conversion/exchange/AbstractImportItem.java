/*
 * Default ImportItem behaviour for subclasses to override: no children, null name and key, only
 * the selectable flag set, and a description built from the noun and name.
 */
package com.garvozo.conversion.exchange;

import java.util.Collections;
import java.util.List;

public abstract class AbstractImportItem implements ImportItem
{
	/** Serial version, needs to change if any fields are added */
	private static final long serialVersionUID = 1L;

	public List<ImportItem> getChildren()
	{
		return Collections.emptyList();
	}

	public String getImportDescription()
	{
		// With the defaults, the null name is joined as text, giving Import Item "null".
		return getImportNoun() + " \"" + getName() + "\"";
	}

	public String getImportNoun()
	{
		return "Import Item";
	}

	public String getName()
	{
		return null;
	}
	public void setName(String name) {
		throw new UnsupportedOperationException();
	}

	public String getItemKey()
	{
		return null;
	}

	public int getOptionFlags()
	{
		return OPTION_SELECTABLE;
	}

	public UniqueNameSet getNameSet() {
		return null;
	}
}
