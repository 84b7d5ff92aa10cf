package com.garvozo.ignition.alarming.designer.api;

import java.util.List;

/**
 * Exposes designer-side notification pipeline functionality to other modules.
 */
public interface AlarmNotificationDesignerInterface {

    /**
     * Register a pipeline block prototype, making its blocks available for use in pipelines.
     *
     * @param prototype the new prototype to register.
     */
    void registerPipelineBlock(PipelineBlockPrototype prototype);

    /**
     * Return a list of the currently registered pipeline block prototypes.
     *
     * @return an unmodifiable list.
     */
    List<PipelineBlockPrototype> getPipelineBlockTypes();

}
