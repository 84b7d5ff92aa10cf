package com.garvozo.ignition.common.config;

/**
 * A simple type used to define a contribution to a model construction process. Contributors are provided a mutable
 * model object which they can use to add controls, decorations or any other additional information.
 */
@FunctionalInterface
public interface PropertyModelContributor {

    /**
     * Called with a model the contributor may change freely while the model is being built.
     */
    void configure(MutableConfigurationPropertyModel model);
}
