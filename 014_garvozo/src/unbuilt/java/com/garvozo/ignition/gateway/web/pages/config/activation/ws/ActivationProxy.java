/*
 * Client-side wrapper that implements the activation interface by forwarding every call to a
 * JAX-RPC stub obtained from ActivationServiceLocator. The stub is created lazily: the
 * constructors and getActivation try to create it once, and each operation tries again while the
 * stub is still null. The endpoint field and the stub's endpoint address property are kept in
 * step, so a URL set before or after creation takes effect on later calls.
 */
package com.garvozo.ignition.gateway.web.pages.config.activation.ws;

import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.licensing.common.LicensingException;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

public class ActivationProxy implements Activation {
    /**
     * Holds the caller's endpoint, or null to keep the address the locator configured; after the
     * stub is created it mirrors the stub's address.
     */
    private String _endpoint = null;
    private Activation activation = null;

    public ActivationProxy() {
        _initActivationProxy();
    }

    public ActivationProxy(String endpoint) {
        _endpoint = endpoint;
        _initActivationProxy();
    }

    /**
     * Builds the stub. If an endpoint was given it overrides the stub's address; otherwise the
     * stub's default address is copied back into _endpoint so getEndpoint reports it. A
     * ServiceException leaves activation null, so a later call tries again.
     */
    private void _initActivationProxy() {
        try {
            activation = (new ActivationServiceLocator()).getActivation();
            if (activation != null) {
                if (_endpoint != null) {
                    ((Stub) activation)._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, _endpoint);
                } else {
                    _endpoint = (String) ((Stub) activation)._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY);
                }

            }
        } catch (ServiceException serviceException) {
        }
    }

    public String getEndpoint() {
        return _endpoint;
    }

    public void setEndpoint(String endpoint) {
        _endpoint = endpoint;
        // Before the stub exists only the field changes; _initActivationProxy then applies it when
        // the stub is built.
        if (activation != null) {
            ((Stub) activation)._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, _endpoint);
        }
    }

    public Activation getActivation() {
        if (activation == null) {
            _initActivationProxy();
        }
        return activation;
    }

    public String[] latestBuild() throws RemoteException {
        // Every operation below follows this pattern: create the stub if needed, then delegate.
        if (activation == null) {
            _initActivationProxy();
        }
        return activation.latestBuild();
    }

    public String activateKey(String licenseKey) throws RemoteException, LicensingException {
        if (activation == null) {
            _initActivationProxy();
        }
        return activation.activateKey(licenseKey);
    }

    public String activateKeyWithMethod(String licenseKey, String activationMethod)
        throws RemoteException, LicensingException {
        if (activation == null) {
            _initActivationProxy();
        }
        return activation.activateKeyWithMethod(licenseKey, activationMethod);
    }

    public ResponseCode unactivateKey(String unactArg) throws RemoteException, LicensingException {
        if (activation == null) {
            _initActivationProxy();
        }
        return activation.unactivateKey(unactArg);
    }

    public ResponseCode unactivateKeyWithMethod(String unactArg, String activationMethod)
        throws RemoteException, LicensingException {
        if (activation == null) {
            _initActivationProxy();
        }
        return activation.unactivateKeyWithMethod(unactArg, activationMethod);
    }

    public String reloadActivation(String macInfo) throws RemoteException, LicensingException {
        if (activation == null) {
            _initActivationProxy();
        }
        return activation.reloadActivation(macInfo);
    }

    public String reloadActivationWithMethod(String macInfo, String activationMethod)
        throws RemoteException, LicensingException {
        if (activation == null) {
            _initActivationProxy();
        }
        return activation.reloadActivationWithMethod(macInfo, activationMethod);
    }
}
