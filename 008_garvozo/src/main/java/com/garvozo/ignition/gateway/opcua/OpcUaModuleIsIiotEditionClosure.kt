/*
 * Reports whether the given license details carry the "edge-iiot" flag, as a Java Function object.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.licensing.LicenseDetails
import java.util.function.Function

internal object OpcUaModuleIsIiotEditionClosure : Function<LicenseDetails, Boolean> {
    override fun apply(details: LicenseDetails): Boolean {
        return details.checkFlag("edge-iiot")
    }
}
