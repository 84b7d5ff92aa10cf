package com.garvozo.ignition.gateway.gan.security;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * used to mark classes that will be protected by trial time lockout<br/><br/>
 * this annotation is inherited, so it can be marked on super-classes of module specific types,
 * to protect them all as a group.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface TrialPeriodProtected {
    /**
     * optional moduleId.
     */
    String moduleId() default "";
}
