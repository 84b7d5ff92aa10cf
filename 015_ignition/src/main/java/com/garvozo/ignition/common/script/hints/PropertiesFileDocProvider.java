/*
 * Builds code-completion descriptors for reflected Jython library methods and fields from strings
 * in a resource bundle. getMethodDescriptor and getFieldDescriptor first apply the ignore rules
 * and return null for hidden members. Otherwise they gather the description, parameters,
 * exceptions, deprecation and a lazily computed type. Every text value comes from b10n, which
 * builds a key from the member's JythonElement prefix and its name and looks it up through
 * BundleUtil.get(). The protected hooks let subclasses change single lookups without rewriting the
 * assembly.
 */
package com.garvozo.ignition.common.script.hints;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.typing.CompletionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.PyException;
import org.python.core.PyIgnoreMethodTag;

/**
 * "Default" implementation of a documentation provider.
 * Provides all documented descriptors for a member of a library, loaded from a property bundle.
 * <p>
 * Utilizes {@link com.garvozo.ignition.common.BundleUtil#get()} to resolve
 * the messages.
 * <p>
 * The documentation bundle prefixes come from {@link JythonElement} on the methods/fields being documented.
 * The syntax for each documentation property is shown below:
 * <pre>
 * # Base member description. For a constant field, its value is appended after the description
 * <code>%s.%s.desc</code>
 * <p>
 * # Parameter for a function
 * <code>%s.%s.param.%s</code>
 * <p>
 * # Default value for a parameter
 * <code>%s.%s.param.%s.default</code>
 * <p>
 * # Parameter optionality
 * <code>%s.%s.param.%s.optional</code>
 * <p>
 * # Parameter type
 * <code>%s.%s.param.%s.type</code>
 * <p>
 * # Description of the return value of a function
 * <code>%s.%s.returns</code>
 * <p>
 * # Deprecation warning
 * <code>%s.%s.deprecated</code>
 * <p>
 * # Deprecation replacement message
 * <code>%s.%s.replacement</code>
 * <p>
 * # Throws information
 * <code>%s.%s.throws.%s</code>
 * <p>
 * # Type of a field
 * <code>%s.%s.type</code>
 * </pre>
 * <p>
 * To use this provider, put the string entries into a bundle resolvable by {@link BundleUtil}, then annotate
 * the library members with {@link JythonElement}.
 *
 */
public class PropertiesFileDocProvider implements ScriptFunctionDocProvider {
    /**
     * Used only to warn when KeywordArgs names and types cannot be paired.
     */
    private static final LoggerEx log = LoggerEx.newBuilder().build(PropertiesFileDocProvider.class);
    /**
     * Fully qualified class names removed from every throws list; they are compared as strings
     * against both reflected exception types and JythonThrows entries, and subclasses can swap the
     * set via getIgnoredExceptions.
     */
    protected static final Set<String> IGNORED_EXCEPTIONS = Set.of(
        PyIgnoreMethodTag.class.getName(),
        PyException.class.getName(),
        Exception.class.getName(),
        Throwable.class.getName(),
        Error.class.getName()
    );

    /**
     * The return type is passed as a lambda, so its bundle lookups run only when a consumer asks
     * for the type.
     */
    @Override
    public CompletionDescriptor.@Nullable Method getMethodDescriptor(String path, Method method) {
        if (shouldBeIgnored(path, method)) return null;
        return new CompletionDescriptor.Method(
            method.getName(),
            path,
            getMethodDescription(method),
            CompletionDescriptor.Kind.INSTANCE_MEMBER,
            getParameters(method),
            getAnnotations(method),
            getExceptions(method),
            getDeprecation(getBundlePrefix(method), method.getName()),
            () -> getReturnType(method)
        );
    }

    /**
     * A method on a SystemLibrary class is hidden at any path other than its mountPath: with
     * mountPath "system.tag", a request at "system.foo" is ignored. Classes without the annotation
     * are filtered only by the "system.system" path and NoHint.
     */
    private static boolean shouldBeIgnored(String path, Method method) {
        // Ignore all methods from system libs that are NOT the libs documented one
        boolean isLegacyPath = false;
        SystemLibrary annotation = method.getDeclaringClass().getAnnotation(SystemLibrary.class);
        if (annotation != null) {
            String prefix = annotation.mountPath();
            isLegacyPath = !prefix.equals(path);
        }
        return "system.system".equals(path) || isLegacyPath || method.isAnnotationPresent(NoHint.class);
    }

    /**
     * With prefix "sys" and method "foo" the key is "sys.foo.desc"; an unannotated method gets an
     * empty prefix, giving ".foo.desc".
     */
    protected String getMethodDescription(Method m) {
        return b10n("%s.%s.desc", this.getBundlePrefix(m), m.getName());
    }

    /**
     * KeywordArgs takes precedence, so ScriptArg annotations on such a method's Java parameters
     * are not read.
     */
    protected List<CompletionDescriptor.Parameter> getParameters(Method method) {
        if (method.isAnnotationPresent(KeywordArgs.class)) {
            return parametersFromKeywordArgs(method);
        } else {
            return parametersFromScriptArgs(method);
        }
    }

    /**
     * The "*" marker separates positional names from keyword-only ones and is removed so the names
     * line up with types. For names {"a","*","b"} and types {int,String}, the marker index is 1,
     * names become {"a","b"}, and "b" is marked keyword-only. A length mismatch logs a warning and
     * yields no parameters at all.
     */
    protected List<CompletionDescriptor.Parameter> parametersFromKeywordArgs(Method method) {
        KeywordArgs keywordArgs = method.getAnnotation(KeywordArgs.class);
        String[] rawNames = keywordArgs.names();
        int kwargOnlyIndex = ArrayUtils.indexOf(rawNames, "*");
        String[] names;
        if (kwargOnlyIndex >= 0) {
            names = ArrayUtils.remove(rawNames, kwargOnlyIndex);
        } else {
            names = rawNames;
        }
        Class<?>[] types = keywordArgs.types();
        if (names.length != types.length) {
            log.warnf("KeywordArgs names parameter length does not match types parameter length for '%s'", method.getName());
            return Collections.emptyList();
        }

        List<CompletionDescriptor.Parameter> parameters = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            String parameterName = names[i];
            // Optionality is passed as null because KeywordArgs declares none, leaving only the
            // bundle's optional entry to set it.
            CompletionDescriptor.Parameter parameter = buildParameter(method, parameterName, types[i], null);
            // After removal, the name that followed "*" sits at the marker's old index, so every
            // position from kwargOnlyIndex on is keyword-only.
            if (kwargOnlyIndex >= 0 && i >= kwargOnlyIndex) {
                parameter = parameter.toBuilder().keywordOnly(true).build();
            }
            parameters.add(parameter);
        }
        return parameters;
    }

    /**
     * Parameters without ScriptArg get their reflected Java name and a fixed placeholder
     * description, with no bundle lookups.
     */
    protected List<CompletionDescriptor.Parameter> parametersFromScriptArgs(Method method) {
        List<CompletionDescriptor.Parameter> parameters = new ArrayList<>();

        for (Parameter parameter : method.getParameters()) {
            Class<?> parameterType = parameter.getType();
            ScriptArg pAnnotation = parameter.getAnnotation(ScriptArg.class);
            if (pAnnotation != null) {
                String parameterName = pAnnotation.value();
                CompletionDescriptor.Parameter param = buildParameter(method, parameterName, parameterType, pAnnotation.optional());
                parameters.add(param);
            } else {
                parameters.add(
                    new CompletionDescriptor.Parameter.Builder(parameter.getName(), method.getName())
                        .description("No description provided.")
                        .type(() -> TypeDescriptor.of(parameterType))
                        .build()
                );
            }
        }
        return parameters;
    }

    /**
     * Assembles one parameter from bundle keys under "prefix.method.param.name", falling back to a
     * shared common-param description. Each optional entry overrides the reflected value only when
     * its key exists.
     */
    protected CompletionDescriptor.Parameter buildParameter(Method method, String parameterName, Class<?> declaredType, Boolean declaredOptional) {
        String bundlePrefix = getBundlePrefix(method);
        CompletionDescriptor.Parameter.Builder paramBuilder = new CompletionDescriptor.Parameter.Builder(parameterName, method.getName());
        // First try and get parameter info from the global context of the function (e.g: parameter: _helpText)
        String parameterDesc = b10n("%s.%s.param.%s", bundlePrefix, method.getName(), parameterName);
        // A parameter description missing from both keys is left null.
        if (parameterDesc == null) {
            // Try and get the common bundle prefix that an argument may have (e.g: common-prameter: _helpText)
            parameterDesc = b10n("%s.common-param.%s", bundlePrefix, parameterName);
        }
        paramBuilder.description(parameterDesc);

        String parameterDefault = b10n("%s.%s.param.%s.default", bundlePrefix, method.getName(), parameterName);
        if (parameterDefault != null) {
            paramBuilder.defaultValue(parameterDefault);
        }

        // Check if we have any comment in the bundle to say the parameter is optional, otherwise used the declared optionality.
        if (declaredOptional != null) {
            // Applied before the bundle lookup so a bundle entry can overwrite the declared value.
            paramBuilder.optional(declaredOptional);
        }
        String parameterOptional = b10n("%s.%s.param.%s.optional", bundlePrefix, method.getName(), parameterName);
        if (parameterOptional != null) {
            // Any text other than "true" (ignoring case) makes the parameter required, e.g. "yes"
            // gives false.
            paramBuilder.optional(Boolean.parseBoolean(parameterOptional));
        }
        // Yields keys such as "sys.foo.param.x.deprecated", reusing the member deprecation lookup
        // with a longer name.
        paramBuilder.deprecation(getDeprecation(bundlePrefix, method.getName() + ".param." + parameterName));
        String typeOverride = b10n("%s.%s.param.%s.type", bundlePrefix, method.getName(), parameterName);
        if (typeOverride != null) {
            // The override is an explicit type name string, so the Java type is not consulted.
            paramBuilder.type(TypeDescriptor.deferred(new TypeDescriptor.Builder(typeOverride).build()));
        } else {
            paramBuilder.type(() -> TypeDescriptor.of(declaredType));
        }
        return paramBuilder.build();
    }

    /**
     * A "returns.type" entry replaces the whole descriptor, so the "returns" description is
     * attached only in the reflected-type branch.
     */
    protected TypeDescriptor getReturnType(Method method) {
        String returnTypeOverride = b10n("%s.%s.returns.type", getBundlePrefix(method), method.getName());
        if (returnTypeOverride != null) {
            return new TypeDescriptor.Builder(returnTypeOverride).build();
        } else {
            return TypeDescriptor.of(method.getReturnType()).toBuilder().setDescription(getReturnDocs(method)).build();
        }
    }

    protected String getReturnDocs(Method method) {
        return b10n("%s.%s.returns", getBundlePrefix(method), method.getName());
    }

    /**
     * Hook for subclasses; this provider reports no annotations.
     */
    protected List<String> getAnnotations(Method method) {
        return Collections.emptyList();
    }

    /**
     * Merges the method's declared throws clause with JythonThrows value names, then drops
     * globally ignored names and this method's ignored list. A name present in both sources
     * appears twice; a method without JythonThrows uses only its throws clause.
     */
    protected List<CompletionDescriptor.Method.ThrowsDetail> getExceptions(Method method) {
        JythonThrows jythonThrows = method.getAnnotation(JythonThrows.class);
        String[] ignored = Optional
            .ofNullable(jythonThrows)
            .map(JythonThrows::ignored)
            .orElse(new String[0]);

        String[] declared = Optional
            .ofNullable(jythonThrows)
            .map(JythonThrows::value)
            .orElse(new String[0]);

        var declaredExceptions = Arrays.stream(method.getExceptionTypes())
            .filter(clazz -> clazz != PyIgnoreMethodTag.class)
            .map(Class::getName);

        return Stream.concat(declaredExceptions, Arrays.stream(declared))
            .filter(exception -> {
                return !getIgnoredExceptions().contains(exception) && !ArrayUtils.contains(ignored, exception);
            })
            .map(exception -> new CompletionDescriptor.Method.ThrowsDetail(exception, this.getExceptionDescription(method, exception)))
            .toList();
    }

    /**
     * Override point for the global ignore set used by getExceptions.
     */
    protected Set<String> getIgnoredExceptions() {
        return IGNORED_EXCEPTIONS;
    }

    /**
     * The exception part of the key is the full class name, e.g.
     * "sys.foo.throws.java.io.IOException".
     */
    protected String getExceptionDescription(Method method, String exceptionName) {
        return b10n("%s.%s.throws.%s", this.getBundlePrefix(method), method.getName(), exceptionName);
    }

    @Override
    public CompletionDescriptor.Attribute getFieldDescriptor(String path, Field field) {
        // Fields use their own ignore rule, which has no SystemLibrary mount check.
        if (shouldBeIgnored(path, field)) return null;
        return new CompletionDescriptor.Attribute(
            field.getName(),
            path,
            getFieldDescription(field),
            CompletionDescriptor.Kind.INSTANCE_MEMBER,
            getDeprecation(getBundlePrefix(field), field.getName()),
            () -> getFieldType(field)
        );
    }

    protected boolean shouldBeIgnored(String path, Field field) {
        return "system.system".equals(path) || field.isAnnotationPresent(NoHint.class);
    }

    /**
     * For a constant with description "Max size" and value 10, the result is the description, two
     * HTML line breaks, then the localized value label with the value; either part alone is
     * returned when the other is null.
     */
    protected String getFieldDescription(Field f) {
        String description = b10n("%s.%s.desc", this.getBundlePrefix(f), f.getName());
        String value = this.getFieldValue(f);
        if (value != null) {
            if (description != null) {
                return description + "<br><br>" + value;
            } else {
                return value;
            }
        }
        return description;
    }

    /**
     * Only static final fields whose type passes TypeUtilities.isPrimitive or is String are shown;
     * f.get(null) needs no instance because the field is static.
     */
    protected String getFieldValue(Field f) {
        int modifiers = f.getModifiers();
        //@formatter:off
        if (     Modifier.isStatic(modifiers)
            &&   Modifier.isFinal(modifiers)
            &&  (TypeUtilities.isPrimitive(f.getType()) || f.getType() == String.class)
            ) {
            try {
                Object value = f.get(null);
                if (f.getType() == String.class) {
                    // Strings are wrapped in quotes so an empty or spaced value stays visible in
                    // the rendered text.
                    value = "\"" + value + "\"";
                }
                return BundleUtil.i18n("words.value") + ": <tt>" + value + "</tt>";
            } catch (IllegalAccessException e) {
                // An inaccessible field simply has no value shown, leaving the description alone.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A "type" bundle entry replaces the reflected field type with the named type.
     */
    protected @NonNull TypeDescriptor getFieldType(Field field) {
        String bundlePrefix = getBundlePrefix(field);
        String typeOverride = b10n("%s.%s.type", bundlePrefix, field.getName());
        if (typeOverride != null) {
            return new TypeDescriptor.Builder(typeOverride).build();
        } else {
            return TypeDescriptor.of(field.getType());
        }
    }

    /**
     * Elements without JythonElement get an empty prefix, the same as the annotation's default.
     */
    protected @NonNull String getBundlePrefix(AnnotatedElement element) {
        JythonElement propAnnotation = element.getAnnotation(JythonElement.class);
        if (propAnnotation != null) {
            return propAnnotation.docBundlePrefix();
        }
        return "";
    }

    /**
     * Formats the key from the arguments and looks it up; every caller treats a null result as an
     * absent entry.
     */
    protected String b10n(String format, String... args) {
        String translationKey = format.formatted((Object[]) args);
        return BundleUtil.get().getString(translationKey);
    }

    /**
     * A deprecation is created only when the "deprecated" key exists; its replacement text may
     * still be null.
     */
    protected CompletionDescriptor.Deprecation getDeprecation(String bundlePrefix, String name) {
        String deprecated = b10n("%s.%s.deprecated", bundlePrefix, name);
        if (deprecated != null) {
            return new CompletionDescriptor.Deprecation(deprecated, b10n("%s.%s.replacement", bundlePrefix, name));
        } else {
            return null;
        }
    }
}
