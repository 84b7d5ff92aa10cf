/*
 * Presents another TagPath with a chosen property attached: every path query is forwarded to the
 * wrapped path, while getProperty returns the property given at construction. Derived paths from
 * getChildPath and getParentPath come straight from the wrapped path, so they do not carry that
 * property.
 */
package com.garvozo.ignition.common.sqltags.tagpaths;

import com.garvozo.ignition.common.sqltags.model.AbstractTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

/** Wraps a TagPath and presents a 'property' path from it. */
public class PropertyAlteredTagPath extends AbstractTagPath {
	TagPath path;
	TagProp prop;
	
	public PropertyAlteredTagPath(TagPath path, TagProp prop) {
		this.path = path;
		this.prop = prop;
	}

	@Deprecated
	public TagPath getChildPath(String nextId, boolean folder) {
		return getChildPath(nextId);
	}

	/**
	 * Returns the wrapped path's child unwrapped, so the child reports the wrapped path's own
	 * property rather than prop.
	 */
	public TagPath getChildPath(String nextId) {
		return path.getChildPath(nextId);
	}

	public String getItemName() {
		return path.getItemName();
	}

	public String getLastPathComponent() {
		return path.getLastPathComponent();
	}

	public TagPath getParentPath() {
		return path.getParentPath();
	}

	public String getPathComponent(int i) {
		return path.getPathComponent(i);
	}

	public int getPathLength() {
		return path.getPathLength();
	}

	public TagProp getProperty() {
		return prop;
	}

	public String getSource() {
		return path.getSource();
	}

	public String getSystem() {
		return path.getSystem();
	}

	@Deprecated
	public boolean isFolder() {
		return false;
	}
}
