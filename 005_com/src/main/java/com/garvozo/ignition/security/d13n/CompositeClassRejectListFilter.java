package com.garvozo.ignition.security.d13n;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide Java deserialization filter (JEP 290) that rejects the classes of a built-in reject
 * list of known deserialization gadgets plus the patterns of the user's reject list file.
 * <p>
 * Patterns follow the JDK's serial filter syntax: {@code a.b.C} names one class, {@code a.b.*}
 * every class of package a.b, {@code a.b.**} a.b and its sub-packages, and {@code a.b.Pre*} every
 * class whose name starts with a.b.Pre. In the file, blank lines and lines starting with '#' are
 * skipped. Classes matched by no pattern are left to the JVM's other filter settings.
 */
public final class CompositeClassRejectListFilter implements ObjectInputFilter {

    /**
     * Where the filter reports what it reads and rejects.
     */
    public interface Logger {
        boolean isDebugEnabled();

        boolean isTraceEnabled();

        void warn(String msg);

        void warnf(String msg, Object... args);

        void info(String msg);

        void infof(String msg, Object... args);

        void debug(String msg);

        void debugf(String msg, Object... args);

        void trace(String msg);

        void tracef(String msg, Object... args);
    }

    /**
     * Classes whose deserialization is a known way to run code (gadget chains).
     */
    private static final List<String> BUILT_IN_REJECT_LIST = List.of(
        "org.apache.commons.collections.functors.*",
        "org.apache.commons.collections4.functors.*",
        "org.apache.commons.beanutils.BeanComparator",
        "org.codehaus.groovy.runtime.ConvertedClosure",
        "org.codehaus.groovy.runtime.MethodClosure",
        "com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl",
        "org.apache.xalan.xsltc.trax.TemplatesImpl",
        "org.springframework.beans.factory.ObjectFactory",
        "com.mchange.v2.c3p0.*",
        "com.sun.rowset.JdbcRowSetImpl",
        "com.sun.syndication.feed.impl.ObjectBean",
        "com.rometools.rome.feed.impl.ObjectBean",
        "bsh.XThis",
        "javassist.util.proxy.SerializedProxy"
    );

    /**
     * Guarded by the class lock of initialize; set once and never cleared.
     */
    private static CompositeClassRejectListFilter installed;

    private final Logger logger;
    private final List<String> patterns;

    private CompositeClassRejectListFilter(Logger logger, List<String> patterns) {
        this.logger = logger;
        this.patterns = patterns;
    }

    /**
     * Installs the filter as the JVM-wide serial filter, built from the built-in reject list and
     * the patterns of the user's file (which may be missing). Only the first call installs it;
     * if the JVM already has a serial filter (e.g. from jdk.serialFilter), this one is merged in
     * front of it on each stream instead.
     */
    public static synchronized void initialize(Logger logger, Path pathToUserRejectList) {
        // A later call, even with another logger or file, changes nothing.
        if (installed != null) {
            logger.debugf("Class reject list filter is already installed");
            return;
        }
        List<String> patterns = new ArrayList<>(BUILT_IN_REJECT_LIST);
        // Built-in patterns come first, so they are tried before the user's.
        patterns.addAll(readUserRejectList(logger, pathToUserRejectList));
        // A fixed copy: the filter's patterns cannot change after installation.
        CompositeClassRejectListFilter filter = new CompositeClassRejectListFilter(logger, List.copyOf(patterns));

        // A JVM-wide filter can be set only once, and setSerialFilter throws IllegalStateException
        // when one exists, hence the factory branch.
        ObjectInputFilter existing = ObjectInputFilter.Config.getSerialFilter();
        if (existing == null) {
            ObjectInputFilter.Config.setSerialFilter(filter);
        } else {
            // Puts this filter in front of each stream's own filter, or of the JVM-wide one when
            // the stream asks for none. This filter only rejects or leaves the decision, never
            // allows.
            ObjectInputFilter.Config.setSerialFilterFactory((current, requested) ->
                ObjectInputFilter.merge(filter, requested != null ? requested : current));
        }
        installed = filter;
        logger.infof("Class reject list filter installed with %d patterns", patterns.size());
    }

    private static List<String> readUserRejectList(Logger logger, Path path) {
        List<String> patterns = new ArrayList<>();
        // A null path or a missing file means built-in patterns only, not an error.
        if (path == null || !Files.isRegularFile(path)) {
            logger.debugf("No user class reject list at %s", path);
            return patterns;
        }
        try {
            // All lines are read before any is used, so a read failure adds none of them.
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                // Surrounding spaces are dropped; '#' marks a comment only at the start of the
                // trimmed line.
                String pattern = line.trim();
                if (!pattern.isEmpty() && !pattern.startsWith("#")) {
                    patterns.add(pattern);
                    logger.tracef("User class reject pattern: %s", pattern);
                }
            }
        } catch (IOException e) {
            logger.warnf("Unable to read the user class reject list %s: %s", path, e.getMessage());
        }
        return patterns;
    }

    @Override
    public Status checkInput(FilterInfo filterInfo) {
        Class<?> serialClass = filterInfo.serialClass();
        // No class is given when the check is only about array length, depth or references; those
        // are left to other filters.
        if (serialClass == null) {
            return Status.UNDECIDED;
        }
        // String[][] is checked as String, so an array cannot carry a rejected class past the
        // list.
        while (serialClass.isArray()) {
            serialClass = serialClass.getComponentType();
        }
        String className = serialClass.getName();
        for (String pattern : patterns) {
            if (matches(pattern, className)) {
                logger.warnf("Deserialization of %s rejected (reject list pattern '%s')", className, pattern);
                return Status.REJECTED;
            }
        }
        if (logger.isTraceEnabled()) {
            logger.tracef("Deserialization of %s not on the reject list", className);
        }
        return Status.UNDECIDED;
    }

    static boolean matches(String pattern, String className) {
        // Order matters: ".**" and ".*" must be tested before the bare "*" case, which would take
        // "a.b.*" as a plain prefix and also match sub-packages.
        if (pattern.endsWith(".**")) {
            String pkg = pattern.substring(0, pattern.length() - 2);
            // Example: "a.b.**" keeps "a.b." and matches both a.b.C and a.b.c.D.
            return className.startsWith(pkg);
        } else if (pattern.endsWith(".*")) {
            String pkg = pattern.substring(0, pattern.length() - 1);
            // Example: "a.b.*" matches a.b.C but not a.b.c.D, which has a dot after "a.b.".
            return className.startsWith(pkg) && className.indexOf('.', pkg.length()) == -1;
        } else if (pattern.endsWith("*")) {
            return className.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return className.equals(pattern);
    }
}
