/*
 * Turns serialized object data back into objects; the data is either XML text or a binary stream
 * that opens with a 16-byte header, and it may be gzip-compressed. The stream entry points peek at
 * the head of the input through a PushbackInputStream to pick a format. They then drive an
 * XMLParser or a BinaryParser, which reports each element to a ParsingHandler. ParseContext
 * rebuilds objects using a stack of element handlers and a table of references, MultiParseContext
 * sends one parse to several ParseContexts at once, and TranscodingContext builds an Element tree
 * that is written back out as XML. Handlers are found by element name: ones registered on the
 * instance come first, then a static table filled once when the class loads. SAX readers are
 * borrowed from a shared static pool and handed back in finally blocks.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ArrayHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ArrayListHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.BitSetHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.BooleanHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ByteArrayHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ClassHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ColorHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.CursorHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.DateHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.DimensionHandler;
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
 * Each instance has its own handler table and ClassNameResolver, while the reader pool and the
 * static handler table are shared by every instance. Each parse creates a fresh context, so the
 * same instance can be used for many parses.
 */
public class XMLDeserializer {

    /**
     * deserializeXML and deserializeMultiple each borrow an XMLReader from this pool and return it
     * in a finally block.
     */
    static XMLReaderPool readerPool = new XMLReaderPool();
    
    static {
        // This block runs before the declaration of staticHandlers further down. That declaration
        // has no initializer, so it leaves the filled map alone; adding one would replace the map
        // after this block has already run.
        initializeDeserializationHandlers();
    }
    
    /* Static Array of registered handlers */
    private static Map<String, DeserializationHandler> staticHandlers;    

    /**
     * Each handler is keyed by its getElementName(). A later entry with the same name replaces an
     * earlier one, so registration order decides which one wins.
     */
    private static void initializeDeserializationHandlers() {
        
        /* Add common handler types */
        staticHandlers = new HashMap<String, DeserializationHandler>();
        addStaticHandler(new StringHandler());
        // These instances differ only in their constructor argument. The table keeps one handler
        // per name, so they remain separate entries only if their element names differ.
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
        addStaticHandler(new QualifiedPathHandler());
        addStaticHandler(new ByteArrayHandler());
        addStaticHandler(new ArrayListHandler());
        addStaticHandler(new EnumSetHandler());
        addStaticHandler(new ObjectDeserializationHandler());

        // Take care of each type for array primitives
        for(int i = 0; i <= 15; i++) {
            // Registers sixteen instances, built with arguments 0 through 15.
            addStaticHandler(new PrimitiveArrayHandler(i));
        }
        
    }  
    private static void addStaticHandler(DeserializationHandler handler) {
        staticHandlers.put(handler.getElementName(), handler);
    }    
    
    
    /**
     * Static convenience method: it parses with the given instance, logs any warnings, and returns
     * only the first root object.
     */
    public static Object deserialize(XMLDeserializer deser, byte[] data, Logger log) throws SerializationException {
    
    	// Missing or zero-length data gives null instead of an exception. The "No objects found."
    	// error is only raised for data that parses but yields no root objects.
    	if(data == null || data.length == 0) {
    		return null;
    	}
    
        // The byte[] overload checks for gzip and for the binary header before it picks a parser.
        DeserializationContext ctx = deser.deserialize(data);

        // Log warnings to the supplied log.
        List<SerializationException> warnings = ctx.getWarnings();
        // Warnings are only logged, so a parse that recovered from problems still returns its
        // first root object.
        if (warnings != null)
            for(SerializationException ex:  warnings)
                log.warn("Warning while deserializing resource.", ex);
        
        // Careful not to throw the warnings as an exception.
        if (ctx.getRootObjects().size() == 0)
            throw new SerializationException("No objects found.");

        // Use the first true object in the tree.
        return ctx.getRootObjects().get(0);
    }

    /**
     * Checked before the static table by lookupHandler, so a handler added here overrides a static
     * one with the same element name, for this instance only.
     */
    protected Map<String, DeserializationHandler> instanceHandlers;
    /**
     * Shared with every parsing context through getClassNameMap.
     */
    protected ClassNameResolver classNameMap;
    protected LoggerEx log;

    public XMLDeserializer() {
        // Starts with a new ClassNameResolver. Its defaults are added only when initDefaults is
        // called.
        this(new ClassNameResolver());
    }

    public XMLDeserializer(ClassNameResolver resolver) {
        log = LogUtil.getLogger("XMLDeserializer");
        instanceHandlers = new HashMap<String, DeserializationHandler>();
        classNameMap = resolver;
    }

    /**
     * Returns this, so construction and setup can be chained, as in new
     * XMLDeserializer().initDefaults().
     */
    public XMLDeserializer initDefaults() {
        getClassNameMap().addDefaults();
        return this;
    }

    /**
     * Replaces any earlier instance handler with the same element name.
     */
    public void addHandler(DeserializationHandler handler) {
        instanceHandlers.put(handler.getElementName(), handler);
    }

    public DeserializationContext deserialize(byte[] bytes) 
        throws SerializationException {
        
        return deserialize(new ByteArrayInputStream(bytes));
    }

    public DeserializationContext deserialize(InputStream is) 
        throws SerializationException {

        // A pushback buffer of 16 bytes is enough to put back the longest peek, which is the
        // 16-byte binary header check.
        PushbackInputStream pushback = new PushbackInputStream(is, 16);
        
        // isGZipped puts back the bytes it read, so the GZIPInputStream reads the gzip header
        // itself.
        if (isGZipped(pushback)) {
            try {
                // The new pushback wraps the decompressed data, so the binary check below looks at
                // decompressed bytes. The GZIPInputStream constructor reads the header at once,
                // which is why it can throw IOException.
                pushback = new PushbackInputStream(new GZIPInputStream(pushback), 16);
            }
            catch (IOException e) {
                throw new SerializationException("Unable to read head", e);
            }
        }
        
        // Both peeks put their bytes back, so the chosen parser reads the stream from its first
        // byte. Any input without the binary header is treated as UTF-8 XML.
        if (isBinaryFormat(pushback)) 
            return deserializeBinary(pushback, false);
        else 
            return deserializeXML(toReader(pushback), false);
    }

    public DeserializationContext deserialize(String xml) 
        throws SerializationException {

        // String and Reader input is always parsed as XML, with no gzip or binary check.
        return deserializeXML(new StringReader(xml), false);
    }

    public DeserializationContext deserialize(Reader streamReader) 
        throws SerializationException {

        return deserializeXML(streamReader, false);
    }

    public Map<String, String> readRootAttributes(String xml) throws SerializationException {
        return readRootAttributes(new StringReader(xml));
    }

    public Map<String, String> readRootAttributes(Reader streamReader) throws SerializationException {
        // true makes the parse stop with EarlyAbort once the root "objects" element has been read,
        // so the rest of the document is never parsed.
        DeserializationContext ctx = deserializeXML(streamReader, true);
        return ctx.getRootAttributes();
    }

    public Map<String, String> readRootAttributes(byte[] bytes) throws SerializationException {
        return readRootAttributes(new ByteArrayInputStream(bytes));
    }

    public Map<String, String> readRootAttributes(InputStream is) throws SerializationException {
        // Unlike the Reader overload, this one passes false below, so the whole document is parsed
        // even though only the root attributes are returned.
        PushbackInputStream pushback = new PushbackInputStream(is, 16);

        if (isGZipped(pushback)) {
            try {
                pushback = new PushbackInputStream(new GZIPInputStream(pushback), 16);
            }
            catch (IOException e) {
                throw new SerializationException("Unable to read head", e);
            }
        }

        DeserializationContext ctx;
        if (isBinaryFormat(pushback))
             ctx = deserializeBinary(pushback, false);
        else
            ctx = deserializeXML(toReader(pushback), false);

        return ctx.getRootAttributes();                
    }

    /**
     * In the case where we know we've received a binary object stream, deserialize the stream in a more
     * efficient manner.
     */
    public DeserializationContext deserializeBinary(byte[] bytes) throws SerializationException {
        // Only gzip is checked here. The caller vouches that the data is binary, so the 16-byte
        // header is not checked.
        InputStream stream = new ByteArrayInputStream(bytes);
        
        if (isGZipped(bytes)) {
            try {
                stream = new GZIPInputStream(stream);
            }
            catch (IOException e) {
                throw new SerializationException(e);
            }
        }

        return deserializeBinary(stream, false);
    }

    public DeserializationContext deserializeBinary(InputStream stream, boolean topAttributesOnly) throws SerializationException {
        try {
            // The context receives the parser's callbacks and is returned as the
            // DeserializationContext.
            ParseContext context = new ParseContext(topAttributesOnly);
            BinaryParser parser = new BinaryParser(new BufferedInputStream(stream), context);
            long start = System.currentTimeMillis();
            parser.parse();
            // The timing is logged only for a full parse, not for a root-attributes-only read.
            if (!topAttributesOnly)
                log.debugf("Binary parsing completed in %dms", System.currentTimeMillis() - start);
            return context;
        }
        catch (IOException e) {
            // Certain SerializationExceptions are processed by the handlers and end up being wrapped by
            // the IOException. Let's unwrap that if it happens.
            if (e.getCause() instanceof SerializationException)
                throw (SerializationException)e.getCause();
            
            throw new SerializationException("Unexpected parsing error during binary deserialization.", e);
        }
    }

    public DeserializationContext deserializeXML(Reader streamReader, boolean topAttributesOnly) 
        throws SerializationException {

        // Start time for the debug timing logged after a full parse.
        long start = System.currentTimeMillis();

        XMLReader reader = null;

        try {
            // The reader is shared through the pool; the finally block below always returns it.
            reader = readerPool.checkOut();

            // Namespace processing is switched off on the pooled reader before every parse.
            try { reader.setFeature("http://xml.org/sax/features/namespaces", false); }
            catch(SAXNotRecognizedException e) { throw new RuntimeException(e); } // Should never happen.
            catch(SAXNotSupportedException e) { throw new RuntimeException(e); } // Should never happen.

            ParseContext context = new ParseContext(topAttributesOnly);
            // The XMLParser adapts SAX events into ParsingHandler calls on the context.
            XMLParser parser = new XMLParser(context);

            try {
                reader.setContentHandler(parser);
                // Parsing is synchronous: every callback to the context has finished by the time
                // this returns.
                reader.parse(new InputSource(streamReader));
                if (!topAttributesOnly)
                    log.debugf("XML parsing completed in %d", System.currentTimeMillis()-start);
                return context;
            }
            catch (SAXException sax) {
                // XML parser has been instructed to abort early. Just return the current context.
                if (topAttributesOnly && sax.getException() != null && sax.getException() instanceof EarlyAbort)
                    return context;
                
                // We use the SAXException as a tunnel to transport a SerializationException. 
                if (sax.getException() instanceof SerializationException)
                    throw (SerializationException) sax.getException();
                
                // Any other SAX failure is wrapped, and the original exception is kept as the
                // cause.
                throw new SerializationException("Unexpected parsing error during XML deserialization.", sax);
                            
            } catch (IOException ex) {
                throw new SerializationException("Unexpected I/O error during deserialization.", ex);
            }
        }
        finally {
            // Runs on success and on failure alike. It returns the reader to the pool and closes
            // the caller's Reader, so that Reader can't be reused after this call.
            readerPool.checkIn(reader);
            
            if (streamReader != null) {
                try {
                    streamReader.close();
                }
                catch (IOException ex) {
                    log.error("Error closing reader after XML deserialization", ex);
                }
            }
        }
    }

    /**
     * Binary input is rebuilt as an Element tree and written out as an XML string; non-binary
     * input is assumed to be XML already and is returned as text.
     */
    public String transcodeToXML(InputStream binary, XMLSerializer serializer) throws SerializationException {
        PushbackInputStream pushback = new PushbackInputStream(binary, 16);

        if (isGZipped(pushback)) {
            try {
                pushback = new PushbackInputStream(new GZIPInputStream(pushback), 16);
            }
            catch (IOException e) {
                throw new SerializationException("Unable to read head", e);
            }
        }

        if (isBinaryFormat(pushback)) {
            try {
                // The TranscodingContext records elements instead of building objects, keeping the
                // binary structure and its references.
                TranscodingContext transcoder = new TranscodingContext();
                BinaryParser parser = new BinaryParser(new BufferedInputStream(pushback), transcoder);
                parser.parse();

                StringWriter writer = new StringWriter();
                XMLWriter xmlWriter = new XMLWriter(writer, "UTF-8");
                // The serialization context created from the transcoder gives the writer the ref
                // ids recorded while parsing.
                xmlWriter.writeElement(transcoder.createContext(serializer), transcoder.getRootElement());
                return writer.toString();
            }
            catch (IOException e) {
                throw new SerializationException(e);
            }
        }
        else {
            try {
                // Input that is not binary comes back as its UTF-8 text, decompressed first if it
                // was gzipped.
                return IOUtils.toString(pushback, "UTF-8");
            }
            catch (IOException e) {
                throw new SerializationException(e);
            }
        }
    }

    private Reader toReader(InputStream is) throws SerializationException {
        try {
            // All stream input that is not binary is decoded as UTF-8.
            return new InputStreamReader(is, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new SerializationException(e);
        }
    }
    
    /**
     * Reads the first two bytes little-endian and compares the result with the standard gzip
     * magic. For example, 0x1f then 0x8b gives 0x1f | 0x8b00 = 0x8b1f. Arrays shorter than 4 bytes
     * are never treated as gzip.
     */
    private boolean isGZipped(byte[] bytes) {
        
        if (bytes.length >= 4) {        
            // The masks stop the sign extension of negative bytes from spilling into the other
            // bits.
            int head = (bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00);
            return GZIPInputStream.GZIP_MAGIC == head;
        }

        return false;
    }
    
    /**
     * Peeks at two bytes. The array has length 4 so that the byte[] overload's length check
     * passes, and its unused tail stays zero.
     */
    private boolean isGZipped(PushbackInputStream pushback) throws SerializationException {
        try {
            byte[] head = new byte[4];
            
            int totalRead = 0;
            int bytesRead = 0;
            // The loop stops at end of stream or once two bytes have been read; the last call then
            // asks for zero bytes and gets 0, not -1. A stream shorter than two bytes leaves
            // totalRead below 2.
            while ((bytesRead = pushback.read(head, totalRead, 2 - totalRead)) != -1 && totalRead < 2)
                totalRead += bytesRead;
            
            // The bytes are put back before any result is returned, so the stream is unchanged for
            // the next reader.
            pushback.unread(head, 0, totalRead);

            if (totalRead != 2) 
                return false;
            
            return isGZipped(head);
        }
        catch (IOException ex) {
            throw new SerializationException("Error reading head.", ex);
        }
    }
    
    /**
     * Same peek-and-put-back approach as isGZipped, but over the 16 bytes needed for the binary
     * header.
     */
    private boolean isBinaryFormat(PushbackInputStream pushback) throws SerializationException {
        try {
            byte[] head = new byte[16];
            
            int totalRead = 0;
            int bytesRead = 0;
            while ((bytesRead = pushback.read(head, totalRead, 16 - totalRead)) != -1 && totalRead < 16)
                totalRead += bytesRead;
            
            pushback.unread(head, 0, totalRead);

            // Anything shorter than 16 bytes can't carry the header and is treated as XML.
            if (totalRead != 16) 
                return false;
            
            return isBinaryFormat(head);
        }
        catch (IOException ex) {
            throw new SerializationException("Error reading head.", ex);
        }
    }
    
    /**
     * Reads the first 16 bytes as two big-endian longs, high then low, and compares the UUID they
     * form with the binary writer's magic number.
     */
    private boolean isBinaryFormat(byte[] bytes) throws SerializationException {
        if (bytes.length >= 16) {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                long high = dataIn.readLong();
                long low = dataIn.readLong();

                UUID uuid = new UUID(high, low);
                return uuid.equals(BinaryWriter.MAGIC_NUMBER);
            }         
            catch (IOException ex) {
                throw new SerializationException("Error reading head.", ex);
            }
        }
        
        return false;
    }

    /**
     * Instance handlers take precedence over the static ones.
     */
    protected DeserializationHandler lookupHandler(String name) {
        // Returns null if neither table has the name; callers turn that into a
        // SerializationException.
        DeserializationHandler handler = instanceHandlers.get(name);
        if (handler == null)
            handler = staticHandlers.get(name);

        return handler;
    }

    /**
     * Parses the same data into several independent copies, returning one context per copy.
     */
    public List<DeserializationContext> deserializeMultiple(byte[] bytes, int count) throws SerializationException {
        // Gzipped input is decompressed completely into memory, because the binary path below
        // needs a ByteArrayInputStream for mark and reset.
        if (isGZipped(bytes)) {
            try {
                GZIPInputStream decompress = new GZIPInputStream(new ByteArrayInputStream(bytes));
                bytes = IOUtils.toByteArray(decompress);
            }
            catch (IOException e) {
                throw new SerializationException("Unable to read head", e);
            }
        }

        if (isBinaryFormat(bytes)) {
            try {
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
                // The same unbuffered stream goes to both the parser and the context. This keeps
                // the position that the context marks and resets equal to the position the parser
                // has reached.
                MultiParseContext multiContext = new MultiParseContext(bytesIn, count);
                BinaryParser parser = new BinaryParser(bytesIn, multiContext);
                long start = System.currentTimeMillis();
                parser.parse();
                log.debugf("Parsed %d copies in binary format in %dms", count, System.currentTimeMillis() - start);
                // One context per copy, in index order.
                return multiContext.getResults();
            }
            catch (IOException e) {
                if (e.getCause() instanceof SerializationException)
                    throw (SerializationException)e.getCause();

                throw new SerializationException("Unexpected parsing error during binary deserialization.", e);
            }
        }

        XMLReader reader = null;
        List<DeserializationContext> results;

        try {
            reader = readerPool.checkOut();

            try { reader.setFeature("http://xml.org/sax/features/namespaces", false); }
            catch(SAXNotRecognizedException e) { throw new RuntimeException(e); }
            catch(SAXNotSupportedException e) { throw new RuntimeException(e); }

            // XML has no byte stream to rewind; on this path bodies are decoded from text through
            // stringToObject.
            MultiParseContext multiContext = new MultiParseContext(null, count);
            XMLParser parser = new XMLParser(multiContext);

            try {
                long start = System.currentTimeMillis();
                reader.setContentHandler(parser);
                // The bytes are decoded as UTF-8 into one string before parsing.
                String xml = new String(bytes, "UTF-8");
                System.out.println(xml);
                reader.parse(new InputSource(new StringReader(xml)));
                log.debugf("Parsed %d copies in XML format in %dms", count, System.currentTimeMillis() - start);
                results = multiContext.getResults();
            }
            catch (SAXException sax) {
                if (sax.getException() instanceof SerializationException)
                    throw (SerializationException) sax.getException();

                throw new SerializationException("Unexpected parsing error during XML deserialization.", sax);
            }
            catch (IOException ex) {
                throw new SerializationException("Unexpected I/O error during deserialization.", ex);
            }
        }
        finally {
            // The reader goes back to the pool on every outcome; there is no caller-owned stream
            // to close here.
            readerPool.checkIn(reader);
        }

        return results;
    }
    
    /**
     * This is a class that knows how to parse a single stream into multiple
     * objects, using multiple simultaneous parsing contexts.
     */
    class MultiParseContext implements ParsingHandler {
        
        /**
         * One independent ParseContext per copy. Each builds its own object graph from the same
         * events.
         */
        ParseContext[] list;
        /**
         * The byte stream shared with the parser; binaryToObject marks and resets it. It is null
         * on the XML path.
         */
        ByteArrayInputStream trueInput;

        public MultiParseContext(ByteArrayInputStream trueInput, int count) {
            this.trueInput = trueInput;
            // A count of 0 gives an empty result list; a negative count fails here with
            // NegativeArraySizeException.
            list = new ParseContext[count];
            for (int i = 0 ; i < count ; i++)
                list[i] = new ParseContext(false);
        }
        
        public List<DeserializationContext> getResults() {
            // Index i in the results matches index i in each MultiObject, so each copy gets the
            // bodies decoded for it.
            List<DeserializationContext> results = new ArrayList<DeserializationContext>(list.length);
            for (ParseContext ctx : list)
                results.add(ctx);
            
            return results;
        }

        @Override
		public ClassNameResolver getClassNameMap() {
			// Every copy shares the outer instance's resolver.
			return XMLDeserializer.this.getClassNameMap();
		}

        /**
         * Don't call any of the below stuff.
         */
        @Override
        public List<Object> getRootObjects() {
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

        /**
         * Collects the body decoders from all of the parse contexts that we created.
         * Returns null if any of them has none.
         */
        @Override
        public Decoder<?> getBodyDecoder() {
            // Collects the top handler's decoder from each context and returns null as soon as one
            // of them has none. A MultiDecoder is built only when every copy can decode the body.
            Decoder[] decoders = new Decoder[list.length];
            for (int i = 0 ; i < list.length ; i++) {
                decoders[i] = list[i].getBodyDecoder();
                if (decoders[i] == null)
                	return null;
            }
                
            return new MultiDecoder(decoders);
        }
        
        /**
         * Holds one decoded body per context, by context index, so that onElementBody can give
         * each context its own instance.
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
        
        private class MultiDecoder implements Decoder {

            private Decoder[] decoders;

            public MultiDecoder(Decoder[] decoders) {
                this.decoders = decoders;
            }

            @Override
            public Object stringToObject(String text, DeserializationContext context) throws IOException {
                // Just call the individual decoders string methods.
                Object ret[] = new Object[list.length];
                // The same text is decoded once per context, producing separate objects.
                for (int i = 0 ; i < list.length ; i++)
                    ret[i] = decoders[i].stringToObject(text, context);

                return new MultiObject(ret);
            }

            @Override
            public Object binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable)
                    throws IOException {

                // On binary data streams, the same bytes have to be read once for each of the
                // parse contexts. Use the 'mark' of the primary InputStream to "rollback" the read
                // for each of our decoders.
                Object ret[] = new Object[list.length];
                
                for (int i = 0 ; i < list.length ; i++) {

                    // Marks the current position of the shared byte stream. ByteArrayInputStream
                    // ignores the read limit, so 0 is enough. For three contexts, decoders 0 and 1
                    // each read the body and reset to the mark; decoder 2 reads it and leaves the
                    // stream just past the body.
                    trueInput.mark(0);
                    // Asks each context again for its current decoder rather than using the array
                    // held by this decoder.
                    ret[i] = list[i].getBodyDecoder().binaryToObject(input, context, stringTable);
                    
                    // Rollback with all but the last stream
                    if (i < list.length - 1)
                        trueInput.reset();
                }
                
                return new MultiObject(ret);
            }

            @Override
            public Encoder createEncoder(Object object) {
                // Multi-parsing is only for building objects; re-encoding a body is not supported.
                throw new UnsupportedOperationException("Cannot use multi parsing for transcoding");
            }
        }


        @Override
        public void onRef(int refId) {
            // Every event is forwarded to each context in index order, so all copies see the same
            // sequence.
            for (ParseContext ctx : list)
                ctx.onRef(refId);
        }

        @Override
        public void onElementStart(String name, String subElmName, int refId, AttributesMap attributes, Locator locator)
                throws SerializationException {

            for (ParseContext ctx : list)
                ctx.onElementStart(name, subElmName, refId, attributes, locator);
        }

        @Override
        public void onElementBody(String name, String subElmName, Object body) {
            for (int i = 0 ; i < list.length ; i++) {                
                // A body that is not a MultiObject, for example one decoded without a
                // MultiDecoder, is handed as the same instance to every context.
                Object obj = body;
                // A decoded body holds one object per context; hand each context its own
                if (obj instanceof MultiObject)
                    obj = ((MultiObject)body).get(i);
                
                list[i].onElementBody(name, subElmName, obj);
            }
        }

        @Override
        public void onElementEnd(String name, String subElmName, Locator locator) throws SerializationException {

            // End events are forwarded unchanged, so each context pops and finishes its own
            // handler.
            for (ParseContext ctx : list)
                ctx.onElementEnd(name, subElmName, locator);

        }
    }
    
    /**
     * Contains a stack of deserialization handlers, a list of root objects, and a list
     * of warnings.
     */
    class ParseContext implements ParsingHandler {
        
        /**
         * When true, the context aborts parsing as soon as the root "objects" element has been
         * read.
         */
        boolean rootAttributesOnly;
        /**
         * Filled from the attributes of the "objects" element.
         */
        Map<String, String> rootAttributes = new HashMap<String, String>();
        List<Object> rootObjects = new ArrayList<Object>();
        List<SerializationException> warnings = new LinkedList<SerializationException>();
        /**
         * The last entry is the handler of the innermost open element; sub-elements go to it.
         */
        LinkedList<DeserializationHandler> stack = new LinkedList<DeserializationHandler>();
        /**
         * Maps ref ids to objects built so far, so that later ref events can reuse the same
         * instance.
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

        /**
         * Update the ref map of a handler, if it has a refId.
         */
        protected void updateRef(DeserializationHandler handler) {
            // A ref id of -1 means the element has no ref. A null object is not recorded yet, so a
            // later call can record it once the handler has built it.
            if (handler.getRefId() > -1 && handler.getObject() != null)
                refMap.put(handler.getRefId(), handler.getObject());
        }

        @Override
        public void onElementStart(String name, String subElmName, int refId, AttributesMap attributes, Locator locator) 
            throws SerializationException {

            // The "objects" element wraps the roots and is never pushed onto the stack. When it
            // closes, the stack is empty and onElementEnd does nothing.
            if ("objects".equals(name)) {                
                for(int i = 0; i < attributes.getLength();i++) {                    
                    String attrName = attributes.getName(i);                    
                    try {
                        // Values are read as strings. An attribute that fails to read is logged
                        // and left out, and parsing goes on.
                        rootAttributes.put(attrName, attributes.getString(attrName));
                    } catch(IOException e) {
                        Logger.getLogger(getClass()).error("Error reading top-level attributes on deserialization.", e);
                    }
                }
                
                // Thrown only after the root attributes are stored, so deserializeXML can return
                // this context with them in place.
                if (rootAttributesOnly)
                    throw new EarlyAbort();
            }
            else {

                if (subElmName != null) {
                    try {
                        // A sub-element creates no handler; it goes to the current top handler.
                        // Any failure, including an empty stack, is wrapped with the element's
                        // text and line.
                        stack.getLast().startSubElement(subElmName, attributes, this);
                        updateRef(stack.getLast());

                    } catch(Exception e) {
                        throw createException(name, attributes, e, locator);
                    }
                }
                else {

                    // Entries in the table are shared instances. A handler that supports nested
                    // elements is cloned below, so each open element of that kind keeps its own
                    // state on the stack.
                    DeserializationHandler handler = lookupHandler(name);

                    if (handler == null)
                        throw new SerializationException("Error: null deserialization handler for element '" + name + "'");

                    // Create a new instance if the handler supports nested elements.
                    if (handler.supportsNestedElements())
                        handler = handler.clone();

                    // Inform the handler of it's ref (if any)
                    handler.setRefId(refId);

                    try {
                        handler.startElement(name, attributes, this);
                    } catch(Exception e) {
                        throw createException(name, attributes, e, locator);
                    }

                    // The object is registered before the handler is pushed. If startElement
                    // already built it, refs inside the element's children can resolve to it.
                    updateRef(handler);

                    stack.addLast(handler);
                }
            }
        }

        @Override
        public void onRef(int refId) {
            // With assertions disabled, a missing id gives null, which is passed on like any other
            // object.
            Object obj = refMap.get(refId);
            assert obj != null : "Found null reference #" + refId;

            // A reference is treated like a finished child element: it goes to the parent handler,
            // or becomes a root if no element is open.
            foundObject(obj);
        }

        @Override
        public Decoder<?> getBodyDecoder() {
            // Returns null when no element is open.
            if (stack.size() > 0)
                return stack.getLast().getBodyDecoder();
            else
                return null;
        }

        @Override
        public void onElementBody(String name, String subElmName, Object body) {
            // Some handlers only produce their object once the body arrives, so the ref entry is
            // updated afterwards.
            stack.getLast().onBody(body);
            updateRef(stack.getLast());
        }

        @Override
        public void onElementEnd(String name, String subElmName, Locator locator) throws SerializationException {

            if (subElmName != null) {
                try {
                    // A closing sub-element leaves the stack as it is; only the top handler is
                    // told.
                    stack.getLast().endSubElement(subElmName, this);
                    updateRef(stack.getLast());
                } catch (Exception e) {
                    throw createException(name, null, e, locator);
                }
                    
            }
            else if (stack.size() > 0) {
                // Pops before endElement, so that foundObject below hands the result to the parent
                // handler, or to rootObjects if this was the outermost one.
                DeserializationHandler top = stack.removeLast();

                try {
                    top.endElement(this);
                } catch(Exception e) {
                    throw createException(name, null, e, locator);
                }

                Object obj = top.getObject();
                // endElement may create or replace the object, so the ref entry is refreshed
                // before the object is handed on.
                updateRef(top);
                foundObject(obj);
            }
        }

        /**
         * An object finished with no open handler becomes a root; otherwise it goes to the
         * enclosing handler through endObject.
         */
        private void foundObject(Object obj) {
            if (stack.size() == 0) {
                rootObjects.add(obj);
            } else {
                stack.getLast().endObject(obj);
            }
        }
        
        private SerializationException createException(String name, AttributesMap attributes, Exception cause, Locator locator) {

            StringBuilder sb = new StringBuilder();
            sb.append("Error deserializing element \"");

            if (attributes != null) {
                sb.append("<");
                sb.append(name);

                if(attributes.getLength() > 0)
                    sb.append(" ");

                for(int i = 0; i < attributes.getLength(); i++) {
                    String attrName = attributes.getName(i);
                    String attrValue;

                    try {
                        attrValue = attributes.getString(attrName);
                    } catch(IOException e) {
                        // A value that can't be read shows the text of its exception, so the
                        // message can still be built.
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

            // Binary parsing may give no locator, in which case the line is left out.
            if (locator != null) {
                sb.append(" on line ");
                sb.append(locator.getLineNumber());
            }

            return new SerializationException(sb.toString(), cause);
        }
    }
    
    /**
     * A parsing helper that stores things in a tree. Used for transcoding.
     */
    class TranscodingContext implements ParsingHandler {
        
        /**
         * Once parsing is complete, this holds the root element.
         */
        Element rootElement;
        /**
         * Stack of open elements. Each new element is attached as a child of the current last one,
         * so the tree mirrors the input nesting.
         */
        LinkedList<Element> elements = new LinkedList<Element>();
        /**
         * Holds handlers only for top-level elements other than "objects"; they are used just to
         * supply body decoders.
         */
        LinkedList<DeserializationHandler> handlers = new LinkedList<DeserializationHandler>();
        List<Object> rootObjects = new ArrayList<Object>();
        List<SerializationException> warnings = new LinkedList<SerializationException>();
        /**
         * Ref ids recorded for elements that carried one; the writer reads them back through
         * getRefForElement.
         */
        Map<Element, Integer> refs = new HashMap<Element, Integer>();

        public TranscodingContext() {
        }
        
        public XMLSerializationContext createContext(XMLSerializer serializer) {
            // The returned context answers the writer's ref queries from the refs map, and gives
            // -1 for elements without a ref.
            return new XMLSerializationContext(serializer) {
                @Override
                public int getRefForElement(Element elm) {
                    if (refs.containsKey(elm))
                        return refs.get(elm);
                    
                    return -1;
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
            // Transcoding doesn't collect root attributes; callers get null, not an empty map.
            return null;
        }

        @Override
        public void onRef(int refId) {
            // A reference becomes a child element named "ref" carrying the id, added to the
            // innermost open element.
            Element ref = new Element(null, "ref", Encoders.forInt(refId));
            elements.getLast().addChild(ref);
        }

        @Override
        public void onElementStart(String name, String subElmName, int refId, AttributesMap attributes, Locator locator) 
            throws SerializationException {
            
            // refId -1 means no ref; any other id is recorded for the writer.
            Element element  = new Element(refId != -1 ? "something" : null, name, subElmName, null);
            if (refId != -1)
                refs.put(element, refId);

            if (attributes != null) {
                try {
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String attrName = attributes.getName(i);
                        Decoder decoder = attributes.getDecoder(attrName);
                        Object value = attributes.getValue(attrName, decoder);
                        // Each attribute is decoded with its own decoder and then re-encoded with
                        // an encoder from that decoder, which has to be an AttributeEncoder.
                        element.setAttribute(attrName, (AttributeEncoder) decoder.createEncoder(value));
                    }
                }
                catch (IOException e) {
                    throw new SerializationException(e);
                }
            }
            
            // The element is added to its parent before it is pushed, so its own children attach
            // to it.
            if (elements.size() > 0)
                elements.getLast().addChild(element);

            elements.addLast(element);

            // Look up a handler.
            if (subElmName == null && !"objects".equals(name)) {
                // Sub-elements and the "objects" wrapper get no handler. onElementEnd uses the
                // same test, so pushes and pops stay balanced.
                DeserializationHandler handler = lookupHandler(name);

                if (handler == null)
                    throw new SerializationException("Error: null deserialization handler for element '" + name + "'");

                // Create a new instance if the handler supports nested elements.
                if (handler.supportsNestedElements())
                    handler = handler.clone();

                try {
                    // The handler is used only for its body decoder here; endElement is never
                    // called on it and no objects are built.
                    handler.startElement(name, attributes, this);
                }
                catch (Exception e) {
                    throw new SerializationException("Error initializing deserialization handler.", e);
                }
                
                handlers.addLast(handler);
            }
        }

        @Override
        public Decoder<?> getBodyDecoder() {
            // Needs a handler on the stack; LinkedList.getLast throws NoSuchElementException when
            // the stack is empty.
            return handlers.getLast().getBodyDecoder();
        }

        @Override
        public void onElementBody(String name, String subElmName, Object body) {
            // The decoded body is re-encoded with an encoder from the same decoder, so the writer
            // can emit it again.
            Decoder decoder = handlers.getLast().getBodyDecoder();
            Encoder bodyEncoder = decoder.createEncoder(body);
            elements.getLast().setBody(bodyEncoder);
        }

        @Override
        public void onElementEnd(String name, String subElmName, Locator locator) throws SerializationException {
            
            // Only top-level elements with a handler pushed one onto the handler stack
            if (subElmName == null && !"objects".equals(name))
                handlers.removeLast();

            Element last = elements.removeLast();
            
            // When the stack empties, the element just closed is the outermost one and becomes the
            // tree's root.
            if (elements.isEmpty())
                rootElement = last;
        }
    }

    public ClassNameResolver getClassNameMap() {
        // The resolver passed to the constructor; all three parsing contexts use it.
        return classNameMap;
    }
    
    /**
     * Thrown to stop parsing once the root attributes have been read.
     */
    private static class EarlyAbort extends SerializationException {
        /**
         * Extends SerializationException so that it can be thrown from onElementStart.
         * deserializeXML recognizes it and returns the partial context instead of failing.
         */
        public EarlyAbort() {
            super("abort");
        }
    }
}
