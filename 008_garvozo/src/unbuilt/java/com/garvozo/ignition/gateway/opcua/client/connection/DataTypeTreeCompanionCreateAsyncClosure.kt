/*
 * Holds a stack client and session so that building their DataTypeTree can be passed around as a
 * suspending function.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.stack.client.UaStackClient

internal class DataTypeTreeCompanionCreateAsyncClosure(
    private val client: UaStackClient,
    private val session: OpcUaSession
) : suspend (CoroutineScope) -> DataTypeTree {

    override suspend fun invoke(scope: CoroutineScope): DataTypeTree {
        // Suspends until the tree is built.
        return DataTypeTree.create(client, session)
    }
}
