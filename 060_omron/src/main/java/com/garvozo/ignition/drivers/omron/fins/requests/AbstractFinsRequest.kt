/*
 * Runs one FINS request, refusing it once the Omron trial has expired, otherwise sending the
 * command and passing the typed response or any thrown error to the subclass callbacks.
 */
package com.garvozo.ignition.drivers.omron.fins.requests

import com.garvozo.ignition.drivers.omron.OmronLicenseManager
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request

abstract class AbstractFinsRequest<T> : FinsRequest {

    override suspend fun execute(context: Request.ExecutionContext) {
        // Checked before sending, so an expired trial never reaches sendCommand.
        if (OmronLicenseManager.trialExpired) {
            onSendFailure(IllegalStateException("trial expired"))
            return
        }

        try {
            val response = sendCommand()
            onSendSuccess(response)
        } catch (t: Throwable) {
            onSendFailure(t)
        }
    }

    protected abstract suspend fun sendCommand(): T

    protected abstract fun onSendSuccess(response: T)

    protected abstract fun onSendFailure(ex: Throwable)
}
