package com.garvozo.ignition.common.script.hints;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/**
 * Interface to define a doc provider which can be used with {@link ScriptFunctionHintBuilder}.
 */
public interface ScriptFunctionDocProvider {

    /**
     * Get description of the method.
     *
     * @param path path to the method (eg, system.db.runQuery)
     * @param m the method
     * @return the methods description
     */
    String getMethodDescription(String path, Method m);

    /**
     * Get descriptions of the parameters of the method.
     *
     * @param path path to the method (eg, system.db.runQuery)
     * @param m the method
     * @return the parameter descriptions.
     */
    Map<String, String> getParameterDescriptions(String path, Method m);

    /**
     * Get description of the return value of the method.
     *
     * @param path path to the method (eg, system.db.runQuery)
     * @param m the method
     * @return the description of the return value of the method
     */
    String getReturnValueDescription(String path, Method m);

    /**
     * A {@link ScriptFunctionDocProvider} that returns empty strings and maps.
     */
    ScriptFunctionDocProvider NO_DOC_PROVIDER = new ScriptFunctionDocProvider() {
        // This provider is used where no documentation is wanted; it never returns null, so
        // callers need no null checks.
        @Override
        public String getReturnValueDescription(String path, Method m) {
            return "";
        }

        @Override
        public Map<String, String> getParameterDescriptions(String path, Method m) {
            return Collections.emptyMap();
        }

        @Override
        public String getMethodDescription(String path, Method m) {
            return "";
        }
    };
}
