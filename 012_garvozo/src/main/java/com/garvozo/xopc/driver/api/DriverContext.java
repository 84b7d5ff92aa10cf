package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import io.netty.channel.EventLoopGroup;
import io.netty.util.HashedWheelTimer;

import java.io.File;

import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;

/**
 * This gives a driver access to its device identity, the gateway, the OPC UA node building
 * context, and shared networking resources.
 */
public interface DriverContext {

    /**
     * Returns the readable name that uniquely identifies this device.
     *
     * This is NOT an OPC UA identifier. This is the identifier the user
     * configured for the device.
     *
     * @return The name that identifies this device (device name).
     */
    String getDeviceName();

    GatewayContext getGatewayContext();

    /**
     * Returns the home folder for the Ignition installation where the device lives.
     *
     * @return The home folder for the Ignition installation where the device lives.
     */
    File getHomeFolder();

    /**
     * Returns a {@link UaNodeContext} instance for building new nodes underneath
     * the device in the OPC UA server.
     *
     * @return A {@link UaNodeContext} instance for building new nodes underneath
     *         the device in the OPC UA server.
     */
    UaNodeContext getNodeContext();

    /**
     * Returns a model that can be used to notify the system of subscription changes.
     *
     * @return A model that can be used to notify the system of subscription changes.
     */
    DriverSubscriptionModel getSubscriptionModel();

    /**
     * Sets the last connection error that occurred attempting to connect.
     *
     * @param error A {@link Throwable} instance containing the last connection error.
     */
    void setLastConnectError(Throwable error);

    /**
     * These are kept as no-op defaults so that existing callers still compile; calling them has no
     * effect.
     */
    @Deprecated
    default void enableStaleChecking() {}

    @Deprecated
    default void disableStaleChecking() {}

    /**
     * A shared {@link EventLoopGroup} that can be used to submit work
     * @return a shared {@link EventLoopGroup} that can be used to submit work
     */
    EventLoopGroup getEventLoop();

    /**
     * @return a shared {@link HashedWheelTimer}.
     */
    HashedWheelTimer getWheelTimer();

    /**
     * @return the {@link DeviceContext} of this device.
     */
    DeviceContext getDeviceContext();
}
