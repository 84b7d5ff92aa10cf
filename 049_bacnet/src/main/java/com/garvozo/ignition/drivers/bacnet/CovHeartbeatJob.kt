/*
 * Polls the device's system status once per configured heartbeat interval through space.client and
 * counts consecutive BACnetException failures. The third failure in a row marks every sampled
 * node's value with a fixed status code. The first success after three or more failures restarts
 * every COV renewal job if a subscription lifetime is configured. Both reactions are queued on
 * model.messageChannel as Execute messages rather than run inline.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.exception.BACnetException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class CovHeartbeatJob(
    private val space: BacnetIpAddressSpace,
    private val model: BacnetIpAddressSpace.CovModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Consecutive heartbeat failures. On the third consecutive failure all sampled node
        // values are marked bad. When the device answers again after that, and the configured
        // subscription lifetime is greater than zero, all COV renewal jobs are restarted.
        var failureCount = 0

        // heartbeatInterval is in seconds, so a setting of 5 becomes a 5000 ms delay.
        val covHeartbeatIntervalMillis = TimeUnit.MILLISECONDS.convert(space.bacnetConfig.cov.heartbeatInterval, TimeUnit.SECONDS)

        while (true) {
            // Waiting first means the first status read happens one full interval after the job
            // starts.
            delay(covHeartbeatIntervalMillis)

            // The client is fetched on every pass, so each read uses whatever space.client holds
            // at that moment.
            val client = space.client.get()

            try {
                val status = client.readSystemStatus()

                model.logger.debug { "DeviceStatus heartbeat: $status" }

                // With failureCount at 1 or 2, a success only resets the counter.
                if (failureCount >= 3 && space.bacnetConfig.cov.subscriptionLifetime > 0) {
                    model.messageChannel.send(
                        BacnetIpAddressSpace.Message.Execute {
                            model.logger.info { "DeviceStatus heartbeat recovered; restarting COV subscription renewals" }
                            // Iterates a copy of the keys because the map is written inside the
                            // loop. Each old job is cancelled and joined before its replacement is
                            // launched.
                            for (objectId in model.renewalJobs.keys.toList()) {
                                model.renewalJobs[objectId]?.cancelAndJoin()
                                model.renewalJobs[objectId] = with(model) { space.coroutineScope.launchRenewalJob(objectId, true) }
                            }
                        }
                    )
                }

                failureCount = 0
            } catch (e: BACnetException) {
                failureCount += 1

                // Equality rather than >= makes the marking happen once per outage: failures 4, 5
                // and later only log at debug level.
                if (failureCount == 3) {
                    model.logger.warn(e) { "DeviceStatus heartbeat failureCount=$failureCount" }
                    model.messageChannel.send(
                        BacnetIpAddressSpace.Message.Execute {
                            model.logger.debug { "DeviceStatus heartbeat failed; marking sampled values bad" }
                            val quality = StatusCode(0x80310000L)
                            for (item in model.sampledDataItems.keys) {
                                val node = with(space.nodeManager) { get(item.readValueId.nodeId) }
                                if (node is UaVariableNode) {
                                    node.setValue(DataValue(quality))
                                }
                            }
                        }
                    )
                } else {
                    model.logger.debug(e) { "DeviceStatus heartbeat failureCount=$failureCount" }
                }
            }
        }
    }
}
