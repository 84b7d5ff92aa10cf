/*
 * Implements the JAX-RPC service interface for activation without any network traffic.
 * getActivation and getPort build a fresh ActivationStub whose property map starts with the
 * endpoint address, and getPort first checks the port name and then the requested interface. The
 * call factories and both registry getters refuse outright. Each stub keeps its properties between
 * calls, and each of its remote methods throws a RemoteException naming the endpoint it holds at
 * that moment.
 */
package com.garvozo.ignition.gateway.web.pages.config.activation.ws;

import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.licensing.common.LicensingException;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

/**
 * Stand-in for the locator of the outside activation web service, which this build cannot reach.
 * It hands out {@link Activation} stubs that keep their endpoint and other properties like a real
 * stub, but every call fails with a {@link RemoteException} as if the activation server could not
 * be reached: no key is activated, unactivated or reloaded online, and no latest build is known.
 * Licences stay as the gateway's own checks find them (offline activation, or trial mode).
 */
public class ActivationServiceLocator implements ActivationService {

    /**
     * Endpoint given to stubs made by getActivation() and reported by getActivationAddress(); it
     * only ever appears in error messages.
     */
    private static final String ACTIVATION_ADDRESS = "http://licensing.example/services/Activation";

    private static final String NAMESPACE = "urn:activation";

    /**
     * QName equality compares namespace and local part, so getPort rejects a port named Activation
     * in any other namespace.
     */
    private static final QName SERVICE_NAME = new QName(NAMESPACE, "ActivationService");

    private static final QName PORT_NAME = new QName(NAMESPACE, "Activation");

    @Override
    public String getActivationAddress() {
        return ACTIVATION_ADDRESS;
    }

    @Override
    public Activation getActivation() throws ServiceException {
        // Each call builds a new stub with its own property map, so a property set on one stub is
        // not seen by another.
        return new ActivationStub(ACTIVATION_ADDRESS);
    }

    @Override
    public Activation getActivation(URL portAddress) throws ServiceException {
        // A null URL is refused with a ServiceException instead of failing on toString().
        if (portAddress == null) {
            throw new ServiceException("No port address given");
        }
        return new ActivationStub(portAddress.toString());
    }

    @Override
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        // A null port name means any port and falls through to the interface check.
        if (portName != null && !PORT_NAME.equals(portName)) {
            throw new ServiceException("Unknown port " + portName);
        }
        return getPort(serviceEndpointInterface);
    }

    @Override
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        // Passes when the requested type is a supertype of the stub: Activation.class or
        // Stub.class yields a stub, while String.class or null ends in the ServiceException below.
        if (serviceEndpointInterface != null && serviceEndpointInterface.isAssignableFrom(ActivationStub.class)) {
            return getActivation();
        }
        throw new ServiceException("No port for " + serviceEndpointInterface);
    }

    @Override
    public Call[] getCalls(QName portName) throws ServiceException {
        // The createCall overloads refuse in the same way, so typed stubs are the only way in.
        throw new ServiceException("Dynamic calls are not supported by the activation service");
    }

    @Override
    public Call createCall(QName portName) throws ServiceException {
        throw new ServiceException("Dynamic calls are not supported by the activation service");
    }

    @Override
    public Call createCall(QName portName, QName operationName) throws ServiceException {
        throw new ServiceException("Dynamic calls are not supported by the activation service");
    }

    @Override
    public Call createCall(QName portName, String operationName) throws ServiceException {
        throw new ServiceException("Dynamic calls are not supported by the activation service");
    }

    @Override
    public Call createCall() throws ServiceException {
        throw new ServiceException("Dynamic calls are not supported by the activation service");
    }

    @Override
    public QName getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public Iterator getPorts() throws ServiceException {
        return Collections.singletonList(PORT_NAME).iterator();
    }

    @Override
    public URL getWSDLDocumentLocation() {
        // Returns null rather than throwing, so callers must treat the WSDL location as absent.
        return null;
    }

    @Override
    public TypeMappingRegistry getTypeMappingRegistry() {
        // These getters declare no checked exception, so the refusal is unchecked.
        throw new UnsupportedOperationException("The activation service has no type mapping registry");
    }

    @Override
    public HandlerRegistry getHandlerRegistry() {
        throw new UnsupportedOperationException("The activation service has no handler registry");
    }

    /**
     * A stub whose properties behave as a JAX-RPC stub's do, and whose every call fails because
     * the activation server cannot be reached.
     */
    private static class ActivationStub implements Activation, Stub {

        /**
         * ConcurrentHashMap rejects null keys and values, which is why _setProperty turns a null
         * value into a removal; a null name still throws NullPointerException.
         */
        private final Map<String, Object> properties = new ConcurrentHashMap<>();

        private ActivationStub(String endpoint) {
            // ENDPOINT_ADDRESS_PROPERTY is inherited from Stub, so the standard property name
            // holds the address.
            properties.put(ENDPOINT_ADDRESS_PROPERTY, endpoint);
        }

        @Override
        public void _setProperty(String name, Object value) {
            if (value == null) {
                properties.remove(name);
            } else {
                properties.put(name, value);
            }
        }

        @Override
        public Object _getProperty(String name) {
            return properties.get(name);
        }

        @Override
        public Iterator _getPropertyNames() {
            // The view is unmodifiable, so remove() on the iterator throws; concurrent changes to
            // the map do not raise ConcurrentModificationException.
            return Collections.unmodifiableSet(properties.keySet()).iterator();
        }

        /**
         * Reads the endpoint when called, so an address changed through _setProperty shows in the
         * message and a removed one shows as null.
         */
        private RemoteException unreachable() {
            return new RemoteException(
                "Unable to reach the activation server at " + properties.get(ENDPOINT_ADDRESS_PROPERTY)
            );
        }

        @Override
        public String[] latestBuild() throws RemoteException {
            throw unreachable();
        }

        @Override
        public String activateKey(String licenseKey) throws RemoteException, LicensingException {
            // Fails before any I/O; LicensingException is declared here but never raised.
            throw unreachable();
        }

        @Override
        public String activateKeyWithMethod(String licenseKey, String activationMethod)
            throws RemoteException, LicensingException {
            throw unreachable();
        }

        @Override
        public ResponseCode unactivateKey(String unactArg) throws RemoteException, LicensingException {
            throw unreachable();
        }

        @Override
        public ResponseCode unactivateKeyWithMethod(String unactArg, String activationMethod)
            throws RemoteException, LicensingException {
            throw unreachable();
        }

        @Override
        public String reloadActivation(String macInfo) throws RemoteException, LicensingException {
            throw unreachable();
        }

        @Override
        public String reloadActivationWithMethod(String macInfo, String activationMethod)
            throws RemoteException, LicensingException {
            // The activationMethod argument is never read, so the outcome matches
            // reloadActivation.
            throw unreachable();
        }
    }
}
