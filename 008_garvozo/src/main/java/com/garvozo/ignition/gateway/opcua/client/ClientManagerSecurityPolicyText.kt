/*
 * Maps a security policy to its text form through the policy's own toString, as a Java Function.
 */
package com.garvozo.ignition.gateway.opcua.client

import java.util.function.Function
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy

internal object ClientManagerSecurityPolicyText : Function<SecurityPolicy, String> {
    override fun apply(policy: SecurityPolicy): String = policy.toString()
}
