/*
 * An authentication method that also exposes the configuration it was built from.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

public interface ManagedAuthenticationMethod extends AuthenticationMethod {

    AuthenticationMethodConfig config();
}
