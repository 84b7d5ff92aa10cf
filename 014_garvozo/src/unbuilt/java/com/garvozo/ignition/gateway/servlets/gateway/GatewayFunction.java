package com.garvozo.ignition.gateway.servlets.gateway;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * GatewayFunction identifies a method which should be discovered for the
 * purposes of providing a GatewayFunction-style interface.  See
 * AbstractGatewayFunction for details.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GatewayFunction {
    /**
     * If set to true, the function will be invoked in an asynchronous manner.
     */
    public boolean asyncInvocation() default false;
}
