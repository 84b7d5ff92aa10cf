package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;

/**
 * Base class for any resource which can be run by an {@link AbstractProjectRunner}.
 */
public abstract class AbstractResourceInstance extends AbstractLifecycle {

}
