package com.garvozo.ignition.common.xmlserialization.simple;

import org.xml.sax.Attributes;

/**
 * Representing a element of a XML document. This is a "unwrapped" element of a SAX event added with the intention of
 * making it easier to use the SAX events alternative to DOM.
 */
public abstract class Element {

	/** Name of this element - the tag name. */
	protected String name;
	
	/**
	 * Configure this element based on the list of XML attributes - extract any named values we care about.
	 */
	public void setAttributes(Attributes attr) throws Exception {
		// A "name" attribute, when present, overrides the tag name; otherwise this leaves name
		// null.
		name = attr.getValue("name");
	}

	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		name = value;
	}
	
	/**
	 * Get the value object associated with this element - the object represented by the body of the tag.
	 */
	public Object getValue() {
		// Default has no value; subclasses that produce objects override this.
		return null;
	}
	
	/**
	 * Set the raw string value that was captured in the body of the tag.
	 */
	public void setRawValue(String value) throws Exception {
		
	}
	
	/**
	 * Add a child element into this element and let it do whatever it wants with it.
	 */
	public abstract void addChild(Element child) throws Exception;
	
	/**
	 * Resolve the type of element represented by the given "segment". This is called in the element resolution process,
	 * basically for parsing a deep path and resolving what each "segment" of the path represents
	 * (map, list, map_entry, etc...)
	 */
	public Class<? extends Element> resolveType(String segmentName) {
		// Null means this element does not claim the segment, and lookup falls through to outer
		// elements or the reader's dictionary.
		return null;
	}

}
