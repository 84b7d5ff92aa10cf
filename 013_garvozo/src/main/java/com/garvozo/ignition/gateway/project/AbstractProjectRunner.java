/*
 * Base type that maps resource ids to instances built from resources by a deserializer function.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;

import java.util.Map;
import java.util.function.Function;

public abstract class AbstractProjectRunner<T extends AbstractResourceInstance> {
    //TODO: Implement Abstract Project Runner
    Map<ResourceId, T> map;
    Function<Resource, T> deserializer;
}
