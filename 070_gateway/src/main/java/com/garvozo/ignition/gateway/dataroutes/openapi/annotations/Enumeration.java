/*
 * Runtime field annotation that names a Provider class; only the class is stored, so reading code
 * must create an instance before calling values().
 */
package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Enumeration
{
    public static interface Provider
    {
        public Object[] values();
    }

    public Class<? extends Provider> provider();
}
