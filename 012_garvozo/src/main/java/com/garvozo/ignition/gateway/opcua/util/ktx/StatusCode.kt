/*
 * Maps Milo OPC UA status codes onto Ignition quality codes, with diagnostic text taken from the
 * status code table. toQualityCode picks the severity first (good, bad, otherwise uncertain), then
 * matches exact values. Plain GOOD, BAD and UNCERTAIN map to base qualities with no message. Known
 * codes get a derived quality carrying only the description, and any other code gets its
 * severity's base quality plus "name: description".
 */
package com.garvozo.ignition.gateway.opcua.util.ktx

import com.garvozo.ignition.common.model.values.QualityCode
import org.eclipse.milo.opcua.stack.core.StatusCodes

object StatusCode {
    fun org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode.createDiagnosticMessage(
        includeName: Boolean = false
    ): String {
        // An unrecognised value yields "unknown" for both parts, so the message becomes "unknown"
        // or "unknown: unknown" instead of throwing.
        val nameAndDesc = StatusCodes.lookup(value).orElse(arrayOf("unknown", "unknown"))

        return if (includeName) {
            "${nameAndDesc[0]}: ${nameAndDesc[1]}"
        } else {
            nameAndDesc[1]
        }
    }

    /**
     * A null status is treated as plain Bad with no diagnostic message.
     */
    fun org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode?.toQualityCode(): QualityCode =
        if (this == null) {
            QualityCode.Bad
        } else if (isGood) {
            when (value) {
                org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode.GOOD.value -> QualityCode.Good
                StatusCodes.Good_Overload -> QualityCode.Good_Overload.derive(createDiagnosticMessage())
                else -> QualityCode.Good.derive(createDiagnosticMessage(true))
            }
        } else if (isBad) {
            when (value) {
                org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode.BAD.value -> QualityCode.Bad
                0x80310000L -> QualityCode.Bad_NotConnected.derive(createDiagnosticMessage())
                StatusCodes.Bad_UserAccessDenied -> QualityCode.Bad_AccessDenied.derive(createDiagnosticMessage())
                0x810E0000L -> QualityCode.Bad_TrialExpired.derive(createDiagnosticMessage())
                0x810F0000L -> QualityCode.Bad_LicenseExceeded.derive(createDiagnosticMessage())
                else -> QualityCode.Bad.derive(createDiagnosticMessage(true))
            }
        } else {
            // Reached only when the status is neither good nor bad, so every remaining code is
            // handled as uncertain.
            when (value) {
                org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode.UNCERTAIN.value -> QualityCode.Uncertain
                StatusCodes.Uncertain_EngineeringUnitsExceeded ->
                    QualityCode.Uncertain_EngineeringUnitsExceeded.derive(createDiagnosticMessage())

                StatusCodes.Uncertain_InitialValue ->
                    QualityCode.Uncertain_InitialValue.derive(createDiagnosticMessage())

                // The last-usable status maps to the differently named last-known quality.
                StatusCodes.Uncertain_LastUsableValue ->
                    QualityCode.Uncertain_LastKnownValue.derive(createDiagnosticMessage())

                else -> QualityCode.Uncertain.derive(createDiagnosticMessage(true))
            }
        }
}
