package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.beans.DescriptorComparator;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.Transient;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;

import java.awt.Cursor;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.RoundRectangle2D;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.border.LineBorder;

/**
 * A default class serialization delegate based on JavaBean properties. The object is written with an
 * optional constructor element, followed by a call element for each property setter whose value differs
 * from that of a clean copy of the object.
 */
public class DefaultObjectSerializationDelegate extends AbstractSerializationDelegate<Object> {

    /**
     * If this is true, then properties with this value set in their PropertyDescriptor.getValue will
     * not be serialized.
     */
    public static final String TRANSIENT_KEY = "isTransient";

    /**
     * The comparator used to sort propertyDescriptors after they are discovered.
     */
    protected static DescriptorComparator propertyComparator = new DescriptorComparator();

    /**
     * Constructor argument types; given in the constructor or determined from the constructor properties.
     */
    Class[] ctorArgTypes;
    /**
     * Names of the bean properties passed as constructor arguments.
     */
    String[] ctorArgNames;

    /**
     * If true, only the constructor for the object will be serialized, all others properties will be ignored.
     */
    boolean constructorOnly = false;

    /**
     * The name of the xml element to use in this case. Change this to serialize using a different tag. Default is "o".
     */
    protected String elementName = "o";
    /**
     * Set to true to skip reference tracking entirely on objects created by this delegate. Never use for recursive or
     * ambiguous objects!
     */
    protected boolean skipReferenceTracking = false;


    /**
     * This variable maps classes to their instances of {@link EqualityDelegate} so our equality and hash code
     * methods can do their magic when comparing clean copies to user copies.
     */
    static protected Map<Class, EqualityDelegate> equalityDelegates = new HashMap<>();

    static {
        // Add default special cases to our map so hashCode and equals methods can use them.
        equalityDelegates.put(Cursor.class, new EqualityDelegate<Cursor>() {
            @Override
            public boolean eq(Cursor foo, Cursor bar) {
                return foo.getType() == bar.getType();
            }

            @Override
            public int hash(Cursor foo) {
                return foo.getType();
            }
        });
        equalityDelegates.put(LineBorder.class, new EqualityDelegate<LineBorder>() {
            @Override
            public boolean eq(LineBorder foo, LineBorder bar) {
                return foo.getLineColor().equals(bar.getLineColor())
                        && foo.getThickness() == bar.getThickness();
            }

            @Override
            public int hash(LineBorder foo) {
                return hashObjects(foo.getLineColor(), foo.getThickness());
            }
        });
        equalityDelegates.put(EventSetDescriptor.class, new EqualityDelegate<EventSetDescriptor>() {
            @Override
            public boolean eq(EventSetDescriptor foo, EventSetDescriptor bar) {
                return foo.getName().equals(bar.getName())
                        && foo.getListenerType() == bar.getListenerType()
                        && safeArrayEquals(foo.getListenerMethodDescriptors(), bar.getListenerMethodDescriptors())
                        && safeEquals(foo.getAddListenerMethod(), bar.getAddListenerMethod())
                        && safeEquals(foo.getRemoveListenerMethod(), bar.getRemoveListenerMethod());
            }

            @Override
            public int hash(EventSetDescriptor set) {
                return hashObjects(
                        set.getName(),
                        set.getListenerType(),
                        set.getListenerMethodDescriptors(),
                        set.getAddListenerMethod(),
                        set.getRemoveListenerMethod());
            }
        });
        equalityDelegates.put(MethodDescriptor.class, new EqualityDelegate<MethodDescriptor>() {
            @Override
            public boolean eq(MethodDescriptor foo, MethodDescriptor bar) {
                return safeEquals(foo.getMethod(), bar.getMethod())
                        && safeArrayEquals(foo.getParameterDescriptors(), bar.getParameterDescriptors());
            }

            @Override
            public int hash(MethodDescriptor m) {
                return hashObjects(m.getMethod(), m.getParameterDescriptors());
            }
        });
        equalityDelegates.put(GeneralPath.class, new GeneralPathEqualityDelegate());
        equalityDelegates.put(java.awt.geom.Ellipse2D.Float.class, new Ellipse2DEqualityDelegate());
        equalityDelegates.put(java.awt.geom.Ellipse2D.Double.class, new Ellipse2DEqualityDelegate());
        equalityDelegates.put(java.awt.geom.RoundRectangle2D.Float.class, new RoundRectangle2DEqualityDelegate());
        equalityDelegates.put(java.awt.geom.RoundRectangle2D.Double.class, new RoundRectangle2DEqualityDelegate());
    }

    /**
     * Create a serialization delegate that uses nullary constructors in conjunction with property delegates for
     * writing the initial state of an object.
     */
    public DefaultObjectSerializationDelegate() {
        this(false);
    }

    /**
     * Create a serialization delegate that uses the given properties of a bean as constructor arguments.
     *
     * @param ctorProperties a list of property names corresponding to constructor arguments
     */
    public DefaultObjectSerializationDelegate(String... ctorProperties) {
        this(true, ctorProperties);
    }

    /**
     * Create a serialization delegate with a list of properties
     *
     * @param constructorOnly if true, only the constructor properties will be serialized
     * @param ctorProperties  the properties to use for the constructor
     */
    public DefaultObjectSerializationDelegate(boolean constructorOnly, String... ctorProperties) {
        this.constructorOnly = constructorOnly;
        this.ctorArgNames = ctorProperties;
    }


    /**
     * Create a serialization delegate that uses explicit argument types when writing constructors.
     *
     * @param ctorTypes      The list of argument types that will be passed to the constructor
     * @param ctorProperties the list of properties to call
     */
    public DefaultObjectSerializationDelegate(Class[] ctorTypes,
                                              String[] ctorProperties) {
        this.ctorArgTypes = ctorTypes;
        this.ctorArgNames = ctorProperties;
    }

    /**
     * Arrays are hashed element by element, and registered classes use their delegate. foo must be
     * non-null, since getClass is called on it.
     */
    static int safeHashCode(Object foo) {
        if (foo instanceof Object[]) {
            return safeArrayHashCode((Object[]) foo);
        } else {
            EqualityDelegate delegate = equalityDelegates.get(foo.getClass());
            if (delegate == null) {
                return foo.hashCode();
            } else {
                return delegate.hash(foo);
            }
        }
    }

    static int safeArrayHashCode(Object[] array) {
        if (array == null)
            return 0;

        final int prime = 31;
        int result = 1;
        // The result follows the same 31-based recipe as Arrays.hashCode, with null elements
        // adding 0. For {a, null}: (31 + hash(a)) * 31.
        for (Object element : array)
            result = prime * result + ((element == null) ? 0 : safeHashCode(element));
        return result;
    }

    /**
     * Combines hashes of mixed values in the same way as safeArrayHashCode. A null args array
     * gives 1.
     */
    private static int hashObjects(Object... args) {
        final int prime = 31;
        int result = 1;

        if (args != null) {
            for (Object o : args) {
                result = prime * result + (o == null ? 0 : safeHashCode(o));
            }
        }

        return result;
    }

    /**
     * Compares objects, special casing objects in our special case map first
     * @param foo the object on our left
     * @param bar the object on our right
     * @return true if the objects are equal; false otherwise
     */
    public static boolean safeEquals(Object foo, Object bar) {
        if (foo == bar) {
            return true;
        }
        else if (foo != null && bar != null
                && foo.getClass() == bar.getClass()
                && equalityDelegates.containsKey(foo.getClass())) {
            return equalityDelegates.get(foo.getClass()).eq(foo, bar);
        } else if (foo != null && "SynthBorder".equals(foo.getClass().getSimpleName())) {
            // the SynthBorder class does not properly implement equals, so always treat it as equal
            return true;
        }

        return TypeUtilities.equals(foo, bar);
    }

    public static boolean safeArrayEquals(Object[] array, Object[] other) {
        if (array == other)
            return true;

        if ((array == null) || (other == null))
            return false;

        int length = array.length;
        if (other.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (!safeEquals(array[i], other[i])) {
                return false;
            }
        }

        return true;
    }


    /**
     * Write a `c` element that represents a <em>call</em> to a method, basically.
     *
     * @param method The method to call.
     * @param args   The arguments to pass to the method.
     * @return A `c` element representing the call.
     */
    protected Element writeCall(XMLSerializationContext context,
                                Method method,
                                Object... args) throws SerializationException {
        return writeCall(context, method.getName(), method.getParameterTypes(), args);
    }

    protected Element writeCall(XMLSerializationContext context,
                                String methodName,
                                Class[] types,
                                Object... args) throws SerializationException {
        // The call element has name elementName and subname "c". The "m" attribute holds the
        // method name and "s" its parameter signature. There is one child per argument, in
        // argument order.
        Element call = new Element(null, elementName, "c", null);
        call.setAttribute("m", methodName);
        call.setAttribute("s", Encoders.forSignature(types));

        if (args != null) {
            for (Object arg : args) {
                call.addChild(context.serialize(arg));
            }
        }

        return call;
    }

    /**
     * Determine if a property is transient. This will be true if the property is a constructor argument, if its
     * getter or setter is annotated with @Transient, or if the special flag {@value TRANSIENT_KEY} is set
     * in {@link PropertyDescriptor#getValue(String)}.
     *
     * @param pd the PropertyDescriptor to check
     * @return true if the property is a transient property
     */
    protected boolean isTransient(PropertyDescriptor pd) {
        // Constructor properties are already written by the ctor element, so they are skipped
        // here. That keeps the same value from being set twice.
        if (ctorArgNames != null && ctorArgNames.length > 0) {
            for (String argProp : ctorArgNames) {
                if (pd.getName().equals(argProp)) {
                    return true;
                }
            }
        }

        Object v = pd.getValue(TRANSIENT_KEY);
        if (Boolean.TRUE.equals(v))
            return true;

        Method getter = pd.getReadMethod();
        Method setter = pd.getWriteMethod();
        // Both accessors are dereferenced here, so this expects a property that has a getter and a
        // setter. doProperty checks for that before calling.
        if (getter.getAnnotation(Transient.class) != null || setter.getAnnotation(Transient.class) != null)
            return true;

        return false;
    }

    /**
     * A default implementation for serializing simple properties, such as Strings, Integers, and so on. More
     * Complex objects may require their own delegate instance registered using
     * {@link com.garvozo.ignition.common.xmlserialization.SerializationRegistry#registerDelegate(Class, SerializationDelegate)}
     *
     * @param context Use this to register the correct context
     * @param elm     The Element to add the child elements to
     * @param obj     the object to introspect
     * @param clean   the clean copy of the object
     * @throws Exception on any error attempting to serialize the object
     */
    protected void doProperty(XMLSerializationContext context, Element elm, PropertyDescriptor pd, Object obj, Object clean) throws Exception {
        Method getter = pd.getReadMethod();
        Method setter = pd.getWriteMethod();

        // Read-only and write-only properties are skipped, because a round trip needs a getter to
        // read the value and a setter to restore it.
        if (getter == null || setter == null) {
            return;
        }

        if (isTransient(pd))
            return;

        // Only values that differ from a fresh instance's default are written. Anything left out
        // is restored by the constructor when the object is read back.
        Object value = getter.invoke(obj);
        Object cleanValue = getter.invoke(clean);

        if (!safeEquals(value, cleanValue)) {
            elm.addChild(writeCall(context, setter, value));
        }
    }

    /**
     * A default implementation for serializing simple properties, such as Strings, Integers, and so on. More
     * Complex objects may require their own delegate instance registered using
     * {@link com.garvozo.ignition.common.xmlserialization.SerializationRegistry#registerDelegate(Class, SerializationDelegate)}
     *
     * @param context Use this to register the correct context
     * @param elm     The Element to add the child elements to
     * @param obj     the object to introspect
     * @throws com.garvozo.ignition.common.xmlserialization.SerializationException on any error during serialization
     */
    protected void serializeProperties(XMLSerializationContext context,
                                       Element elm,
                                       Object obj) throws SerializationException {
        Class type = obj.getClass();
        // The clean copy is a freshly built instance of the same class, used as the baseline for
        // comparing every property.
        Object clean = context.getCleanCopy(type);
        BeanInfo info = BeanInfoFactory.getBeanInfo(type);
        PropertyDescriptor[] propertyDescriptors = info.getPropertyDescriptors();

        // Sort so that the property calls are always written in the same order.
        Arrays.sort(propertyDescriptors, propertyComparator);

        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            try {
                doProperty(context, elm, propertyDescriptor, obj, clean);
            } catch (Exception e) {
                // Any reflective or nested failure is wrapped with the property and object that
                // caused it, and the loop stops at the first failure.
                throw new SerializationException(String.format(
                        "Error during serialization for property '%s' on object '[%s]%s'",
                        propertyDescriptor.getName(),
                        obj.getClass().getSimpleName(),
                        obj.toString()), e);
            }
        }
    }

    /**
     * Create the element to be returned from {@link #serialize(XMLSerializationContext, Object)}, tagged with the
     * object's class.
     *
     * @param context The XMLSerializationContext currently being serialized
     * @param obj     The object to introspect.
     * @throws SerializationException
     */
    protected Element startObject(XMLSerializationContext context, Object obj) throws SerializationException {
        Element elm = new Element(obj, elementName);
        elm.setAttribute("cls", Encoders.forClass(obj.getClass()));
        return elm;
    }

    /**
     * Create an element representing the given object.
     *
     * @param context The XMLSerializationContext currently being serialized
     * @param obj     The object to introspect.
     * @return {@inheritDoc}
     * @throws SerializationException on any error attempting to serialize the object
     */
    @Override
    public Element serialize(XMLSerializationContext context,
                             Object obj)
            throws SerializationException {
        // This expects ctorArgNames to be non-null. The no-argument constructor gives an empty
        // array through varargs, not null.
        Element elm = startObject(context, obj);

        if (ctorArgNames.length > 0) {
            elm.addChild(serializeConstructor(context, obj));
        }

        // Properties are written unless a constructor is used and constructorOnly is set. With no
        // constructor properties, constructorOnly has no effect.
        if (ctorArgNames.length == 0 || !constructorOnly) {
            serializeProperties(context, elm, obj);
        }

        return elm;
    }

    /**
     * Create the element representing the <em>constructor</em> of the given
     * object. For this to work, one of two things must be true.<br>
     * 1) The object must have JavaBean properties that correspond to constructor arguments,
     * according to the given ctorArgNames.
     * 2) This object was given explicit ctorArgTypes in the constructor.
     *
     * @param context Use this to register the correct context
     * @param obj     the object to introspect
     * @return an Element representing the constructor for this object.
     * @throws SerializationException on any error attempting to serialize the object
     */
    protected Element serializeConstructor(XMLSerializationContext context, Object obj
    ) throws SerializationException {
        assert ctorArgNames.length > 0;

        // The types are worked out once, from the first object serialized, and cached. Later
        // objects of a subclass reuse them.
        if (ctorArgTypes == null) {
            initConstructorTypes(obj.getClass());
        }
        assert ctorArgTypes != null : "Constructor types not initialized while serializing " + obj.getClass();
        assert ctorArgTypes.length == ctorArgNames.length;

        Class type = obj.getClass();
        Object[] values = new Object[ctorArgNames.length];
        for (int i = 0; i < ctorArgNames.length; i++) {
            // This returns null for an unknown property name. It is only reached after
            // initConstructorTypes has checked every name, or when the types were given to the
            // constructor.
            PropertyDescriptor prop = getPropertyDescriptor(type, ctorArgNames[i]);

            Method reader = prop.getReadMethod();
            Object propValue;
            try {
                propValue = reader.invoke(obj);
            } catch (Exception e) {
                throw new SerializationException("Error reading property value for property '" +
                        ctorArgNames[i] + "'", e);
            }
            values[i] = propValue;
        }

        return writeConstructor(context, ctorArgTypes, values);
    }

    /**
     * Write out the given call as an element representing a constructor.
     *
     * @param context runtime context for object serialization
     * @param types   the argument types, based on the signature
     * @param args    the values for the arguments
     * @return the element constructor
     * @throws SerializationException on any error attempting to serialize the object
     */
    protected Element writeConstructor(XMLSerializationContext context,
                                       Class[] types,
                                       Object[] args) throws SerializationException {
        Element ctor = new Element(null, elementName, "ctor", null);
        ctor.setAttribute("s", Encoders.forSignature(types));

        if (args != null) {
            for (Object o : args) {
                ctor.addChild(context.serialize(o));
            }
        }

        return ctor;
    }

    /**
     * Determine the type signature of the properties listed in ctorArgNames so that the
     * correct constructor will be called.
     *
     * @param clazz the class for which the constructor is being serialized
     * @throws SerializationException on any error attempting to serialize the object
     */
    protected void initConstructorTypes(Class clazz) throws SerializationException {
        assert ctorArgNames.length > 0;
        this.ctorArgTypes = new Class[ctorArgNames.length];
        for (int i = 0; i < ctorArgNames.length; i++) {
            String propName = ctorArgNames[i];
            PropertyDescriptor prop = getPropertyDescriptor(clazz, propName);

            if (prop == null) {
                throw new SerializationException("Unable to find property '" +
                        propName + "' for type '" + clazz + "'");
            }

            ctorArgTypes[i] = prop.getPropertyType();
        }

        try {
            // This only checks that a public constructor with exactly these types exists, so a
            // mismatch fails at write time rather than when the data is read back.
            clazz.getConstructor(ctorArgTypes);
        } catch (SecurityException e) {
            throw new SerializationException("Access denied to constructor for class '" + clazz + "'", e);
        } catch (NoSuchMethodException e) {
            throw new SerializationException("Constructor with given types doesn't exist for class '" + clazz + "'", e);
        }
    }

    /**
     * Convenience method to return an individual PropertyDescriptor of a class
     *
     * @param type the class to inspect
     * @param name the name of the property to get
     * @return the property descriptor with the given name
     */
    private PropertyDescriptor getPropertyDescriptor(Class type,
                                                     String name) {
        // This is a linear scan of the descriptors and returns null when no property has the name.
        BeanInfo info = BeanInfoFactory.getBeanInfo(type);
        PropertyDescriptor[] propertyDescriptors = info.getPropertyDescriptors();
        for (PropertyDescriptor desc : propertyDescriptors) {
            if (desc.getName().equals(name)) {
                return desc;
            }
        }

        return null;
    }

    /**
     * @return whether only the constructor will be serialized
     */
    public boolean isConstructorOnly() {
        return constructorOnly;
    }

    /**
     * @param constructorOnly whether only the constructor will be serialized
     */
    public void setConstructorOnly(boolean constructorOnly) {
        this.constructorOnly = constructorOnly;
    }

    @Override
    public boolean isSkipReferenceTracking() {
        return skipReferenceTracking;
    }

    /**
     * @param skipReferenceTracking if the delegate should skip reference tracking
     */
    public void setSkipReferenceTracking(boolean skipReferenceTracking) {
        this.skipReferenceTracking = skipReferenceTracking;
    }

    /**
     * Supplies equals and hashCode for types whose own versions do not compare by value. eq and
     * hash must agree: objects that are equal must hash the same.
     */
    private interface EqualityDelegate<T> {
        boolean eq(T foo, T bar);

        int hash(T t);
    }

    private static class GeneralPathEqualityDelegate implements EqualityDelegate<GeneralPath> {
        @Override
        public boolean eq(GeneralPath foo, GeneralPath bar) {
            // check winding rules
            Integer fooWinding = foo.getWindingRule();
            if (!fooWinding.equals(bar.getWindingRule())) {
                return false;
            }

            PathIterator fooIter = foo.getPathIterator(null);
            PathIterator barIter = bar.getPathIterator(null);
            float[] fooCoords = new float[6];
            float[] barCoords = new float[6];
            while (!fooIter.isDone()) {
                // barIter can't already be done
                if (barIter.isDone()) {
                    return false;
                }

                // do segment type check
                int fooType = fooIter.currentSegment(fooCoords);
                int barType = barIter.currentSegment(barCoords);
                if (fooType != barType) {
                    return false;
                }

                // segment data check
                switch (fooType) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        if (!equal(fooCoords, barCoords, 2)) {
                            return false;
                        }
                        break;
                    case PathIterator.SEG_QUADTO:
                        if (!equal(fooCoords, barCoords,  4)) {
                            return false;
                        }
                        break;
                    case PathIterator.SEG_CUBICTO:
                        if (!equal(fooCoords, barCoords, 6)) {
                            return false;
                        }
                        break;
                }

                // advance
                fooIter.next();
                barIter.next();
            }


            // barIter should also be done
            return barIter.isDone();
        }

        private boolean equal(float[] first, float[] second, int len) {
            for (int i = 0; i < len; i++) {
                // Coordinates are compared by bit pattern, like Float.equals. NaN equals NaN, but
                // 0.0f and -0.0f differ, which keeps eq consistent with hash.
                if (Float.floatToIntBits(first[i]) != Float.floatToIntBits(second[i])) {
                    return false;
                }
            }
            
            return true;
        }

        @Override
        public int hash(GeneralPath path) {
            final int prime = 31;
            int result = 1;

            result = prime * result + path.getWindingRule();

            float[] coords = new float[6];
            PathIterator iter = path.getPathIterator(null);

            while (!iter.isDone()) {
                int type = iter.currentSegment(coords);
                result = prime * result + type;

                switch (type) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        result = prime * result + Float.floatToIntBits(coords[0]);
                        result = prime * result + Float.floatToIntBits(coords[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        result = prime * result + Float.floatToIntBits(coords[0]);
                        result = prime * result + Float.floatToIntBits(coords[1]);
                        result = prime * result + Float.floatToIntBits(coords[2]);
                        result = prime * result + Float.floatToIntBits(coords[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        result = prime * result + Float.floatToIntBits(coords[0]);
                        result = prime * result + Float.floatToIntBits(coords[1]);
                        result = prime * result + Float.floatToIntBits(coords[2]);
                        result = prime * result + Float.floatToIntBits(coords[3]);
                        result = prime * result + Float.floatToIntBits(coords[4]);
                        result = prime * result + Float.floatToIntBits(coords[5]);
                        break;
                    default:
                        break;
                }

                iter.next();
            }

            return result;
        }
    }

    /**
     * Compares the four frame values with ==. Hashing uses the bit patterns, so -0.0 and 0.0
     * compare equal here but can hash differently.
     */
    private static class Ellipse2DEqualityDelegate implements EqualityDelegate<Ellipse2D> {
        @Override
        public boolean eq(Ellipse2D foo, Ellipse2D bar) {
            if (bar == foo) {
                return true;
            }

            return foo.getX() == bar.getX()
                    && foo.getY() == bar.getY()
                    && foo.getWidth() == bar.getWidth()
                    && foo.getHeight() == bar.getHeight();
        }

        @Override
        public int hash(Ellipse2D foo) {
            long bits = Double.doubleToLongBits(foo.getX());
            bits += Double.doubleToLongBits(foo.getY()) * 37l;
            bits += Double.doubleToLongBits(foo.getWidth()) * 43l;
            bits += Double.doubleToLongBits(foo.getHeight()) * 47l;
            // The 64-bit sum folds into an int by XORing its high and low halves. Overflow in the
            // weighted sum only wraps.
            return (((int) bits) ^ ((int) (bits >> 32)));
        }
    }

    /**
     * Compares the frame values and both arc sizes with ==. The hash weights the six values by 1,
     * 37, 43, 47, 53 and 59.
     */
    private static class RoundRectangle2DEqualityDelegate implements EqualityDelegate<RoundRectangle2D> {
        @Override
        public boolean eq(RoundRectangle2D foo, RoundRectangle2D bar) {
            if(bar == foo) {
                return true;
            }

            return foo.getX() == bar.getX()
                    && foo.getY() == bar.getY()
                    && foo.getWidth() == bar.getWidth()
                    && foo.getHeight() == bar.getHeight()
                    && foo.getArcWidth() == bar.getArcWidth()
                    && foo.getArcHeight() == bar.getArcHeight();


        }

        @Override
        public int hash(RoundRectangle2D foo) {
            long bits = Double.doubleToLongBits(foo.getX());
            bits += Double.doubleToLongBits(foo.getY()) * 37l;
            bits += Double.doubleToLongBits(foo.getWidth()) * 43l;
            bits += Double.doubleToLongBits(foo.getHeight()) * 47l;
            bits += Double.doubleToLongBits(foo.getArcWidth()) * 53l;
            bits += Double.doubleToLongBits(foo.getArcHeight()) * 59l;
            return (((int) bits) ^ ((int) (bits >> 32)));
        }
    }
}
