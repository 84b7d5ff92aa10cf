/*
 * Repeatedly picks one request from three channels inside a biased select, which favours clauses
 * listed earlier when several are ready, and passes the chosen request toward the producer's
 * channel. The critical channel is always listed first. A counter shared with every branch
 * decides, on each round, whether regular or elevated requests are listed next. The loop ends
 * quietly when the coroutine is cancelled or a receive channel is closed.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.selects.select

/**
 * [PrioritizedRequestProducer] implements a biased [select] over possible request channels,
 * giving priority to [Request.Priority.CRITICAL] requests, then to [Request.Priority.ELEVATED]
 * requests, and the balance to [Request.Priority.REGULAR] requests.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class PrioritizedRequestProducer(
    internal val executor: RequestExecutor,
    private val criticalRequests: Channel<Request>,
    private val regularRequests: Channel<Request>,
    private val elevatedRequests: Channel<Request>
) : suspend (ProducerScope<Request>) -> Unit {

    override suspend fun invoke(producerScope: ProducerScope<Request>) {
        // The counter is shared with each branch object across rounds, and the inline regular
        // branch resets it to 0.
        val elevatedCount = AtomicReference<Int?>(0)

        try {
            while (true) {
                select<Unit> {
                    criticalRequests.onReceive(
                        CriticalSelectBranch(
                            executor, producerScope, elevatedCount
                        )
                    )
                    // When the count reaches executor.priorityRatio, regular is listed before
                    // elevated. For example, with a ratio of 3 and a count of 3, a ready regular
                    // request wins over a ready elevated one.
                    if (elevatedCount.get()!! >= executor.priorityRatio) {
                        regularRequests.onReceive(
                            RegularSelectBranch(
                                executor, producerScope, elevatedCount
                            )
                        )
                        elevatedRequests.onReceive(
                            ElevatedSelectBranch(
                                executor, producerScope, elevatedCount
                            )
                        )
                    } else {
                        elevatedRequests.onReceive(
                            ElevatedSelectBranch2(
                                executor, producerScope, elevatedCount
                            )
                        )
                        // Taking a regular request resets the count to 0, so elevated is listed
                        // ahead again on the next rounds.
                        regularRequests.onReceive { request ->
                            elevatedCount.set(0)
                            executor.sendRequestOnChannel(request, producerScope.channel)
                        }
                    }
                }
            }
        } catch (c: CancellationException) {
            // coroutine canceled
        } catch (e: ClosedReceiveChannelException) {
            // channel closed
        }
    }
}
