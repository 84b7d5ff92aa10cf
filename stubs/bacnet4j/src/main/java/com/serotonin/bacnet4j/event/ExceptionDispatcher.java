// Stand-in for com.serotonin.bacnet4j.event.ExceptionDispatcher of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.event;

import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.sero.ByteQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the errors of a local device to its exception listeners; the default one logs them. */
public class ExceptionDispatcher {
    private static final System.Logger LOG = System.getLogger(ExceptionDispatcher.class.getName());

    private final ExceptionListener defaultListener = new ExceptionListener() {
        @Override
        public void unimplementedVendorService(UnsignedInteger vendorId, UnsignedInteger serviceNumber, ByteQueue queue) {
            LOG.log(System.Logger.Level.WARNING, "Received unimplemented vendor service: vendor id=" + vendorId
                + ", service number=" + serviceNumber + ", bytes=" + queue);
        }

        @Override
        public void receivedException(Exception e) {
            LOG.log(System.Logger.Level.ERROR, "Exception in BACnet local device", e);
        }

        @Override
        public void receivedThrowable(Throwable t) {
            LOG.log(System.Logger.Level.ERROR, "Throwable in BACnet local device", t);
        }
    };

    /**
     * This stub keeps its listeners but never calls them, so no error reaches them (not even the
     * default one); in BACnet4J the dispatcher passes each error to every listener it holds.
     */
    private final List<ExceptionListener> listeners = new CopyOnWriteArrayList<>(List.of(defaultListener));

    public void addListener(ExceptionListener listener) {
        listeners.add(listener);
    }

    public void removeDefaultExceptionListener() {
        listeners.remove(defaultListener);
    }
}
