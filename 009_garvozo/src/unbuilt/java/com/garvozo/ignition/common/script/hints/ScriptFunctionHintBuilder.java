/*
 * Turns a reflected scripting method into a hint value with final fields holding autocomplete
 * text, a display signature and documentation. The autocomplete text and signature are derived
 * here from the method name, its ScriptArg or KeywordArgs annotations and its return type, while
 * the three documentation strings come from the supplied ScriptFunctionDocProvider. For path
 * system.util and playSoundClip(String, double, boolean) with ScriptArg names, the hint reads
 * system.util.playSoundClip and playSoundClip(wavFile, volume, wait) → void.
 */
package com.garvozo.ignition.common.script.hints;

import com.garvozo.ignition.common.script.builtin.KeywordArgs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Builder for creating {@link ScriptFunctionHint} implementations.
 */
public class ScriptFunctionHintBuilder {

    /**
     * Unicode right arrow (U+2192) placed between the parameter list and the return type name.
     */
    public static final String RIGHTWARDS_ARROW = "\u2192";

    /**
     * Plain holder whose fields are set once in the constructor; the parameter map is stored as
     * passed, and Serializable comes from ScriptFunctionHint.
     */
    private static class Hint implements ScriptFunctionHint {
        final String autocompleteText;
        final String methodSignature;
        final String methodDescription;
        final Map<String, String> parameterDescriptions;
        final String returnValueDescription;

        public Hint(String autocompleteText, String methodSignature,
                    String methodDescription, Map<String, String> parameterDescriptions,
                    String returnValueDescription) {
            this.autocompleteText = autocompleteText;
            this.methodSignature = methodSignature;
            this.methodDescription = methodDescription;
            this.parameterDescriptions = parameterDescriptions;
            this.returnValueDescription = returnValueDescription;
        }

        @Override
        public String getAutocompleteText() {
            return autocompleteText;
        }

        @Override
        public String getMethodSignature() {
            return methodSignature;
        }

        @Override
        public String getMethodDescription() {
            return methodDescription;
        }

        @Override
        public Map<String, String> getParameterDescriptions() {
            return parameterDescriptions;
        }

        @Override
        public String getReturnValueDescription() {
            return returnValueDescription;
        }


        /**
         * The autocomplete text doubles as the string form, e.g. system.util.beep.
         */
        public String toString() {
            return autocompleteText;
        }
    }


    /**
     * Builds a new {@link ScriptFunctionHint} for the specified path and method. Using the specified {@link ScriptFunctionDocProvider} to
     * retrieve the documentation.
     *
     * @param path the path to the package that the method belongs to (ex. system.db)
     * @param m the method
     * @param docProvider the documentation provider
     * @return a new hint for the specified path, method and doc provider.
     */
    public static ScriptFunctionHint build(String path, Method m, ScriptFunctionDocProvider docProvider) {
        // The signature parts come from reflection alone; the provider is asked for description,
        // parameters and return value in that order, and NO_DOC_PROVIDER yields empty strings and
        // an empty map.
        return new Hint(getAutocompleteText(path, m), getMethodSignature(path, m),
                docProvider.getMethodDescription(path, m),
                docProvider.getParameterDescriptions(path, m),
                docProvider.getReturnValueDescription(path, m));
    }

    private static String getAutocompleteText(String path, Method m) {
        // Joins path and method name: system.util plus jsonEncode gives system.util.jsonEncode.
        return String.format("%s.%s", path, m.getName());
    }

    private static String getMethodSignature(String path, Method m) {
        // KeywordArgs methods get a collapsed "(...)" list because their parameter names are
        // listed in the annotation, not on the Java parameters.
        if (m.isAnnotationPresent(KeywordArgs.class)) {
            return getMethodSignatureForKeywordArgs(path, m);
        } else {
            return getMethodSignatureForNormalArgs(path, m);
        }
    }

    private static String getMethodSignatureForKeywordArgs(String path, Method m) {
        StringBuilder methodSignature = new StringBuilder();
        String methodName = getAutocompleteText(path, m);
        // Keeps the text after the last dot, which is the method name since Java method names
        // contain no dots: system.util.jsonDecode becomes jsonDecode.
        methodName = methodName.substring(methodName.lastIndexOf('.') + 1);
        methodSignature.append(methodName);
        methodSignature.append("(...)");
        methodSignature.append(" ").append(RIGHTWARDS_ARROW).append(" ");
        methodSignature.append(m.getReturnType().getSimpleName());
        return methodSignature.toString();
    }

    private static String getMethodSignatureForNormalArgs(String path, Method m) {
        Annotation[][] parameterAnnotations = m.getParameterAnnotations();
        Class<?>[] parameterTypes = m.getParameterTypes();
        int parameterCount = parameterTypes.length;
        StringBuilder methodSignature = new StringBuilder();
        String methodName = getAutocompleteText(path, m);
        methodName = methodName.substring(methodName.lastIndexOf('.') + 1);
        methodSignature.append(methodName);
        methodSignature.append("(");
        for (int i = 0; i < parameterCount; i++) {
            Annotation[] annotations = parameterAnnotations[i];
            ScriptArg pAnnotation = findAnnotation(annotations, ScriptArg.class);
            if (pAnnotation != null) {
                String parameterName = pAnnotation.value();
                methodSignature.append(parameterName);
            } else {
                // Parameters without ScriptArg show their type's simple name, so the one-argument
                // getSessionInfo renders as getSessionInfo(String) → PyDataSet.
                methodSignature.append(parameterTypes[i].getSimpleName());
            }
            methodSignature.append(", ");
        }
        // Removes the trailing ", " left by the loop; with zero parameters nothing was appended,
        // so beep yields beep() → void.
        if (parameterCount > 0)
            methodSignature.setLength(methodSignature.length() - 2);
        methodSignature.append(")");
        methodSignature.append(" ").append(RIGHTWARDS_ARROW).append(" ");
        methodSignature.append(m.getReturnType().getSimpleName());
        return methodSignature.toString();
    }

    /**
     * Same exact-type, first-match lookup as in the doc provider, returning null when absent.
     */
    private static <T extends Annotation> T findAnnotation(Annotation[] annotations, Class<T> clazz) {
        for (Annotation a : annotations)
            if (a.annotationType() == clazz)
                return (T) a;

        return null;
    }
}
