/*
 * Keeps the controller handed to a batch operation and forwards execution, pause and resume
 * requests to it, doing nothing while no controller is set.
 */
package com.garvozo.ignition.gateway.tags.evaluation;

public abstract class AbstractBatchOperation implements BatchOperation {
    BatchContextController controller;

    @Override
    public void setController(BatchContextController controller) {
        this.controller = controller;
    }

    @Override
    public BatchContextController getController() {
        return controller;
    }

    /**
     * Subclasses call this; a request made before setController runs is dropped without error.
     */
    protected void requestExecution() {
        if (controller != null)
            controller.requestExecution();
    }

    public void pause(long millis) {
        if (controller != null)
            controller.pause(millis);
    }

    public void resume() {
        if (controller != null)
            controller.resume();
    }
}
