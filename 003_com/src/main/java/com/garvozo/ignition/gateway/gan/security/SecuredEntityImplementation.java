/*
 * Gives secured implementations default getters for the class and method configs stored in a
 * SecurityContext under the SecuredEntity keys. Each getter reads either the thread-local current
 * context or a context passed in. The casts to C and M are unchecked, so a mismatched type shows
 * up only where the caller uses the result.
 */
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;

public interface SecuredEntityImplementation<C, M> {

    default SecurityContext getSecurityContext() {
        //noinspection unchecked
        return SecurityContextThreadLocal.instance().get();
    }

    default C getClassSecurityConfig() {
        //noinspection unchecked
        return (C)getSecurityContext().get(SecuredEntity.KEY_CLASS_CONFIG);
    }

    default C getClassSecurityConfig(SecurityContext ctx) {
        //noinspection unchecked
        return (C)ctx.get(SecuredEntity.KEY_CLASS_CONFIG);
    }

    default M getMethodSecurityConfig() {
        //noinspection unchecked
        return (M)getSecurityContext().get(SecuredEntity.KEY_METHOD_CONFIG);
    }

    default M getMethodSecurityConfig(SecurityContext ctx) {
        //noinspection unchecked
        return (M)ctx.get(SecuredEntity.KEY_METHOD_CONFIG);
    }


}
