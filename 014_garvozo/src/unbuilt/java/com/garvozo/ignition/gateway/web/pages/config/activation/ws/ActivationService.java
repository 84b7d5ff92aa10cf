/*
 * JAX-RPC service interface that returns the default activation address and an Activation port,
 * either at that default or at a given URL.
 */
package com.garvozo.ignition.gateway.web.pages.config.activation.ws;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ActivationService extends Service {
    public String getActivationAddress();

    public Activation getActivation() throws ServiceException;

    public Activation getActivation(URL portAddress) throws ServiceException;
}
