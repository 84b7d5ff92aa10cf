package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.util.io.IClusterable;

/**
 * Interface for components that should complete a task given to them but only
 * after confirming it with the user.
 */
public interface IConfirmedTask extends IClusterable {
    /**
     * Runs the task once the user has confirmed; the returned page class is where to go next.
     */
    Class<? extends Page> execute(Component parent) throws Exception;
}
