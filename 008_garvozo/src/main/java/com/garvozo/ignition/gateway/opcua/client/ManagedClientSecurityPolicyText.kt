/*
 * Renders a SecurityPolicy as text through its toString, packaged as a singleton Java Function.
 */
package com.garvozo.ignition.gateway.opcua.client

import java.util.function.Function
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy

internal object ManagedClientSecurityPolicyText : Function<SecurityPolicy, String> {
    override fun apply(it: SecurityPolicy): String {
        return it.toString()
    }
}
