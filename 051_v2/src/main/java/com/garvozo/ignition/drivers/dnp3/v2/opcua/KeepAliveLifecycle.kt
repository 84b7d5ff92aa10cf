/*
 * Starts a backoff keep-alive job when a periodic poll times out, then issues demand polls once
 * the link answers. Startup registers the object with the device for task results and client state
 * changes, and shutdown unregisters it. The job runs on the address space's coroutine scope, and
 * its handle is kept in keepAliveJobRef so that a lost connection or shutdown can cancel it.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.AssociationInformationAdapter
import com.garvozo.ignition.drivers.dnp3.v2.util.unwrap

import io.stepfunc.dnp3.ClientState
import io.stepfunc.dnp3.ClientStateListener
import io.stepfunc.dnp3.TaskError
import io.stepfunc.dnp3.TaskType

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

import org.eclipse.milo.opcua.sdk.server.Lifecycle

class KeepAliveLifecycle(private val space: EventAddressSpace) : AssociationInformationAdapter(),
    ClientStateListener, Lifecycle {
    private val clientStateRef = AtomicReference<ClientState>()
    /**
     * Holds the running keep-alive job, or null when none is running; the job clears it when it
     * ends so that a later timeout can start another.
     */
    private val keepAliveJobRef = AtomicReference<Job?>()

    override fun startup() {
        space.device.addAssociationInformation(this)
        space.device.addClientStateListener(this)
    }

    override fun shutdown() {
        space.device.removeAssociationInformation(this)
        space.device.removeClientStateListener(this)
        keepAliveJobRef.getAndSet(null)?.cancel()
    }

    override fun onChange(state: ClientState) {
        // if we lose connection, we should not attempt keep alive
        val previousState = clientStateRef.getAndSet(state)
        // Only a change out of CONNECTED cancels the job; staying disconnected or reconnecting
        // leaves it alone.
        if (previousState == ClientState.CONNECTED && state != ClientState.CONNECTED) {
            keepAliveJobRef.getAndSet(null)?.cancel()
        }
    }

    override fun taskFail(taskType: TaskType, error: TaskError) {
        // Only response timeouts on periodic polls start the probe; other task failures are
        // ignored.
        if (taskType == TaskType.PERIODIC_POLL && error == TaskError.RESPONSE_TIMEOUT) {
            if (keepAliveJobRef.get() == null) {
                keepAliveJobRef.set(launchKeepAliveTask(space.coroutineScope))
            }
        }
    }

    private fun launchKeepAliveTask(scope: CoroutineScope): Job = scope.launch {
        var nextDelay = 1000L
        val maxDelay = 8 * 1000L

        while (true) {
            delay(nextDelay)

            try {
                space.device.masterChannel.checkLinkStatus(
                    space.device.associationId
                ).await()
                space.logger.info("link status check succeeded, issuing demand poll(s)")
                val ids = space.registeredPollIds
                for (pollId in ids) {
                    space.device.masterChannel.demandPoll(pollId)
                }
                break
            } catch (t: Throwable) {
                // The delay doubles from 1000 ms up to the 8000 ms cap: failures after the 1, 2
                // and 4 second waits each schedule the next wait, and a failure after the 8 s wait
                // is final, about 15 s in all.
                if (nextDelay < maxDelay) {
                    nextDelay = minOf(maxDelay, nextDelay * 2)
                    space.logger.warn("link status check failed, next in ${nextDelay}ms: ${t.unwrap()}")
                } else {
                    space.logger.warn("final link status check failed: ${t.unwrap()}")
                    // After the last probe fails, disabling and then enabling the channel restarts
                    // it.
                    space.device.masterChannel.disable()
                    space.device.masterChannel.enable()
                    break
                }
            }
        }
        keepAliveJobRef.set(null)
    }
}
