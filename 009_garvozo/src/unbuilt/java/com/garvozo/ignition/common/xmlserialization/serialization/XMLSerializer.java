/*
 * Turns a queue of objects into one element tree under an "objects" root, then writes it as XML
 * text (optionally gzipped) or through a binary writer. Callers queue objects with addObject, and
 * any serialize call then builds a fresh XMLSerializationContext that turns each queued object
 * into an Element, asking lookupDelegate which delegate handles it. Lookup tries array component
 * types, enums, this instance's overrides, the static registry built once at class load,
 * registered supertypes in order, and finally a default object delegate. The delegate tables and a
 * synchronized cache of per-class "clean" instances are static and shared by every serializer.
 */
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmProperties;
import com.garvozo.ignition.common.config.BasicCategorizedProperty;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.CategorizedProperty;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.ArrayDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.ArrayListDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.BitSetDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.BooleanDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.ByteArrayDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.CursorDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.DimensionDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Ellipse2DDoubleDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Ellipse2DFloatDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.EncoderFactoryDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.EnumDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.EnumMapDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.EnumSetDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.FontDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.GeneralPathDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.InsetsDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.ListDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.MapDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.MethodDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Point2DDoubleDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Point2DFloatDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.PointDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.PrimitiveArrayDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.PyStringDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.QualifiedPathDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Rectangle2DDoubleDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Rectangle2DFloatDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.RectangleDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.RoundRectangle2DDoubleDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.RoundRectangle2DFloatDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.SetDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.TagPathDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.TreeMapDelegate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import org.python.core.PyString;

/**
 * Each instance keeps its own queued objects, root attributes, delegate overrides and class name
 * resolver. Everything built by initializeDefaultDelegates is static and shared.
 */
public class XMLSerializer {

    /**
     * Used by every overload that takes no encoding argument, including the gzip and
     * String-returning paths.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";


    /**
     * Exact-class overrides for this serializer only. They are checked before staticDelegates, so
     * registering a class here replaces the built-in handling for that exact class but not for its
     * subclasses.
     */
    private final Map<Class, SerializationDelegate<? extends Object>> instanceDelegates;
    /**
     * Scanned in insertion order with isAssignableFrom, and only after both exact-class maps miss.
     * The first match wins, so the List, Map and TagPath entries added by the constructor come
     * before any added later.
     */
    private final List<SupertypeDelegate> supertypeDelegates;
    private final ClassNameResolver classNameMap;

    /**
     * Objects become children of the root element in this queue order. Nothing in this class
     * removes entries, so a second serialize call on the same instance writes the earlier objects
     * again.
     */
    private final List<Object> objects;
    /**
     * Copied as attributes onto the root "objects" element by createTopElement; addRootAttribute
     * re-creates the map if it is null.
     */
    private Map<String, String> topAttributes = new HashMap<String, String>();

    /**
     * Cache of clean copies per class, filled as clean copies are needed or through setCleanCopy
     */
    private static Map<Class, Object> cleanMap = Collections.synchronizedMap(new HashMap<Class, Object>());

    /**
     * Keyed by exact runtime class, so a subclass of a registered class does not match here and
     * falls through to the supertype list or the default delegate.
     */
    private static Map<Class, SerializationDelegate<? extends Object>> staticDelegates;
    /**
     * Keyed by the array's component type, not the array class. For example, int[] is found under
     * int.class and Integer[] under Integer.class.
     */
    private static Map<Class, SerializationDelegate<? extends Object>> arrayDelegates;
    /**
     * Fallback for any non-array, non-enum object that no exact-class or supertype entry matched.
     */
    private static SerializationDelegate<Object> defaultDelegate = new DefaultObjectSerializationDelegate();
    /**
     * Fallback for arrays whose component type has no entry in arrayDelegates, such as String[] or
     * Object[].
     */
    private static SerializationDelegate<Object> arrayDelegate = new ArrayDelegate();
    /**
     * Every type whose getClass().isEnum() is true goes here, before any instance or static map is
     * consulted.
     */
    private static SerializationDelegate<Object> enumDelegate = new EnumDelegate();

    static {
        // Runs once at class load, so both static maps are filled before any instance can call
        // lookupDelegate.
        initializeDefaultDelegates();
    }

    /**
     * Both maps are replaced wholesale, so calling this again would discard nothing but rebuild
     * identical tables.
     */
    private static void initializeDefaultDelegates() {
        staticDelegates = new HashMap<Class, SerializationDelegate<? extends Object>>();
        staticDelegates.put(Byte.class, new EncoderFactoryDelegate("byt", Encoders.ByteEncoder.FACTORY));
        staticDelegates.put(Short.class, new EncoderFactoryDelegate("shrt", Encoders.ShortEncoder.FACTORY));
        staticDelegates.put(Integer.class, new EncoderFactoryDelegate("int", Encoders.IntEncoder.FACTORY));
        staticDelegates.put(Long.class, new EncoderFactoryDelegate("lng", Encoders.LongEncoder.FACTORY));
        staticDelegates.put(Float.class, new EncoderFactoryDelegate("flt", Encoders.FloatEncoder.FACTORY));
        staticDelegates.put(Double.class, new EncoderFactoryDelegate("dbl", Encoders.DoubleEncoder.FACTORY));
        // Unlike the numeric entries, the String delegate is built with an extra false argument.
        staticDelegates.put(String.class, new EncoderFactoryDelegate("str", Encoders.StringEncoder.FACTORY, false));
        staticDelegates.put(Boolean.class, new BooleanDelegate());
        staticDelegates.put(Date.class, new EncoderFactoryDelegate("date", Encoders.DateEncoder.FACTORY));
        // java.sql.Date and Timestamp need their own keys because lookup is exact-class; they
        // reuse the same "date" tag and encoder as java.util.Date.
        staticDelegates.put(java.sql.Date.class, new EncoderFactoryDelegate("date", Encoders.DateEncoder.FACTORY));
        staticDelegates.put(Timestamp.class, new EncoderFactoryDelegate("date", Encoders.DateEncoder.FACTORY));
        staticDelegates.put(Color.class, new EncoderFactoryDelegate("clr", Encoders.ColorEncoder.FACTORY));
        // ColorUIResource is a Color subclass, so it needs its own key for the same exact-match
        // reason; it shares the "clr" tag with Color.
        staticDelegates.put(ColorUIResource.class, new EncoderFactoryDelegate("clr", Encoders.ColorEncoder.FACTORY));
        staticDelegates.put(Class.class, new EncoderFactoryDelegate("class", Encoders.ClassEncoder.FACTORY));
        staticDelegates.put(UUID.class, new EncoderFactoryDelegate("uuid", Encoders.UUIDEncoder.FACTORY));
        staticDelegates.put(Method.class, new MethodDelegate());
        staticDelegates.put(Dimension.class, new DimensionDelegate());
        staticDelegates.put(Point.class, new PointDelegate());
        staticDelegates.put(Point2D.Float.class, new Point2DFloatDelegate());
        staticDelegates.put(Point2D.Double.class, new Point2DDoubleDelegate());
        staticDelegates.put(Rectangle.class, new RectangleDelegate());
        staticDelegates.put(Rectangle2D.Float.class, new Rectangle2DFloatDelegate());
        staticDelegates.put(Rectangle2D.Double.class, new Rectangle2DDoubleDelegate());
        staticDelegates.put(RoundRectangle2D.Float.class, new RoundRectangle2DFloatDelegate());
        staticDelegates.put(RoundRectangle2D.Double.class, new RoundRectangle2DDoubleDelegate());
        staticDelegates.put(Ellipse2D.Float.class, new Ellipse2DFloatDelegate());
        staticDelegates.put(Ellipse2D.Double.class, new Ellipse2DDoubleDelegate());
        staticDelegates.put(GeneralPath.class, new GeneralPathDelegate());
        // AffineTransform and BasicStroke are serialized through an explicit list of properties
        staticDelegates.put(AffineTransform.class, new DefaultObjectSerializationDelegate(new String[]
                {"scaleX", "shearY", "shearX", "scaleY", "translateX", "translateY"}));
        staticDelegates.put(BasicStroke.class, new DefaultObjectSerializationDelegate(new String[]
                {"lineWidth", "endCap", "lineJoin", "miterLimit", "dashArray", "dashPhase"}));
        staticDelegates.put(Insets.class, new InsetsDelegate());
        staticDelegates.put(BitSet.class, new BitSetDelegate());
        staticDelegates.put(Cursor.class, new CursorDelegate());

        // Only these concrete collection classes get dedicated delegates. Other List or Map
        // implementations, such as LinkedList or HashMap, miss here and are caught by the
        // supertype delegates added in the constructor.
        staticDelegates.put(ArrayList.class, new ArrayListDelegate());
        staticDelegates.put(TreeMap.class, new TreeMapDelegate());
        staticDelegates.put(EnumMap.class, new EnumMapDelegate());
        staticDelegates.put(HashSet.class, new SetDelegate());
        // EnumSet's concrete classes are not public, so they are obtained from the runtime class
        // of empty sets. Two different enums are used so that each runtime class that noneOf
        // returns for them gets its own key.
        staticDelegates.put(EnumSet.noneOf(EnumSetDelegate.Regular.class).getClass(), new EnumSetDelegate());
        staticDelegates.put(EnumSet.noneOf(EnumSetDelegate.Jumbo.class).getClass(), new EnumSetDelegate());

        // Fonts
        staticDelegates.put(Font.class, new FontDelegate());
        // FontUIResource extends Font and is registered separately because of the exact-class
        // match.
        staticDelegates.put(FontUIResource.class, new FontDelegate());

        // Dataset and property entries list the named properties each delegate writes; a class
        // with several constructors is written only through these names.
        staticDelegates.put(BasicDataset.class, new DefaultObjectSerializationDelegate(
                new String[]{"columnNames", "columnTypes", "data", "bulkQualityCodes"}));

        staticDelegates.put(BasicQualifiedValue.class, new DefaultObjectSerializationDelegate(true,
                new String[]{"value", "quality", "timestamp"}));

        staticDelegates.put(StringPath.class, new DefaultObjectSerializationDelegate(true, new String[]{"parts"}));

        // Swing Border classes
        staticDelegates.put(MatteBorder.class, new DefaultObjectSerializationDelegate(new String[]
                {"borderInsets", "matteColor"}));

        staticDelegates.put(LineBorder.class, new DefaultObjectSerializationDelegate(new String[]
                {"lineColor", "thickness", "roundedCorners"}));

        staticDelegates.put(BevelBorder.class, new DefaultObjectSerializationDelegate(new String[]
                {"bevelType", "highlightOuterColor", "highlightInnerColor",
                        "shadowOuterColor", "shadowInnerColor"}));

        staticDelegates.put(EtchedBorder.class, new DefaultObjectSerializationDelegate(new String[]
                {"etchType"}));

        staticDelegates.put(CompoundBorder.class, new DefaultObjectSerializationDelegate(new String[]
                {"outsideBorder", "insideBorder"}));

        staticDelegates.put(TitledBorder.class, new DefaultObjectSerializationDelegate(new String[]
                {"border", "title", "titleJustification", "titlePosition", "titleFont", "titleColor"}));

        staticDelegates.put(EmptyBorder.class, new DefaultObjectSerializationDelegate(new String[]
                {"borderInsets"}));

        staticDelegates.put(MethodDescriptor.class, new DefaultObjectSerializationDelegate(new String[]
                {"method", "parameterDescriptors"}));
        staticDelegates.put(EventSetDescriptor.class, new DefaultObjectSerializationDelegate(new String[]
                {"name", "listenerType", "listenerMethodDescriptors", "addListenerMethod", "removeListenerMethod"}));

        // Jython
        staticDelegates.put(PyString.class, new PyStringDelegate());
        
        // Property Delegates
        staticDelegates.put(BasicProperty.class, new DefaultObjectSerializationDelegate(new String[]
                        {"name", "type", "defaultValue"}));
        staticDelegates.put(BasicCategorizedProperty.class, new DefaultObjectSerializationDelegate(new String[]
                        {"name", "displayNameKey", "categoryKey", "type", "defaultValue"}));
        staticDelegates.put(BasicPropertySet.class, new DefaultObjectSerializationDelegate(new String[]
                        {"rawValueMap"}));
        staticDelegates.put(CategorizedProperty.Option.class, new DefaultObjectSerializationDelegate(true, new String[]
                        {"optionValue", "optionDisplayName"}));
        
        // Alarm specific Property Delegates
        staticDelegates.put(WellKnownAlarmProperties.class, new DefaultObjectSerializationDelegate(new String[]
                {"name", "type", "defaultValue", "bindable"}));
        staticDelegates.put(AlarmModeProperties.class, new DefaultObjectSerializationDelegate(new String[]
                {"name", "type", "defaultValue", "bindable"}));
        staticDelegates.put(CommonAlarmProperties.class, new DefaultObjectSerializationDelegate(new String[]
                {"name", "categoryKey", "type", "defaultValue", "bindable"}));
        
        staticDelegates.put(QualifiedPath.class, new QualifiedPathDelegate());


        // Boxed component types use tags like "int", while primitive ones use a "p" prefix, so
        // Integer[] writes "int" and int[] writes "pint" and the two can be told apart.
        arrayDelegates = new HashMap<Class, SerializationDelegate<? extends Object>>();
        arrayDelegates.put(Byte.class, new PrimitiveArrayDelegate("byt", Encoders.ByteEncoder.FACTORY));
        arrayDelegates.put(Short.class, new PrimitiveArrayDelegate("shrt", Encoders.ShortEncoder.FACTORY));
        arrayDelegates.put(Integer.class, new PrimitiveArrayDelegate("int", Encoders.IntEncoder.FACTORY));
        arrayDelegates.put(Long.class, new PrimitiveArrayDelegate("lng", Encoders.LongEncoder.FACTORY));
        arrayDelegates.put(Float.class, new PrimitiveArrayDelegate("flt", Encoders.FloatEncoder.FACTORY));
        arrayDelegates.put(Double.class, new PrimitiveArrayDelegate("dbl", Encoders.DoubleEncoder.FACTORY));
        arrayDelegates.put(Boolean.class, new PrimitiveArrayDelegate("bool", Encoders.BoolEncoder.FACTORY));
        arrayDelegates.put(Date.class, new PrimitiveArrayDelegate("date", Encoders.DateEncoder.FACTORY));
        arrayDelegates.put(Color.class, new PrimitiveArrayDelegate("clr", Encoders.ColorEncoder.FACTORY));
        // byte[] is the only primitive array with its own delegate class; the others share
        // PrimitiveArrayDelegate with different tags and encoders.
        arrayDelegates.put(byte.class, new ByteArrayDelegate());
        arrayDelegates.put(short.class, new PrimitiveArrayDelegate("pshrt", Encoders.ShortEncoder.FACTORY));
        arrayDelegates.put(int.class, new PrimitiveArrayDelegate("pint", Encoders.IntEncoder.FACTORY));
        arrayDelegates.put(long.class, new PrimitiveArrayDelegate("plng", Encoders.LongEncoder.FACTORY));
        arrayDelegates.put(float.class, new PrimitiveArrayDelegate("pflt", Encoders.FloatEncoder.FACTORY));
        arrayDelegates.put(double.class, new PrimitiveArrayDelegate("pdbl", Encoders.DoubleEncoder.FACTORY));
        arrayDelegates.put(boolean.class, new PrimitiveArrayDelegate("pbool", Encoders.BoolEncoder.FACTORY));
    }




    /**
     * Starts with no instance overrides, three supertype delegates and an empty class name
     * resolver; call initDefaults to load the resolver's defaults.
     */
    public XMLSerializer() {
        instanceDelegates = new HashMap<Class, SerializationDelegate<? extends Object>>();

        supertypeDelegates = new ArrayList<SupertypeDelegate>();
        // Registration order is the match order, so an object that is both a List and a Map is
        // handled as a List.
        addSupertypeDelegate(List.class, new ListDelegate());
        addSupertypeDelegate(Map.class, new MapDelegate());
        addSupertypeDelegate(TagPath.class, new TagPathDelegate());

        // Stays empty until initDefaults or a caller adds entries through getClassNameMap.
        classNameMap = new ClassNameResolver();
        objects = new LinkedList<Object>();
    }



    /**
     * Returns this so it can be chained, as in new XMLSerializer().initDefaults().serializeXML().
     */
    public XMLSerializer initDefaults() {
        getClassNameMap().addDefaults();
        return this;
    }




    /**
     * Guards against a null map before putting; a later put with the same key replaces the earlier
     * value.
     */
    public void addRootAttribute(String key, String value) {
        if (topAttributes == null)
            topAttributes = new HashMap<String, String>();
        topAttributes.put(key, value);
    }


    /**
     * Per-instance and exact-class: a second call for the same class replaces the first delegate,
     * and other serializers are unaffected.
     */
    public void addSerializationDelegate(Class clazz, SerializationDelegate<?> delegate) {
        instanceDelegates.put(clazz, delegate);
    }

    /**
     * Appended after the constructor's List, Map and TagPath entries, so it cannot take over
     * objects those three already match.
     */
    public void addSupertypeDelegate(Class clazz, SerializationDelegate<?> delegate) {
        supertypeDelegates.add(new SupertypeDelegate(clazz, delegate));
    }

    /**
     * No null check here; the object is passed as-is to the context when serialize runs.
     */
    public void addObject(Object obj) {
        objects.add(obj);
    }


    // Deprecated methods with "serialize" in the name delegate to "serializeXML"

    @Deprecated
    public byte[] serializeAndGZip(Object o) throws SerializationException {
        return serializeXMLAndGZip(o);
    }
    @Deprecated
    public byte[] serializeAndGZip() throws SerializationException {
        return serializeXMLAndGZip();
    }

    /**
     * Queues the object and then writes the whole queue, so any objects queued earlier are written
     * too.
     */
    public byte[] serializeXMLAndGZip(Object obj) throws SerializationException {
        addObject(obj);
        return serializeXMLAndGZip();
    }

    /**
     * The 4 KB capacity is only a starting size. serializeXML closes its writer, which closes the
     * GZIP stream and writes the gzip trailer; toByteArray must come after that close or the bytes
     * would be an incomplete archive.
     */
    public byte[] serializeXMLAndGZip() throws SerializationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4 * 1024);
        GZIPOutputStream gz;
        try {
            gz = new GZIPOutputStream(out);
        } catch (IOException e) {
            throw new SerializationException("Error initializing GZip output stream.", e);
        }
        // Must finish, including the close, before out is read on the next line.
        serializeXML(gz, DEFAULT_ENCODING);
        return out.toByteArray();
    }



    // The old serialize() methods don't say whether it's xml or binary serialization
    @Deprecated
    public String serialize() throws SerializationException {
        return serializeXML();
    }
    @Deprecated
    public void serialize(OutputStream out) throws SerializationException {
        serializeXML(out, DEFAULT_ENCODING);
    }
    @Deprecated
    public void serialize(OutputStream out, String enc) throws SerializationException {
        serializeXML(out, enc);
    }
    @Deprecated
    public void serialize(Writer out) throws SerializationException {
        serializeXML(out, DEFAULT_ENCODING);
    }
    @Deprecated
    public void serialize(Writer out, String enc) throws SerializationException {
        serializeXML(out, enc);
    }




    /**
     * Closing a StringWriter has no effect, so toString still returns the text after serializeXML
     * closes it.
     */
    public String serializeXML() throws SerializationException {
        StringWriter stringWriter = new StringWriter();
        serializeXML(stringWriter, DEFAULT_ENCODING);
        return stringWriter.toString();
    }



    /**
     * An unknown charset name raises UnsupportedEncodingException and is reported as a
     * SerializationException. The caller's stream is closed through the writer once writing ends.
     */
    public void serializeXML(OutputStream out, String enc) throws SerializationException {
        try {
            serializeXML(new OutputStreamWriter(out, enc), enc);
        } catch (UnsupportedEncodingException e) {
            throw new SerializationException("Unable to create stream writer.", e);
        }
    }


    /**
     * The finally block closes the writer even when serialization throws. If close also fails, its
     * SerializationException is the one that propagates.
     */
    public void serializeXML(Writer out, String enc) throws SerializationException {
        try {
            serialize(new XMLWriter(out, enc));
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                throw new SerializationException("Error closing stream.", e);
            }
        }
    }




    /**
     * Queues the object and then writes the whole queue in binary form.
     */
    public byte[] serializeBinary(Object o, boolean gzip) throws SerializationException {
        addObject(o);
        return serializeBinary(gzip);
    }
    
    /**
     * When gzip is false the ByteArrayOutputStream is written directly. When true,
     * serializeBinary(OutputStream) closes the GZIP stream, which writes its trailer before
     * out.toByteArray() is read.
     */
    public byte[] serializeBinary(boolean gzip) throws SerializationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4 * 1024);
        OutputStream stream = out;
        if (gzip) {
            try {
                stream = new GZIPOutputStream(out);
            } catch (IOException e) {
                throw new SerializationException("Error cerating gzip stream.", e);
            }
        }
        serializeBinary(stream);
        return out.toByteArray();
    }


    /**
     * Takes ownership of the stream: it is closed whether or not writing succeeds, so callers
     * cannot write more to it afterward.
     */
    public void serializeBinary(OutputStream stream) throws SerializationException {
        try {
            serialize(new BinaryWriter(stream));
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                throw new SerializationException("Error closing stream.", e);
            }
        }
    }


    /**
     * Used by both the XML and binary paths. A new context is made per call, so whatever it tracks
     * lasts only for this call. Every queued object is converted before anything is written, so a
     * failure on any one object means nothing reaches the writer. IOExceptions from the writer are
     * wrapped in SerializationException.
     */
    public void serialize(SerializationWriter writer) throws SerializationException {
        XMLSerializationContext context = new XMLSerializationContext(this);

        List<Element> elements = new ArrayList<Element>(objects.size());
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            elements.add(context.serialize(obj));
        }

        try {
            Element topElement = createTopElement(elements);
            writer.writeElement(context, topElement);
        } catch (IOException ex) {
            throw new SerializationException(ex);
        }
    }



    /**
     * Protected so subclasses can reshape the root. The root is built with a null first argument,
     * is excluded from reference tracking, and gets each root attribute before the children are
     * added in queue order.
     */
    protected Element createTopElement(List<Element> elements) {
        Element topElement = new Element(null, "objects");
        topElement.setSkipRefTracking(true);
        for (Map.Entry<String, String> attr : topAttributes.entrySet())
            topElement.setAttribute(attr.getKey(), attr.getValue(), true);
        for (Element elm : elements)
            topElement.addChild(elm);
        return topElement;
    }


    /**
     *
     * @param obj Object instance we are looking for a delegate for
     * @return A serialization delegate capable of spitting out the given object
     */
    SerializationDelegate lookupDelegate(Object obj) {
        // Expects a non-null object, since getClass is called first. For example, an ArrayList
        // hits staticDelegates, a LinkedList misses both maps and matches the List supertype, an
        // int[] finds "pint" by component type, and a String[] falls to arrayDelegate. Instance
        // overrides are never consulted for arrays or enums.
        Class type = obj.getClass();
        SerializationDelegate delegate;
        if (type.isArray()) {
            delegate = arrayDelegates.get(type.getComponentType());
            if (delegate == null) {
                delegate = arrayDelegate;
            }
        } else if (type.isEnum()) {
            delegate = enumDelegate;
        } else {
            delegate = instanceDelegates.get(type);
            if (delegate == null) {
                delegate = staticDelegates.get(type);
            }
            if (delegate == null) {
                // First registered supertype that matches wins
                for (SupertypeDelegate d : supertypeDelegates) {
                    // Same class as type; the first supertype entry in registration order that it
                    // is assignable to is used.
                    if (d.clazz.isAssignableFrom(obj.getClass())) {
                        delegate = d.delegate;
                        break;
                    }
                }
            }
            if (delegate == null) {
                delegate = defaultDelegate;
            }
        }
        return delegate;
    }



    /**
     * Builds one instance with the no-arg constructor the first time a class is asked for and
     * reuses it afterward. The cache is static, so every serializer and thread shares the same
     * instance. Any construction failure, such as an abstract class or no accessible no-arg
     * constructor, becomes a SerializationException.
     */
    Object getCleanCopy(Class type) throws SerializationException {
        Object obj;
        obj = cleanMap.get(type);
        if (obj == null) {
            try {
                obj = type.newInstance();
                cleanMap.put(type, obj);
            } catch (Exception e) {
                throw new SerializationException("Unable to create clean copy of " + type);
            }
        }
        return obj;
    }

    /**
     * Allows users of the serializer to replace/add the "clean" instance of a particular type.
     */
    public static void setCleanCopy(Class type, Object obj) {
        // The cache is static, so this replaces the clean instance for every serializer, including
        // ones already created.
        cleanMap.put(type, obj);
    }

    /**
     * Returns the live resolver, so entries added through it affect this serializer's later
     * output.
     */
    public ClassNameResolver getClassNameMap() {
        return classNameMap;
    }



    /**
     * Pairs a supertype with its delegate so lookupDelegate can test isAssignableFrom in
     * registration order.
     */
    private static class SupertypeDelegate {
        Class<?> clazz;
        SerializationDelegate<? extends Object> delegate;

        public SupertypeDelegate(Class<?> clazz, SerializationDelegate<? extends Object> delegate) {
            this.clazz = clazz;
            this.delegate = delegate;
        }
    }

}
