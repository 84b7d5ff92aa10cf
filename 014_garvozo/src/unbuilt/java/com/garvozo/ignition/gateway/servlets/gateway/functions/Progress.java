/*
 * Forwards a client's task id to the gateway progress manager for cancellation; the session and
 * project name are not consulted.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

/**
 * Allows the user to cancel long-running tasks.
 */
public class Progress extends AbstractGatewayFunction {

    @GatewayFunction
    public void cancelTask(GatewayContext context, HttpSession session, String projectName, String taskId) {
        context.getProgressManager().cancelTask(taskId);
    }
}
