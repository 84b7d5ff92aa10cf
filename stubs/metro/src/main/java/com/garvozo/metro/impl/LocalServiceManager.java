// Stands in for the service manager of com.garvozo.metro.impl (the gateway network library).
package com.garvozo.metro.impl;

import com.garvozo.metro.api.CallableEntityUtils;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * The services of this gateway, by name, and the services of any server as handles. A handle to a
 * service of this gateway calls the registered implementation in the security context of a local
 * call; a service of any other server is unavailable, since no other gateway is reached.
 */
class LocalServiceManager implements ServiceManager {
    private final CentralManagerImpl manager;
    private final Map<String, Object> implementations = new ConcurrentHashMap<>();
    private final Map<String, Handle<?>> handles = new ConcurrentHashMap<>();

    LocalServiceManager(CentralManagerImpl manager) {
        this.manager = manager;
    }

    Set<String> getServiceNames() {
        return Set.copyOf(implementations.keySet());
    }

    @Override
    public <T> void registerService(Class<T> serviceClass, T implementation) {
        registerService(serviceClass.getName(), serviceClass, implementation);
    }

    @Override
    public <T> void registerService(String serviceName, Class<T> serviceClass, T implementation) {
        implementations.put(serviceName, implementation);
        implementations.put(serviceClass.getName(), implementation);
        manager.registerEntity(serviceClass);
        stateChanged();
    }

    @Override
    public void unregisterService(Class<?> serviceClass) {
        Object impl = implementations.remove(serviceClass.getName());
        if (impl != null) {
            implementations.values().removeIf(v -> v == impl);
            manager.unregisterEntity(serviceClass);
        }
        stateChanged();
    }

    private void stateChanged() {
        handles.values().forEach(Handle::refresh);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Service<T> getService(ServerId server, Class<T> serviceClass) {
        return (Service<T>) handles.computeIfAbsent(server.toDescriptiveString() + "/" + serviceClass.getName(),
            k -> new Handle<>(server, serviceClass));
    }

    @Override
    public void invokeAsync(ServerId server, Class<?> serviceClass, String methodName, Object[] args,
                            BiConsumer<Object, Throwable> callback) {
        Object[] arguments = args == null ? new Object[0] : args;
        Service<?> service = getService(server, serviceClass);
        manager.getExecutor().execute(() -> {
            try {
                Method method = findMethod(serviceClass, methodName, arguments.length);
                callback.accept(method.invoke(service.getChecked(), arguments), null);
            } catch (InvocationTargetException e) {
                callback.accept(null, e.getCause());
            } catch (Exception e) {
                callback.accept(null, e);
            }
        });
    }

    private static Method findMethod(Class<?> serviceClass, String name, int argCount) throws NoSuchMethodException {
        for (Method m : serviceClass.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argCount) {
                return m;
            }
        }
        throw new NoSuchMethodException(serviceClass.getName() + "." + name);
    }

    private final class Handle<T> implements Service<T> {
        private final ServerId server;
        private final Class<T> serviceClass;
        private final List<ServiceStateListener> listeners = new CopyOnWriteArrayList<>();
        private final T proxy;
        private volatile ServiceState state;

        Handle(ServerId server, Class<T> serviceClass) {
            this.server = server;
            this.serviceClass = serviceClass;
            this.proxy = serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(),
                new Class<?>[]{serviceClass}, (p, method, args) -> call(method, args)));
            this.state = computeState();
        }

        private ServiceState computeState() {
            if (!server.equals(manager.getServerAddress())) {
                return ServiceState.ServerUnavailable;
            }
            return implementations.containsKey(serviceClass.getName()) ? ServiceState.Available : ServiceState.NotDefined;
        }

        void refresh() {
            ServiceState newState = computeState();
            if (newState != state) {
                state = newState;
                listeners.forEach(l -> l.serviceStateChanged(newState));
            }
        }

        private Object call(Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxyEquals(args[0]);
                    case "hashCode" -> System.identityHashCode(this);
                    default -> "Service[" + serviceClass.getName() + "@" + server + "]";
                };
            }
            Object impl = state == ServiceState.Available ? implementations.get(serviceClass.getName()) : null;
            if (impl == null) {
                throw new ServiceUnavailableException(serviceClass.getName(), null);
            }
            SecurityContext previous = SecurityContextThreadLocal.instance().get();
            SecurityContextThreadLocal.instance().set(manager.localSecurityContext());
            try {
                manager.checkAccess(serviceClass, method);
                return method.invoke(impl, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                SecurityContextThreadLocal.instance().set(previous);
            }
        }

        private boolean proxyEquals(Object other) {
            return other != null && Proxy.isProxyClass(other.getClass()) && Proxy.getInvocationHandler(other)
                == Proxy.getInvocationHandler(proxy);
        }

        @Override
        public ServiceState getState() {
            return state;
        }

        @Override
        public T get() {
            return proxy;
        }

        @Override
        public T getChecked() throws ServiceUnavailableException {
            if (state != ServiceState.Available) {
                throw new ServiceUnavailableException(serviceClass.getName(), null);
            }
            return proxy;
        }

        @Override
        public int getRemoteVersion() {
            return state == ServiceState.Available ? CallableEntityUtils.getCurrentVersion(serviceClass) : 0;
        }

        @Override
        public boolean wasValidated() {
            return state == ServiceState.Available;
        }

        @Override
        public void addStateChangeListener(ServiceStateListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeStateChangeListener(ServiceStateListener listener) {
            listeners.remove(listener);
        }
    }
}
