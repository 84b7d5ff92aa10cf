package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotating for {@link com.garvozo.ignition.gateway.dataroutes.Param},
 * {@link com.garvozo.ignition.gateway.dataroutes.Property} or
 * {@link com.garvozo.ignition.gateway.dataroutes.DataRoute com.garvozo.ignition.gateway.dataroutes.DataRoute::identifier}
 * in order to hide it from generated swagger definitions;
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Hidden
{
}
