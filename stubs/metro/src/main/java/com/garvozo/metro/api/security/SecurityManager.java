// Stands in for com.garvozo.metro.api.security.SecurityManager of the gateway network library.
package com.garvozo.metro.api.security;

import com.garvozo.metro.api.ex.AccessDeniedException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Decides whether a call of a service or an intent is allowed, through handlers of the security
 * annotations found on the entity's class and method.
 */
public interface SecurityManager {

    enum EntityType { Class, Method }

    /**
     * Handles one kind of security annotation: told when an entity carrying it is registered and
     * unregistered, and asked on every call.
     */
    interface SecurityAnnotationHandler<A extends Annotation> {
        /** Told that an entity carrying the annotation is now callable; nothing to do by default. */
        default void register(A annotation) {
        }

        /** Told that such an entity is no longer callable; nothing to do by default. */
        default void unregister(A annotation) {
        }

        void process(SecurityContext context, A annotation, EntityType entityType) throws AccessDeniedException;
    }

    <A extends Annotation> void registerSecurityAnnotation(Class<A> annotationClass, SecurityAnnotationHandler<A> handler);

    /**
     * Tells the handlers of the annotations on the entity's class and methods that it is now
     * callable.
     */
    void registerEntity(Class<?> entityClass);

    void unregisterEntity(Class<?> entityClass);

    /**
     * Throws when a handler refuses the call of the method (null for the entity as a whole).
     */
    void checkAccess(SecurityContext context, Class<?> entityClass, Method method) throws AccessDeniedException;
}
