package com.garvozo.ignition.common.beans;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up and caches {@link BeanInfo}s. Modules add the packages holding their BeanInfo classes with
 * {@link #addBeanInfoSearchPackage(String)}.
 */
public final class BeanInfoFactory {

    private static final Map<Class<?>, BeanInfo> CACHE = new ConcurrentHashMap<>();

    private BeanInfoFactory() {
    }

    /**
     * @return the bean info of the class, from an explicit BeanInfo class if one is found on the search path
     * @throws IllegalArgumentException if the class can not be introspected
     */
    public static BeanInfo getBeanInfo(Class<?> clazz) {
        // A failed introspection is thrown and nothing is cached for the class, so a later call
        // tries again.
        return CACHE.computeIfAbsent(clazz, c -> {
            try {
                return Introspector.getBeanInfo(c);
            } catch (IntrospectionException e) {
                throw new IllegalArgumentException("Unable to introspect " + c.getName(), e);
            }
        });
    }

    /**
     * Adds a package to the places searched for BeanInfo classes. Cached bean infos are dropped so they are looked
     * up again.
     */
    public static synchronized void addBeanInfoSearchPackage(String packageName) {
        // The method is synchronized so two packages added at once do not overwrite each other's
        // search path update.
        List<String> path = new ArrayList<>(Arrays.asList(Introspector.getBeanInfoSearchPath()));
        // A package already on the path leaves the caches intact.
        if (!path.contains(packageName)) {
            path.add(packageName);
            Introspector.setBeanInfoSearchPath(path.toArray(new String[0]));
            // Both caches are flushed so classes introspected before now pick up BeanInfo classes
            // from the new package.
            Introspector.flushCaches();
            CACHE.clear();
        }
    }
}
