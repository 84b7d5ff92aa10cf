/*
 * Supplies the configuration a method type needs to create a method.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

public interface AuthenticationMethodContext {

    AuthenticationMethodConfig config();

}
