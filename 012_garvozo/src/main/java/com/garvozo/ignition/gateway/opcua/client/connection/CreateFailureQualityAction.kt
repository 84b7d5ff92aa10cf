/*
 * Marks a subscription node item with an Error quality when the CreateMonitoredItems result it was
 * built with is not good.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.gateway.opcua.util.ktx.StatusCode

import org.eclipse.milo.opcua.sdk.client.subscriptions.MonitoredItemServiceOperationResult

internal class CreateFailureQualityAction(
    private val result: MonitoredItemServiceOperationResult,
) : (OpcUaSubscriptionManager.IgnitionSubscriptionNodeItem) -> Unit {

    override fun invoke(node: OpcUaSubscriptionManager.IgnitionSubscriptionNodeItem) {
        // Good results leave the node's quality unchanged.
        if (!result.isGood) {
            // The per-operation status is preferred, and the service-level status is used only
            // when no operation result is present.
            val status = result.operationResult().orElse(result.serviceResult())
            val statusString = with(StatusCode) { status.createDiagnosticMessage(true) }
            val errorMessage = "CreateMonitoredItems failed: $statusString"

            // The node's quality then carries the diagnostic text, prefixed with the failing
            // service name.
            node.node.setQuality(QualityCode.Error.derive(errorMessage))
        }
    }
}
