/*
 * Wraps a TagPath and replaces its source, and optionally its system, while the path components,
 * item name and property still come from the wrapped path. Child and parent paths are rewrapped
 * with the same source, so walking the tree keeps the new source.
 */
package com.garvozo.ignition.common.sqltags.tagpaths;

import com.garvozo.ignition.common.sqltags.model.AbstractTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

public class SourceAlteredTagPath extends AbstractTagPath {
	private static final long serialVersionUID = -9042119410324265951L;
	
	TagPath path;
	String source;
	/**
	 * Null means no override: getSystem then falls back to the wrapped path's system.
	 */
	String system = null;
	
	public SourceAlteredTagPath(TagPath path, String source) {
		this(path, source, null);
	}
	
	public SourceAlteredTagPath(TagPath path, String source, String system) {
		this.path = path;
		this.source = source;
		this.system = system;
	}
	
	public TagPath getChildPath(String nextId) {
		// Rewrapped through the two-argument constructor, so an explicit system is not passed on
		// and the child reports the wrapped child's system.
		return new SourceAlteredTagPath(path.getChildPath(nextId), source);
	}

	public String getItemName() {
		return path.getItemName();
	}

	public String getLastPathComponent() {
		return path.getLastPathComponent();
	}

	public TagPath getParentPath() {
		TagPath parent = path.getParentPath();
		return parent == null ? null : new SourceAlteredTagPath(parent, source);
	}

	public String getPathComponent(int i) {
		return path.getPathComponent(i);
	}

	public int getPathLength() {
		return path == null?0:path.getPathLength();
	}

	public TagProp getProperty() {
		return path == null?null:path.getProperty();
	}

	public String getSource() {
		return source;
	}

	public String getSystem() {
		return system == null && path != null ? path.getSystem() : system;
	}
}
