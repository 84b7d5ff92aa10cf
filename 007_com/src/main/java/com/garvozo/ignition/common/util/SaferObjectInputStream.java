package com.garvozo.ignition.common.util;

import com.google.common.collect.ImmutableSet;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * {@link java.io.ObjectInputStream ObjectInputStream} that prevents against Java Serialization deserialization
 * attacks.
 *
 */
public class SaferObjectInputStream extends ObjectInputStream {

    /**
     * The default whitelisted classes defined by the default constructor.
     */
    public static final Set<Class<?>> DEFAULT_WHITELIST = ImmutableSet.of(
        String.class,
        String[].class,
        Byte.class,
        Byte[].class,
        byte[].class,
        Short.class,
        Short[].class,
        short[].class,
        Integer.class,
        Integer[].class,
        int[].class,
        Long.class,
        Long[].class,
        long[].class,
        Character.class,
        Character[].class,
        char[].class,
        Number.class,
        Number[].class,
        Float.class,
        Float[].class,
        float[].class,
        Double.class,
        Double[].class,
        double[].class,
        Boolean.class,
        Boolean[].class,
        boolean[].class,
        Date.class,
        Date[].class,
        Color.class,
        Color[].class,
        Object[].class,
        ArrayList.class,
        LinkedList.class,
        HashMap.class,
        HashSet.class,
        Enum.class,
        BigInteger.class,
        BigInteger[].class,
        BigDecimal.class,
        BigDecimal[].class,
        Timestamp.class,
        Timestamp[].class
    );
    /**
     * Holds class names rather than Class objects, because a class descriptor read from the stream
     * carries only a name.
     */
    private final Set<String> whitelist = new HashSet<>();

    /**
     * Creates a new instance of SaferObjectInputStream using the default whitelisted classes defined by {@link #DEFAULT_WHITELIST}.
     * @param in the source InputStream
     * @throws IOException if an I/O error occurs
     */
    public SaferObjectInputStream(InputStream in) throws IOException {
        this(in, DEFAULT_WHITELIST);
    }

    /**
     * Creates a new instance of SaferObjectInputStream using a specified set of allowed classes. In most cases,
     * {@link #DEFAULT_WHITELIST} or a subset thereof should be sufficient.
     * @param in the source InputStream
     * @param whitelist a Set of allowed classes
     * @throws IOException if an I/O error occurs
     */
    public SaferObjectInputStream(InputStream in, Set<Class<?>> whitelist) throws IOException {
        super(in);

        // Names are copied once at construction; later changes to the passed set do not affect
        // this stream.
        for (Class<?> c : whitelist)
            this.whitelist.add(c.getName());
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        // Every class descriptor in the stream passes through here, including array and nested
        // field types, so any class reached by the graph must be listed, not only the top-level
        // one.
        ObjectStreamClass ret = super.readClassDescriptor();
        if (!whitelist.contains(ret.getName())) {
            // Rejection happens at descriptor time, before any instance of the class is created or
            // its fields are read.
            throw new ClassNotFoundException(String.format("Unexpected class %s encountered on input stream.", ret.getName()));
        }
        return ret;
    }
}
