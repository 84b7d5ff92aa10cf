package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;

import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * A device driver implements this interface to be used by the system.
 */
public interface Driver {

    /**
     * Whenever you need to read something from the device, this will be called.
     *
     * @param items A list of read operations to perform.
     */
    void readItems(List<? extends ReadItem> items);

    /**
     * Whenever you need to write something to the device, this will be called.
     *
     * @param items A list of write operations to perform.
     */
    void writeItems(List<? extends WriteItem> items);

    /**
     * Support for Driver-level Browsing.
     *
     * @param op Operation to take place
     */
    void browse(BrowseOperation op);

    /**
     * Support for Driver-level Single Node Creation.
     *
     * @param address Address to build in the current address space.
     * @param target The node to add this node below.
     */
    void buildNode(String address, NodeId target) throws AddressNotFoundException;

    /**
     * When this driver is 'connected' to the device, returns a String explaining how.
     * When this driver is not connected to the device, this returns a String explaining why the driver is not connected.
     *
     * @return a description of the driver's connection status.
     */
    String getDriverStatus();

    /**
     * Called to shut down the driver. After this method is called, no more
     * callbacks to the driver should be made.
     */
    void shutdown();

    /**
     * Override to provide sampling metrics about the current running state.
     */
    default Optional<SamplingMetrics> getSamplingMetrics() { return Optional.empty(); }

}
