package com.garvozo.ignition.gateway.web.components.react;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provides a way to register metadata about methods
 * that can be called remotely via Ajax, via a React component.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface InvokableWicket {


}
