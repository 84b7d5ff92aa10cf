/*
 * Defines the shared contract for hierarchical paths: a component count, indexed and
 * last-component access, an ancestry test and the parent path. SERIALIZATION_WHITELIST is an
 * immutable set of the Path types from both the tags and sqltags packages, and includes the nested
 * StringPath.CaseSensitiveStringPath and the array type QualifiedPath.Part[].
 */
package com.garvozo.ignition.common;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.AbstractTagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.tagpaths.SimplifiedTagPath;

import java.io.Serializable;
import java.util.Set;

public interface Path extends Serializable {

	Set<Class<?>> SERIALIZATION_WHITELIST = ImmutableSet.of(
			Path.class,
			StringPath.class,
			StringPath.CaseSensitiveStringPath.class,
			QualifiedPath.class,
			QualifiedPath.Part.class,
			QualifiedPath.Part[].class,
			TagPath.class,
			AbstractTagPath.class,
			SimplifiedTagPath.class,
			BasicTagPath.class,
			SourceAlteredTagPath.class,
			PropertyAlteredTagPath.class,
			com.garvozo.ignition.common.sqltags.model.TagPath.class,
			com.garvozo.ignition.common.sqltags.model.AbstractTagPath.class,
			com.garvozo.ignition.common.sqltags.tagpaths.PropertyAlteredTagPath.class,
			com.garvozo.ignition.common.sqltags.tagpaths.SimplifiedTagPath.class,
			com.garvozo.ignition.common.sqltags.tagpaths.SourceAlteredTagPath.class,
			com.garvozo.ignition.common.sqltags.parser.BasicTagPath.class
	);

	int getPathLength();
	/**
	 * PathTree reads components with indexes from 0 up to getPathLength() - 1, and it treats a
	 * length of 0 as the root.
	 */
	String getPathComponent(int i);
	String getLastPathComponent();
	boolean isAncestorOf(Path potentialChild);
	Path getParentPath();

}
