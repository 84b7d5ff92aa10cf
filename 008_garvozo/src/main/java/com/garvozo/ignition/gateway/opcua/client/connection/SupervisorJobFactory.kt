/*
 * Returns a new SupervisorJob on each call, so a failing child coroutine does not cancel its
 * siblings.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

internal object SupervisorJobFactory : () -> CompletableJob {

    override fun invoke(): CompletableJob {
        return SupervisorJob()
    }
}
