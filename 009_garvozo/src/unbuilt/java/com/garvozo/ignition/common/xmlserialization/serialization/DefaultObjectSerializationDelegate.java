/*
 * Serializes an arbitrary object into an Element carrying a "cls" attribute, an optional "ctor"
 * child built from named bean properties, and one "c" call child per settable property whose value
 * differs from a clean copy of the same class. serialize picks among these from ctorArgNames and
 * constructorOnly, serializeConstructor reads the named properties through their getters, and
 * serializeProperties walks every property through doProperty. To decide whether a value differs
 * from the clean copy, safeEquals consults a static map of per-class equality and hash delegates
 * for several JDK types and otherwise falls back to TypeUtilities.equals. Constructor argument
 * types are resolved on the first serializeConstructor call and cached in the instance for later
 * calls.
 */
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
 * An SerializationDelegate implementation using reflection on a bean's properties to serialize it.
 */
public class DefaultObjectSerializationDelegate extends AbstractSerializationDelegate<Object> {
	
	/**
	 * A property descriptor whose value under this key is Boolean.TRUE is skipped by isTransient.
	 */
	public static final String TRANSIENT_KEY = "isTransient";

    /**
     * Sorts property descriptors before they are walked, so call children are added in the
     * comparator's order.
     */
    protected static DescriptorComparator propertyComparator = new DescriptorComparator();

    /**
     * Either given to the Class[] constructor or filled on first use by initConstructorTypes from
     * the property types; when set it must match ctorArgNames in length and order.
     */
    Class[] ctorArgTypes;
    /**
     * Properties passed to the constructor, in argument order; an empty array means no "ctor"
     * element, and each name here is also treated as transient so it is not written again as a
     * setter call.
     */
    String[] ctorArgNames;
    /**
     * Only consulted when ctorArgNames is non-empty; true then suppresses all setter calls.
     */
    boolean constructorOnly = false;
    /**
     * Also reused as the name of the call and constructor elements, which are told apart by their
     * "c" and "ctor" arguments.
     */
    protected String elementName = "o";
    protected boolean skipReferenceTracking = false;

    /**
     * Keyed by exact class: lookups use getClass(), so a subclass of a registered type gets no
     * delegate. Filled once in the static block and shared by all instances.
     */
    protected static Map<Class, EqualityDelegate> equalityDelegates = new HashMap<>();

    static {
        // Two cursors count as equal when their type constants match, and the type itself serves
        // as the hash.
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

        // Borders compare by line color and thickness, and hash those same two values through
        // _hash.
        equalityDelegates.put(LineBorder.class, new EqualityDelegate<LineBorder>() {
            @Override
            public boolean eq(LineBorder foo, LineBorder bar) {
                return foo.getLineColor().equals(bar.getLineColor()) && foo.getThickness() == bar.getThickness();
            }

            @Override
            public int hash(LineBorder foo) {
                return _hash(foo.getLineColor(), foo.getThickness());
            }
        });

        // Listener method descriptors are compared element-wise through safeArrayEquals, so each
        // one reaches the MethodDescriptor delegate below; the listener type is compared by
        // identity.
        equalityDelegates.put(EventSetDescriptor.class, new EqualityDelegate<EventSetDescriptor>() {
            @Override
            public boolean eq(EventSetDescriptor foo, EventSetDescriptor bar) {
                return foo.getName().equals(bar.getName()) &&
                        foo.getListenerType() == bar.getListenerType() &&
                        safeArrayEquals(foo.getListenerMethodDescriptors(), bar.getListenerMethodDescriptors()) &&
                        safeEquals(foo.getAddListenerMethod(), bar.getAddListenerMethod()) &&
                        safeEquals(foo.getRemoveListenerMethod(), bar.getRemoveListenerMethod());
            }

            @Override
            public int hash(EventSetDescriptor set) {
                return _hash(set.getName(), set.getListenerType(), set.getListenerMethodDescriptors(),
                        set.getAddListenerMethod(), set.getRemoveListenerMethod());
            }
        });

        equalityDelegates.put(MethodDescriptor.class, new EqualityDelegate<MethodDescriptor>() {
            @Override
            public boolean eq(MethodDescriptor foo, MethodDescriptor bar) {
                return safeEquals(foo.getMethod(), bar.getMethod()) &&
                        safeArrayEquals(foo.getParameterDescriptors(), bar.getParameterDescriptors());
            }

            @Override
            public int hash(MethodDescriptor m) {
                return _hash(m.getMethod(), m.getParameterDescriptors());
            }
        });

        // The Float and Double shape variants below are registered separately because lookup is by
        // exact class.
        equalityDelegates.put(GeneralPath.class, new GeneralPathEqualityDelegate());

        equalityDelegates.put(Ellipse2D.Float.class, new Ellipse2DEqualityDelegate());
        equalityDelegates.put(Ellipse2D.Double.class, new Ellipse2DEqualityDelegate());

        equalityDelegates.put(RoundRectangle2D.Float.class, new RoundRectangle2DEqualityDelegate());
        equalityDelegates.put(RoundRectangle2D.Double.class, new RoundRectangle2DEqualityDelegate());
    }

    /**
     * Default constructor with no arguments.
     */
    public DefaultObjectSerializationDelegate() {
        // No constructor names and ctorOnly false, so serialize writes only property calls.
        this(false, new String[]{});
    }

    /**
     * @param properties var-arg style declaration of a list of properties to include in the constructor.
     * @see #DefaultObjectSerializationDelegate(boolean, String...)
     */
    public DefaultObjectSerializationDelegate(String... properties) {
        // Sets ctorOnly, so for example ("x", "y") yields a "ctor" element with the x and y values
        // and no setter calls; an empty list falls back to properties only.
        this(true, properties);
    }

    /**
     * @param ctorOnly   determines if this delegate will serialize the object exclusively through the constructor call, or through
     *                   both the constructor and the properties.
     * @param properties var-arg style list of properties to include in the constructor.
     */
    public DefaultObjectSerializationDelegate(boolean ctorOnly, String... properties) {
        constructorOnly = ctorOnly;
        ctorArgNames = properties;
    }

    /**
     * @param types      types of property arguments to include in the constructor.
     * @param properties matching list of properties to be included in the constructor call.
     * @see #DefaultObjectSerializationDelegate(boolean, String...)
     */
    public DefaultObjectSerializationDelegate(Class[] types, String[] properties) {
        // Supplying the types skips initConstructorTypes; constructorOnly stays false, so
        // properties outside the constructor list are also written as calls.
        ctorArgTypes = types;
        ctorArgNames = properties;
    }

    /**
     * Hash code that uses the registered equality delegate for the object's class, if there is one.
     */
    static int safeHashCode(Object foo) {
        // Arrays hash element by element; other values use their registered delegate or their own
        // hashCode. foo must be non-null, which the callers check.
        if (foo instanceof Object[])
            return safeArrayHashCode((Object[]) foo);

        EqualityDelegate delegate = equalityDelegates.get(foo.getClass());
        if (delegate == null)
            return foo.hashCode();
        else
            return delegate.hash(foo);
    }

    /**
     * Same 31-multiplier scheme as Arrays.hashCode, but each element goes through safeHashCode; a
     * null array gives 0 and an empty one 1.
     */
    static int safeArrayHashCode(Object[] array) {
        if (array == null)
            return 0;

        final int prime = 31;
        int result = 1;
        for (Object element : array)
            result = prime * result + (element == null ? 0 : safeHashCode(element));
        return result;
    }

    /**
     * Combines the hashes of its arguments in order; for example _hash(color, 2) is 31 * (31 * 1 +
     * h(color)) + 2, since Integer has no delegate and hashes to its value.
     */
    private static int _hash(Object... args) {
        final int prime = 31;
        int result = 1;
        if (args != null)
            for (Object o : args)
                result = prime * result + (o == null ? 0 : safeHashCode(o));
        return result;
    }

    /**
     * Convenience method for checking equality on objects that might be null.
     *
     * @param foo first object of possible equality.
     * @param bar second object of possible equality.
     * @return <tt>true</tt> if the given objects are equal, otherwise <tt>false</tt>.
     */
    public static boolean safeEquals(Object foo, Object bar) {
        // Identity covers two nulls and the same instance; a delegate is used only when both
        // values have the same registered class, otherwise TypeUtilities.equals decides.
        if (foo == bar)
            return true;

        if (foo != null && bar != null && foo.getClass() == bar.getClass() && equalityDelegates.containsKey(foo.getClass())) {
            EqualityDelegate delegate = equalityDelegates.get(foo.getClass());
            return delegate.eq(foo, bar);
        } else {
            return TypeUtilities.equals(foo, bar);
        }
    }

    /**
     * Convenience method for comparing the equality of two arrays.
     *
     * @param array  an array containing elements to compare with <tt>array2</tt>, possibly <tt>null</tt>.
     * @param array2 an array containing elements to compare with <tt>array</tt>, possibly <tt>null</tt>.
     * @return <tt>true</tt> if both of the given arrays have the same length and contain the same elements in the same order.
     */
    public static boolean safeArrayEquals(Object[] array, Object[] array2) {
        // Same reference, including both null, is equal; exactly one null is not.
        if (array == array2) {
            return true;
        }
        if (array == null || array2 == null) {
            return false;
        }

        int length = array.length;
        if (array2.length != length)
            return false;

        // Elements compare through safeEquals, so nested arrays and registered types get the same
        // treatment as top-level values.
        for (int i = 0; i < length; i++) {
            if (!safeEquals(array[i], array2[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the method's name and its parameter types as the call signature.
     */
    protected Element writeCall(XMLSerializationContext context, Method m, Object... args) throws SerializationException {
        return writeCall(context, m.getName(), m.getParameterTypes(), args);
    }

    /**
     * Builds a call element with the method name under "m" and the encoded parameter types under
     * "s"; each argument is serialized through the context and added as a child in argument order.
     */
    protected Element writeCall(XMLSerializationContext context, String name, Class[] types, Object... args) throws SerializationException {
        Element call = new Element(null, elementName, "c", null);
        call.setAttribute("m", name);
        call.setAttribute("s", Encoders.forSignature(types));

        if (args != null)
            for (Object arg : args)
                call.addChild(context.serialize(arg));

        return call;
    }

    /**
     * A property is transient when it is a constructor argument, when its descriptor carries
     * TRANSIENT_KEY set to Boolean.TRUE, or when its getter or setter has the Transient
     * annotation. Both accessors must be non-null, which doProperty checks before calling.
     */
    protected boolean isTransient(PropertyDescriptor pd) {

        // Check ctor arg properties names against our property names
        if (ctorArgNames != null && ctorArgNames.length > 0) {
            for (String argProp : ctorArgNames) {
                if (pd.getName().equals(argProp))
                    return true;
            }
        }

        // Check for pd transient value
        Object v = pd.getValue(TRANSIENT_KEY);
        if (Boolean.TRUE.equals(v))
            return true;

        Method getter = pd.getReadMethod();
        Method setter = pd.getWriteMethod();

        // Check for annotations on getter or setter to find
        // xml serialization transient annotations
        if (getter.getAnnotation(Transient.class) != null || setter.getAnnotation(Transient.class) != null) {
            return true;
        }

        return false;
    }

    protected void doProperty(XMLSerializationContext context, Element elm, PropertyDescriptor pd, Object obj, Object clean) throws Exception {
        Method getter = pd.getReadMethod();
        Method setter = pd.getWriteMethod();

        // Read-only and write-only properties are skipped, since a call needs a setter and the
        // comparison needs a getter.
        if (getter == null || setter == null)
            return;

        if (isTransient(pd))
            return;

        // Reading the same property from the clean copy gives the default it would have without
        // any setter call; exceptions from either invoke propagate to serializeProperties.
        Object value = getter.invoke(obj);
        Object cleanValue = getter.invoke(clean);

        if (!safeEquals(value, cleanValue)) {
            // value is passed as a single Object to the varargs parameter, so a null value still
            // becomes a one-element array and gets one serialized child.
            elm.addChild(writeCall(context, setter, value));
        }
    }

    protected void serializeProperties(XMLSerializationContext context, Element elm, Object obj) throws SerializationException {
        // The clean copy is obtained once per call and shared by every property of this object.
        Class type = obj.getClass();
        Object clean = context.getCleanCopy(type);

        BeanInfo info = BeanInfoFactory.getBeanInfo(type);
        PropertyDescriptor[] proDescs = info.getPropertyDescriptors();
        Arrays.sort(proDescs, propertyComparator);

        for (int i = 0; i < proDescs.length; i++) {
            try {
                PropertyDescriptor pd = proDescs[i];
                doProperty(context, elm, pd, obj, clean);
            } catch (Exception e) {
                throw new SerializationException(String.format("Error during serialization for property '%s' on object '[%s]%s'",
                        proDescs[i].getName(), obj == null ? "null" : obj.getClass().getSimpleName(), obj.toString()), e);
            }
        }
    }

    protected Element startObject(XMLSerializationContext context, Object obj) throws SerializationException {
        // The element is built around the object, and "cls" records its runtime class.
        Element elm = new Element(obj, elementName);
        elm.setAttribute("cls", Encoders.forClass(obj.getClass()));
        return elm;
    }

    @Override
    public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {

        // Three cases: no constructor names gives properties only; names with constructorOnly
        // gives the "ctor" child only; names without it gives the "ctor" child followed by the
        // property calls.
        Element elm = startObject(context, obj);

        if (ctorArgNames.length > 0) {
            elm.addChild(serializeConstructor(context, obj));
        }

        // Serialize properties only if the object isn't using exclusively constructor method
        if (ctorArgNames.length == 0 || (!constructorOnly)) {
            serializeProperties(context, elm, obj);
        }

        return elm;
    }

    /**
     * Reads constructor arguments from the objects property values and returns a constructor xml element.
     *
     * @param context serialization context
     * @param obj     object being serialized
     * @return constructor element for the given object
     * @throws SerializationException
     */
    protected Element serializeConstructor(XMLSerializationContext context, Object obj) throws SerializationException {

        // The call to this is already guarded for this condition.
        assert ctorArgNames.length > 0;

        // Types are resolved only on the first call; later calls reuse the cached array whatever
        // the object's class.
        if (ctorArgTypes == null) {
            initConstructorTypes(obj.getClass());
        }

        // It had better not be null at this point!
        assert ctorArgTypes != null : "Constructor types not initialized while serializing " + obj.getClass();
        assert ctorArgTypes.length == ctorArgNames.length;

        Class type = obj.getClass();
        Object[] values = new Object[ctorArgNames.length];
        // Values are read in ctorArgNames order so each one lines up with the matching entry of
        // ctorArgTypes.
        for (int i = 0; i < ctorArgNames.length; i++) {
            PropertyDescriptor prop = getPropertyDescriptor(type, ctorArgNames[i]);
            Method reader = prop.getReadMethod();

            Object propValue;
            try {
                propValue = reader.invoke(obj);
            } catch (Exception e) {
                // Wraps the invoke failure so the message names the property that could not be
                // read.
                throw new SerializationException("Error reading property value for property '" + ctorArgNames[i] + "'", e);
            }
            values[i] = propValue;
        }

        return writeConstructor(context, ctorArgTypes, values);
    }

    protected Element writeConstructor(XMLSerializationContext context, Class types[], Object[] args) throws SerializationException {
        // The "s" attribute holds the encoded constructor signature; each argument is serialized
        // as a child in order.
        Element ctor = new Element(null, elementName, "ctor", null);
        ctor.setAttribute("s", Encoders.forSignature(types));

        if (args != null)
            for (Object o : args)
                ctor.addChild(context.serialize(o));

        return ctor;
    }

    /**
     * Reads the property types of each of the constructor arguments as specified for this serialization delegate.
     * The public constructor with those types is looked up too, making sure that it exists.
     *
     * @param clazz class of type being serialized
     * @throws SerializationException error trying to lookup or access public constructor for the type
     */
    protected void initConstructorTypes(Class clazz) throws SerializationException {
        assert ctorArgNames.length > 0;

        // Each constructor argument type is the declared type of the same-named property; a
        // missing property throws SerializationException.
        ctorArgTypes = new Class[ctorArgNames.length];
        for (int i = 0; i < ctorArgNames.length; i++) {
            String propName = ctorArgNames[i];
            PropertyDescriptor prop = getPropertyDescriptor(clazz, propName);
            if (prop == null) {
                throw new SerializationException("Unable to find property '" + propName + "' for type '" + clazz + "'");
            }
            ctorArgTypes[i] = prop.getPropertyType();
        }
        try {
            // The lookup only checks that a public constructor with exactly these types exists;
            // the result is not kept.
            clazz.getConstructor(ctorArgTypes);
        } catch (SecurityException e) {
            throw new SerializationException("Access denied to constructor for class '" + clazz + "'", e);
        } catch (NoSuchMethodException e) {
            throw new SerializationException("Constructor with given types doesn't exist for class '" + clazz + "'", e);
        }
    }

    /**
     * Linear search of the bean info's properties by exact name; returns null when no property
     * matches.
     */
    private PropertyDescriptor getPropertyDescriptor(Class type, String name) {
        BeanInfo info = BeanInfoFactory.getBeanInfo(type);
        PropertyDescriptor[] proDescs = info.getPropertyDescriptors();
        for (PropertyDescriptor desc : proDescs) {
            if (desc.getName().equals(name)) {
                return desc;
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

    /**
     * Replaces the inherited false with a value that can be set per instance.
     */
    @Override
    public boolean isSkipReferenceTracking() {
        return skipReferenceTracking;
    }

    public void setSkipReferenceTracking(boolean skipReferenceTracking) {
        this.skipReferenceTracking = skipReferenceTracking;
    }

    /**
     * eq and hash for one class; values that eq reports as equal must hash the same, or hash-based
     * lookups will miss them.
     */
    private interface EqualityDelegate<T> {
        boolean eq(T foo, T bar);

        int hash(T value);
    }

    /**
     * Compares the four bounds with ==, short-circuiting on the same instance.
     */
    private static class Ellipse2DEqualityDelegate implements EqualityDelegate<Ellipse2D> {
        @Override
        public boolean eq(Ellipse2D foo, Ellipse2D bar) {
            if (bar == foo) {
                return true;
            }
            return foo.getX() == bar.getX() &&
                    foo.getY() == bar.getY() &&
                    foo.getWidth() == bar.getWidth() &&
                    foo.getHeight() == bar.getHeight();
        }

        @Override
        public int hash(Ellipse2D foo) {
            // Weights the bit patterns of x, y, width and height by 1, 37, 43 and 47 in a long,
            // then XORs its low and high 32 bits.
            long bits = Double.doubleToLongBits(foo.getX());
            bits += Double.doubleToLongBits(foo.getY()) * 37;
            bits += Double.doubleToLongBits(foo.getWidth()) * 43;
            bits += Double.doubleToLongBits(foo.getHeight()) * 47;
            return (((int) bits) ^ ((int) (bits >> 32)));
        }
    }

    /**
     * Like the ellipse delegate, plus the two arc sizes, which are weighted 53 and 59 in the hash.
     */
    private static class RoundRectangle2DEqualityDelegate implements EqualityDelegate<RoundRectangle2D> {
        @Override
        public boolean eq(RoundRectangle2D foo, RoundRectangle2D bar) {
            if (bar == foo) {
                return true;
            }
            return foo.getX() == bar.getX() &&
                    foo.getY() == bar.getY() &&
                    foo.getWidth() == bar.getWidth() &&
                    foo.getHeight() == bar.getHeight() &&
                    foo.getArcWidth() == bar.getArcWidth() &&
                    foo.getArcHeight() == bar.getArcHeight();
        }

        @Override
        public int hash(RoundRectangle2D foo) {
            long bits = Double.doubleToLongBits(foo.getX());
            bits += Double.doubleToLongBits(foo.getY()) * 37;
            bits += Double.doubleToLongBits(foo.getWidth()) * 43;
            bits += Double.doubleToLongBits(foo.getHeight()) * 47;
            bits += Double.doubleToLongBits(foo.getArcWidth()) * 53;
            bits += Double.doubleToLongBits(foo.getArcHeight()) * 59;
            return (((int) bits) ^ ((int) (bits >> 32)));
        }
    }

    /**
     * Paths are equal when their winding rules match and both iterators yield the same segments,
     * with the same types and the same used coordinates, in the same order.
     */
    private static class GeneralPathEqualityDelegate implements EqualityDelegate<GeneralPath> {

        @Override
        public boolean eq(GeneralPath foo, GeneralPath bar) {
            Integer fooWinding = foo.getWindingRule();
            if (!fooWinding.equals(bar.getWindingRule()))
                return false;

            PathIterator fooIter = foo.getPathIterator(null);
            PathIterator barIter = bar.getPathIterator(null);

            // Six floats hold the largest segment, a cubic curve with three points.
            float[] fooCoords = new float[6];
            float[] barCoords = new float[6];

            // Walks both paths in lockstep; foo running out first is caught by the final
            // barIter.isDone() check, bar running out first by the check in the loop.
            while (!fooIter.isDone()) {
                if (barIter.isDone())
                    return false;

                int fooType = fooIter.currentSegment(fooCoords);
                int barType = barIter.currentSegment(barCoords);
                if (fooType != barType)
                    return false;

                // Only the coordinates a segment uses are compared; SEG_CLOSE uses none and
                // matches no case, so type equality alone suffices for it.
                switch (fooType) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        if (!equal(fooCoords, barCoords, 2))
                            return false;
                        break;

                    case PathIterator.SEG_QUADTO:
                        if (!equal(fooCoords, barCoords, 4))
                            return false;
                        break;

                    case PathIterator.SEG_CUBICTO:
                        if (!equal(fooCoords, barCoords, 6))
                            return false;
                        break;
                }

                fooIter.next();
                barIter.next();
            }

            return barIter.isDone();
        }

        /**
         * Compares float bit patterns rather than values, so NaN matches NaN while 0.0 and -0.0
         * differ, matching how hash mixes the same bits.
         */
        private boolean equal(float[] first, float[] second, int len) {
            for (int i = 0; i < len; i++)
                if (Float.floatToIntBits(first[i]) != Float.floatToIntBits(second[i]))
                    return false;

            return true;
        }

        /**
         * Walks the path the same way eq does, mixing in the winding rule, each segment type and
         * only that segment's used coordinates, so equal paths hash alike.
         */
        @Override
        public int hash(GeneralPath path) {
            final int prime = 31;
            int result = 1;

            // Throw the winding rule in there too
            result = prime * result + path.getWindingRule();

            PathIterator iter = path.getPathIterator(null);
            float[] coords = new float[6];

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
                }

                iter.next();
            }

            return result;
        }
    }
}
