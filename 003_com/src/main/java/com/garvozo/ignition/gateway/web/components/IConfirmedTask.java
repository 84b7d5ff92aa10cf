package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.util.io.IClusterable;

/**
 * Functional interface representing a task that a user must
 * pass a confirmation panel in order to start.
 */
@FunctionalInterface
public interface IConfirmedTask extends IClusterable {

    /**
     * Execute the task immediately.
     * @param callingPage the component that started the task.
     * @return a {@link Page} {@link Class} to redirect to after the task returns, if applicable.
     * @throws Exception whatever exception occurred during execution.
     */
    Class<? extends Page> execute(Component callingPage) throws Exception;
}
