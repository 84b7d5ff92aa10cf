package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import java.util.Map;
import java.util.function.Function;

/**
 * Holds project {@link AbstractResourceInstance}es keyed by resource id, along with a deserializer that creates them
 * from project resources.
 */
public abstract class AbstractProjectRunner<T extends AbstractResourceInstance> {

	/**
	 * Package-private fields with no initializer; they stay null until code in this package sets
	 * them.
	 */
	Map<ProjectResourceId, T>       map;
	Function<ProjectResource, T>    deserializer;
}
