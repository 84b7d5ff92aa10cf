/*
 * Turns model-change callbacks into messages for an OpcUaSubscriptionModel. Each callback first
 * reads any properties it needs, using the model's fallback values where a property is missing. It
 * then hands offerMessage a ModelChange block. That block edits the model's ignitionSubscriptions
 * map or node lists and offers a Synchronize message when something changed. The map is read and
 * written only inside those blocks, never directly in the callbacks.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaSubscriptionModel.IgnitionSubscription
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaSubscriptionModel.Message

class OpcUaSubscriptionModelModelChangeListenerClosure(
    private val model: OpcUaSubscriptionModel
) : OpcSubscriptionModel.ModelChangeListener {
    override fun onSubscriptionCreated(subscriptionName: String, properties: PropertySet) {
        if (model.logger.isDebugEnabled) {
            model.logger.debug(
                "onSubscriptionCreated: subscriptionName = [$subscriptionName], properties = [$properties]"
            )
        }

        // These three values are read before the ModelChange block is built, so the block captures
        // fixed numbers rather than the property set.
        val rate: Int = properties.getNonNull(OpcTagGroupProperties.OpcRateMS, model.opcRateMsFallback)
        val queueSize: Int = properties.getNonNull(OpcUaTagExtensionProperties.QueueSize, model.queueSizeFallback)
        // For example, an interval of -1 with a rate of 500 becomes 250 ms. With a rate of 1 it
        // becomes 1 ms, and with a rate of 5000 it is capped at 1000 ms.
        val publishingInterval: Double = properties.getNonNull(
            OpcUaTagExtensionProperties.PublishingIntervalMs,
            model.publishingIntervalMsFallback
        )
            .coerceInterval(rate)

        model.offerMessage(Message.ModelChange {
            // A name that is already present is left as it is, so a duplicate create changes
            // nothing and offers no Synchronize.
            if (!model.ignitionSubscriptions.containsKey(subscriptionName)) {
                model.ignitionSubscriptions[subscriptionName] = IgnitionSubscription(
                    subscriptionName,
                    rate,
                    queueSize,
                    publishingInterval
                )
                model.logger.debug("Created subscription '{}' @ {}ms", subscriptionName, rate)
                model.offerMessage(Message.Synchronize)
            }
        })
    }

    override fun onSubscriptionModified(subscriptionName: String, properties: PropertySet) {
        if (model.logger.isDebugEnabled) {
            model.logger.debug(
                "onSubscriptionModified: subscriptionName = [$subscriptionName], properties = [$properties]"
            )
        }

        val rate: Int = properties.getNonNull(OpcTagGroupProperties.OpcRateMS, model.opcRateMsFallback)
        val queueSize: Int = properties.getNonNull(OpcUaTagExtensionProperties.QueueSize, model.queueSizeFallback)
        val publishingInterval: Double = properties.getNonNull(
            OpcUaTagExtensionProperties.PublishingIntervalMs,
            model.publishingIntervalMsFallback
        )
            .coerceInterval(rate)

        model.offerMessage(Message.ModelChange {
            // An unknown name is ignored. A Synchronize is offered only when the rate, queue size
            // or interval differs from the stored values.
            model.ignitionSubscriptions[subscriptionName]?.also { subscription ->
                if (subscription.rate != rate ||
                    subscription.queueSize != queueSize ||
                    subscription.publishingInterval != publishingInterval
                ) {
                    subscription.rate = rate
                    subscription.queueSize = queueSize
                    subscription.publishingInterval = publishingInterval
                    model.offerMessage(Message.Synchronize)
                }
            }
        })
    }

    // A negative interval falls back to half the rate, kept within 1..1000 ms.
    private fun Double.coerceInterval(rate: Int): Double =
        if (this < 0) {
            (rate / 2.0).coerceAtLeast(1.0).coerceAtMost(1_000.0)
        } else {
            // Zero and positive intervals pass through unchanged, with no upper cap.
            this
        }

    override fun onSubscriptionDeleted(subscriptionName: String) {
        if (model.logger.isDebugEnabled) {
            model.logger.debug("onSubscriptionDeleted: subscriptionName = [$subscriptionName]")
        }

        model.offerMessage(Message.ModelChange {
            // Synchronize follows only when a subscription with that name existed and was removed.
            if (model.ignitionSubscriptions.remove(subscriptionName) != null) {
                model.offerMessage(Message.Synchronize)
            }
        })
    }

    override fun onNodesCreated(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
        if (model.logger.isDebugEnabled) {
            model.logger.debug(
                "onNodesCreated: subscriptionName = [$subscriptionName], nodes.size = [${nodes.size}]"
            )
        }

        model.offerMessage(Message.ModelChange {
            nodes.forEach {
                model.logger.trace("Adding '{}' to subscription '{}'", it.serverNodeId.nodeId, subscriptionName)
            }
            // If the subscription is unknown, the nodes are not stored, yet Synchronize is still
            // offered below.
            model.ignitionSubscriptions[subscriptionName]?.nodes?.addAll(nodes)
            model.offerMessage(Message.Synchronize)
        })
    }

    override fun onNodesModified(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
        if (model.logger.isDebugEnabled) {
            model.logger.debug(
                "onNodesModified: subscriptionName = [$subscriptionName], nodes.size = [${nodes.size}]"
            )
        }

        // Modified nodes change no stored state here. Only a Synchronize is offered, outside any
        // ModelChange block.
        model.offerMessage(Message.Synchronize)
    }

    override fun onNodesDeleted(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
        if (model.logger.isDebugEnabled) {
            model.logger.debug(
                "onNodesDeleted: subscriptionName = [$subscriptionName], nodes.size = [${nodes.size}]"
            )
        }

        model.offerMessage(Message.ModelChange {
            nodes.forEach {
                model.logger.trace("Removing '{}' from subscription '{}'", it.serverNodeId.nodeId, subscriptionName)
                // Each node is removed by equality from the subscription's node collection. A
                // missing subscription or node is simply skipped.
                model.ignitionSubscriptions[subscriptionName]?.nodes?.remove(it)
            }
            // Synchronize is offered even when nothing was removed.
            model.offerMessage(Message.Synchronize)
        })
    }
}
