package com.garvozo.ignition.gateway.servlets.gateway;

import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.PrintWriter;

/**
 * A GatewayFuncDelegate allows for common functionality around a collection of
 * gateway functions.
 */
public interface GatewayFuncDelegate {

    /**
     * Writes the entire response, error responses included, to out; nothing is returned to the
     * caller.
     */
    public void invoke(GatewayContext context, PrintWriter out, ClientReqSession session, String projectName, Message msg);

    /**
     * Returns whether or not this function's invocation requires a valid client session.
     * @return the required status.
     */
    public boolean isSessionRequired();

    /**
     * Returns whether or not this function's invocation requires an active node.
     * @return the required status.
     */
    public boolean isActiveNodeRequired();
}
