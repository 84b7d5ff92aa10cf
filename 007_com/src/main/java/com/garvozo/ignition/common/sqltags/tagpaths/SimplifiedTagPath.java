/*
 * Forwards every path query to a delegate TagPath except getProperty, which returns null, so the
 * wrapper reads as the same location with no property. Child and parent paths come from the
 * delegate directly, so they are not wrapped and may carry a property again.
 */
package com.garvozo.ignition.common.sqltags.tagpaths;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.sqltags.model.AbstractTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

/**
 * A TagPath implementation that does not support properties.
 */
@Deprecated 
public class SimplifiedTagPath extends AbstractTagPath {
	private static final long serialVersionUID = 776096246611318834L;

	TagPath delegate;
	
	public SimplifiedTagPath(TagPath delegate) {
		this.delegate = delegate;
	}
	
	public TagProp getProperty() {
		return null;
	}

	public String getSource() {
		return delegate.getSource();
	}

	public String getSystem() {
		return delegate.getSystem();
	}

	public TagPath getChildPath(String nextId) {
		return delegate.getChildPath(nextId);
	}

	public String getItemName() {
		return delegate.getItemName();
	}

	public String getLastPathComponent() {
		return delegate.getLastPathComponent();
	}

	public TagPath getParentPath() {
		return delegate.getParentPath();
	}

	public String getPathComponent(int i) {
		return delegate.getPathComponent(i);
	}

	public int getPathLength() {
		return delegate.getPathLength();
	}

	/**
	 * Ancestry is judged by the delegate alone, so the answer does not depend on this wrapper
	 * dropping the property.
	 */
	public boolean isAncestorOf(Path child) {
		return delegate.isAncestorOf(child);
	}
}
