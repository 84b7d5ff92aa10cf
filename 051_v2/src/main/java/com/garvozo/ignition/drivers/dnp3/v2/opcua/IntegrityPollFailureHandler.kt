/*
 * Logs a warning through the lifecycle's logger when the onTrialReset() integrity poll completes
 * exceptionally; a null exception means it succeeded.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import io.stepfunc.dnp3.Nothing

internal class IntegrityPollFailureHandler(
    private val lifecycle: ReadHandlerLifecycle,
) : (Nothing?, Throwable?) -> Unit {
    override fun invoke(
        nothing: Nothing?,
        ex: Throwable?,
    ) {
        if (ex != null) {
            lifecycle.logger.warn("onTrialReset() integrity poll failed", ex)
        }
    }
}
