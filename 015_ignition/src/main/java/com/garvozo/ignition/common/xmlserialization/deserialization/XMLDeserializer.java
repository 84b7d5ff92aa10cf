/*
 * Turns serialized object data back into objects, accepting XML text or a binary format, either of
 * which may be gzip-compressed. The stream entry points sniff the head of the data: two bytes for
 * gzip, then 16 bytes read as a UUID and compared with BinaryWriter.MAGIC_NUMBER. The bytes are
 * pushed back, and the stream goes either to a BinaryParser or to a pooled SAX XMLReader driving
 * an XMLParser. Both parsers report element start, body, ref and end events to a ParsingHandler.
 * ParseContext keeps a stack of DeserializationHandlers found by element name and collects root
 * objects and root attributes; MultiParseContext fans every event out to several ParseContexts so
 * that many copies are built in one pass, and TranscodingContext builds an Element tree that is
 * written back out as XML. Objects that carry a ref id are recorded so that later ref events
 * resolve to the same instance, and the root element's framework version is held in a thread-local
 * while the document is parsed.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ArrayHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ArrayListHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.AssociatedDataHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.BitSetHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.BooleanHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ByteArrayHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ClassHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ColorHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.CursorHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.DateHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.DimensionHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.DocumentElementHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.Ellipse2DDoubleHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.Ellipse2DFloatHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.EnumHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.EnumSetHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.FontHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.GeneralPathHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.IgPathHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.InsetsHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.MethodHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.NullHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.NumberHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ObjectDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.Point2DDoubleHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.Point2DFloatHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.PointHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.PrimitiveArrayHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.QualifiedPathHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.QualityCodeHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.Rectangle2DDoubleHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.Rectangle2DFloatHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.RectangleHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.RoundRectangle2DDoubleHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.RoundRectangle2DFloatHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.StringHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.TagPathHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.UUIDHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.AttributeEncoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.BinaryWriter;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Instances hold per-deserializer handlers and a class-name resolver; the parse contexts are inner
 * classes that reach both through the outer instance.
 */
public class XMLDeserializer {

    /**
     * Set from the root "objects" element's framework.version attribute and cleared when that
     * element closes, so it holds a value only on the parsing thread during a parse; a version
     * that fails to parse is simply not set.
     */
    public static final ThreadLocal<Version> FRAMEWORK_VERSION = new ThreadLocal<Version>();

    /**
     * One pool of SAX readers shared by every instance; deserializeXML and deserializeMultiple
     * check a reader out, set its features, and check it back in inside a finally block.
     */
    static XMLReaderPool readerPool = new XMLReaderPool();
    /**
     * Filled once by the static initializer and afterwards only read by lookupHandler; the key is
     * each handler's getElementName, so these instances are shared by every deserializer unless a
     * caller clones them.
     */
    private static Map<String, DeserializationHandler> staticHandlers;

    static {
        // Runs when the class is initialized, so the static table is complete before any instance
        // can look up a handler.
        initializeDeserializationHandlers();
    }

    /**
     * Order matters only when two handlers report the same element name; in that case the later
     * put replaces the earlier entry.
     */
    private static void initializeDeserializationHandlers() {
        staticHandlers = new HashMap<String, DeserializationHandler>();
        addStaticHandler(new StringHandler());
        // BooleanHandler and NumberHandler are registered several times with different constructor
        // arguments; each instance stays in the table only if it reports an element name that no
        // other handler uses.
        addStaticHandler(new BooleanHandler(true));
        addStaticHandler(new BooleanHandler(false));
        addStaticHandler(new NullHandler());
        addStaticHandler(new ClassHandler());
        addStaticHandler(new MethodHandler());
        addStaticHandler(new NumberHandler(0));
        addStaticHandler(new NumberHandler(1));
        addStaticHandler(new NumberHandler(2));
        addStaticHandler(new NumberHandler(3));
        addStaticHandler(new NumberHandler(4));
        addStaticHandler(new NumberHandler(5));
        addStaticHandler(new DateHandler());
        addStaticHandler(new CursorHandler());
        addStaticHandler(new DimensionHandler());
        addStaticHandler(new PointHandler());
        addStaticHandler(new Point2DFloatHandler());
        addStaticHandler(new Point2DDoubleHandler());
        addStaticHandler(new RectangleHandler());
        addStaticHandler(new Rectangle2DFloatHandler());
        addStaticHandler(new Rectangle2DDoubleHandler());
        addStaticHandler(new RoundRectangle2DFloatHandler());
        addStaticHandler(new RoundRectangle2DDoubleHandler());
        addStaticHandler(new Ellipse2DFloatHandler());
        addStaticHandler(new Ellipse2DDoubleHandler());
        addStaticHandler(new GeneralPathHandler());
        addStaticHandler(new InsetsHandler());
        addStaticHandler(new BitSetHandler());
        addStaticHandler(new ColorHandler());
        addStaticHandler(new UUIDHandler());
        addStaticHandler(new ArrayHandler());
        addStaticHandler(new EnumHandler());
        addStaticHandler(new FontHandler());
        addStaticHandler(new TagPathHandler());
        addStaticHandler(new IgPathHandler());
        addStaticHandler(new AssociatedDataHandler());
        addStaticHandler(new QualifiedPathHandler());
        addStaticHandler(new DocumentElementHandler());
        addStaticHandler(new ByteArrayHandler());
        addStaticHandler(new ArrayListHandler());
        addStaticHandler(new EnumSetHandler());
        addStaticHandler(new QualityCodeHandler());
        addStaticHandler(new ObjectDeserializationHandler());

        // One handler per primitive array type, 0 through 16
        for (int i = 0; i <= 0x10; i++)
            addStaticHandler(new PrimitiveArrayHandler(i));
    }

    private static void addStaticHandler(DeserializationHandler handler) {
        // HashMap.put silently replaces any handler already stored under the same element name;
        // the returned old value is ignored.
        staticHandlers.put(handler.getElementName(), handler);
    }


    @Deprecated
    public static Object deserialize(XMLDeserializer deser, byte[] data, Logger log) throws SerializationException {
        // The method reference binds to the logger's two-argument warn, adapting it to the
        // BiConsumer that the private overload calls once per warning.
        var wrappedLogger = (BiConsumer<String, Exception>) log::warn;
        return deserialize(deser, data, wrappedLogger);  // wrap reference in local var for disambiguation
    }

    @Deprecated(since = "8.1.25")
    public static Object deserialize(XMLDeserializer deser, byte[] data, org.slf4j.Logger log)
        throws SerializationException {
        // Same adaptation as the log4j overload, for an SLF4J logger.
        var wrappedLogger = (BiConsumer<String, Exception>) log::warn;
        return deserialize(deser, data, wrappedLogger);  // wrap reference in local var for disambiguation
    }

    public static Object deserialize(XMLDeserializer deser, byte[] data, LoggerEx log) throws SerializationException {
        // Same adaptation for LoggerEx; this is the only one of the three public overloads not
        // marked deprecated.
        var wrappedLogger = (BiConsumer<String, Exception>) log::warn;
        return deserialize(deser, data, wrappedLogger);  // wrap reference in local var for disambiguation
    }


    private static Object deserialize(XMLDeserializer deser,
                                      byte[] data,
                                      BiConsumer<String, Exception> logger) throws SerializationException {
        // Null or empty input yields null rather than an exception, whereas input that parses but
        // holds no root object throws.
        if (data != null && data.length != 0) {
            // Goes through the instance deserialize(byte[]), so gzip detection and the binary/XML
            // choice apply here too.
            DeserializationContext ctx = deser.deserialize(data);
            List<SerializationException> warnings = ctx.getWarnings();
            // Warnings are logged, not thrown; the first root object is still returned.
            if (warnings != null) {
                for (SerializationException ex : warnings) {
                    logger.accept("Warning while deserializing resource.", ex);
                }
            }
            if (ctx.getRootObjects().isEmpty())
                throw new SerializationException("No objects found.");
            else {
                // Only the first root object is returned; any further top-level objects in the
                // document are dropped.
                return ctx.getRootObjects().get(0);
            }
        } else {
            return null;
        }
    }


    /**
     * Filled by addHandler; lookupHandler checks this map before staticHandlers, so an entry here
     * with a built-in element name overrides the built-in handler for this deserializer only.
     */
    protected Map<String, DeserializationHandler> instanceHandlers;

    /**
     * Shared by every parse context of this instance through getClassNameMap.
     */
    protected ClassNameResolver classNameMap;

    /**
     * Used for debug-level parse timings and for errors raised while closing the reader.
     */
    protected LoggerEx log = LogUtil.getLogger("XMLDeserializer");


    public XMLDeserializer() {
        // The fresh resolver gets no defaults here; callers that need them call initDefaults.
        this(new ClassNameResolver());
    }

    /**
     * The resolver is kept by reference, so defaults or mappings that the caller adds to it later
     * are seen by this deserializer.
     */
    public XMLDeserializer(ClassNameResolver resolver) {
        instanceHandlers = new HashMap<String, DeserializationHandler>();
        classNameMap = resolver;
    }

    public XMLDeserializer initDefaults() {
        // Returns this so that construction and defaults can be chained, as in new
        // XMLDeserializer().initDefaults().
        getClassNameMap().addDefaults();
        return this;
    }

    // The handler registered must be compatible with both binary and string deserialization
    public void addHandler(DeserializationHandler handler) {
        // A later handler with the same element name replaces an earlier one.
        instanceHandlers.put(handler.getElementName(), handler);
    }


    public DeserializationContext deserialize(byte[] bytes) throws SerializationException {
        // Delegates to the stream version, which detects gzip and binary format from the head of
        // the array.
        return deserialize(new ByteArrayInputStream(bytes));
    }

    /**
     * This deserialize method peeks at the head of the input stream to choose between
     * binary and xml deserialization. The first two bytes signal whether the data is gzipped,
     * and the first 16 bytes of the (decompressed) data signal whether it is in binary format.
     **/
    public DeserializationContext deserialize(InputStream is) throws SerializationException {
        // A capacity of 16 matches the most bytes the head checks unread: two for gzip and sixteen
        // for the binary marker. A smaller buffer would make unread throw an IOException.
        PushbackInputStream pushback = new PushbackInputStream(is, 4 * 4);

        // The two gzip bytes have been pushed back, so GZIPInputStream reads its full header from
        // the start.
        if (isGZipped(pushback)) {
            try {
                // A new pushback stream wraps the inflated data so that the binary check below
                // sees decompressed bytes. For example, gzipped binary data is first recognized by
                // its two gzip bytes and then by the 16-byte marker after inflation.
                pushback = new PushbackInputStream(new GZIPInputStream(pushback), 4 * 4);
            } catch (IOException e) {
                throw new SerializationException("Unable to read head", e);
            }
        }
        // Sixteen bytes equal to BinaryWriter.MAGIC_NUMBER select the binary parser; shorter or
        // different input is parsed as UTF-8 XML.
        if (isBinaryFormat(pushback)) {
            return deserializeBinary(pushback, false);
        } else {
            // A full parse: topAttributesOnly is false, so every element is handled.
            return deserializeXML(toReader(pushback), false);
        }
    }

    public DeserializationContext deserialize(String xml) throws SerializationException {
        // String input is always treated as XML, with no gzip or binary detection.
        return deserializeXML(new StringReader(xml), false);
    }

    public DeserializationContext deserialize(Reader streamReader) throws SerializationException {
        // deserializeXML closes the reader when it finishes, whether parsing succeeds or fails.
        return deserializeXML(streamReader, false);
    }

    public Map<String, String> readRootAttributes(String xml) throws SerializationException {
        return readRootAttributes(new StringReader(xml));
    }

    public Map<String, String> readRootAttributes(Reader streamReader) throws SerializationException {
        // With topAttributesOnly true, parsing stops at the root element through EarlyAbort, so
        // the rest of the document is never read.
        DeserializationContext ctx = deserializeXML(streamReader, true);
        return ctx.getRootAttributes();
    }


    /**
     * Reads the attributes of the root element, from either binary or xml data.
     *
     * @return the root element attributes
     * @throws SerializationException
     */
    public Map<String, String> readRootAttributes(byte[] bytes) throws SerializationException {
        // Detects gzip and binary format in the same way as deserialize(InputStream).
        return readRootAttributes(new ByteArrayInputStream(bytes));
    }

    public Map<String, String> readRootAttributes(InputStream is) throws SerializationException {
        // Uses the same head sniffing as deserialize(InputStream). Unlike the Reader overload,
        // both branches here pass topAttributesOnly false and parse the whole document before
        // returning the root attributes.
        PushbackInputStream pushback = new PushbackInputStream(is, 4 * 4);

        if (isGZipped(pushback)) {
            try {
                pushback = new PushbackInputStream(new GZIPInputStream(pushback), 4 * 4);
            } catch (IOException e) {
                throw new SerializationException("Unable to read head", e);
            }
        }
        DeserializationContext ctx;
        if (isBinaryFormat(pushback)) {
            ctx = deserializeBinary(pushback, false);
        } else {
            ctx = deserializeXML(toReader(pushback), false);
        }
        // For either format the attributes come from ParseContext, which fills them from the root
        // "objects" element.
        return ctx.getRootAttributes();
    }

    public DeserializationContext deserializeBinary(byte[] bytes) throws SerializationException {
        InputStream stream = new ByteArrayInputStream(bytes);

        // Checks the array directly, with no pushback stream needed; arrays shorter than four
        // bytes are treated as uncompressed.
        if (isGZipped(bytes)) {
            try {
                stream = new GZIPInputStream(stream);
            } catch (IOException e) {
                throw new SerializationException(e);
            }
        }

        // The data goes to the binary parser without any check for BinaryWriter.MAGIC_NUMBER.
        return deserializeBinary(stream, false);
    }

    public DeserializationContext deserializeBinary(InputStream stream, boolean topAttributesOnly)
        throws SerializationException {
        try {
            // The context serves both as the parser's event handler and as the returned result.
            ParseContext context = new ParseContext(topAttributesOnly);
            BinaryParser parser = new BinaryParser(new BufferedInputStream(stream), context);
            long start = System.currentTimeMillis();
            // Parsing drives the ParseContext callbacks, so once it returns, the context holds the
            // objects.
            parser.parse();
            if (!topAttributesOnly) {
                // Timing is logged only for full parses, not for reads of the root attributes
                // alone.
                log.debugf("Binary parsing completed in %dms",
                    (System.currentTimeMillis() - start));
            }
            return context;
        } catch (IOException e) {
            // An IOException whose cause is a SerializationException is unwrapped, so callers see
            // the original message, including the element text built by createException.
            if (e.getCause() instanceof SerializationException) {
                throw (SerializationException) e.getCause();
            } else {
                throw new SerializationException("Unexpected parsing error during binary deserialization.", e);
            }
        }
    }

    public DeserializationContext deserializeXML(Reader streamReader, boolean topAttributesOnly)
        throws SerializationException {
        long start = System.currentTimeMillis();

        XMLReader reader = null;
        try {
            // Every checked-out reader is returned in the finally block, so a parse error does not
            // keep it out of the pool.
            reader = readerPool.checkOut();

            // Set parser options for XML support
            try {
                // With namespace processing off, element names reach the parser as written,
                // prefixes included.
                reader.setFeature("http://xml.org/sax/features/namespaces", false);
            } catch (SAXNotRecognizedException e) {
                // A parser that refuses this feature fails the call with an unchecked exception
                // instead of parsing under different rules.
                throw new RuntimeException(e);
            } catch (SAXNotSupportedException e) {
                throw new RuntimeException(e);
            }
            // Set on every checkout, after the namespace feature and before any parse.
            disableExternalEntities(reader);

            ParseContext context = new ParseContext(topAttributesOnly);
            XMLParser parser = new XMLParser(context);

            try {
                reader.setContentHandler(parser);
                // SAX pushes events into XMLParser, which passes them on to the context.
                reader.parse(new InputSource(streamReader));
                if (!topAttributesOnly) {
                    log.debugf("XML parsing completed in %d", (System.currentTimeMillis() - start));
                }
                return context;
            } catch (SAXException sax) {
                // For a read of the root attributes, EarlyAbort means success: the context already
                // holds the root attributes and is returned as it is.
                if (topAttributesOnly && sax.getException() != null && sax.getException() instanceof EarlyAbort) {
                    // Early abort intentionally thrown. Just return the very top of the document.
                    return context;
                } else if (sax.getException() instanceof SerializationException) {
                    // Other SerializationExceptions carried by the SAXException are rethrown
                    // unwrapped, so handler error messages reach the caller intact.
                    throw (SerializationException) sax.getException();
                } else {
                    throw new SerializationException("Unexpected parsing error during XML deserialization.", sax);
                }
            } catch (IOException ex) {
                throw new SerializationException("Unexpected I/O error during deserialization.", ex);
            }
        } finally {
            readerPool.checkIn(reader);
            if (streamReader != null) {
                try {
                    // The caller's Reader is always closed here, so it cannot be reused
                    // afterwards; a failure to close is only logged and does not replace the
                    // result.
                    streamReader.close();
                } catch (IOException ex) {
                    log.error("Error closing reader after XML deserialization", ex);
                }
            }
        }
    }

    /**
     * Keeps the parser from resolving external entities; parsers without these features are left as they are.
     */
    private static void disableExternalEntities(XMLReader reader) {
        try {
            // Both general and parameter external entities are switched off; if the first
            // setFeature throws, the second is not attempted.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            // feature not available on this parser
        }
    }

    /**
     * Take a binary stream and transcode it into XML. Data that is already XML is returned as is.
     */
    public String transcodeToXML(InputStream binary, XMLSerializer serializer) throws SerializationException {
        // Uses the same 16-byte pushback and gzip/binary sniffing as deserialize(InputStream).
        PushbackInputStream pushback = new PushbackInputStream(binary, 4 * 4);

        if (isGZipped(pushback)) {
            try {
                pushback = new PushbackInputStream(new GZIPInputStream(pushback), 4 * 4);
            } catch (IOException e) {
                throw new SerializationException("Unable to read head", e);
            }
        }


        if (isBinaryFormat(pushback)) {
            try {
                // Binary data is parsed into an Element tree instead of objects. Handlers are
                // still looked up so that their body decoders can re-encode values.
                TranscodingContext transcoder = new TranscodingContext();
                BinaryParser parser = new BinaryParser(new BufferedInputStream(pushback), transcoder);
                parser.parse();

                StringWriter writer = new StringWriter();
                XMLWriter xmlWriter = new XMLWriter(writer, "UTF-8");
                // The context from createContext reports the ref ids recorded during parsing, so
                // the writer can emit them for referenced elements.
                xmlWriter.writeElement(transcoder.createContext(serializer), transcoder.getRootElement());
                return writer.toString();
            } catch (IOException e) {
                throw new SerializationException(e);
            }
        } else {
            try {
                // Data that is not binary is returned as UTF-8 text, already decompressed if it
                // was gzipped.
                return IOUtils.toString(pushback, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new SerializationException(e);
            }
        }
    }

    private Reader toReader(InputStream is) throws SerializationException {
        // UTF-8 is used for stream input; because SAX then receives characters, the encoding
        // declared in the XML prolog does not change how the bytes are decoded.
        return new InputStreamReader(is, StandardCharsets.UTF_8);
    }

    private boolean isGZipped(byte[] bytes) {
        // Compares the first two bytes, little-endian, against the gzip magic number
        if (bytes.length >= 4) {
            // Forms a little-endian 16-bit value from the first two bytes. For example, 0x1f
            // followed by 0x8b gives 0x8b1f, which equals GZIPInputStream.GZIP_MAGIC.
            int head = (bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00);
            return GZIPInputStream.GZIP_MAGIC == head;
        } else {
            return false;
        }
    }

    /**
     * Checks the head of the stream for {@link GZIPInputStream#GZIP_MAGIC}, pushing the bytes read back
     * onto the stream.
     */
    private boolean isGZipped(PushbackInputStream pushback) throws SerializationException {
        try {
            // Sized four so that isGZipped(byte[]) accepts its length; only the first two slots
            // are filled.
            byte[] head = new byte[4];
            int bytesRead = 0;
            int totalRead = 0;

            /*
             * int read(byte[] b, int off, int len):
             *
             * This read method may return fewer bytes than requested by the caller,
             * or -1 at EOF. That is why we need this loop
             */
            while ((bytesRead = pushback.read(head, totalRead, 2 - totalRead)) != -1) {
                // Each read asks only for the bytes still missing. Once two have arrived, the next
                // request has length zero and returns 0 rather than -1, so the else branch ends
                // the loop. For example, reads returning 1 and then 1 give totalRead 2, and a
                // zero-length read then breaks out.
                if (totalRead < 2) {
                    totalRead += bytesRead;
                } else {
                    break;
                }
            }
            // Push back the bytes read so we can actually read them later.
            pushback.unread(head, 0, totalRead);

            // The unread above runs before any return, so the stream still starts at its first
            // byte for either the parser or GZIPInputStream; input of zero or one byte is reported
            // as not gzipped.
            if (totalRead != 2) {
                // Not enough bytes to hold the gzip header.
                return false;
            }

            // And run the isGZipped check against the raw data
            return isGZipped(head);
        } catch (IOException ex) {
            throw new SerializationException("Error reading head.", ex);
        }
    }

    /**
     * Checks whether the stream starts with BinaryWriter.MAGIC_NUMBER, pushing the bytes read back
     * onto the stream.
     */
    private boolean isBinaryFormat(PushbackInputStream pushback) throws SerializationException {
        try {
            // Sixteen bytes, the length of BinaryWriter.MAGIC_NUMBER read as two longs.
            byte[] head = new byte[4 * 4]; // 4 ints
            int bytesRead = 0;
            int totalRead = 0;

            /*
             * int read(byte[] b, int off, int len):
             *
             * This read method may return fewer bytes than requested by the caller,
             * or -1 at EOF. That is why we need this loop
             */
            while ((bytesRead = pushback.read(head, totalRead, (4 * 4) - totalRead)) != -1) {
                // The same loop as in isGZipped, for 16 bytes. If the stream returns 10 and then 6
                // bytes, totalRead reaches 16 and a zero-length read ends the loop; if it ends
                // after 10 bytes, read returns -1 and totalRead stays 10.
                if (totalRead < (4 * 4)) {
                    totalRead += bytesRead;
                } else {
                    break;
                }
            }
            // Push back the bytes read so we can actually read them later.
            pushback.unread(head, 0, totalRead);

            // All bytes read, up to the 16-byte capacity, were pushed back first. Short input,
            // such as an XML document under 16 bytes, is therefore left intact and sent to the XML
            // parser.
            if (totalRead != (4 * 4)) {
                // We didn't read enough bytes to hold the magic number, so this isn't binary.
                return false;
            }

            // And run the isBinaryFormat check against the raw data
            return isBinaryFormat(head);
        } catch (IOException ex) {
            throw new SerializationException("Error reading head.", ex);
        }

    }

    private boolean isBinaryFormat(byte[] bytes) throws SerializationException {
        if (bytes.length >= (4 * 4)) {
            // DataInputStream reads big-endian, so bytes 0 to 7 become the UUID's most significant
            // bits and bytes 8 to 15 its least significant bits.
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                long high = dataIn.readLong();
                long low = dataIn.readLong();
                UUID uuid = new UUID(high, low);
                // Only an exact match counts as binary; any other leading 16 bytes mean XML.
                return uuid.equals(BinaryWriter.MAGIC_NUMBER);
            } catch (IOException ex) {
                throw new SerializationException("Error reading head.", ex);
            }
        }
        return false;
    }

    /**
     * Instance handlers take precedence over static ones. Null means neither map knows the name,
     * which the callers turn into a SerializationException; a returned handler may be shared, so
     * callers clone it when it supports nested elements.
     */
    protected DeserializationHandler lookupHandler(String name) {
        DeserializationHandler handler = instanceHandlers.get(name);
        if (handler == null) {
            handler = staticHandlers.get(name);
        }
        return handler;
    }

    /**
     * Deserialize multiple copies of a serialized object into multiple instances in a single pass.
     */
    public List<DeserializationContext> deserializeMultiple(byte[] bytes, int count) throws SerializationException {
        // Decompresses the whole payload into a new array, because both branches need raw bytes:
        // the binary branch rewinds a ByteArrayInputStream between copies, and the XML branch
        // builds a single String.
        if (isGZipped(bytes)) {
            try {
                GZIPInputStream decompress = new GZIPInputStream(new ByteArrayInputStream(bytes));
                bytes = IOUtils.toByteArray(decompress);
            } catch (IOException e) {
                throw new SerializationException("Unable to read head", e);
            }

        }

        // The check runs on the decompressed array directly, so no pushback stream is needed.
        if (isBinaryFormat(bytes)) {

            try {
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
                // Builds count independent ParseContexts and gives the context the same stream the
                // parser reads, so that MultiDecoder can mark and reset it to decode one body once
                // per copy.
                MultiParseContext multiContext = new MultiParseContext(bytesIn, count);
                // The parser reads bytesIn itself rather than a buffered wrapper as in
                // deserializeBinary; this is the same object MultiDecoder marks and resets.
                BinaryParser parser = new BinaryParser(bytesIn, multiContext);
                long start = System.currentTimeMillis();
                parser.parse();
                log.debugf("Parsed %d copies in binary format in %dms", count, (System.currentTimeMillis() - start));
                // One DeserializationContext per copy, in order; with a count of 3, one parse
                // yields three independent object graphs.
                return multiContext.getResults();
            } catch (IOException e) {
                if (e.getCause() instanceof SerializationException) {
                    throw (SerializationException) e.getCause();
                } else {
                    throw new SerializationException("Unexpected parsing error during binary deserialization.", e);
                }
            }
        } else {

            XMLReader reader = null;
            try {
                reader = readerPool.checkOut();
                // Set parser options for XML support
                try {
                    reader.setFeature("http://xml.org/sax/features/namespaces", false);
                } catch (SAXNotRecognizedException e) {
                    throw new RuntimeException(e);
                } catch (SAXNotSupportedException e) {
                    throw new RuntimeException(e);
                }
                disableExternalEntities(reader);

                // XML bodies are decoded from strings, which need no rewinding, so no stream is
                // passed.
                MultiParseContext multiContext = new MultiParseContext(null, count);
                XMLParser parser = new XMLParser(multiContext);

                try {
                    long start = System.currentTimeMillis();
                    reader.setContentHandler(parser);
                    // The bytes are read as UTF-8 and parsed through a String, so any encoding
                    // declared in the XML prolog is not consulted.
                    String xml = new String(bytes, StandardCharsets.UTF_8);

                    reader.parse(new InputSource(new StringReader(xml)));
                    log.debugf("Parsed %d copies in XML format in %dms", count, (System.currentTimeMillis() - start));
                    return multiContext.getResults();
                } catch (SAXException sax) {
                    // Unwrapped as in deserializeXML; there is no EarlyAbort case because every
                    // copy is parsed in full.
                    if (sax.getException() instanceof SerializationException) {
                        throw (SerializationException) sax.getException();
                    } else {
                        throw new SerializationException("Unexpected parsing error during XML deserialization.", sax);
                    }
                } catch (IOException ex) {
                    throw new SerializationException("Unexpected I/O error during deserialization.", ex);
                }
            } finally {
                // The reader goes back to the pool; unlike deserializeXML, there is no caller
                // Reader to close.
                readerPool.checkIn(reader);
            }
        }
    }


    /**
     * Special context used when parsing multiple copies at once.
     */
    class MultiParseContext implements ParsingHandler {

        /**
         * The stream shared with the BinaryParser; it is null for XML input, where only
         * stringToObject is called.
         */
        ByteArrayInputStream trueInput;
        /**
         * One full ParseContext per copy; every event is replayed into each of them in array
         * order.
         */
        ParseContext[] list;

        public MultiParseContext(ByteArrayInputStream trueInput, int count) {
            this.trueInput = trueInput;
            list = new ParseContext[count];
            for (int i = 0; i < count; i++) {
                list[i] = new ParseContext(false);
            }
        }

        public List<DeserializationContext> getResults() {
            // Copies the contexts into a new list, so changes to the returned list do not affect
            // this context.
            List<DeserializationContext> results = new ArrayList<DeserializationContext>(list.length);
            Collections.addAll(results, list);
            return results;
        }

        @Override
        public ClassNameResolver getClassNameMap() {
            return XMLDeserializer.this.getClassNameMap();
        }


        @Override
        public List<Object> getRootObjects() {
            // Root objects, warnings and root attributes exist only per copy, in the contexts
            // returned by getResults; the combined context has none of its own.
            throw new UnsupportedOperationException("You're doing it wrong.");
        }

        @Override
        public List<SerializationException> getWarnings() {
            throw new UnsupportedOperationException("You're doing it wrong.");
        }

        @Override
        public Map<String, String> getRootAttributes() {
            throw new UnsupportedOperationException("You're doing it wrong.");
        }

        @Override
        public Decoder<?> getBodyDecoder() {
            // Collects the body decoder of every copy's innermost handler; if any copy has none,
            // null is returned, so no MultiDecoder is built with a missing entry.
            Decoder[] decoders = new Decoder[list.length];
            for (int i = 0; i < list.length; i++) {
                decoders[i] = list[i].getBodyDecoder();
                if (decoders[i] == null) {
                    return null;
                }
            }
            return new MultiDecoder(decoders);
        }


        private class MultiDecoder implements Decoder {
            private Decoder[] decoders;

            public MultiDecoder(Decoder[] decoders) {
                this.decoders = decoders;
            }

            @Override
            public Object stringToObject(String str, DeserializationContext context) throws IOException {
                // The same text is decoded once per copy, so each copy receives the object that
                // its own decoder produced.
                Object[] ret = new Object[list.length];
                for (int i = 0; i < list.length; i++) {
                    ret[i] = decoders[i].stringToObject(str, context);
                }
                return new MultiObject(ret);
            }

            @Override
            public Object binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
                Object[] ret = new Object[list.length];
                for (int i = 0; i < list.length; i++) {
                    // ByteArrayInputStream ignores the mark limit, and the mark records where the
                    // body starts. With three copies the sequence is mark, decode, reset twice,
                    // then mark and decode, which leaves the stream just past the body for the
                    // parser to continue.
                    trueInput.mark(0);
                    // The decoder is taken again from each copy's ParseContext rather than from
                    // the decoders array.
                    ret[i] = list[i].getBodyDecoder().binaryToObject(input, context, stringTable);
                    // Don't reset after the last list item
                    if (i < list.length-1) {
                        trueInput.reset();
                    }
                }
                // Wrapped so that onElementBody can hand entry i of the array to copy i.
                return new MultiObject(ret);
            }

            @Override
            public Encoder createEncoder(Object object) {
                // Transcoding uses TranscodingContext instead, so a multi decoder never has to
                // produce an encoder.
                throw new UnsupportedOperationException("Cannot use multi parsing for transcoding");
            }
        }

        /**
         * A private marker type: onElementBody recognizes it with instanceof and splits it by
         * index, while any other body is shared by all copies.
         */
        private class MultiObject {
            Object[] objects;

            public MultiObject(Object[] objects) {
                this.objects = objects;
            }

            public Object get(int i) {
                return objects[i];
            }
        }

        @Override
        public void onRef(int refId) {
            // A ref id names an object in each copy's own refMap, so each copy resolves it to its
            // own instance.
            for (ParseContext ctx : list) {
                ctx.onRef(refId);
            }
        }

        @Override
        public void onElementStart(String name, String subElmName, int refId, AttributesMap attributes, Locator locator)
            throws SerializationException {
            for (ParseContext ctx : list) {
                // Every copy receives the same sequence of events, which keeps their handler
                // stacks in step.
                ctx.onElementStart(name, subElmName, refId, attributes, locator);
            }
        }

        @Override
        public void onElementBody(String name, String subElmName, Object body) {
            for (int i = 0; i < list.length; i++) {
                Object obj = body;
                // Bodies not produced by MultiDecoder are passed unchanged to every copy, as the
                // same object.
                if (obj instanceof MultiObject) {
                    // Unpack multi objects intended for our handlers
                    obj = ((MultiObject)body).get(i);
                }
                list[i].onElementBody(name, subElmName, obj);
            }
        }

        @Override
        public void onElementEnd(String name, String subElmName, Locator locator) throws SerializationException {
            for (ParseContext ctx : list) {
                ctx.onElementEnd(name, subElmName, locator);
            }
        }
    }

    /**
     * Internal class for tracking the parsing context. Also implements callbacks
     * to deserialization handlers, passing them this context.
     * Transcoding binary into XML uses the TranscodingContext instead.
     */
    class ParseContext implements ParsingHandler {
        /**
         * When true, the root element's attributes are read and parsing then stops with
         * EarlyAbort.
         */
        boolean rootAttributesOnly;
        Map<String, String> rootAttributes = new HashMap<String, String>();
        /**
         * Objects completed while no handler is open, in document order.
         */
        List<Object> rootObjects = new ArrayList<Object>();
        /**
         * Returned by getWarnings; the static deserialize logs each entry.
         */
        List<SerializationException> warnings = new LinkedList<SerializationException>();
        /**
         * The open handlers, innermost last; sub-element, body and end events go to the last
         * entry.
         */
        LinkedList<DeserializationHandler> stack = new LinkedList<DeserializationHandler>();
        /**
         * Maps a ref id to its object for every handler that has a ref id and a non-null object;
         * onRef looks objects up here.
         */
        Map<Integer, Object> refMap = new HashMap<Integer, Object>();

        public ParseContext(boolean rootAttributesOnly) {
            this.rootAttributesOnly = rootAttributesOnly;
        }


        @Override
        public ClassNameResolver getClassNameMap() {
            return XMLDeserializer.this.getClassNameMap();
        }


        @Override
        public List<Object> getRootObjects() {
            return rootObjects;
        }

        @Override
        public List<SerializationException> getWarnings() {
            return warnings;
        }

        @Override
        public Map<String, String> getRootAttributes() {
            return rootAttributes;
        }

        protected void updateRef(DeserializationHandler handler) {
            // Called after each handler callback, because a handler may create its object at
            // start, on a body, in a sub-element or only at the end. Putting the same id again
            // replaces the entry with the current object, and ids below 0, such as -1, are never
            // stored.
            if (handler.getRefId() > -1 && handler.getObject() != null) {
                refMap.put(handler.getRefId(), handler.getObject());
            }
        }


        @Override
        public void onElementStart(String name, String subElmName, int refId, AttributesMap attributes, Locator locator)
            throws SerializationException {
            // The root "objects" element gets no handler; its attributes become the root
            // attributes.
            if ("objects".equals(name)) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    String attrName = attributes.getName(i);
                    try {
                        String attrValue = attributes.getString(attrName);
                        if ("framework.version".equals(attrName)) {
                            try {
                                // A failure in Version.parse is ignored, leaving the thread-local
                                // unset for this document.
                                FRAMEWORK_VERSION.set(Version.parse(attrValue));
                            } catch (Exception e) {
                                // fall through
                            }
                        }
                        // Stored even for framework.version, so the version string also appears in
                        // getRootAttributes.
                        rootAttributes.put(attrName, attrValue);
                    } catch (IOException e) {
                        // An attribute that fails to read is logged and skipped, and the remaining
                        // attributes are still read.
                        Logger.getLogger(getClass())
                            .error("Error reading top-level attributes on deserialization.", e);
                    }
                }
                if (rootAttributesOnly) {
                    // Thrown only after all root attributes are stored; deserializeXML catches it
                    // and returns this context.
                    throw new EarlyAbort();
                }
            } else if (subElmName != null) {
                // This is a sub-element. Send it to the top handler.
                try {
                    // A sub-element belongs to the innermost open handler rather than getting a
                    // handler of its own; the stack must not be empty here, because
                    // LinkedList.getLast would throw.
                    stack.getLast().startSubElement(subElmName, attributes, this);
                    updateRef(stack.getLast());
                } catch (LinkageError e) {
                    // LinkageError is an Error, not an Exception, so it needs its own catch to be
                    // reported with the element and line.
                    throw createException(name, attributes, e, locator);
                } catch (Exception e) {
                    throw createException(name, attributes, e, locator);
                }
            } else {
                DeserializationHandler handler = lookupHandler(name);
                if (handler == null) {
                    throw new SerializationException(
                        "Error: null deserialization handler for element '" + name + "'");
                } else if (handler.supportsNestedElements()) {
                    // Handlers that support nested elements are cloned, because the looked-up
                    // instance is shared through the handler maps; each such element then gets its
                    // own handler state.
                    handler = handler.clone();
                }

                // The ref id is set before startElement so that updateRef below can record the
                // object under it at once.
                handler.setRefId(refId);

                try {
                    handler.startElement(name, attributes, this);
                } catch (Exception e) {
                    throw createException(name, attributes, e, locator);
                }

                updateRef(handler);
                // Pushed only after startElement succeeds, so a failing start leaves the stack
                // unchanged.
                stack.addLast(handler);
            }
        }

        @Override
        public void onRef(int refId) {
            // The object must be registered before its ref event. The assertion checks this only
            // when assertions are enabled; otherwise null is passed on.
            Object obj = refMap.get(refId);
            assert (obj != null) : "Found null reference #" + refId;
            foundObject (obj);
        }


        @Override
        public Decoder<?> getBodyDecoder() {
            // With no open handler there is no body decoder, so null is returned.
            if (!stack.isEmpty()) {
                return stack.getLast().getBodyDecoder();
            }
            return null;
        }


        @Override
        public void onElementBody(String name, String subElmName, Object body) {
            // Bodies always go to the innermost open handler.
            stack.getLast().onBody(body);
            updateRef(stack.getLast());
        }


        @Override
        public void onElementEnd(String name, String subElmName, Locator locator)
            throws SerializationException {
            // The end of a sub-element leaves the handler on the stack; only the end of a
            // handler's own element pops it.
            if (subElmName != null) {
                try {
                    stack.getLast().endSubElement(subElmName, this);
                    updateRef(stack.getLast());
                } catch (Exception e) {
                    throw createException(name, null, e, locator);
                }
            } else if (!stack.isEmpty()) {
                // Popped before endElement, so foundObject below sees the parent, not this
                // handler, as the innermost entry.
                DeserializationHandler top = stack.removeLast();
                try {
                    top.endElement(this);
                } catch (Exception e) {
                    throw createException(name, null, e, locator);
                }
                Object obj = top.getObject();
                // The object is recorded under its ref id before it is handed on, so ref events
                // later in the document can find it.
                updateRef(top);
                foundObject(obj);
            } else if ("objects".equals(name)) {
                // The end of "objects" with no handler open clears the thread-local version, so it
                // does not carry over to later work on this thread.
                XMLDeserializer.FRAMEWORK_VERSION.remove();
            }
        }


        private void foundObject(Object obj) {
            // An object with no enclosing handler is a root; otherwise it is passed to the
            // enclosing handler's endObject.
            if (stack.isEmpty()) {
                rootObjects.add(obj);
            } else {
                stack.getLast().endObject(obj);
            }
        }

        private SerializationException createException(String name, AttributesMap attributes, Exception cause,
                                                       Locator locator) {
            // Unwraps one level of cause, so an exception that only wraps another is reported by
            // the inner one.
            return createException(name, attributes, cause.getCause() != null ? cause.getCause() : (Throwable) cause, locator);
        }

        private SerializationException createException(String name, AttributesMap attributes, Throwable cause,
                                                       Locator locator) {
            // With attributes, the message shows a start tag: for element color with r="1" it
            // reads: Error deserializing element "<color r="1" ". With null attributes it shows an
            // end tag such as "</color>".
            StringBuilder sb = new StringBuilder();
            sb.append("Error deserializing element \"");

            if (attributes != null) {
                sb.append("<");
                sb.append(name);

                if (attributes.getLength() > 0)
                    sb.append(" ");

                for (int i = 0; i < attributes.getLength(); i++) {
                    String attrName = attributes.getName(i);
                    String attrValue;
                    try {
                        attrValue = attributes.getString(attrName);
                    } catch (IOException e) {
                        // An attribute that cannot be read shows the read exception's text in
                        // place of its value.
                        attrValue = e.toString();
                    }
                    sb.append(attrName);
                    sb.append("=\"");
                    sb.append(attrValue);
                    sb.append("\" ");
                }
            } else {
                sb.append("</");
                sb.append(name);
                sb.append(">");
            }
            sb.append("\"");
            // The line number is appended only when the parser supplied a locator.
            if (locator != null) {
                sb.append(" on line ");
                sb.append(locator.getLineNumber());
            }
            return new SerializationException(sb.toString(), cause);
        }

    }


    /**
     * Parsing context used during transcoding. This builds an Element tree for
     * XML serialization rather than deserializing objects. Root attributes are not available.
     */
    class TranscodingContext implements ParsingHandler {

        /**
         * The outermost element, set when the last open element closes.
         */
        Element rootElement;
        /**
         * The open elements, innermost last; each new element becomes a child of the last one.
         */
        LinkedList<Element> elements = new LinkedList<Element>();
        /**
         * Handlers for handler elements only, used to find body decoders; they are popped without
         * endElement ever being called.
         */
        LinkedList<DeserializationHandler> handlers = new LinkedList<DeserializationHandler>();
        List<Object> rootObjects = new ArrayList<Object>();
        List<SerializationException> warnings = new LinkedList<SerializationException>();
        /**
         * Ref ids keyed by element, read through the context that createContext returns.
         */
        Map<Element, Integer> refs = new HashMap<Element, Integer>();

        public TranscodingContext() {

        }

        public XMLSerializationContext createContext(XMLSerializer serializer) {
            return new XMLSerializationContext(serializer) {
                @Override
                public int getRefForElement(Element elm) {
                    // Elements that had no ref id report -1.
                    if (refs.containsKey(elm)) {
                        return refs.get(elm);
                    } else {
                        return -1;
                    }
                }
            };
        }


        public Element getRootElement() {
            return rootElement;
        }

        @Override
        public ClassNameResolver getClassNameMap() {
            return XMLDeserializer.this.getClassNameMap();
        }

        @Override
        public List<Object> getRootObjects() {
            return rootObjects;
        }


        @Override
        public List<SerializationException> getWarnings() {
            return warnings;
        }

        @Override
        public Map<String, String> getRootAttributes() {
            // not available while transcoding
            return null;
        }

        @Override
        public void onRef(int refId) {
            // A ref becomes a child element named "ref" of the innermost open element, carrying
            // the id through an int encoder.
            Element ref = new Element(null, "ref", Encoders.forInt(refId));
            elements.getLast().addChild(ref);
        }

        @Override
        public void onElementStart(String name, String subElmName, int refId, AttributesMap attributes, Locator locator)
            throws SerializationException {
            // An element with a ref id gets a non-null first constructor argument and an entry in
            // refs; all others get null.
            Element element = new Element(refId != -1 ? "something" : null, name, subElmName, null);
            if (refId != -1) {
                refs.put(element, refId);
            }
            if (attributes != null) {
                try {
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String attrName = attributes.getName(i);
                        Decoder decoder = attributes.getDecoder(attrName);
                        Object value = attributes.getValue(attrName, decoder);
                        // Each attribute value is decoded with its own decoder and then re-encoded
                        // by an encoder from that same decoder, so the written XML keeps the
                        // attribute's type.
                        element.setAttribute(attrName, (AttributeEncoder) decoder.createEncoder(value));
                    }
                } catch (IOException e) {
                    throw new SerializationException(e);
                }
            }

            if (!elements.isEmpty()) {
                // The first element has no open parent and is only pushed; it later becomes the
                // root.
                elements.getLast().addChild(element);
            }
            elements.addLast(element);

            // Don't trigger DeserializationHandlers for the singular "objects" element.
            if (subElmName == null && !"objects".equals(name)) {
                // Handlers are looked up only for handler elements, in the same way as
                // ParseContext, so that the body decoder matches normal deserialization.
                DeserializationHandler handler = lookupHandler(name);
                if (handler == null) {
                    throw new SerializationException(
                        "Error: null deserialization handler for element '" + name + "'");
                } else if (handler.supportsNestedElements()) {
                    handler = handler.clone();
                }

                try {
                    handler.startElement(name, attributes, this);
                } catch (Exception e) {
                    // Start failures here are wrapped with a fixed message, without the element
                    // name or line number that ParseContext adds.
                    throw new SerializationException("Error initializing deserialization handler.", e);
                }
                handlers.addLast(handler);
            }
        }

        @Override
        public Decoder<?> getBodyDecoder() {
            // Expects an open handler; LinkedList.getLast throws NoSuchElementException when none
            // is open.
            return handlers.getLast().getBodyDecoder();
        }

        @Override
        public void onElementBody(String name, String subElmName, Object body) {
            Decoder decoder = handlers.getLast().getBodyDecoder();
            // The body is turned back into an encoder by the decoder that produced it, so it is
            // written in the same form it was read.
            Encoder bodyEncoder = decoder.createEncoder(body);
            elements.getLast().setBody(bodyEncoder);
        }

        @Override
        public void onElementEnd(String name, String subElmName, Locator locator)
            throws SerializationException {
            // Sub-elements and the "objects" element never pushed a handler.
            if (subElmName == null && !"objects".equals(name)) {
                // Mirrors onElementStart, which pushed handlers only for these elements, keeping
                // the handler and element stacks in step.
                handlers.removeLast();
            }

            Element last = elements.removeLast();
            // The element whose end empties the stack is the outermost one, so it becomes the root
            // that transcodeToXML writes.
            if (elements.isEmpty()) {
                rootElement = last;
            }
        }
    }


    /**
     * Returned to every parse context of this instance.
     */
    public ClassNameResolver getClassNameMap() {
        return classNameMap;
    }

    /**
     * Internal exception that gets thrown to indicate that parsing should short circuit early.
     * It propagates up wrapped in a SAXException.
     */
    private static class EarlyAbort extends SerializationException {
        /**
         * Subclasses SerializationException so that it can be thrown from onElementStart;
         * deserializeXML detects it by type inside the SAXException and treats it as success.
         */
        public EarlyAbort() {
            super("abort");
        }
    }
}
