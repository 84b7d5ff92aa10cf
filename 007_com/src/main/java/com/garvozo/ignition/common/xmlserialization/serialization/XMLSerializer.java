/*
 * Turns a queue of objects into one tree of elements under a top "objects" element, then writes
 * that tree as XML text or in a binary form, either of which can be GZip-compressed. Callers queue
 * objects with addObject or pass one to a serialize method, may add root attributes and their own
 * delegates, and then call one serialize method. Every output path ends in
 * serialize(SerializationWriter), which builds one context and asks it to turn each queued object
 * into an element. lookupDelegate chooses how an object is written by picking a
 * SerializationDelegate from tables keyed by exact class, array component type, enum-ness or
 * supertype. The delegate tables and the clean-copy cache are static and shared by every
 * serializer, while per-instance delegates, supertype delegates, root attributes and queued
 * objects belong to one serializer.
 */
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.AssociatedData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmProperties;
import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.ArrayDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.ArrayListDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.AssociatedDataDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.BasicTranslationPackageDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.BitSetDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.BooleanDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.BorderUIResourceDelegate;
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
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.LocaleDelegate;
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
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.TagEventScriptsDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.TagPathDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.TagPathDelegate2;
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
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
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
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import org.python.core.PyString;

public class XMLSerializer {

    /**
     * Encoding name used by every overload that takes no encoding, including the GZip and String
     * variants.
     */
    public static final String DEFAULT_ENCODING = StandardCharsets.UTF_8.name();

    /**
     * Cache of default instances per class, filled lazily by getCleanCopy or set directly by
     * setCleanCopy.
     */
    private static Map<Class, Object> cleanMap = Collections.synchronizedMap(new HashMap<Class, Object>());
    /**
     * Delegates keyed by exact runtime class, shared by all serializers; a subclass of a key does
     * not match, which is why Date, java.sql.Date and Timestamp each get their own entry.
     */
    private static Map<Class, SerializationDelegate<?>> staticDelegates;
    /**
     * Array delegates keyed by component type, so Integer[] and int[] use different entries;
     * arrays of other component types fall through to arrayDelegate.
     */
    private static Map<Class, SerializationDelegate<?>> arrayDelegates;
    /**
     * Used by lookupDelegate for any non-array, non-enum object that no other table matches.
     */
    private static SerializationDelegate<Object> defaultDelegate = new DefaultObjectSerializationDelegate();
    private static SerializationDelegate<Object> arrayDelegate = new ArrayDelegate();
    /**
     * Handles every Enum instance, checked before the class tables.
     */
    private static SerializationDelegate<Object> enumDelegate = new EnumDelegate();

    /**
     * Per-serializer delegates keyed by exact class; lookupDelegate consults them before
     * staticDelegates, so they can replace a shared delegate for one serializer only.
     */
    private final Map<Class, SerializationDelegate<?>> instanceDelegates;
    /**
     * Checked in registration order and the first assignable entry wins, so the built-ins added in
     * the constructor take precedence over any added later.
     */
    private final List<SupertypeDelegate> supertypeDelegates;
    private final ClassNameResolver classNameMap;

    /**
     * Attributes copied onto the top "objects" element by createTopElement.
     */
    private Map<String, String> topAttributes = new HashMap<>();

    /**
     * Objects queued for output in insertion order; the list is never cleared, so a second
     * serialize call writes earlier objects again along with any new ones.
     */
    private final List<Object> objects;

    static {
        // Fills the shared tables once when the class loads, before any serializer can call
        // lookupDelegate.
        initializeDefaultDelegates();
    }

    private static void initializeDefaultDelegates() {
        staticDelegates = new HashMap<Class, SerializationDelegate<?>>();

        // Primitive types/encoded values
        staticDelegates.put(Byte.class, new EncoderFactoryDelegate("byt", Encoders.ByteEncoder.FACTORY));
        staticDelegates.put(Short.class, new EncoderFactoryDelegate("shrt", Encoders.ShortEncoder.FACTORY));
        staticDelegates.put(Integer.class, new EncoderFactoryDelegate("int", Encoders.IntEncoder.FACTORY));
        staticDelegates.put(Long.class, new EncoderFactoryDelegate("lng", Encoders.LongEncoder.FACTORY));
        staticDelegates.put(Float.class, new EncoderFactoryDelegate("flt", Encoders.FloatEncoder.FACTORY));
        staticDelegates.put(Double.class, new EncoderFactoryDelegate("dbl", Encoders.DoubleEncoder.FACTORY));
        // String uses the same encoder-factory delegate as the numbers, but with an extra false
        // argument.
        staticDelegates.put(String.class, new EncoderFactoryDelegate("str", Encoders.StringEncoder.FACTORY, false));
        staticDelegates.put(Boolean.class, new BooleanDelegate());
        staticDelegates.put(Date.class, new EncoderFactoryDelegate("date", Encoders.DateEncoder.FACTORY));
        staticDelegates.put(java.sql.Date.class, new EncoderFactoryDelegate("date", Encoders.DateEncoder.FACTORY));
        staticDelegates.put(Timestamp.class, new EncoderFactoryDelegate("date", Encoders.DateEncoder.FACTORY));

        staticDelegates.put(Color.class, new EncoderFactoryDelegate("clr", Encoders.ColorEncoder.FACTORY));
        // ColorUIResource is a subclass of Color and needs its own key because lookup is by exact
        // class.
        staticDelegates.put(ColorUIResource.class, new EncoderFactoryDelegate("clr", Encoders.ColorEncoder.FACTORY));

        // Class & method
        staticDelegates.put(Class.class, new EncoderFactoryDelegate("class", Encoders.ClassEncoder.FACTORY));
        staticDelegates.put(UUID.class, new EncoderFactoryDelegate("uuid", Encoders.UUIDEncoder.FACTORY));
        staticDelegates.put(Method.class, new MethodDelegate());

        // 2D shapes / graphics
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
        // AffineTransform and BasicStroke have no dedicated delegate and reuse the default object
        // delegate, configured with a fixed list of property names.
        staticDelegates.put(AffineTransform.class, new DefaultObjectSerializationDelegate(new String[]{
                "scaleX", "shearY", "shearX", "scaleY", "translateX", "translateY"})
        );
        staticDelegates.put(BasicStroke.class, new DefaultObjectSerializationDelegate(new String[]{
                "lineWidth", "endCap", "lineJoin", "miterLimit", "dashArray", "dashPhase"})
        );
        staticDelegates.put(Insets.class, new InsetsDelegate());
        staticDelegates.put(BitSet.class, new BitSetDelegate());

        staticDelegates.put(Cursor.class, new CursorDelegate());

        // Collections
        staticDelegates.put(ArrayList.class, new ArrayListDelegate());
        staticDelegates.put(TreeMap.class, new TreeMapDelegate());
        staticDelegates.put(EnumMap.class, new EnumMapDelegate());
        staticDelegates.put(HashSet.class, new SetDelegate());

        // EnumSet has separate implementation classes for small and large enums
        staticDelegates.put(EnumSet.noneOf(EnumSetDelegate.Regular.class).getClass(), new EnumSetDelegate());
        staticDelegates.put(EnumSet.noneOf(EnumSetDelegate.Jumbo.class).getClass(), new EnumSetDelegate());

        // Fonts
        staticDelegates.put(Font.class, new FontDelegate());
        // FontUIResource is keyed separately from Font for the same exact-class reason as
        // ColorUIResource.
        staticDelegates.put(FontUIResource.class, new FontDelegate());

        // Ignition Objects
        staticDelegates.put(BasicDataset.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "columnNames", "columnTypes", "data", "bulkQualityCodes"
                }
        ));
        staticDelegates.put(BasicQualifiedValue.class, new DefaultObjectSerializationDelegate(true, new String[]{
                "value", "quality", "timestamp"})
        );
        staticDelegates.put(StringPath.class, new DefaultObjectSerializationDelegate(true, new String[]{
                "parts"})
        );
        staticDelegates.put(Locale.class, new LocaleDelegate());
        staticDelegates.put(BasicTranslationPackage.class, new BasicTranslationPackageDelegate());
        staticDelegates.put(BasicTagValue.class, new DefaultObjectSerializationDelegate(true, new String[]{
                "value", "dataQuality", "timestamp"})
        );
        staticDelegates.put(QualityCode.class, new EncoderFactoryDelegate("qc", Encoders.QualityCodeEncoder.FACTORY));

        // Borders
        staticDelegates.put(MatteBorder.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "borderInsets", "matteColor"
                }
        ));
        staticDelegates.put(LineBorder.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "lineColor", "thickness", "roundedCorners"
                }
        ));
        staticDelegates.put(BevelBorder.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "bevelType", "highlightOuterColor", "highlightInnerColor",
                        "shadowOuterColor", "shadowInnerColor"
                }
        ));
        staticDelegates.put(EtchedBorder.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "etchType"
                }
        ));
        staticDelegates.put(CompoundBorder.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "outsideBorder", "insideBorder"
                }
        ));
        staticDelegates.put(TitledBorder.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "border", "title", "titleJustification", "titlePosition",
                        "titleFont", "titleColor"
                }
        ));
        staticDelegates.put(EmptyBorder.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "borderInsets"
                }
        ));
        staticDelegates.put(BorderUIResource.class, new BorderUIResourceDelegate());

        staticDelegates.put(MethodDescriptor.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "method", "parameterDescriptors"
                }
        ));
        staticDelegates.put(EventSetDescriptor.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "name", "listenerType", "listenerMethodDescriptors",
                        "addListenerMethod", "removeListenerMethod"
                }
        ));
        staticDelegates.put(PyString.class, new PyStringDelegate());

        staticDelegates.put(BasicProperty.class, new DefaultObjectSerializationDelegate(
                new String[]{
                        "name", "type", "defaultValue"
                }
        ));
        staticDelegates.put(BasicConfigurationProperty.class, new DefaultObjectSerializationDelegate(new String[]{
                "name", "displayNameKey", "categoryKey", "type", "defaultValue" })
        );
        staticDelegates.put(BasicPropertySet.class, new DefaultObjectSerializationDelegate(new String[]{
                "rawValueMap" })
        );
        staticDelegates.put(ConfigurationProperty.Option.class,
                new DefaultObjectSerializationDelegate(true, new String[]{ "optionValue", "optionDisplayName" })
        );

        staticDelegates.put(WellKnownAlarmProperties.class,
                new DefaultObjectSerializationDelegate(new String[]{
                        "name", "type", "defaultValue", "bindable" })
        );
        staticDelegates.put(AlarmModeProperties.class,
                new DefaultObjectSerializationDelegate(new String[]{
                        "name", "type", "defaultValue", "bindable" })
        );
        staticDelegates.put(CommonAlarmProperties.class,
                new DefaultObjectSerializationDelegate(new String[]{
                        "name", "categoryKey", "type", "defaultValue", "bindable" })
        );
        staticDelegates.put(AssociatedData.class, new AssociatedDataDelegate());
        staticDelegates.put(QualifiedPath.class, new QualifiedPathDelegate());

        // Wrapper and primitive component types use different tags, for example "int" for
        // Integer[] and "pint" for int[], so the two array kinds stay distinct in the output.
        arrayDelegates = new HashMap<Class, SerializationDelegate<?>>();
        // Specific array handlers for common component types; required for primitive arrays.
        // Arrays of any other component type are serialized as object arrays.
        arrayDelegates.put(Byte.class, new PrimitiveArrayDelegate("byt", Encoders.ByteEncoder.FACTORY));
        arrayDelegates.put(Short.class, new PrimitiveArrayDelegate("shrt", Encoders.ShortEncoder.FACTORY));
        arrayDelegates.put(Integer.class, new PrimitiveArrayDelegate("int", Encoders.IntEncoder.FACTORY));
        arrayDelegates.put(Long.class, new PrimitiveArrayDelegate("lng", Encoders.LongEncoder.FACTORY));
        arrayDelegates.put(Float.class, new PrimitiveArrayDelegate("flt", Encoders.FloatEncoder.FACTORY));
        arrayDelegates.put(Double.class, new PrimitiveArrayDelegate("dbl", Encoders.DoubleEncoder.FACTORY));
        arrayDelegates.put(Boolean.class, new PrimitiveArrayDelegate("bool", Encoders.BoolEncoder.FACTORY));
        arrayDelegates.put(Date.class, new PrimitiveArrayDelegate("date", Encoders.DateEncoder.FACTORY));
        arrayDelegates.put(Color.class, new PrimitiveArrayDelegate("clr", Encoders.ColorEncoder.FACTORY));
        arrayDelegates.put(QualityCode.class, new PrimitiveArrayDelegate("qc", Encoders.QualityCodeEncoder.FACTORY));

        // byte[] has its own dedicated delegate instead of the generic primitive-array one.
        arrayDelegates.put(byte.class, new ByteArrayDelegate());
        arrayDelegates.put(short.class, new PrimitiveArrayDelegate("pshrt", Encoders.ShortEncoder.FACTORY));
        arrayDelegates.put(int.class, new PrimitiveArrayDelegate("pint", Encoders.IntEncoder.FACTORY));
        arrayDelegates.put(long.class, new PrimitiveArrayDelegate("plng", Encoders.LongEncoder.FACTORY));
        arrayDelegates.put(float.class, new PrimitiveArrayDelegate("pflt", Encoders.FloatEncoder.FACTORY));
        arrayDelegates.put(double.class, new PrimitiveArrayDelegate("pdbl", Encoders.DoubleEncoder.FACTORY));
        arrayDelegates.put(boolean.class, new PrimitiveArrayDelegate("pbool", Encoders.BoolEncoder.FACTORY));
    }


    /**
     * Each serializer starts with no instance delegates, and with supertype delegates only for
     * List, Map, both TagPath types and TagEventScripts, in that priority order.
     */
    public XMLSerializer() {
        instanceDelegates = new HashMap<Class, SerializationDelegate<?>>();
        supertypeDelegates = new ArrayList<SupertypeDelegate>();

        // Collections
        addSupertypeDelegate(List.class, new ListDelegate());
        addSupertypeDelegate(Map.class, new MapDelegate());

        addSupertypeDelegate(TagPath.class, new TagPathDelegate());
        // This TagPath is a different type from the one imported above, so both need a supertype
        // entry.
        addSupertypeDelegate(com.garvozo.ignition.common.tags.model.TagPath.class, new TagPathDelegate2());
        addSupertypeDelegate(TagEventScripts.class, new TagEventScriptsDelegate());

        classNameMap = new ClassNameResolver();

        // A LinkedList is enough because objects are only appended and then iterated once per
        // serialize call.
        objects = new LinkedList<Object>();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public XMLSerializer initDefaults() {
        getClassNameMap().addDefaults();
        return this;
    }

    /**
     * topAttributes is set when the object is built, so the null branch only restores a map if one
     * were missing.
     */
    public void addRootAttribute(String key, String value) {
        if (topAttributes == null) {
            topAttributes = new HashMap<String, String>();
        }

        topAttributes.put(key, value);
    }


    /**
     * Registers a delegate for one exact class on this serializer only; it overrides any static
     * delegate for that class, but not the array or enum handling.
     */
    public void addSerializationDelegate(Class clazz, SerializationDelegate<?> delegate) {
        instanceDelegates.put(clazz, delegate);
    }

    /**
     * Supertype delegates added here are checked after those registered in the constructor, so one
     * added for List or Map never wins over the built-in one.
     */
    public void addSupertypeDelegate(Class clazz, SerializationDelegate<?> delegate) {
        supertypeDelegates.add(new SupertypeDelegate(clazz, delegate));
    }

    /**
     * Objects are written in the order they are added, each as a child of the top element.
     */
    public void addObject(Object obj) {
        objects.add(obj);
    }


    /**
     * @deprecated Use {@link #serializeXMLAndGZip(Object)} instead.
     */
    @Deprecated
    public byte[] serializeAndGZip(Object obj) throws SerializationException {
        // Appends obj to any already queued objects rather than replacing them.
        return serializeXMLAndGZip(obj);
    }

    /**
     * @deprecated Use {@link #serializeXMLAndGZip()} instead.
     */
    @Deprecated
    public byte[] serializeAndGZip() throws SerializationException {
        return serializeXMLAndGZip();
    }

    public byte[] serializeXMLAndGZip(Object obj) throws SerializationException {
        // Adds obj to the queue, so earlier queued objects are also written.
        addObject(obj);
        return serializeXMLAndGZip();
    }

    public byte[] serializeXMLAndGZip() throws SerializationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        GZIPOutputStream gz;
        try {
            // The GZIPOutputStream constructor writes the GZip header at once, which is why it can
            // throw IOException.
            gz = new GZIPOutputStream(out);
        } catch (IOException e) {
            throw new SerializationException("Error initializing GZip output stream.", e);
        }

        // serializeXML closes the writer and through it the GZip stream, which finishes the
        // compressed data; only after that does the buffer read at the next step hold a complete
        // GZip payload.
        serializeXML(gz, DEFAULT_ENCODING);

        return out.toByteArray();
    }


    /**
     * @deprecated Use {@link #serializeXML()} instead.
     */
    @Deprecated
    public String serialize() throws SerializationException {
        return serializeXML();
    }

    /**
     * @deprecated Use {@link #serializeXML(OutputStream,String)} instead.
     */
    @Deprecated
    public void serialize(OutputStream out) throws SerializationException {
        serializeXML(out, DEFAULT_ENCODING);
    }

    /**
     * @deprecated Use {@link #serializeXML(OutputStream,String)} instead.
     */
    @Deprecated
    public void serialize(OutputStream out, String encoding) throws SerializationException {
        serializeXML(out, encoding);
    }

    /**
     * @deprecated Use {@link #serializeXML(Writer,String)} instead.
     */
    @Deprecated
    public void serialize(Writer out) throws SerializationException {
        serializeXML(out, DEFAULT_ENCODING);
    }

    /**
     * @deprecated Use {@link #serializeXML(Writer,String)} instead.
     */
    @Deprecated
    public void serialize(Writer out, String encoding) throws SerializationException {
        serializeXML(out, encoding);
    }


    public String serializeXML() throws SerializationException {
        // Create a StringWriter and serialize to it.
        StringWriter stringWriter = new StringWriter();
        // The encoding name is passed on even though a StringWriter holds characters, not bytes.
        serializeXML(stringWriter, DEFAULT_ENCODING);
        return stringWriter.toString();
    }

    public void serializeXML(OutputStream out, String encoding) throws SerializationException {
        try {
            // OutputStreamWriter throws UnsupportedEncodingException for an unknown charset name,
            // and that exception is wrapped here.
            serializeXML(new OutputStreamWriter(out, encoding), encoding);
        } catch (UnsupportedEncodingException e) {
            throw new SerializationException("Unable to create stream writer.", e);
        }
    }

    /**
     * Closes the given writer in every case, including failure, so callers must not pass a writer
     * they intend to keep using.
     */
    public void serializeXML(Writer out, String encoding) throws SerializationException {
        try {
            serialize(new XMLWriter(out, encoding));
        } finally {
            try {
                // Closing also closes any stream the writer wraps, such as the GZip stream in
                // serializeXMLAndGZip.
                out.close();
            } catch (IOException e) {
                throw new SerializationException("Error closing stream.", e);
            }
        }
    }


    public byte[] serializeBinary(Object object, boolean gzip) throws SerializationException {
        // Like serializeXMLAndGZip(Object), this appends to the queue, so previously queued
        // objects are included.
        addObject(object);
        return serializeBinary(gzip);
    }

    public byte[] serializeBinary(boolean gzip) throws SerializationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);

        // Without gzip the binary writer writes straight into the byte buffer.
        OutputStream stream = out;
        if (gzip) {
            try {
                stream = new GZIPOutputStream(out);
            } catch (IOException e) {
                throw new SerializationException("Error creating gzip stream.", e);
            }
        }

        // The close inside serializeBinary(OutputStream) finishes the GZip stream when one is
        // used, so the bytes read on the next line are complete.
        serializeBinary(stream);

        return out.toByteArray();
    }

    /**
     * Always closes the stream, even if serialization fails.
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
     * A single context serves every queued object, so anything it tracks across objects is shared
     * by all of them in one output. All elements are built before anything is written, so a
     * SerializationException from any object is raised before the writer receives data.
     */
    public void serialize(SerializationWriter writer) throws SerializationException {
        // Create a context helper.
        XMLSerializationContext context = new XMLSerializationContext(this);

        // Add the object(s)
        List<Element> elements = new ArrayList<Element>(objects.size());
        for (Object obj : objects) {
            elements.add(context.serialize(obj));
        }

        try {
            // An IOException from the writer is wrapped as a SerializationException with the
            // original as its cause.
            Element topElement = createTopElement(elements);
            writer.writeElement(context, topElement);
        } catch (IOException ex) {
            throw new SerializationException(ex);
        }
    }


    /**
     * Creates the top-level "objects" element, carrying the root attributes and the given elements as children.
     */
    protected Element createTopElement(List<Element> elements) {
        // The top element is built fresh on each call and is marked to skip reference tracking.
        Element topElement = new Element(null, "objects");
        topElement.setSkipRefTracking(true);

        for (Map.Entry<String, String> attr : topAttributes.entrySet()) {
            topElement.setAttribute(attr.getKey(), attr.getValue(), true);
        }


        for (Element elm : elements) {
            topElement.addChild(elm);
        }

        return topElement;
    }


    /**
     * obj must be non-null, since getClass is called on it. Precedence is arrays first (by
     * component type, for example int[] to the "pint" delegate, String[] to arrayDelegate), then
     * any Enum, then instance delegates, static delegates, supertype delegates in order, and
     * finally defaultDelegate. So an ArrayList subclass misses the exact ArrayList entry and goes
     * to ListDelegate through the List supertype.
     */
    SerializationDelegate lookupDelegate(Object obj) {
        SerializationDelegate delegate;

        // Lookup by class and, if needed, fall back on supertypes
        Class type = obj.getClass();

        if (type.isArray()) {
            delegate = arrayDelegates.get(type.getComponentType());
            if (delegate == null) {
                delegate = arrayDelegate;
            }
        } else if (obj instanceof Enum) {
            delegate = enumDelegate;
        } else {
            // First check for instance delegates (higher precedence).

            delegate = instanceDelegates.get(type);
            if (delegate == null) {
                // Fallback on static delegate.
                delegate = staticDelegates.get(type);
            }
            if (delegate == null) {
                for (SupertypeDelegate d : supertypeDelegates) {
                    // isAssignableFrom matches the class itself, its subclasses and any
                    // implementing class.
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
     * Clean copies are cached per class in a static map shared by every serializer and never
     * evicted. The default instance is created once through the no-arg constructor and then
     * reused. Any caller that mutates the returned object changes it for all later serializations.
     * The map is synchronized, since serializers on several threads share it.
     */
    Object getCleanCopy(Class type) throws SerializationException {
        Object obj = cleanMap.get(type);

        if (obj == null) {
            try {
                // Create a default instance through the no-arg constructor.
                obj = type.newInstance();
                // Only a successfully created instance is cached, so a class whose construction
                // fails is retried on each call and throws each time.
                cleanMap.put(type, obj);
            } catch (Exception e) {
                throw new SerializationException("Unable to create clean copy of " + type);
            }
        }

        return obj;
    }


    /**
     * Put an object in the cleanMap directly, for types that can't be constructed with a no-arg constructor.
     */
    public static void setCleanCopy(Class type, Object obj) {
        cleanMap.put(type, obj);
    }


    /**
     * Returns the live resolver, so changes made through it, as initDefaults does, affect this
     * serializer's output.
     */
    public ClassNameResolver getClassNameMap() {
        return classNameMap;
    }

    /**
     * Pairs a supertype with its delegate so that lookupDelegate can test assignability in list
     * order.
     */
    private static class SupertypeDelegate {
        Class<?> clazz;
        SerializationDelegate<?> delegate;

        public SupertypeDelegate(Class<?> clazz, SerializationDelegate<?> delegate) {
            this.clazz = clazz;
            this.delegate = delegate;
        }
    }
}
