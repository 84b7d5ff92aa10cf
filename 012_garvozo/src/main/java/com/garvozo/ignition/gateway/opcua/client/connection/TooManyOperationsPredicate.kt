/*
 * Predicate that is true only when a UaExceptionStatus carries Bad_TooManyOperations.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus

internal object TooManyOperationsPredicate : (UaExceptionStatus) -> Boolean {

    override fun invoke(it: UaExceptionStatus): Boolean {
        // Compares raw code values, so any other status, good or bad, yields false.
        return it.statusCode.value == StatusCodes.Bad_TooManyOperations
    }
}
