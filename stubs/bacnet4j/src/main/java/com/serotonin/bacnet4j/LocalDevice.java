// Stand-in for com.serotonin.bacnet4j.LocalDevice of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.cache.CachePolicies;
import com.serotonin.bacnet4j.event.DeviceEventHandler;
import com.serotonin.bacnet4j.event.ExceptionDispatcher;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.BACnetTimeoutException;
import com.serotonin.bacnet4j.obj.DeviceObject;
import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.service.unconfirmed.UnconfirmedRequestService;
import com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.util.RemoteDeviceDiscoverer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * This application's own BACnet device. In this stand-in its transport reaches no BACnet
 * network: what it sends goes nowhere and nothing is ever received, so a confirmed request fails
 * with BACnetTimeoutException once the transport's timeout has passed, and a remote device that
 * is looked for is never found.
 */
public class LocalDevice {
    private final Transport transport;
    private final DeviceObject deviceObject;
    private final DeviceEventHandler eventHandler = new DeviceEventHandler();
    private final ExceptionDispatcher exceptionDispatcher = new ExceptionDispatcher();
    private final CachePolicies cachePolicies = new CachePolicies();
    private final CountDownLatch terminated = new CountDownLatch(1);
    private volatile ScheduledExecutorService scheduledExecutorService;
    private volatile boolean initialized;

    public LocalDevice(int deviceNumber, Transport transport) {
        this.transport = transport;
        this.deviceObject = new DeviceObject(deviceNumber);
    }

    /** The pool that runs the device's timed work; subclasses may supply their own. */
    protected ScheduledExecutorService createScheduledExecutorService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    public void execute(Runnable task) {
        executor().execute(task);
    }

    public Future<?> submit(Runnable task) {
        return executor().submit(task);
    }

    private ScheduledExecutorService executor() {
        ScheduledExecutorService s = scheduledExecutorService;
        if (s == null) {
            throw new IllegalStateException("LocalDevice not initialized");
        }
        return s;
    }

    public synchronized LocalDevice initialize() throws Exception {
        if (initialized) {
            throw new IllegalStateException("LocalDevice already initialized");
        }
        scheduledExecutorService = createScheduledExecutorService();
        transport.initialize();
        initialized = true;
        return this;
    }

    public synchronized void terminate() {
        if (initialized) {
            transport.terminate();
            scheduledExecutorService.shutdown();
            initialized = false;
        }
        terminated.countDown();
    }

    public DeviceObject getDeviceObject() {
        return deviceObject;
    }

    public DeviceEventHandler getEventHandler() {
        return eventHandler;
    }

    public ExceptionDispatcher getExceptionDispatcher() {
        return exceptionDispatcher;
    }

    /** How long what is learnt about remote devices stays cached. */
    public CachePolicies getCachePolicies() {
        return cachePolicies;
    }

    public ServiceFuture send(RemoteDevice d, ConfirmedRequestService service) {
        transport.send(d.getAddress(), service);
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(transport.getTimeout());
        return new ServiceFuture() {
            @Override
            public <T extends com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService> T get()
                throws BACnetException {
                awaitAnswer(deadline);
                throw new BACnetTimeoutException("Timeout while waiting for response to " + service + " from " + d);
            }
        };
    }

    public void send(RemoteDevice d, UnconfirmedRequestService service) {
        transport.send(d.getAddress(), service);
    }

    public void send(Address address, UnconfirmedRequestService service) {
        transport.send(address, service);
    }

    public void sendGlobalBroadcast(UnconfirmedRequestService service) {
        transport.send(null, service);
    }

    /** Looks for a device by its instance number: asks it to announce itself, then waits for it. */
    public RemoteDeviceFuture getRemoteDevice(int instanceNumber) {
        // Unlike BACnet4J, which first returns a device it already has cached, this stub
        // broadcasts a Who-Is on every call and never finds the device.
        sendGlobalBroadcast(new WhoIsRequest(instanceNumber, instanceNumber));
        return timeoutMillis -> {
            awaitAnswer(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis));
            throw new BACnetTimeoutException("No response from instanceId " + instanceNumber);
        };
    }

    /** When a discovery refreshes what is already cached about a remote device. */
    public enum CacheUpdate {
        IF_EXPIRED
    }

    /**
     * Starts looking for the devices on the network, handing each one found to the callback
     * (which may be null); stop it when done.
     */
    public RemoteDeviceDiscoverer startRemoteDeviceDiscovery(CacheUpdate cacheUpdate, Consumer<RemoteDevice> callback) {
        RemoteDeviceDiscoverer discoverer = new RemoteDeviceDiscoverer(this, callback);
        discoverer.start();
        return discoverer;
    }

    /** Waits until the deadline for an answer; none can come, unless the device is terminated first. */
    private void awaitAnswer(long deadlineNanos) throws BACnetException {
        try {
            long left = deadlineNanos - System.nanoTime();
            if (left > 0 && terminated.await(left, TimeUnit.NANOSECONDS)) {
                throw new BACnetException("LocalDevice terminated");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BACnetException("Interrupted while waiting for a response", e);
        }
    }

    @Override
    public String toString() {
        return "LocalDevice [" + deviceObject.getId() + ", " + transport.getNetwork() + "]";
    }
}
