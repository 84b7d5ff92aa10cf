/*
 * Function object that builds an OAuth2Scope from scope names by calling OAuth2Scope.of.
 */
package com.garvozo.ignition.gateway.mail.smtp

import com.garvozo.ignition.gateway.auth.oauth2.OAuth2Scope

internal object OAuth2ScopeFromNames : (List<String>) -> OAuth2Scope {
    override fun invoke(names: List<String>): OAuth2Scope = OAuth2Scope.of(names)
}
