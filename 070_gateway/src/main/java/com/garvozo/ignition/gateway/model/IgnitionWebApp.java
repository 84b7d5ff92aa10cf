package com.garvozo.ignition.gateway.model;

/**
 * The gateway's Wicket web application. Pages and components reach the gateway through it, as
 * {@code ((IgnitionWebApp) Application.get()).getContext()}.
 */
public interface IgnitionWebApp {

    /**
     * @return the context of the gateway this web application runs in
     */
    GatewayContext getContext();
}
