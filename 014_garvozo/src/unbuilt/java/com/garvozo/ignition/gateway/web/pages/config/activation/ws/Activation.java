/*
 * Remote interface for licensing operations: fetching the latest build, activating and
 * unactivating a license key, and reloading an activation, each also offered with an extra
 * activation-method argument.
 */
package com.garvozo.ignition.gateway.web.pages.config.activation.ws;

import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.licensing.common.LicensingException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Activation extends Remote {
    String[] latestBuild() throws RemoteException;

    String activateKey(String licenseKey) throws RemoteException, LicensingException;

    String activateKeyWithMethod(String licenseKey, String activationMethod)
        throws RemoteException, LicensingException;

    /**
     * Unlike the activate and reload calls, which return strings, unactivation reports its outcome
     * as a ResponseCode.
     */
    ResponseCode unactivateKey(String unactArg) throws RemoteException, LicensingException;

    ResponseCode unactivateKeyWithMethod(String unactArg, String activationMethod)
        throws RemoteException, LicensingException;

    String reloadActivation(String macInfo) throws RemoteException, LicensingException;

    String reloadActivationWithMethod(String macInfo, String activationMethod)
        throws RemoteException, LicensingException;

}
