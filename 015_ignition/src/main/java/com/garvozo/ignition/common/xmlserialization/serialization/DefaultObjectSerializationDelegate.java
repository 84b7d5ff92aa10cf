package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.beans.DescriptorComparator;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.Transient;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The DefaultObjectSerializationDelegate is a serialzer capable of doing the 'magic'
 * things that we want, allowing objects to be serialized generally without
 * writing any specific code for them. They act like standard beans, with constructor
 * properties listed.
 *
 */
public class DefaultObjectSerializationDelegate extends AbstractSerializationDelegate<Object> {
    public static final String TRANSIENT_KEY = "isTransient";
    protected static DescriptorComparator propertyComparator = new DescriptorComparator();
    Class<?>[] ctorArgTypes;
    String[] ctorArgNames;
    boolean constructorOnly = false;
    protected String elementName = "o";
    protected boolean skipReferenceTracking = false;

    /**
     * Creates a default delegate that doesn't make use of the constructor.
     */
    public DefaultObjectSerializationDelegate() {
        this(false);
    }

    /**
     * @param ctorArgNames accepts names of properties who's values should be passed to the constructor.
     */
    public DefaultObjectSerializationDelegate(String... ctorArgNames) {
        this(true, ctorArgNames);
    }

    /**
     * constructorOnly decides whether plain properties are still written after the constructor
     * element; it only takes effect when ctorArgNames is non-empty.
     */
    public DefaultObjectSerializationDelegate(boolean constructorOnly, String... ctorArgNames) {
        this.constructorOnly = constructorOnly;
        this.ctorArgNames = ctorArgNames;
    }

    /**
     * This version of the constructor will prevent introspection of the constructor types by the
     * DefaultObjectSerializationDelegate, since the types are given directly.
     */
    public DefaultObjectSerializationDelegate(Class<?>[] ctorArgTypes, String[] ctorArgNames) {
        this.ctorArgTypes = ctorArgTypes;
        this.ctorArgNames = ctorArgNames;
    }

    protected Element writeCall(XMLSerializationContext context, final Method m, final Object... args)
        throws SerializationException {
        return writeCall(
            context,
            m.getName(),
            m.getParameterTypes(),
            args
        );
    }

    /**
     * Writes one setter call as a "c" element: "m" holds the method name, "s" the encoded
     * parameter signature, and each argument becomes a child in order. A null values array writes
     * no children; a null item becomes the shared null element.
     */
    protected Element writeCall(XMLSerializationContext context, final String method, final Class<?>[] types, final Object... values)
        throws SerializationException {
        final Element call = new Element(
            null,
            elementName,
            "c",
            null
        );

        call.setAttribute("m", method);
        call.setAttribute("s", Encoders.forSignature(types));

        if (values != null) {
            for (final Object item : values) {
                call.addChild(context.serialize(item));
            }
        }

        return call;
    }

    /**
     *
     * @param pd The property descriptor to examine
     * @return true if the given property should be considered 'transient' for the purposes of serialization.
     */
    protected boolean isTransient(final PropertyDescriptor pd) {
        // Constructor properties are treated as transient so a value already passed to the
        // constructor is not set again through its setter.
        if (ctorArgNames != null && ctorArgNames.length > 0) {
            for (String s : ctorArgNames) {
                if (pd.getName().equals(s)) {
                    return true;
                }
            }
        }

        Object v = pd.getValue(TRANSIENT_KEY);
        if (Boolean.TRUE.equals(v)) {
            return true;
        }
        Method getter = pd.getReadMethod();
        Method setter = pd.getWriteMethod();
        // Both accessors are dereferenced here, so this relies on doProperty having already
        // skipped properties with a missing getter or setter.
        return (getter.getAnnotation(Transient.class) != null || setter.getAnnotation(Transient.class) != null);
    }

    protected void doProperty(XMLSerializationContext context, Element elm, PropertyDescriptor pd, Object obj, Object clean)
        throws Exception {
        Method getter = pd.getReadMethod();
        Method setter = pd.getWriteMethod();

        //null getter or setter implies somekind of 'indexed' or other unconvential property type
        if (getter == null || setter == null) {
            return;
        }

        // The transient check comes after the accessor null check because isTransient reads
        // annotations from both accessors.
        if (isTransient(pd)) {
            return;
        }

        //now actually use the getter
        Object value = getter.invoke(obj);
        // The same getter is read on a default-constructed instance of the class. A setter call is
        // written only when the value differs from that default, so the output holds deltas, not
        // full state.
        Object cleanValue = getter.invoke(clean);
        if (context.safeEquals(value, cleanValue)) {
            return; //no delta here
        }
        elm.addChild(writeCall(context, setter, value));
    }


    /**
     * Prepares a call to each property accessor on the object, in a canonical order such that elements serialize consistently.
     *
     * @param context the context to query for serializers
     * @param elm     the element to write children of
     * @param obj     the object to be serialized
     */
    protected void serializeProperties(XMLSerializationContext context, final Element elm, final Object obj)
        throws SerializationException {
        final Class<?> objectClass = obj.getClass();
        // The clean copy must be of the same class, because every getter is invoked on it as well
        // as on obj.
        final Object clean = context.getCleanCopy(objectClass);

        BeanInfo bi = BeanInfoFactory.getBeanInfo(objectClass);
        PropertyDescriptor[] properties = bi.getPropertyDescriptors();
        //sort properties so serialization outputs are consistent
        Arrays.sort(properties, propertyComparator);
        for (final PropertyDescriptor pd : properties) {
            try {
                doProperty(context, elm, pd, obj, clean);
            } catch (Exception e) {
                throw new SerializationException(String.format("Error during serialization for property '%s' on object '[%s]%s'",
                    pd.getName(), obj.getClass().getSimpleName(), obj), e);
            }
        }
    }


    protected Element startObject(final XMLSerializationContext context, final Object obj)
        throws SerializationException {
        final Element elm = new Element(
            obj,
            elementName
        );
        // store the actual class name.
        elm.setAttribute(
            "cls",
            Encoders.forClass(obj.getClass())
        );
        return elm;
    }


    @Override
    public Element serialize(final XMLSerializationContext context, final Object obj)
        throws SerializationException {
        final Element elm = startObject(context, obj);
        // ctorArgNames is dereferenced without a null check. The no-argument constructor passes an
        // empty varargs array, and the typed constructor needs a non-null array here.
        if (ctorArgNames.length > 0) {
            elm.addChild(serializeConstructor(context, obj));
        }
        // With no constructor names, properties are always written; with constructor names, they
        // are written unless constructorOnly is set.
        if (ctorArgNames.length == 0 || !constructorOnly) {
            serializeProperties(context, elm, obj);
        }
        return elm;
    }

    protected Element serializeConstructor(XMLSerializationContext context, final Object obj)
        throws SerializationException {
        //ctorArgNames guaranteed > 0 because no ctor is possible otherwise.
        assert ctorArgNames.length > 0;
        // Types are resolved lazily from the first object serialized and then cached on this
        // delegate, so later objects of another class reuse those types.
        if (ctorArgTypes == null) {
            initConstructorTypes(obj.getClass());
        }
        assert ctorArgTypes != null : "Constructor types not initialized while serializing " + obj.getClass();
        assert ctorArgTypes.length == ctorArgNames.length;

        Class<?> objectClass = obj.getClass();
        //construct the ctor arg values
        Object[] ctorArgValues = new Object[ctorArgNames.length];
        for (int i = 0; i < ctorArgNames.length; i++) {
            // This lookup has no null check of its own; a missing name is rejected earlier only
            // when initConstructorTypes ran.
            PropertyDescriptor prop = getPropertyDescriptor(objectClass, ctorArgNames[i]);
            Method reader = prop.getReadMethod();
            Object propValue;
            try {
                propValue = reader.invoke(obj);
            } catch (Exception e) {
                throw new SerializationException("Error reading property value for property '" + ctorArgNames[i] + "'", e);
            }
            ctorArgValues[i] = propValue;
        }
        return writeConstructor(context, ctorArgTypes, ctorArgValues);
    }

    /**
     * Writes a "ctor" element carrying the signature in "s" and one child per value, in the same
     * order as types.
     */
    protected Element writeConstructor(final XMLSerializationContext context, final Class<?>[] types, final Object[] vals)
        throws SerializationException {
        Element ctor = new Element(
            null,
            elementName, "ctor", null);
        ctor.setAttribute("s", Encoders.forSignature(types));

        if (vals != null) {
            for (final Object val : vals) {
                ctor.addChild(context.serialize(val));
            }
        }

        return ctor;
    }

    protected void initConstructorTypes(final Class<?> clazz)
        throws SerializationException {
        //assume size > 0 because not doing a ctor otherwise...
        assert ctorArgNames.length > 0;
        //copy property types of props into ctor types
        this.ctorArgTypes = new Class<?>[ctorArgNames.length];
        for (int i = 0; i < ctorArgNames.length; i++) {
            String propName = ctorArgNames[i];
            PropertyDescriptor prop = getPropertyDescriptor(clazz, propName);
            if (prop == null) {
                throw new SerializationException("Unable to find property '" + propName + "' for type '" + clazz + "'");
            }
            ctorArgTypes[i] = prop.getPropertyType();
        }
        try {
            // The lookup result is discarded; the call only checks that a public constructor with
            // exactly these parameter types exists, and fails early otherwise.
            clazz.getConstructor(ctorArgTypes);
        } catch (SecurityException e) {
            throw new SerializationException("Access denied to constructor for class '" + clazz + "'", e);
        } catch (NoSuchMethodException e) {
            throw new SerializationException("Constructor with given types doesn't exist for class '" + clazz + "'", e);
        }
    }

    /**
     * Returns null when the class has no property with this name.
     */
    private PropertyDescriptor getPropertyDescriptor(Class<?> clazz, String propName) {
        BeanInfo bi = BeanInfoFactory.getBeanInfo(clazz);
        PropertyDescriptor[] props = bi.getPropertyDescriptors();
        for (PropertyDescriptor prop : props) {
            if (prop.getName().equals(propName)) {
                return prop;
            }
        }
        return null;
    }

    public boolean isConstructorOnly() {
        return constructorOnly;
    }

    public void setConstructorOnly(boolean constructorOnly) {
        this.constructorOnly = constructorOnly;
    }

    @Override
    public boolean isSkipReferenceTracking() {
        return skipReferenceTracking;
    }

    public void setSkipReferenceTracking(boolean skipReferenceTracking) {
        this.skipReferenceTracking = skipReferenceTracking;
    }
}
