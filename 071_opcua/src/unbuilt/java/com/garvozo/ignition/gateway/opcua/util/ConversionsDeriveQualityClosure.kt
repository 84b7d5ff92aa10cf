/*
 * Converts a Milo exception status to a quality code via toQuality.
 */
package com.garvozo.ignition.gateway.opcua.util

import com.garvozo.ignition.common.model.values.QualityCode
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus

internal object ConversionsDeriveQualityClosure : (UaExceptionStatus?) -> QualityCode {
    /**
     * A null argument fails at the non-null assertion before toQuality runs.
     */
    override fun invoke(status: UaExceptionStatus?): QualityCode = status!!.toQuality()
}
