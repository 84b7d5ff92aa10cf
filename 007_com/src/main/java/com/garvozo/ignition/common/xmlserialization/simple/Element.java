/*
 * Base type for the nodes that SimpleXMLReader builds, one per start tag, which receive
 * attributes, a locale, buffered text and their finished children. By default a node has no value,
 * leaves the typing of its children to outer nodes and the reader, and reports itself valid.
 */
package com.garvozo.ignition.common.xmlserialization.simple;

import java.util.Locale;

import org.xml.sax.Attributes;

public abstract class Element {

	protected String name;
	private Locale locale;

	public void setAttributes(Attributes attr) throws Exception {
		name = attr.getValue("name");
	}

	public String getName() { return name; }
	public void setName(String value) { name = value; }

	public Object getValue() { return null; }
	public void setRawValue(String value) throws Exception {}

	public void setLocale(Locale locale) { this.locale = locale; }
	public Locale getLocale() { return locale; }

	public abstract void addChild(Element child) throws Exception;
	
	public Class<? extends com.garvozo.ignition.common.xmlserialization.simple.Element> resolveType(String name) { return null; }

	/**
	 * IGNORE_SYSTEM_PROPERTY makes the reader log the node and leave it out of its parent.
	 */
	public enum ValidationResult{VALID,IGNORE_SYSTEM_PROPERTY}

	public Element.ValidationResult validate() {
		return ValidationResult.VALID;
	}
}
