// Stand-in for the engine's Java method callable from JavaScript.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.frame.internal.convert.JavaValue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A public method of a Java object that a page can call, with the arguments it can take.
 */
final class JsAccessibleMethod {

    private final Method method;

    JsAccessibleMethod(Method method) {
        this.method = method;
    }

    String name() {
        return method.getName();
    }

    /**
     * @return whether the page's arguments convert to the method's parameters
     */
    boolean canAccept(List<JavaValue> params) {
        Class<?>[] types = method.getParameterTypes();
        if (types.length != params.size()) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (!params.get(i).isConvertibleTo(types[i])) {
                return false;
            }
        }
        return true;
    }

    Object invoke(Object target, List<JavaValue> params) throws ReflectiveOperationException {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = params.get(i).toObject(types[i]);
        }
        return method.invoke(target, args);
    }

    @Override
    public String toString() {
        return method.getName() + Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName)
            .collect(Collectors.joining(", ", "(", ")"));
    }
}
