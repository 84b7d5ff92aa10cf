/*
 * Gives session lifecycle attributes a common startup: the two-argument startup stores the gateway
 * context and client session in protected fields, then calls the subclass's startup(), which can
 * rely on both being set. The logger is transient and built on first use, so it is rebuilt after
 * deserialization.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.SessionLifecycleAttribute;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.apache.log4j.Logger;

public abstract class AbstractSessionLifecycleAttribute implements SessionLifecycleAttribute {
    protected transient GatewayContext context;
    protected transient ClientReqSession session;

    private transient Logger log;

    @Override
    public void startup(GatewayContext context, ClientReqSession session) {
        assert context != null;
        assert session != null;
        this.context = context;
        this.session = session;
        startup();
    }

    protected Logger log() {
        if (log == null)
            log = Logger.getLogger(getClass());

        return log;
    }

    protected abstract void startup();
}
