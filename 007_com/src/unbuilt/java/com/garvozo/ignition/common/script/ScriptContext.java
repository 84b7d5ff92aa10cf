package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class accessing values from a thread-local store describing the context scripts are run in
 */
public class ScriptContext {

    /**
     * The name of the default data source
     */
    public static final String KEY_DEFAULT_DATASOURCE = "datasource";

    /**
     * The name of the default tag provider
     */
    public static final String KEY_DEFAULT_TAGPROVIDER = "tagprovider";

    /**
     * The root used when resolving relative tag paths.
     */
    public static final String KEY_PARENT_PATH = "parentpath";

    /**
     * A secondary parent path key.
     */
    public static final String KEY_PARENT_PATH2 = "parentpath2";

    /**
     * Used to track which project a script is being executed from
     */
    public static final String KEY_DEFAULT_PROJECT = "project";

    /**
     * When provided, used as a description of the code being run.
     */
    public static final String KEY_DESCRIPTION = "description";

    // The context values of the current thread
    private static final ThreadLocal<Map<String, Object>> threadLocal = ThreadLocal.withInitial(HashMap::new);

    // Whether a value has been set on the current thread since the last clear
    private static final ThreadLocal<Boolean> contextSet = ThreadLocal.withInitial(() -> false);

    public static Object get(String key) {
        // Returns null for a key never set on this thread.
        return threadLocal.get().get(key);
    }

    public static void set(String key, Object value) {
        threadLocal.get().put(key, value);
        // Any set marks the context as set, even when the value is null.
        contextSet.set(true);
    }

    public static void clear() {
        // Removing both values resets the thread: the next get starts with a fresh empty map and
        // isSet returns false. Pooled threads rely on this.
        threadLocal.remove();
        contextSet.remove();
    }

    /**
     * Tests whether any context value has been set on this thread
     *
     * @return true if set before
     */
    public static boolean isSet() {
        return contextSet.get();
    }

    public static String defaultTagProvider() {
        // Values stored under this key must be Strings; any other type fails the cast here.
        return (String) get(KEY_DEFAULT_TAGPROVIDER);
    }

    public static void setDefaultTagProvider(String value) {
        set(KEY_DEFAULT_TAGPROVIDER, value);
    }

    public static String defaultDatasource() {
        return (String) get(KEY_DEFAULT_DATASOURCE);
    }

    public static void setDefaultDatasource(String value) {
        set(KEY_DEFAULT_DATASOURCE, value);
    }

    public static TagPath relativeTagPathRoot() {
        return (TagPath) get(KEY_PARENT_PATH);
    }

    public static String description() {
        return (String) get(KEY_DESCRIPTION);
    }

    public static void setDescription(String desc) {
        set(KEY_DESCRIPTION, desc);
    }

    public static void setRelativeTagPathRoot(TagPath path) {
        set(KEY_PARENT_PATH, path);
    }

    public static void setDefaultProject(String project) {
        set(KEY_DEFAULT_PROJECT, project);
    }

    public static String defaultProject() {
        return (String) get(KEY_DEFAULT_PROJECT);
    }

    /**
     * All state is static and per thread, so instances carry nothing.
     */
    public ScriptContext() {

    }

}
