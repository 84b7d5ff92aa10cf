/*
 * Turns a Milo exception status into a quality code by delegating to toQuality.
 */
package com.garvozo.ignition.gateway.opcua.util

import com.garvozo.ignition.common.model.values.QualityCode
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus

internal object ConversionsDeriveOperationQualityClosure : (UaExceptionStatus?) -> QualityCode {
    /**
     * A null status throws NullPointerException at the non-null assertion.
     */
    override fun invoke(status: UaExceptionStatus?): QualityCode = status!!.toQuality()
}
