/*
 * Wraps the toQuality conversion of a UaExceptionStatus as a java.util.function.Function value.
 */
package com.garvozo.ignition.gateway.opcua.util

import com.garvozo.ignition.common.model.values.QualityCode
import java.util.function.Function
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus

/**
 * Having no fields, this single shared instance can serve every caller.
 */
internal object ConversionsDeriveOperationQualityClosure : Function<UaExceptionStatus, QualityCode> {
    override fun apply(status: UaExceptionStatus): QualityCode = status.toQuality()
}
