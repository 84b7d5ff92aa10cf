/*
 * Merges three request channels into the producer's output channel by priority, looping until
 * cancelled or a source channel closes. Each pass builds one select, which takes the first listed
 * clause when several are ready, so the order of clauses sets the priority. Critical requests are
 * always listed first. A shared count of elevated sends since the last regular send decides
 * whether regular or elevated requests come next.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.selects.select

internal class PrioritizedRequestProducer(
    private val criticalRequests: Channel<RequestExecutor.QueuedRequest>,
    internal val executor: RequestExecutor,
    private val regularRequests: Channel<RequestExecutor.QueuedRequest>,
    private val elevatedRequests: Channel<RequestExecutor.QueuedRequest>,
) : suspend (ProducerScope<RequestExecutor.QueuedRequest>) -> Unit {

    override suspend fun invoke(scope: ProducerScope<RequestExecutor.QueuedRequest>) {
        // Number of elevated requests sent since the last regular request; once it reaches
        // the executor's priority ratio, regular requests are selected ahead of elevated ones.
        val preRegularElevatedCount = AtomicReference<Int?>(0)

        // Cancellation of the producer, or a receive on a closed source channel, ends the loop;
        // both exceptions are caught so invoke returns normally.
        try {
            while (true) {
                // The count is read each time the clauses are built, so the order reflects the
                // sends made so far.
                select<Unit> {
                    criticalRequests.onReceive(
                        CriticalSelectBranch(
                            executor,
                            scope,
                            preRegularElevatedCount
                        )
                    )

                    // With a ratio of 3, three elevated sends in a row raise the count from 0 to
                    // 3, and from then on regular requests are listed ahead of elevated ones.
                    if (preRegularElevatedCount.get()!! >= executor.priorityRatio) {
                        regularRequests.onReceive(
                            RegularSelectBranch(
                                executor,
                                scope,
                                preRegularElevatedCount
                            )
                        )

                        elevatedRequests.onReceive(
                            ElevatedSelectBranch(
                                executor,
                                scope,
                                preRegularElevatedCount
                            )
                        )
                    } else {
                        // Below the ratio, elevated requests come first, and each one sent raises
                        // the count by one.
                        elevatedRequests.onReceive { request ->
                            preRegularElevatedCount.set(preRegularElevatedCount.get()!! + 1)
                            executor.sendRequestOnChannel(request, scope.channel)
                        }

                        // Any regular request sent here resets the count, so elevated requests
                        // regain priority.
                        regularRequests.onReceive { request ->
                            preRegularElevatedCount.set(0)
                            executor.sendRequestOnChannel(request, scope.channel)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
        } catch (e: ClosedReceiveChannelException) {
        }
    }
}
