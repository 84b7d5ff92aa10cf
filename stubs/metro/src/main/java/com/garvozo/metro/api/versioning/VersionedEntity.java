// Stands in for com.garvozo.metro.api.versioning.VersionedEntity of the gateway network library.
package com.garvozo.metro.api.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The version of a service or intent, and the adapter for calls between versions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VersionedEntity {
    int version();

    Class<? extends VersionAdapter> adapter() default GenericVersionAdapter.class;
}
