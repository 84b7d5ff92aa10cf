/*
 * Predicate that keeps only application descriptions that act as servers.
 */
package com.garvozo.ignition.gateway.opcua.routes

import org.eclipse.milo.opcua.stack.core.types.enumerated.ApplicationType
import org.eclipse.milo.opcua.stack.core.types.structured.ApplicationDescription

internal object ServerApplicationFilter : (ApplicationDescription) -> Boolean {

    /**
     * Accepts Server and ClientAndServer and rejects every other application type.
     */
    operator override fun invoke(s:ApplicationDescription):Boolean =
        (ApplicationType.Server == s.applicationType
                || ApplicationType.ClientAndServer == s.applicationType)
}
