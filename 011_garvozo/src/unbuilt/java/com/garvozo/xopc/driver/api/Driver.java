package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;

import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * Contract a device driver implements for reads, writes, browsing and node building.
 */
public interface Driver {

    /**
     * @param items a list of items to read from this driver.
     */
    void readItems(List<? extends ReadItem> items);

    /**
     * @param items a list of items to write with this driver.
     */
    void writeItems(List<? extends WriteItem> items);

    /**
     * @param operation the browse operation to perform.
     */
    void browse(BrowseOperation operation);

    /**
     * Build a node for the given address.
     *
     * @param address The item address.
     * @param nodeId  The id of the node to build.
     * @throws AddressNotFoundException if the address cannot be resolved to an item.
     */
    void buildNode(String address, NodeId nodeId) throws AddressNotFoundException;

    /**
     * Gets the current driver status string.
     *
     * @return a string with the driver's current status.
     */
    String getDriverStatus();

    /**
     * Shuts down the driver.
     */
    void shutdown();

    /**
     * Replaced by {@link #getSamplingMetrics()}.
     *
     * @return a {@link PollingMetrics} object which is used to display driver polling metrics.
     */
    @Deprecated
    default Optional<PollingMetrics> getDriverMetrics() {
        return Optional.empty();
    }

    /**
     * Get the collected sampling metrics for this Driver.
     *
     * @return the sampling metrics, empty by default.
     */
    default Optional<SamplingMetrics> getSamplingMetrics() {
        return Optional.empty();
    }

    /**
     * The url to the js file loaded on the Driver Status page.
     */
    default Optional<String> getDriverStatusJSUrl() {
        return Optional.empty();
    }

    /**
     * The js lib name used by the driver status js file.
     */
    default Optional<String> getDriverStatusJSLibName() {
        return Optional.empty();
    }

}
