/*
 * Loads module classes and resources by consulting the class loaders of parent modules first, in
 * list order, and only then this loader's own jars. findResource returns the first hit,
 * findResources chains every parent's results ahead of its own, and loadClass tries each parent
 * before falling back to findClass. The parent list is kept by reference and is never copied or
 * changed here.
 */
package com.garvozo.ignition.gateway.modules;

import com.google.common.collect.Iterators;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.bootstrap.NonLockingUrlClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * A module classloader that also searches the classloaders of its parent modules.
 */
public class ModuleClassLoader extends NonLockingUrlClassLoader {
    private final LoggerEx log = LoggerEx.newBuilder().build(getClass());
    private final List<ModuleClassLoader> parentModuleClassLoaders;

    ModuleClassLoader(ClassLoader parent, List<ModuleClassLoader> parentModuleClassLoaders, File jarDir, String name, boolean cacheJars) {
        super(parent, jarDir, name, cacheJars);
        this.parentModuleClassLoaders = parentModuleClassLoaders;
    }

    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        log.tracef("[%s] findClass(%s)", getName(), className);
        return super.findClass(className);
    }

    @Override
    public URL findResource(String name) {
        log.tracef("[%s] findResource(%s)", getName(), name);

        for (ModuleClassLoader classLoader : parentModuleClassLoaders) {
            URL url = classLoader.findResource(name);
            if (url != null) {
                return url;
            }
        }

        return super.findResource(name);
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        log.tracef("[%s] findResources(%s)", getName(), name);

        // Starts as null so that the first enumeration becomes the iterator itself. With two
        // parents, the result yields the first parent's URLs, then the second parent's, then this
        // loader's.
        Iterator<URL> iter = null;
        for (ModuleClassLoader classLoader : parentModuleClassLoaders) {
            iter = appendEnumeration(iter, classLoader.findResources(name));
        }

        iter = appendEnumeration(iter, super.findResources(name));

        return Iterators.asEnumeration(iter);
    }

    private Iterator<URL> appendEnumeration(Iterator<URL> existing, Enumeration<URL> enumeration) {
        if (existing == null) {
            return Iterators.forEnumeration(enumeration);
        } else {
            return Iterators.concat(existing, Iterators.forEnumeration(enumeration));
        }
    }

    /**
     * Since this class loader needs to search a hierarchy of classloaders, this method has been
     * overridden.
     * {@inheritDoc}
     */
    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        log.tracef("[%s] loadClass(%s, %s)", getName(), className, resolve);

        Class<?> c = findLoadedClass(className);
        if (c == null) {
            // With no parent modules, the superclass's standard delegation applies. Otherwise that
            // path is skipped, and only the parent module loaders and findClass are consulted.
            if (parentModuleClassLoaders.isEmpty()) {
                return super.loadClass(className, resolve);
            }

            // Each parent's ClassNotFoundException is swallowed so that the search moves on, and
            // the first parent that returns a class wins.
            for (ModuleClassLoader classLoader : parentModuleClassLoaders) {
                try {
                    c = classLoader.loadClass(className, resolve);
                } catch (ClassNotFoundException cnfe) {
                    // Do nothing
                }

                if (c != null) break;
            }
        }

        if (c == null) {
            // If no parent had the class, a miss here ends the lookup with the exception that
            // findClass throws.
            c = findClass(className);  // Try our own classes
        }

        if (resolve) {
            resolveClass(c);
        }

        return c;
    }

}
