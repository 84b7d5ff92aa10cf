package com.garvozo.ignition.drivers.omron.fins.opcua

import com.google.common.collect.ImmutableList
import com.garvozo.ignition.gateway.opcua.drivers.SubscriptionItem
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.drivers.requests.ScheduledRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem

abstract class AbstractSubscriptionManager<T : SubscriptionItem<Any>> {

    /**
     * Mutable map whose contents are the subscription items whose values should be monitored
     */
    private val subscribedItems = mutableMapOf<DataItem, T>()

    /**
     * Mutable list which contains the current [ScheduledRequest]s that need to be executed in order to monitor
     * the relevant [DataItem]s.
     */
    private val currentSchedule = mutableListOf<ScheduledRequest>()

    /**
     * Actor which receives management [Event]s in order to manage the monitored data items and their scheduled requests
     * which will monitor their values for changes.
     */
    private val eventActor: SendChannel<Event> by lazy {
        // All state changes run in this single consumer loop, so subscribedItems and
        // currentSchedule are only touched from one coroutine and events apply strictly in the
        // order they were offered.
        coroutineScope.actor(capacity = Channel.UNLIMITED) {
            for (event in channel) {
                receiveEvent(event)
            }
        }
    }

    /**
     * Scope in which the event actor runs.
     */
    protected abstract val coroutineScope: CoroutineScope;

    /**
     * Creates data items
     */
    fun createDataItems(dataItems: List<DataItem>) {
        // Copied before queueing because the event is handled later on the actor coroutine, after
        // the caller may have changed its list.
        val itemsList = ImmutableList.copyOf(dataItems)
        // With unlimited capacity offer never fails for lack of room, so callers never block on a
        // busy actor.
        eventActor.offer(Event.Create(itemsList))
    }

    /**
     * Modifies a data item
     */
    fun modifyDataItems(dataItems: List<DataItem>) {
        val itemsList = ImmutableList.copyOf(dataItems)
        eventActor.offer(Event.Modify(itemsList))
    }

    /**
     * Deletes a data item
     */
    fun deleteDataItems(dataItems: List<DataItem>) {
        val itemsList = ImmutableList.copyOf(dataItems)
        eventActor.offer(Event.Delete(itemsList))
    }

    /**
     * Sets the monitoring mode for a list of monitored items (changes the sampling state of a [DataItem])
     */
    fun setMonitoringMode(monitoredItems: List<MonitoredItem>) {
        val itemsList = ImmutableList.copyOf(monitoredItems)
        eventActor.offer(Event.MonitoringMode(itemsList))
    }

    /**
     * Given optimized [Request]s within particular sampling intervals, returns a list of [ScheduledRequest]s which
     * will monitor the relevant [DataItem]s.
     *
     * No base implementation is provided for this function, as this will depend on the particular communications
     * being established with the external device.
     */
    protected abstract fun schedule(optimized: Map<Long, List<Request>>): List<ScheduledRequest>

    protected abstract fun createSubscriptionItem(dataItem: DataItem): T

    private fun receiveEvent(event: Event) {
        when (event) {
            is Event.Create -> onCreateDataItems(event)
            is Event.Modify -> onModifyDataItems(event)
            is Event.Delete -> onDeleteDataItems(event)
            is Event.MonitoringMode -> onSetMonitoringMode(event)
        }
    }

    /**
     * Creating an item already present overwrites its previous subscription item rather than
     * adding a duplicate.
     */
    private fun onCreateDataItems(event: Event.Create) {
        event.dataItems.forEach { dataItem ->
            val subscriptionItem = createSubscriptionItem(dataItem)
            subscribedItems[dataItem] = subscriptionItem
        }

        optimizeAndSchedule()
    }

    /**
     * Modify replaces the subscription item outright, so a changed sampling interval moves it to a
     * new group on the rebuild below.
     */
    private fun onModifyDataItems(event: Event.Modify) {
        event.dataItems.forEach { dataItem ->
            subscribedItems[dataItem] = createSubscriptionItem(dataItem)
        }

        optimizeAndSchedule()
    }

    /**
     * Removing an item that is not subscribed does nothing, but the schedule is still rebuilt.
     */
    private fun onDeleteDataItems(event: Event.Delete) {
        event.dataItems.forEach { dataItem ->
            subscribedItems.remove(dataItem)
        }

        optimizeAndSchedule()
    }

    private fun onSetMonitoringMode(event: Event.MonitoringMode) {
        // Items that are not DataItems are dropped here and never change the schedule.
        val (enabled, disabled) = event.monitoredItems
            .filterIsInstance<DataItem>()
            .groupBy { it.isSamplingEnabled }
            .let { it[true].orEmpty() to it[false].orEmpty() }

        // Remove disabled items from schedule
        disabled.forEach { dataItem ->
            subscribedItems.remove(dataItem)
        }

        // Add enabled items to schedule
        enabled.forEach { dataItem ->
            subscribedItems.getOrPut(dataItem) { createSubscriptionItem(dataItem) }
        }

        optimizeAndSchedule()
    }

    protected abstract fun optimize(subscriptionItems: List<T>): List<Request>;

    /**
     * Rebuilds everything from scratch: every existing scheduled request is cancelled first, so no
     * item is ever polled by both an old and a new request.
     */
    private fun optimizeAndSchedule() {
        // Clear current schedule
        currentSchedule.forEach { scheduledRequest ->
            scheduledRequest.cancel()
        }
        currentSchedule.clear()

        // Example: items at 1000, 1000 and 250 ms give keys 250 and 1000, and optimize runs once
        // per key with its one or two items; an empty map still reaches schedule, leaving nothing
        // scheduled.
        val optimizedRequests = subscribedItems.values
            // Group items by sampling interval
            .groupBy { item ->
                item.samplingInterval.toLong()
            }
            // Group optimized requests by sampling interval
            .mapValues { entry ->
                optimize(entry.value)
            }

        currentSchedule.addAll(schedule(optimizedRequests))
    }

    /**
     * Defines the range of possible [Event]s that can occur within this [AbstractSubscriptionManager].
     *
     * Instances of this class are passed into [eventActor] via its message queue, and the state of this
     * class is then updated by iterating through the passed in data items, which may be new, modified or removed.
     */
    private sealed class Event {
        class Create(val dataItems: ImmutableList<DataItem>) : Event()
        class Modify(val dataItems: ImmutableList<DataItem>) : Event()
        class Delete(val dataItems: ImmutableList<DataItem>) : Event()
        class MonitoringMode(val monitoredItems: ImmutableList<MonitoredItem>) : Event()
    }
}
