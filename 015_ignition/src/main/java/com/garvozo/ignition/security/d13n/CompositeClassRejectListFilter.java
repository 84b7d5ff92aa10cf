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
 * list of known deserialization gadgets plus the user's reject list patterns, which the
 * {@link Context} supplies and may replace while the process runs (the bootstrap updates them from
 * each launch manifest). Classes matched by no pattern are left to the JVM's other filter
 * settings. Patterns follow {@link ClassMatchers}.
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
     * Supplies the filter's logger and the current user reject list.
     */
    public interface Context {
        Logger getLogger();

        ClassMatchers getUserClassMatchers();
    }

    /**
     * Classes whose deserialization is a known way to run code (gadget chains).
     */
    private static final ClassMatchers BUILT_IN_REJECT_LIST = ClassMatchers.fromPatterns(List.of(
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
    ));

    /**
     * Guarded by the class lock; set once by initialize and read by get.
     */
    private static CompositeClassRejectListFilter installed;

    private final Context context;

    private CompositeClassRejectListFilter(Context context) {
        this.context = context;
    }

    /**
     * Installs the filter with a context whose user patterns are read once from the file (which may
     * be missing).
     */
    public static void initialize(Logger logger, Path pathToUserRejectList) {
        // The file is read once here; later edits to it are not seen by this context.
        ClassMatchers user = ClassMatchers.fromPatterns(readUserRejectList(logger, pathToUserRejectList));
        initialize(new Context() {
            @Override
            public Logger getLogger() {
                return logger;
            }

            @Override
            public ClassMatchers getUserClassMatchers() {
                return user;
            }
        });
    }

    /**
     * Installs the filter as the JVM-wide serial filter. Only the first call installs it; if the
     * JVM already has a serial filter (e.g. from jdk.serialFilter), this one is merged in front of
     * it on each stream instead.
     */
    public static synchronized void initialize(Context context) {
        Logger logger = context.getLogger();
        // Later calls are ignored even when the context differs, because the JDK lets the serial
        // filter and the filter factory each be set only once.
        if (installed != null) {
            logger.debugf("Class reject list filter is already installed");
            return;
        }
        CompositeClassRejectListFilter filter = new CompositeClassRejectListFilter(context);
        // A filter that is already set, e.g. from jdk.serialFilter, cannot be replaced, so the
        // factory path is taken instead.
        ObjectInputFilter existing = ObjectInputFilter.Config.getSerialFilter();
        if (existing == null) {
            ObjectInputFilter.Config.setSerialFilter(filter);
        } else {
            // When a stream is built, requested is the JVM-wide filter; when a stream later sets
            // its own filter, requested is that filter. Either way this filter is merged in front.
            // Because it never answers ALLOWED, it can veto classes but never admit them.
            ObjectInputFilter.Config.setSerialFilterFactory((current, requested) ->
                ObjectInputFilter.merge(filter, requested != null ? requested : current));
        }
        // Set only after the JVM accepted the filter; if a Config call throws, installed stays
        // null.
        installed = filter;
        logger.infof("Class reject list filter installed with %d built-in and %d user pattern(s)",
            BUILT_IN_REJECT_LIST.size(), context.getUserClassMatchers().size());
    }

    /**
     * @return the installed filter
     * @throws IllegalStateException if none was installed
     */
    public static synchronized CompositeClassRejectListFilter get() {
        if (installed == null) {
            throw new IllegalStateException("CompositeClassRejectListFilter has not been initialized");
        }
        return installed;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Reads the user's reject list file: one pattern a line; blank lines and lines starting with
     * '#' are skipped. A missing or unreadable file gives an empty list.
     */
    public static List<String> readUserRejectList(Logger logger, Path path) {
        List<String> patterns = new ArrayList<>();
        // A missing file or a directory gives no user patterns and is logged at debug level only.
        if (path == null || !Files.isRegularFile(path)) {
            logger.debugf("No user class reject list at %s", path);
            return patterns;
        }
        try {
            // A file that is not valid UTF-8 fails as a whole, because readAllLines throws before
            // returning any line.
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String pattern = line.trim();
                if (!pattern.isEmpty() && !pattern.startsWith("#")) {
                    patterns.add(pattern);
                    logger.tracef("User class reject pattern: %s", pattern);
                }
            }
        } catch (IOException e) {
            // The failure is logged, and the filter still installs with only the built-in
            // patterns.
            logger.warnf("Unable to read the user class reject list %s: %s", path, e.getMessage());
        }
        return patterns;
    }

    @Override
    public Status checkInput(FilterInfo filterInfo) {
        Class<?> serialClass = filterInfo.serialClass();
        // The class is null for checks of array length, depth, references or stream size; those
        // limits are left to other filters.
        if (serialClass == null) {
            return Status.UNDECIDED;
        }
        // Arrays are judged by their innermost component, so a two-dimensional array of a rejected
        // class is rejected too. Primitive arrays end at a primitive type, which matches no
        // pattern.
        while (serialClass.isArray()) {
            serialClass = serialClass.getComponentType();
        }
        String className = serialClass.getName();
        Logger logger = context.getLogger();
        // The built-in list is checked first, so its pattern is the one reported when both lists
        // match.
        String pattern = BUILT_IN_REJECT_LIST.findMatch(className);
        if (pattern == null) {
            // Fetched on every check, so a context that replaces its matchers takes effect on the
            // next class read. Null means no user patterns.
            ClassMatchers user = context.getUserClassMatchers();
            pattern = user == null ? null : user.findMatch(className);
        }
        if (pattern != null) {
            logger.warnf("Deserialization of %s rejected (reject list pattern '%s')", className, pattern);
            return Status.REJECTED;
        }
        // Checked first so the varargs array is not built for every class read while trace is off.
        if (logger.isTraceEnabled()) {
            logger.tracef("Deserialization of %s not on the reject list", className);
        }
        // Unmatched classes stay UNDECIDED, never ALLOWED, so merged filters or other JVM settings
        // decide them.
        return Status.UNDECIDED;
    }
}
