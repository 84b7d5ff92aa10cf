/*
 * Device read item that also carries a subscription sampling interval.
 */
package com.garvozo.ignition.gateway.opcua.drivers

interface DeviceSubscriptionItem<T> : DeviceReadItem<T>, SubscriptionItem
