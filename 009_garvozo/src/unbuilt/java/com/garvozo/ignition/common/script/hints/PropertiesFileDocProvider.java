/*
 * Supplies script-function documentation by looking up strings in the shared BundleUtil resource
 * bundles. Each key joins the method's ScriptFunction docBundlePrefix, the method name and a
 * suffix: ".desc" for the description, ".param.<name>" for each parameter and ".returns" for the
 * return value. Parameter names come from a KeywordArgs annotation on the method when present,
 * otherwise from the ScriptArg annotation on each parameter.
 */
package com.garvozo.ignition.common.script.hints;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Looks in a Properties file on the classpath for doco rather than from annotations that live
 * in the code.
 */
public class PropertiesFileDocProvider implements ScriptFunctionDocProvider {
    private final Logger log = Logger.getLogger(getClass().getSimpleName());

    public static final String RIGHTWARDS_ARROW = "\u2192";

    @Override
    public String getMethodDescription(String path, Method m) {
        return getDescriptionDocs(path, m);
    }

    @Override
    public Map<String, String> getParameterDescriptions(String path, Method m) {
        return getParameterDocs(path, m);
    }

    @Override
    public String getReturnValueDescription(String path, Method m) {
        return getReturnDocs(path, m);
    }

    protected String getDescriptionDocs(String path, Method m) {
        // For SystemUtilities.beep this resolves SystemUtilities.beep.desc; overloads share one
        // name and therefore one description.
        return BundleUtil.get().getStringLenient(String.format("%s.%s.desc", getBundlePrefix(m), m.getName()));
    }

    protected Map<String, String> getParameterDocs(String path, Method m) {
        if (m.isAnnotationPresent(KeywordArgs.class)) {
            return parameterDocsFromKeywordArgs(path, m);
        } else {
            return parameterDocsFromScriptArgs(path, m);
        }
    }

    protected Map<String, String> parameterDocsFromKeywordArgs(String path, Method m) {
        Map<String, String> parameterDocs = new LinkedHashMap<>();
        KeywordArgs keywordArgs = m.getAnnotation(KeywordArgs.class);
        String[] names = keywordArgs.names();
        Class<?>[] types = keywordArgs.types();
        // Mismatched arrays log a warning and yield an empty map rather than pairing names with
        // the wrong types.
        if (names.length != types.length) {
            log.warn("KeywordArgs names parameter length does not match types parameter length.");
            return parameterDocs;
        }
        String bundlePrefix = getBundlePrefix(m);
        for (int i = 0; i < names.length; i++) {
            String parameterName = names[i];
            String parameterDesc = BundleUtil.get().getStringLenient(String.format("%s.%s.param.%s", bundlePrefix, m.getName(), parameterName));
            // Keys pair the type's simple name with the parameter name, and the LinkedHashMap
            // keeps declaration order for display.
            parameterDocs.put(String.format("%s %s", types[i].getSimpleName(), parameterName), parameterDesc);
        }
        return parameterDocs;
    }

    protected Map<String, String> parameterDocsFromScriptArgs(String path, Method m) {
        Annotation[][] parameterAnnotations = m.getParameterAnnotations();
        Class<?>[] parameterTypes = m.getParameterTypes();
        int parameterCount = parameterTypes.length;
        Map<String, String> parameterDocs = new LinkedHashMap<>();
        String bundlePrefix = getBundlePrefix(m);
        for (int i = 0; i < parameterCount; i++) {
            Annotation[] annotations = parameterAnnotations[i];
            ScriptArg pAnnotation = findAnnotation(annotations, ScriptArg.class);
            if (pAnnotation != null) {
                String parameterName = pAnnotation.value();
                String parameterDesc = BundleUtil.get().getStringLenient(String.format("%s.%s.param.%s", bundlePrefix, m.getName(), parameterName));
                // For playSoundClip's volume this stores key "double volume" with the text found
                // at SystemUtilities.playSoundClip.param.volume.
                parameterDocs.put(String.format("%s %s", parameterTypes[i].getSimpleName(), parameterName), parameterDesc);
            } else {
                // Unannotated parameters are keyed by the bare type name, so two such parameters
                // of the same type share one entry, the later overwriting the earlier.
                parameterDocs.put(parameterTypes[i].getSimpleName(), "No description provided.");
            }
        }
        return parameterDocs;
    }

    protected String getReturnDocs(String path, Method m) {
        // Unlike the description and parameter lookups this uses getString, and a null result
        // falls back to the fixed text.
        String s = BundleUtil.get().getString(String.format("%s.%s.returns", getBundlePrefix(m), m.getName()));
        if (s == null)
            s = "No return value.";
        return s;
    }

    /**
     * Returns the first annotation whose type is exactly clazz, or null; the unchecked cast
     * matches that annotationType check.
     */
    private static <T extends Annotation> T findAnnotation(Annotation[] annotations, Class<T> clazz) {
        for (Annotation a : annotations)
            if (a.annotationType() == clazz)
                return (T) a;

        return null;
    }

    private static String getBundlePrefix(Method m) {
        // Methods without ScriptFunction, such as the NoHint overloads, get an empty prefix.
        ScriptFunction funcAnnotation = findAnnotation(m.getAnnotations(), ScriptFunction.class);
        if (funcAnnotation != null)
            return funcAnnotation.docBundlePrefix();

        return "";
    }

}
