/*
 * Creates socket implementations by reflectively instantiating the JDK's non-public
 * java.net.SocksSocketImpl and writing a timeout into its timeout field before returning it. The
 * value comes from the socketSoTimeout system property, read on every call, with 60000 used when
 * the property is absent or not an integer. The Field handle is found by searching up the class
 * hierarchy, then cached in an AtomicReference shared by all calls on this factory.
 */
package com.garvozo.ignition.gateway.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Socket factory that creates SocksSocketImpl instances with a configurable so-timeout,
 * taken from the "socketSoTimeout" system property.
 */
public final class IgnitionSocketImplFactory implements SocketImplFactory {
    private static final int DEFAULT_SOCKET_SO_TIMEOUT = 60000; // 60 seconds
    private final AtomicReference<Field> timeoutField = new AtomicReference<>();

    @Override
    public SocketImpl createSocketImpl() {
        try {
            Class<?> clazz = Class.forName("java.net.SocksSocketImpl");
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);

            SocketImpl socket = (SocketImpl) constructor.newInstance();
            // Hack the so-timeout on that socket...
            Field timeoutField = getTimeoutField(clazz, "timeout");
            timeoutField.setAccessible(true);
            try {
                // Integer.valueOf throws NumberFormatException for a non-numeric property, which
                // the inner catch turns into the default.
                int timeout = Integer.valueOf(System.getProperty("socketSoTimeout", String.valueOf(DEFAULT_SOCKET_SO_TIMEOUT)));
                timeoutField.set(socket, timeout);
            } catch (Throwable e) {
                // timeout value was not an integer.
                timeoutField.set(socket, DEFAULT_SOCKET_SO_TIMEOUT);
            }
            return socket;
        } catch (Throwable e) {
            // Any reflection failure, such as a missing class or an inaccessible constructor,
            // surfaces from the factory as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private Field getTimeoutField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Field field = timeoutField.get();
        if (field != null) {
            return field;
        }

        try {
            // compareAndSet keeps whichever Field was stored first when calls race, and the catch
            // moves on to the superclass when the field is not declared directly.
            timeoutField.compareAndSet(null, clazz.getDeclaredField(fieldName));
            return timeoutField.get();
        } catch (NoSuchFieldException e) {

            Class<?> parent = clazz.getSuperclass();

            if (parent != null) {
                return getTimeoutField(parent, fieldName);
            } else {
                throw e;
            }

        }
    }
}
