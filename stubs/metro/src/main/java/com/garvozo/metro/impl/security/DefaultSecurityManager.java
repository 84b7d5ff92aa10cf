// Stands in for com.garvozo.metro.impl.security.DefaultSecurityManager of the gateway network library.
package com.garvozo.metro.impl.security;

import com.garvozo.metro.api.ex.AccessDeniedException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A security manager that asks the handler registered for each annotation found on an entity's
 * class (and, for a method call, on the method).
 */
public class DefaultSecurityManager implements SecurityManager {
    private final Map<Class<? extends Annotation>, SecurityAnnotationHandler<?>> handlers = new ConcurrentHashMap<>();
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The logger of this manager, named after its class.
     */
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public <A extends Annotation> void registerSecurityAnnotation(Class<A> annotationClass,
                                                                  SecurityAnnotationHandler<A> handler) {
        handlers.put(annotationClass, handler);
    }

    @Override
    public void registerEntity(Class<?> entityClass) {
        forEachAnnotation(entityClass, (handler, annotation) -> handler.register(annotation));
    }

    @Override
    public void unregisterEntity(Class<?> entityClass) {
        forEachAnnotation(entityClass, (handler, annotation) -> handler.unregister(annotation));
    }

    @Override
    public void checkAccess(SecurityContext context, Class<?> entityClass, Method method) throws AccessDeniedException {
        for (Annotation annotation : entityClass.getAnnotations()) {
            process(context, annotation, EntityType.Class);
        }
        if (method != null) {
            for (Annotation annotation : method.getAnnotations()) {
                process(context, annotation, EntityType.Method);
            }
        }
    }

    /**
     * Checks access to the entity class as a whole: only the annotations on the class are asked.
     */
    public void checkEntityAccess(SecurityContext context, Class<?> entityClass) throws AccessDeniedException {
        checkAccess(context, entityClass, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void process(SecurityContext context, Annotation annotation, EntityType type) throws AccessDeniedException {
        SecurityAnnotationHandler handler = handlers.get(annotation.annotationType());
        if (handler != null) {
            handler.process(context, annotation, type);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void forEachAnnotation(Class<?> entityClass, java.util.function.BiConsumer<SecurityAnnotationHandler, Annotation> action) {
        for (Annotation annotation : entityClass.getAnnotations()) {
            SecurityAnnotationHandler handler = handlers.get(annotation.annotationType());
            if (handler != null) {
                action.accept(handler, annotation);
            }
        }
        for (Method method : entityClass.getMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                SecurityAnnotationHandler handler = handlers.get(annotation.annotationType());
                if (handler != null) {
                    action.accept(handler, annotation);
                }
            }
        }
    }
}
