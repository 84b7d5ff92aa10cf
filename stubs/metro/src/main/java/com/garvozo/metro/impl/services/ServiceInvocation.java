// Stands in for com.garvozo.metro.impl.services.ServiceInvocation of the gateway network library.
package com.garvozo.metro.impl.services;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A call of a service method: the service, the method name, the argument types and the arguments.
 */
public class ServiceInvocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String serviceId;
    private final int version;
    private final String methodName;
    private final Class<?>[] argTypes;
    private final Object[] arguments;
    private final transient Annotation[] annotations;

    public ServiceInvocation(String serviceId, String methodName, Class<?>[] argTypes, Object[] arguments,
                             Annotation[] annotations) {
        this(serviceId, 0, methodName, argTypes, arguments, annotations);
    }

    /**
     * @param version the version of the service the call is made for
     */
    public ServiceInvocation(String serviceId, int version, String methodName, Class<?>[] argTypes, Object[] arguments,
                             Annotation[] annotations) {
        this.serviceId = serviceId;
        this.version = version;
        this.methodName = methodName;
        this.argTypes = argTypes == null ? new Class<?>[0] : argTypes;
        this.arguments = arguments == null ? new Object[0] : arguments;
        this.annotations = annotations == null ? new Annotation[0] : annotations;
    }

    public ServiceInvocation(String serviceId, Method method, Object[] arguments) {
        this(serviceId, method.getName(), method.getParameterTypes(), arguments, method.getAnnotations());
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getVersion() {
        return version;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * A copy of the argument types.
     */
    public Class<?>[] getArgTypes() {
        return argTypes.clone();
    }

    /**
     * A copy of the arguments.
     */
    public Object[] getArguments() {
        return arguments.clone();
    }

    public Annotation[] getAnnotations() {
        return annotations == null ? new Annotation[0] : annotations.clone();
    }

    /**
     * The same call with other argument types and arguments.
     */
    public ServiceInvocation modifyArguments(Class<?>[] newArgTypes, Object[] newArguments) {
        return new ServiceInvocation(serviceId, version, methodName, newArgTypes, newArguments, annotations);
    }

    @Override
    public String toString() {
        return serviceId + "." + methodName + Arrays.toString(argTypes);
    }
}
