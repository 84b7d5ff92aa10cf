package com.garvozo.xopc.driver.api.items;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * An item handed to a driver: the node it stands for, the device address to act on, and a slot
 * where the driver may keep its own parsed form of that address between calls.
 */
public interface DriverItem {

    /**
     * @return the {@link NodeId} of the node this item stands for.
     */
    NodeId getNodeId();

    /**
     * @return the device address, as the driver understands it.
     */
    String getAddress();

    /**
     * @return the object the driver stored with {@link #setAddressObject(Object)}, or null.
     */
    Object getAddressObject();

    /**
     * Lets the driver keep its parsed form of the address with the item.
     *
     * @param obj the object to keep.
     */
    void setAddressObject(Object obj);

}
