/*
 * Exposes the UaExceptionStatus-to-QualityCode conversion as a stateless
 * java.util.function.Function singleton, which can be passed wherever that interface is expected.
 */
package com.garvozo.ignition.gateway.opcua.util

import com.garvozo.ignition.common.model.values.QualityCode
import java.util.function.Function
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus

internal object ConversionsDeriveQualityClosure : Function<UaExceptionStatus, QualityCode> {
    override fun apply(status: UaExceptionStatus): QualityCode = status.toQuality()
}
