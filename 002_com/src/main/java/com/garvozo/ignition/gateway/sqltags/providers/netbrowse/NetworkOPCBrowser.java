/*
 * Sends a browse over TCP and reads the reply, using one wire format in both directions: a
 * four-byte little-endian length followed by that many bytes of UTF-8 XML. browse opens a socket,
 * writes a request through writeToStream, then reads the answer through readFromStream.
 * readFromStream runs a fresh OPCBrowseParser over the framed bytes with an XMLReader borrowed
 * from the shared pool. The parser fills a NetworkBrowseRequest from SAX callbacks, and browse
 * turns a non-OK status into a NetworkBrowseResponseException.
 */
package com.garvozo.ignition.gateway.sqltags.providers.netbrowse;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.opc.BrowseElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class NetworkOPCBrowser {
    /**
     * Read timeout in milliseconds: 30 seconds without data makes a blocking read throw
     * SocketTimeoutException.
     */
    protected static final int BROWSE_TIMEOUT = 30 * 1000;

    /**
     * Shared by every parser across threads; each read checks a reader out and returns it in a
     * finally block.
     */
    protected static XMLReaderPool readerPool = new XMLReaderPool();

    protected NetworkOPCBrowser() {
    }

    private static NetworkOPCBrowser instance;

    /**
     * Lazily creates the single shared browser; synchronization stops two first callers from
     * creating two instances.
     */
    public static synchronized NetworkOPCBrowser getInstance() {
        if (instance == null) {
            instance = new NetworkOPCBrowser();
        }
        return instance;
    }

    /**
     * Makes one request/response exchange per call on a new connection. A null rootElem sends an
     * empty element list, which asks for the top level; otherwise the single root element is sent.
     */
    public List<BrowseElement> browse(String ipAddr, int port, BrowseElement rootElem) throws IOException, UnknownHostException, NetworkBrowseResponseException, Exception {
        InputStream inStream = null;
        DataOutputStream outStream = null;
        // Resolution happens before the try, so an unknown host throws before any socket exists.
        InetAddress addr = InetAddress.getByName(ipAddr);
        Socket socket = null;
        try {
            socket = new Socket(addr, port);
            socket.setSoTimeout(BROWSE_TIMEOUT);
            outStream = new DataOutputStream(socket.getOutputStream());
            inStream = socket.getInputStream();

            NetworkBrowseRequest req = new NetworkBrowseRequest();
            if (rootElem != null) {
                req.addElement(rootElem);
            }
            writeToStream(req, outStream);

            NetworkBrowseRequest response = readFromStream(inStream);

            // Non-OK codes, including UNKNOWN_ERR for numbers the enum does not know, are raised
            // with the numeric code and the peer's message.
            if (response == null) {
                throw new NetworkBrowseResponseException(BrowseResCode.RESP_ERR.intValue(), "Unexpected response message recieved.");
            } else if (response.getCode() != BrowseResCode.OK) {
                throw new NetworkBrowseResponseException(response.getCode().intValue(), response.getMsg());
            } else {
                return response.getElements();
            }
        } finally {
            // Streams close first, each failure swallowed, so the socket close still runs.
            IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(outStream);

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Each call gets a new parser because the parser keeps per-message state in its fields.
     */
    public static NetworkBrowseRequest readFromStream(InputStream stream) throws Exception {
        return new OPCBrowseParser().readRequest(stream);
    }

    /**
     * Frames a message as its UTF-8 byte count, least significant byte first, followed by the
     * bytes. The count is of encoded bytes, not characters, so "é" adds two. For 300 bytes
     * (0x12C), the prefix is 0x2C, 0x01, 0x00, 0x00.
     */
    public static void writeToStream(NetworkBrowseRequest r, DataOutputStream outStream) throws Exception {
        String xml = r.getXML();
        byte[] xmlRequestBytes;
        try {
            xmlRequestBytes = xml.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new Exception("Unable to browse, unable to encode request message ");
        }
        int length = xmlRequestBytes.length;
        outStream.write((length >>> 0) & 0xFF);
        outStream.write((length >>> 8) & 0xFF);
        outStream.write((length >>> 16) & 0xFF);
        outStream.write((length >>> 24) & 0xFF);

        outStream.write(xmlRequestBytes);
        outStream.flush();
    }

    /**
     * SAX handler that builds one NetworkBrowseRequest from one message; retVal is never reset, so
     * a second parse on the same instance would add to the first result.
     */
    protected static class OPCBrowseParser extends DefaultHandler {
        NetworkBrowseRequest retVal = new NetworkBrowseRequest();
        /**
         * Text seen since the last start or end tag; clearing it at both means each end tag sees
         * only its own text.
         */
        StringBuilder data = new StringBuilder();
        /**
         * Element being filled inside a BrowseElement tag, null outside one, which decides how
         * endElement treats tag names.
         */
        BrowseElement curElm;
        /**
         * ID and Name of the open PropertyElement; propName also marks that a Value belongs to a
         * property, and it is cleared once used.
         */
        int propId;
        String propName;

        public OPCBrowseParser() {

        }

        protected NetworkBrowseRequest getRetVal() {
            return retVal;
        }

        /**
         * Closing a socket's input stream also closes the socket.
         */
        public NetworkBrowseRequest readRequest(Socket inSock) throws Exception {
            InputStream inStream = inSock.getInputStream();
            try {
                return readRequest(inStream);
            } finally {
                inStream.close();
            }
        }

        public NetworkBrowseRequest readRequest(InputStream inStream) throws Exception {
            XMLReader reader = null;
            reader = readerPool.checkOut();
            try {

                reader.setContentHandler(this);
                reader.setEntityResolver(this);

                // Reads the prefix low byte first, mirroring writeToStream: bytes 0x2C, 0x01,
                // 0x00, 0x00 give 1*256 + 44 = 300.
                int ch4 = inStream.read();
                int ch3 = inStream.read();
                int ch2 = inStream.read();
                int ch1 = inStream.read();
                // read returns -1 at end of stream, so OR-ing the four values is negative if any
                // byte was missing.
                if ((ch1 | ch2 | ch3 | ch4) < 0) {
                    throw new EOFException();
                }
                int length = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
                // A top byte of 0x80 or more lands in the sign bit and gives a negative length,
                // which is rejected here.
                if (length < 0) {
                    throw new IOException("Invalid browse message length: " + length);
                }

                byte[] chunk = new byte[8192];
                // Capacity starts at no more than one chunk, so a large claimed length does not
                // allocate up front.
                ByteArrayOutputStream bufOut = new ByteArrayOutputStream(Math.min(length, chunk.length));
                int readLen = length;
                int bytesRead;

                bytesRead = 0;
                // Reads no more than the remaining length, so bytes after this frame stay in the
                // stream; if the stream ends early, the loop stops and only the bytes received are
                // parsed.
                while (readLen > 0 && ((bytesRead = inStream.read(chunk, 0, Math.min(chunk.length, readLen))) != -1)) {
                    bufOut.write(chunk, 0, bytesRead);
                    readLen -= bytesRead;
                }
                byte[] buf = bufOut.toByteArray();

                try {
                    // Parsing the buffered copy keeps the XML reader from reading past the frame.
                    reader.parse(new InputSource(new ByteArrayInputStream(buf)));
                } catch (SAXException sax) {
                    throw new Exception("Unable to browse, error parsing response from driver: " + sax.getMessage());
                }
            } finally {
                // The reader goes back to the pool even when reading or parsing fails.
                readerPool.checkIn(reader);
            }
            return this.getRetVal();
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // Messages come from the network, so external entities are never loaded
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            data.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Tags inside a BrowseElement fill curElm; tags outside one can only set the status
            // code and message.
            if (curElm != null) {
                if (qName.equals("BrowseResponse")) {
                    retVal.setIsResponse();
                } else if (qName.equals("BrowseElement")) {
                    // An element joins the result only at its end tag, after its fields and
                    // properties are set.
                    retVal.getElements().add(curElm);
                    curElm = null;
                } else if (qName.equals("Server")) {
                    curElm.setServer(data.toString());
                } else if (qName.equals("BrowsePath")) {
                    curElm.setBrowsePath(data.toString());
                } else if (qName.equals("ItemName")) {
                    curElm.setItemName(data.toString());
                } else if (qName.equals("ItemID")) {
                    curElm.setItemId(data.toString());
                } else if (qName.equals("ItemType")) {
                    // ItemType must be an integer text; parseInt throws NumberFormatException
                    // otherwise.
                    curElm.setItemType(Integer.parseInt(data.toString()));
                } else if (propName != null && qName.equals("Value")) {
                    curElm.addProperty(propId, propName, data.toString());
                    propName = null;
                }
            } else {
                if (qName.equals("ResCode")) {
                    // Numbers with no matching constant become UNKNOWN_ERR.
                    retVal.setCode(BrowseResCode.fromIntValue(Integer.parseInt(data.toString())));
                } else if (qName.equals("ResMessage")) {
                    retVal.setMsg(data.toString());
                }
            }
            data.setLength(0);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Drops text left from before this tag, such as whitespace between elements.
            data.setLength(0);
            if (qName.equals("BrowseElement")) {
                curElm = new BrowseElement();
                // Any casing of "true" marks the element complete; a missing or other value leaves
                // the element's default.
                String complete = attributes.getValue("isComplete");
                if (complete != null) {
                    if (TypeUtilities.equalsIgnoreCase(complete, "true")) {
                        curElm.setComplete(true);
                    }
                }
            } else if (curElm != null) {
                if (qName.equals("PropertyElement")) {
                    // A missing or non-numeric ID makes parseInt throw.
                    propId = Integer.parseInt(attributes.getValue("ID"));
                    propName = attributes.getValue("Name");
                }
            }
        }
    }
}
