package com.garvozo.ignition.drivers.omron.fins.opcua

import com.google.common.collect.ImmutableList
import com.garvozo.ignition.gateway.opcua.drivers.SubscriptionItem
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.drivers.requests.ScheduledRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.delay
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem

/**
 * Schedules reads for subscribed [DataItem]s.
 *
 * Accumulates changes to subscribed data items in the [actor] channel, debouncing for 200 ms. After
 * the debounce handle, calls [optimize] and then [schedule].
 */
abstract class AbstractSubscriptionManager<T : SubscriptionItem<*>>(
) {
    private val subscribedItems = mutableMapOf<DataItem, T>()
    private val currentSchedule = mutableListOf<ScheduledRequest>()

    protected abstract val coroutineScope: CoroutineScope

    /** Enqueue an "on item created" event for [dataItems]. */
    fun createDataItems(dataItems: List<DataItem>) {
        // The channel is unlimited, so trySend never rejects for lack of space; the list is copied
        // so later changes by the caller do not affect the queued event.
        actor.trySend(Event.Create(ImmutableList.copyOf(dataItems)))
    }

    /** Enqueue an "on item modified" event for [dataItems]. */
    fun modifyDataItems(dataItems: List<DataItem>) {
        actor.trySend(Event.Modify(ImmutableList.copyOf(dataItems)))
    }

    /** Enqueue an "on item deleted" event for [dataItems]. */
    fun deleteDataItems(dataItems: List<DataItem>) {
        actor.trySend(Event.Delete(ImmutableList.copyOf(dataItems)))
    }

    /** Enqueue an "on monitoring mode changed" event. */
    fun setMonitoringMode(monitoredItems: List<MonitoredItem>) {
        actor.trySend(Event.MonitoringMode(ImmutableList.copyOf(monitoredItems)))
    }

    protected abstract fun createSubscriptionItem(dataItem: DataItem): T

    /**
     * Combine [subscriptionItems] into requests.
     */
    protected abstract fun optimize(subscriptionItems: List<T>): List<Request>

    /**
     * Schedule the requests in [optimized], keyed by sampling interval, and return the
     * scheduled requests.
     */
    protected abstract fun schedule(
        optimized: Map<Long, List<Request>>,
    ): List<ScheduledRequest>

    /**
     * Created lazily because coroutineScope is abstract and may not be ready while the base
     * constructor runs.
     */
    private val actor: SendChannel<Event> by lazy {
        coroutineScope.actor<Event>(capacity = Channel.UNLIMITED) {
            // Every event is applied, and the schedule is rebuilt once a 200 ms wait brings no new
            // event. All handlers run one at a time inside this actor, so subscribedItems and
            // currentSchedule are never touched concurrently and need no locking.
            for (first in channel) {
                receiveEvent(first)
                do {
                    delay(200L)
                    var received = false
                    while (true) {
                        val next = channel.tryReceive().getOrNull() ?: break
                        receiveEvent(next)
                        received = true
                    }
                } while (received)
                optimizeAndSchedule()
            }
        }
    }

    private fun receiveEvent(event: Event) = when (event) {
        is Event.Create -> onCreateDataItems(event)
        is Event.Modify -> onModifyDataItems(event)
        is Event.Delete -> onDeleteDataItems(event)
        is Event.MonitoringMode -> onSetMonitoringMode(event)
    }

    private fun onCreateDataItems(event: Event.Create) {
        event.dataItems.forEach { dataItem ->
            subscribedItems[dataItem] = createSubscriptionItem(dataItem)
        }
    }

    private fun onModifyDataItems(event: Event.Modify) {
        // A modified item gets a fresh subscription item, so a changed sampling interval takes
        // effect in the rebuilt schedule.
        event.dataItems.forEach { dataItem ->
            subscribedItems[dataItem] = createSubscriptionItem(dataItem)
        }
    }

    private fun onDeleteDataItems(event: Event.Delete) {
        event.dataItems.forEach { dataItem ->
            subscribedItems.remove(dataItem)
        }
    }

    private fun onSetMonitoringMode(event: Event.MonitoringMode) {
        // Only DataItems are handled; other MonitoredItem kinds in the event are ignored.
        val (enabled, disabled) = event.monitoredItems
            .filterIsInstance<DataItem>()
            .partition(DataItem::isSamplingEnabled)

        disabled.forEach { subscribedItems.remove(it) }
        // An item that is already subscribed keeps its existing subscription item rather than
        // being recreated.
        enabled.forEach { dataItem ->
            if (!subscribedItems.containsKey(dataItem)) {
                subscribedItems[dataItem] = createSubscriptionItem(dataItem)
            }
        }
    }

    /**
     * Every change rebuilds the whole schedule: all previous requests are cancelled first so no
     * stale request keeps reading an item that was removed or re-sampled.
     */
    private fun optimizeAndSchedule() {
        currentSchedule.forEach(ScheduledRequest::cancel)
        currentSchedule.clear()

        // Items are grouped by sampling interval so optimize only combines items polled at the
        // same rate; e.g. two items at 1000 ms and one at 500 ms give keys 1000 and 500.
        val items = subscribedItems.values.groupBy { it.samplingInterval.toLong() }
            .mapValues { optimize(it.value) }
        currentSchedule.addAll(schedule(items))
    }

    private sealed class Event {
        class Create(val dataItems: ImmutableList<DataItem>) : Event()
        class Modify(val dataItems: ImmutableList<DataItem>) : Event()
        class Delete(val dataItems: ImmutableList<DataItem>) : Event()
        class MonitoringMode(val monitoredItems: ImmutableList<MonitoredItem>) : Event()
    }
}
