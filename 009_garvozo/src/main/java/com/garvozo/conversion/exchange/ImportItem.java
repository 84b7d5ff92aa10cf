package com.garvozo.conversion.exchange;

import java.io.Serializable;
import java.util.List;

/**
 * <p>A single item that can be imported by the import system.</p><p>
 * ImportItems are generally displayed in a tree, with import items
 * having children if the structure is heirarchical.</p>
 */
public interface ImportItem extends Serializable
{
	/**
	 * The option values are distinct powers of two so they can be combined in one int. For
	 * example, OPTION_SELECTABLE | OPTION_RENAME_ON_CONFLICT is 5.
	 */
	public static final int OPTION_SELECTABLE = 1;
	
	/**
	 * Items are marked with OPTION_OVERWRITE if there is an item of the same name
	 * that can be overwritten. The item will contain all relevant
	 * information about the item that will be overwritten.
	 */
	public static final int OPTION_OVERWRITE = 2;
	
	/**
	 * If an item with the same name exists, the importer will rename the item.
	 */
	public static final int OPTION_RENAME_ON_CONFLICT = 4;
	
	/**
	 * If this item is a database connection that needs to be remaped, this option is true,
	 * and the exchanger will know to bring up the db connection remapper with all connections.
	 */
	public static final int OPTION_REMAP_DB_CONNECTION = 8;
	
	/**
	 * Indicates that the nested projects should be scanned under this folder so that the user can select one
	 */
	public static final int OPTION_SELECT_PROJECT = 16;
	
	/**
	 * All ImportItems must have a key that is guaranteed to be unique
	 * across all types of objects importable by the exchanger.
	 * While this key is NOT human readable, it IS intended to be globally
	 * unique to allow import items to be externally identified and tracked.
	 */
	public String getItemKey();
	public String getName();
	public void setName(String name);
	public String getImportDescription();
	/**
	 * Leaf items return an empty list.
	 */
	public List<ImportItem> getChildren();
	
	/**
	 * A bitwise combination of the OPTION_ constants above, or 0 for none.
	 */
	public int getOptionFlags();
	
	public enum UniqueNameSet {PROJECTS,DB_CONNECTIONS,AUTH_PROFILES};
	/**
	 * This may be null, which is what AbstractImportItem returns.
	 */
	public UniqueNameSet getNameSet();
}
