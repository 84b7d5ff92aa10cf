package com.garvozo.ignition.gateway.storeforward.sinks.annotations;

import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the {@link DataSink} implementation bound to the annotated type, and whether that implementation can be
 * created through reflection.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DataSinkBinding {

  // The DataSink implementation bound to the annotated type.
  Class<? extends DataSink<?>> value();

  // Whether that implementation can be created through reflection.
  boolean reflectionPossible();
}
