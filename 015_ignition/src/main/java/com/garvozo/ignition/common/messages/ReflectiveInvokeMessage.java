package com.garvozo.ignition.common.messages;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A message that names a public method, its parameter types and the argument values, so that the
 * receiving side can run the same call on its own object:
 * {@code new ReflectiveInvokeMessage("_editTags").types(List.class, TagDiff.class).values(paths, edit)}.
 * The values travel with the message, so they must be serializable.
 */
public class ReflectiveInvokeMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String methodName;
    /**
     * The default empty arrays select and call a method with no parameters.
     */
    private Class<?>[] types = new Class<?>[0];
    private Object[] values = new Object[0];

    public ReflectiveInvokeMessage(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Sets the parameter types that select the method.
     */
    public ReflectiveInvokeMessage types(Class<?>... types) {
        // Kept as given. getMethod needs the declared types exactly, e.g. int.class rather than
        // Integer.class, and a supertype does not match.
        this.types = types;
        return this;
    }

    /**
     * Sets the arguments, in the order of the types.
     */
    public ReflectiveInvokeMessage values(Object... values) {
        this.values = values;
        return this;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Calls the named public method on the target with the values.
     *
     * @return what the method returned, or null for a void method
     * @throws NoSuchMethodException if the target has no public method of that name and types
     * @throws Exception             whatever the called method threw, unwrapped
     */
    public Object execute(Object target) throws Exception {
        // Finds public methods only, inherited ones included.
        Method method = target.getClass().getMethod(methodName, types);
        try {
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex) {
                throw ex;
            } else if (cause instanceof Error err) {
                throw err;
            }
            // Reached only when the cause is null or is neither an Exception nor an Error.
            throw e;
        }
    }

    @Override
    public String toString() {
        return "ReflectiveInvokeMessage{" + methodName + Arrays.toString(types) + "}";
    }
}
