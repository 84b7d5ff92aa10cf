/*
 * Joins an addressed device read item with subscription behaviour, adding no members of its own.
 */
package com.garvozo.ignition.gateway.opcua.drivers

interface DeviceSubscriptionItem<A, V> : DeviceReadItem<A, V>, SubscriptionItem<V>
