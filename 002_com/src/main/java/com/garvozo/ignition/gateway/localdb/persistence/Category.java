package com.garvozo.ignition.gateway.localdb.persistence;

import java.io.Serializable;

import fenmevik.dataset.SFieldMeta;

/**
 * Represents a grouping of settings within a record. Categories show as separate tabbed forms in 
 * the edit view.
 */
public class Category implements Comparable<Category>, Serializable {

	/**
	 * The display string gives a human readable display string for this category. This is often a key into a 
	 * properties file in the front end.
	 */
	protected String display;
	
	/**
	 * Categories are ordered to achieve a consistent pattern within record types.
	 */
	protected int order;
	/**
	 * The advanced flag determines if the Category's tab is only shown when the user has switched to advanced mode.
	 */
	protected boolean advanced;
	
	public Category(String displayKey, int order){
		this(displayKey,order,false);
	}//Category
	
	/**
	 * 
	 * @param displayKey  A key to look up a display string in the localized string resources.
	 * @param order		A number where the categories will be ordered by this number. Look at other uses to get an idea
	 * 						generally, using increments of 100. 
	 */
	public Category(String displayKey,int order,boolean advanced){
		display = displayKey;
		this.order = order;
		this.advanced = advanced;
		
	}
	
	/**
	 * When building up a record class the java code needs to associate a FormMeta with a category.
	 * But the Field Declaration is in a static context. So in the record construction, we use method
	 * calls to apply the category.
	 * 
	 * <p> Java has no good way to declare multiple statements in a single line. This method 
	 * serves that purpose.
	 * 
	 * @param fields
	 * @return this category
	 */
	public Category include(SFieldMeta ...fields){

		FormMeta fm;
		for(SFieldMeta field:fields){
			
			fm = (FormMeta)field.getUserProperty(PersistentRecord.FORM_META_KEY);
			if(fm!=null) fm.setCategory(this);
			
		}//for field
		
		return this;
		
	}//include
	
	/**
	 * @return the displayKey
	 */
	public String getDisplay() {
		return display;
	}
	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}//getOrder

	
	/**
	 * @return the advanced
	 */
	public boolean isAdvanced() {
		return advanced;
	}

	/**
	 * Non-advanced categories always sort before advanced ones; within the same group, the lower
	 * order number comes first.
	 */
	public int compareTo(Category o){
		//sort non-advanced first, then by order number
		if(this.advanced==o.advanced){
			return (this.order<o.order?-1:(this.order==o.order?0:1));
		}else return this.advanced?1:-1;
	}//compareTo
	
	/**
	 * The hash uses display and order only, matching the fields compared in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((display == null) ? 0 : display.hashCode());
		result = prime * result + order;
		return result;
	}//hashCode

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Category other = (Category) obj;
		if (display == null) {
			if (other.display != null)
				return false;
		} else if (!display.equals(other.display))
			return false;
		if (order != other.order)
			return false;
		return true;
	}
	
}//Category
