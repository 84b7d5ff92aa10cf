package com.teamdev.jxbrowser.js.internal;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList.toImmutableList;
import static com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.teamdev.jxbrowser.frame.internal.rpc.MemberAccessError.AMBIGUOUS_MEMBERS;
import static com.teamdev.jxbrowser.frame.internal.rpc.MemberAccessError.MEMBER_INACCESSIBLE;
import static com.teamdev.jxbrowser.frame.internal.rpc.MemberAccessError.MEMBER_NOT_FOUND;
import static com.teamdev.jxbrowser.frame.internal.rpc.MemberType.FIELD;
import static com.teamdev.jxbrowser.frame.internal.rpc.MemberType.METHOD;
import static com.teamdev.jxbrowser.frame.internal.rpc.MemberUpdateError.CONVERSION_ERROR;
import static com.teamdev.jxbrowser.frame.internal.rpc.MemberUpdateError.WRITING_NULL;
import static com.teamdev.jxbrowser.internal.SystemProperties.hasProperty;
import static com.teamdev.jxbrowser.js.internal.JsCallbackResponses.canAccessMemberResponse;
import static com.teamdev.jxbrowser.js.internal.JsCallbackResponses.getObjectTypeResponse;
import static com.teamdev.jxbrowser.js.internal.JsCallbackResponses.invokeMethodErrorResponse;
import static com.teamdev.jxbrowser.js.internal.JsCallbackResponses.invokeMethodResponse;
import static com.teamdev.jxbrowser.js.internal.JsCallbackResponses.readFieldResponse;
import static com.teamdev.jxbrowser.js.internal.JsCallbackResponses.updateFieldResponse;
import static com.teamdev.jxbrowser.js.internal.JsCallbackResponses.updateFieldSuccessResponse;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.STRING_VALUE;
import static com.teamdev.jxbrowser.js.internal.rpc.NumberValue.ValueCase.BIG_INT_VALUE;
import static com.teamdev.jxbrowser.js.internal.rpc.NumberValue.ValueCase.PRIMITIVE_VALUE;
import static java.lang.String.format;
import static java.lang.reflect.Modifier.isPublic;
import static java.lang.reflect.Modifier.isStatic;

import com.teamdev.jxbrowser.frame.internal.convert.JavaValue;
import com.teamdev.jxbrowser.frame.internal.rpc.CanAccessMember;
import com.teamdev.jxbrowser.frame.internal.rpc.GetObjectType;
import com.teamdev.jxbrowser.frame.internal.rpc.InvokeMethod;
import com.teamdev.jxbrowser.frame.internal.rpc.Member;
import com.teamdev.jxbrowser.frame.internal.rpc.ReadField;
import com.teamdev.jxbrowser.frame.internal.rpc.UpdateField;
import com.teamdev.jxbrowser.internal.reflect.Fields;
import com.teamdev.jxbrowser.internal.reflect.Methods;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsAccessibleTypes;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.internal.rpc.NumberValue;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Provides easy access to properties of a {@link JsAccessible} Java object.
 */
public final class JsAccessibleObject {

    private final Object object;

    /**
     * Creates a new instance for the given Java object.
     *
     * @param object a JS-accessible Java object
     */
    JsAccessibleObject(Object object) {
        this.object = checkNotNull(object);
    }

    /**
     * Checks whether a JS property represented by the provided member is available in this object.
     */
    public CanAccessMember.Response canAccessMember(CanAccessMember.Request params) {
        // A JsFunctionCallback is exposed to JS as a callable method.
        if (isFunction()) {
            // Any member name resolves to a method on a callback, so it can be called from JS
            // whatever name is used.
            return canAccessMemberResponse(METHOD);
        }

        Member member = params.getMember();
        if (member.isIndexed()) {
            // Indexed properties are accessible by int index. This type of properties is not supported
            // in Java objects.
            return canAccessMemberResponse(MEMBER_NOT_FOUND);
        }

        String memberName = member.getName();
        Set<Method> methods = Methods.findDeclaredMethods(object.getClass(),
                                                          method -> method.getName()
                                                                          .equals(memberName));
        Optional<Field> field = Fields.findField(object.getClass(), memberName);
        // Only a public field is found by Fields.findField only when the name matches; methods are
        // matched by name alone, so overloads count together.
        if (methods.isEmpty() && field.isEmpty()) {
            return canAccessMemberResponse(MEMBER_NOT_FOUND);
        }

        boolean isAnyMethodAccessible = methods
                .stream()
                .anyMatch(JsAccessibleObject::isAccessibleFromJs);
        boolean isFieldAccessible = field.map(JsAccessibleObject::isAccessibleFromJs)
                                         .orElse(false);
        // A name that is both an accessible field and an accessible method cannot be resolved to
        // one kind, so neither is chosen.
        if (isAnyMethodAccessible && isFieldAccessible) {
            return canAccessMemberResponse(AMBIGUOUS_MEMBERS);
        }

        if (isFieldAccessible) {
            return canAccessMemberResponse(FIELD);
        }

        if (isAnyMethodAccessible) {
            return canAccessMemberResponse(METHOD);
        }

        // The name exists but none of its members passes isAccessibleFromJs.
        return canAccessMemberResponse(MEMBER_INACCESSIBLE);
    }

    /**
     * Calls a method represented by the provided member.
     */
    public InvokeMethod.Response invokeMethod(JsContext jsContext, InvokeMethod.Request params) {
        try {
            // Copied into a mutable list because the request's argument list is read-only.
            List<JsValue> args = new ArrayList<>(params.getArgList());
            if (isFunction()) {
                return invokeMethodResponse(JsValue.from(jsContext, invokeAsFunction(args)));
            } else if (isSymbolRequest(params)) {
                return invokeMethodResponse(JsValue.from(jsContext, toString(args)));
            } else {
                Object result = invokeMethod(params.getMethodName(), args);
                return invokeMethodResponse(JsValue.from(jsContext, result));
            }
        }
        catch (Exception e) {
            // Every failure, including ambiguous or missing overloads and exceptions thrown by the
            // invoked method, is returned to JS as an error response rather than thrown.
            return invokeMethodErrorResponse(e);
        }
    }

    /**
     * Returns {@code true} if this Java object implements {@link JsFunctionCallback}, {@code false}
     * otherwise.
     */
    boolean isFunction() {
        return object instanceof JsFunctionCallback;
    }

    /**
     * Calls a JS function represented by this object's implementation.
     * <p>
     * The provided arguments are converted into Java objects via {@link JavaValue}.
     *
     * @param args JS-typed function arguments
     */
    @Nullable
    private Object invokeAsFunction(List<JsValue> args) {
        Object[] functionArgs = args.stream()
                                    .map(JavaValue::from)
                                    .map(JavaValue::toObject)
                                    .toArray();
        return ((JsFunctionCallback) object).invoke(functionArgs);
    }

    /**
     * Locates and calls a method by its name and provided arguments.
     * <p>
     * Among the JS-accessible methods with the given name, the one that can accept the
     * converted arguments is selected.
     *
     * @param methodName a method to be called
     * @param args       JS-typed method arguments
     * @throws IllegalStateException if more than one matching method or no matching method found
     */
    @Nullable
    private Object invokeMethod(String methodName, List<JsValue> args)
            throws ReflectiveOperationException {
        List<JavaValue> params = args.stream()
                                     .map(JavaValue::from)
                                     .collect(toImmutableList());
        // Overloads are chosen by whether they accept the converted arguments, not by exact types,
        // so two overloads can both match one call.
        Set<JsAccessibleMethod> methods =
                accessibleMethods().stream()
                                   .filter(method -> method.name().equals(methodName))
                                   .filter(method -> method.canAccept(params))
                                   .collect(toImmutableSet());
        // More than one accepting overload is rejected rather than guessing which to call.
        if (methods.size() > 1) {
            throw ambiguousMethodsException(methods);
        } else if (methods.isEmpty()) {
            throw unsupportedSignatureException(methodName, args);
        }
        // Exactly one method remains at this point.
        JsAccessibleMethod method = methods.iterator().next();
        return method.invoke(object, params);
    }

    /**
     * Updates a field value represented by the provided member.
     */
    public UpdateField.Response updateField(UpdateField.Request params) {
        Member jsField = params.getField();
        if (jsField.isIndexed()) {
            // Indexed properties are accessible by int index. This type of properties is not supported
            // in Java objects.
            return updateFieldResponse(MEMBER_INACCESSIBLE);
        }
        // An inaccessible field and a missing field yield the same MEMBER_INACCESSIBLE response.
        return Fields.findField(object.getClass(), jsField.getName())
                     .filter(JsAccessibleObject::isAccessibleFromJs)
                     .map(field -> setFieldValue(object, field, params.getValue()))
                     .orElse(updateFieldResponse(MEMBER_INACCESSIBLE));
    }

    /**
     * Reads a field value represented by the provided member.
     */
    public ReadField.Response readField(JsContext jsContext, ReadField.Request params) {
        Member jsField = params.getField();
        if (jsField.isIndexed()) {
            // Indexed properties are accessible by int index. This type of properties is not supported
            // in Java objects.
            return readFieldResponse(MEMBER_INACCESSIBLE);
        }
        return Fields.findField(object.getClass(), jsField.getName())
                     .filter(JsAccessibleObject::isAccessibleFromJs)
                     .map(field -> readFieldValue(jsContext, object, field))
                     .orElse(readFieldResponse(MEMBER_INACCESSIBLE));
    }

    /**
     * Returns a type of the underlying Java object.
     */
    public GetObjectType.Response objectType() {
        return getObjectTypeResponse(object.getClass()
                                           .getName());
    }

    /**
     * Returns a JS-accessible Java object.
     */
    public Object object() {
        return object;
    }

    /**
     * Returns {@code true} if this Java object contains any JS-accessible methods or fields.
     */
    boolean isAccessible() {
        // True only if at least one instance member passes isAccessibleFromJs.
        return !accessibleMethods().isEmpty()
                || !accessibleFields().isEmpty();
    }

    /**
     * Returns a set of method wrappers with all the methods in this Java object accessible
     * from JS.
     */
    Set<JsAccessibleMethod> accessibleMethods() {
        return Methods.findDeclaredMethods(object.getClass(), JsAccessibleObject::isAccessibleFromJs)
                      .stream()
                      .map(JsAccessibleMethod::new)
                      .collect(toImmutableSet());
    }

    /**
     * Returns a set of fields in this Java object accessible from JS.
     */
    Set<Field> accessibleFields() {
        return Fields.findFields(object.getClass(), JsAccessibleObject::isAccessibleFromJs);
    }

    /**
     * Updates the {@code field} value of the {@code jsObject}, based on the {@code value} converted
     * from the JS world.
     * <p>
     * Writing {@code null} into a primitive field and values that cannot be assigned to the
     * field type result in an error status.
     *
     * @param jsObject Java object wrapped into JS object
     * @param field    field selected in JS world
     * @param value    value coming from the JS world to be set into the field
     */
    private UpdateField.Response setFieldValue(Object jsObject, Field field, JsValue value) {
        Object fieldValue = JavaValue.from(value.impl()).toObject();
        // A JS null cannot be unboxed into a primitive; field.set would throw
        // IllegalArgumentException, so the cause is reported separately.
        if (fieldValue == null && field.getType().isPrimitive()) {
            return updateFieldResponse(WRITING_NULL);
        }
        try {
            field.set(jsObject, fieldValue);
        } catch (IllegalAccessException e) {
            return updateFieldResponse(MEMBER_INACCESSIBLE);
        } catch (IllegalArgumentException e) {
            return updateFieldResponse(CONVERSION_ERROR);
        }
        return updateFieldSuccessResponse();
    }

    /**
     * Reads the {@code field} value of the {@code jsObject} and converts it into {@link JsValue}.
     */
    private ReadField.Response readFieldValue(JsContext jsContext, Object jsObject, Field field) {
        try {
            return readFieldResponse(JsValue.from(jsContext, field.get(jsObject)));
        } catch (IllegalAccessException e) {
            return readFieldResponse(MEMBER_INACCESSIBLE);
        }
    }

    private Object toString(List<JsValue> args) {
        // Symbol.toPrimitive gets exactly one string hint: "number", "string" or "default".
        checkArgument(args.size() == 1);
        JsValue hint = args.get(0);
        checkArgument(hint.impl().getValueCase() == STRING_VALUE);
        String hintValue = hint.impl().getStringValue();
        if (hintValue.equalsIgnoreCase("number")) {
            // NaN makes numeric coercion of the Java object give NaN, as for a plain JS object.
            return Double.NaN;
        }
        if (hintValue.equalsIgnoreCase("string")) {
            // Mirrors the JS "[object Tag]" form, with the Java class name as tag, e.g. "[object
            // com.example.Foo]".
            return "[object " + object.getClass()
                                            .getName() + "]";
        }
        // The 'default' hint is handled the same way as the 'string' hint.
        if (hintValue.equalsIgnoreCase("default")) {
            return "[object " + object.getClass()
                                            .getName() + "]";
        }
        throw new IllegalArgumentException("Unsupported 'Symbol.toPrimitive' hint: " + hintValue);
    }

    private static IllegalStateException ambiguousMethodsException(
            Set<JsAccessibleMethod> satisfiedMethods) {
        StringBuilder builder = new StringBuilder(
                "Method invocation failed. Several methods with the suitable signature are found.");
        satisfiedMethods.forEach(
                method -> builder.append(format("%n\t%s", method))
        );
        // Throws instead of returning, so the throw at the caller is never reached; the exception
        // still ends up in invokeMethodErrorResponse.
        throw new IllegalStateException(
                builder.toString());
    }

    private static IllegalStateException unsupportedSignatureException(String methodName,
                                                                       List<JsValue> args) {
        StringBuilder builder = new StringBuilder("Unsupported method signature: ");
        builder.append(methodName);
        builder.append("(");
        // Builds a readable signature listing, for each argument, the Java types it could bind to,
        // e.g. "foo(Object|String, Object|Number|Double|double)".
        for (Iterator<JsValue> iterator = args.iterator(); iterator.hasNext(); ) {
            JsValue arg = iterator.next();
            switch (arg.impl().getValueCase()) {
                case NODE_INFO:
                case OBJECT_ID:
                case OBJECT_PROXY_ID:
                    builder.append("Object");
                    break;
                case BOOL_VALUE:
                    builder.append("Object|Boolean|boolean");
                    break;
                case NUMBER_VALUE:
                    NumberValue.ValueCase valueCase = arg.impl().getNumberValue().getValueCase();
                    if (valueCase == PRIMITIVE_VALUE) {
                        builder.append("Object|Number|Double|double");
                    } else if (valueCase == BIG_INT_VALUE) {
                        builder.append("Object|Number|BigInteger");
                    } else {
                        throw new IllegalStateException("Number value is not set: " + arg.impl());
                    }
                    break;
                case STRING_VALUE:
                    builder.append("Object|String");
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported JsValue: " + arg);
            }
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return new IllegalStateException(builder.toString());
    }


    private static <T extends java.lang.reflect.Member & AnnotatedElement> boolean isAccessibleFromJs(
            T member) {
        int memberModifiers = member.getModifiers();
        // Static and non-public members are never exposed, whatever the annotations say.
        if (!isPublic(memberModifiers) || isStatic(memberModifiers)) {
            return false;
        }

        Class<?> declaringClass = member.getDeclaringClass();
        // A public member of a non-public class is still hidden, since reflection on it would
        // fail.
        if (!isPublic(declaringClass.getModifiers())) {
            return false;
        }

        boolean isMemberAccessible = member.isAnnotationPresent(JsAccessible.class);
        boolean isClassAccessible = JsAccessibleTypes.isAccessible(declaringClass)
                || declaringClass.isAnnotationPresent(JsAccessible.class);
        // The system property opens every public instance member of a public class, without
        // needing annotations.
        return isMemberAccessible
                || isClassAccessible
                || hasProperty("jxbrowser.jsaccessible.disabled");
    }

    private static boolean isSymbolRequest(InvokeMethod.Request params) {
        // Matched case-insensitively, so "symbol.toprimitive" also counts.
        return params.getMethodName().equalsIgnoreCase("Symbol.toPrimitive");
    }
}
