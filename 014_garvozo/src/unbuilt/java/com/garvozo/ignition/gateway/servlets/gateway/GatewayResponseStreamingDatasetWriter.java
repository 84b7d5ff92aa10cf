/*
 * Streams a dataset into a gateway XML response in one of three encodings. initialize writes the
 * column list and picks gzipped binary when every column type is fixed-width and there are at
 * least two columns; otherwise it picks plain XML. write then encodes each row, and plain XML
 * switches to gzipped XML once a second row arrives. finish closes the chosen stream, writes a
 * Rows element whose attributes name the encoding, base64-encodes any compressed bytes and closes
 * the Response. Calls go initialize, then write for each row, then finish or finishWithError.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.servlets.Gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * A StreamingDatasetWriter that writes to the gateway XML protocol.
 */
public class GatewayResponseStreamingDatasetWriter implements StreamingDatasetWriter {
    /**
     * Type names that have a fixed-width binary encoding. A single column outside this set rules
     * out the binary format.
     */
    private static final Set<String> _binaryTypes;

    static {
        // We might want to get clever here and put "Float" into this list too
        _binaryTypes = new HashSet<String>(Arrays.asList("Int64", "Int32", "Int16", "Double", "Single", "DateType", "Decimal"));
    }

    /**
     * Values of format. FORMAT_GZIPPED_XML is never chosen in initialize; it is only reached from
     * writePlain on the second row.
     */
    private static final int FORMAT_PLAIN_XML = 0;
    private static final int FORMAT_GZIPPED_BINARY = 1;
    private static final int FORMAT_GZIPPED_XML = 2;

    private static final int MIN_ROWS_BEFORE_ZIP = 2;

    GatewayPrintWriter out;
    boolean supportsQuality = false;
    int cols;
    String[] colTypes;
    int format;
    StringBuilder sb;
    ByteArrayOutputStream byteOut = null;
    PrintWriter zipWriter = null;
    OutputStream zipOutBinary = null;
    /**
     * Scratch array used to copy the row text into the gzip writer. It is grown only when a row is
     * longer than any before it.
     */
    char buf[] = null;
    int rows = 0;
    /**
     * Per-row scratch values are kept in fields and overwritten by each write, so an instance
     * holds state between calls.
     */
    int intValue;
    short shortValue;
    long longValue;
    /**
     * One encoded binary row. It is sized once in initialize and overwritten for every row.
     */
    byte oneRow[] = null;
    String colTypeName;
    int bytePosition;

    /**
     * Construct a writer that will stream to the specified stream.
     *
     * @param out the stream to write to.
     */
    public GatewayResponseStreamingDatasetWriter(GatewayPrintWriter out) {
        this.out = out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows) {
        this.supportsQuality = supportsQuality;
        assert columnNames.length == columnTypes.length;
        cols = columnNames.length;

        out.print("<ColList length=\"");
        out.print(Integer.toString(cols));
        out.println("\">");

        boolean canUseBinaryFormat = true;
        colTypes = new String[cols];
        // If a column class has no mapping, the IllegalArgumentException propagates, but the
        // finally still writes the closing ColList tag.
        try {
            for (int i = 0; i < cols; i++) {
                String colName = columnNames[i];
                String colType = (String) TypeMappings.CLASS_TO_STRING.get(columnTypes[i]);
                if (colType == null)
                    throw new IllegalArgumentException("Un-streamable type: " + columnTypes[i]);
                colTypes[i] = colType;
                // Stays true only if every column type is binary-encodable.
                canUseBinaryFormat &= _binaryTypes.contains(colType);
                out.print("<column name=\"");
                out.print(XMLUtil.quoteCharacters(colName));
                out.print("\" type=\"");
                out.print(colType);
                out.println("\"/>");
            }
        } finally {
            out.println("</ColList>");
        }

        // For now, only use the binary format if there is at least 2 columns.
        format = canUseBinaryFormat && colTypes.length > 1
                ? FORMAT_GZIPPED_BINARY
                : FORMAT_PLAIN_XML;
        // Only the plain path buffers rows as text; the binary path leaves sb null.
        sb = FORMAT_PLAIN_XML == format ? new StringBuilder() : null;
        if (FORMAT_GZIPPED_BINARY == format) {
            // figure out how wide each row is in bytes.
            int rowWidth = 0;
            // Each value takes one null-flag byte plus its payload: 9 bytes for 8-byte types, 5
            // for 4-byte types and 3 for Int16. For example, columns Int32 and Double with quality
            // give 5 + 9 + 4*2 = 22 bytes.
            for (int i = 1; i <= cols; i++) {
                colTypeName = colTypes[i-1];
                if (colTypeName == "Double" || colTypeName == "Decimal" || colTypeName == "DateTime" || colTypeName == "Int64") {
                    rowWidth += 9;
                } else if (colTypeName == "Int32" || colTypeName == "Single") {
                    rowWidth += 5;
                } else if (colTypeName == "Int16") {
                    rowWidth += 3;
                }
                // There should be nothing here except binary-encoded types.  We have a bug if we get here.
            }
            if (supportsQuality) {
                // each quality code is written as 4 bytes
                rowWidth += (4 * cols);
            }
            oneRow = new byte[rowWidth];
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(Object[] data, QualityCode[] quality) throws IOException {
        // The format decides the route. After the switch to gzipped XML, rows still go through
        // writePlain, because only the binary format goes elsewhere.
        if (FORMAT_GZIPPED_BINARY == format) {
            writeBinary(data, quality);
        } else {
            writePlain(data, quality);
        }
    }

    /**
     * Builds each row as an R element of D children in sb. The first row stays in sb. On the
     * second row a gzip stream is opened, and both rows, still in sb, are copied into it together.
     * From then on each row is copied to the gzip stream and sb is cleared, so a one-row result
     * stays plain XML.
     */
    private void writePlain(Object[] data, QualityCode[] quality) throws IOException {
        sb.append("<R>");
        for (int i = 0; i < cols; i++) {
            sb.append("<D");
            //if this has a quality code
            if (quality != null && quality[i] != null) {
                // The q attribute appears only when a quality array is given and it has a code for
                // this column.
                sb.append(" q=\"");
                sb.append(Integer.toString(quality[i].getCode()));
                sb.append("\"");
            }

            Object val = data[i];
            if (val == null) {
                // A null value becomes a self-closed D with isNull set, so no closing tag is
                // appended for it.
                sb.append(" isNull=\"true\"/>");
            } else {
                sb.append(">");
                //actually write the value, doing string conversions if necessary
                if (colTypes[i] == "String") {
                    String str = TypeUtilities.toString(data[i]);
                    sb.append(XMLUtil.quoteCharacters(str));
                } else if (colTypes[i] == "Byte[]") {
                    byte[] bytes = (byte[]) TypeUtilities.coerce(val, byte[].class);
                    // Binary values are sent as base64 text inside CDATA.
                    sb.append("<![CDATA[").append(Base64.encodeBytes(bytes)).append("]]>");
                } else if (colTypes[i] == "DateTime") {
                    Date date = TypeUtilities.toDate(val);
                    // DateTime values are sent as epoch milliseconds.
                    sb.append(date.getTime());
                } else {
                    sb.append(TypeUtilities.toString(val));
                }
                sb.append("</D>");
            }
        }
        sb.append("</R>\n");

        //if this is the second row, switch modes.
        if (rows == 1) {
            // Changing format here makes finish close the gzip writer and emit the compressed
            // rows.
            format = FORMAT_GZIPPED_XML;
            byteOut = new ByteArrayOutputStream(1024);
            zipWriter = new GatewayPrintWriter(
                    new GZIPOutputStream(byteOut));
            XMLUtil.printXMLHead(zipWriter);
            zipWriter.write("<CRows>");
        }
        if (rows >= 1) {
            //if this isn't the first row, but the second or later
            int len = sb.length();
            // The scratch array is reallocated only when it is missing or too short for this row's
            // text.
            if (buf == null || buf.length < len) {
                buf = new char[len];
            }
            sb.getChars(0, len, buf, 0);
            zipWriter.write(buf, 0, len);
            sb.setLength(0);
        }
        rows += 1;
    }

    /**
     * Encodes one row into oneRow and writes it to the gzip stream. For each column it writes a
     * null-flag byte (1 for null), then the value lowest byte first, then the 4-byte quality code
     * when quality is supported.
     */
    private void writeBinary(Object[] data, QualityCode[] quality) throws IOException {
        // The gzip stream begins with one flags byte. Its bit 0 records whether quality codes
        // follow each value.
        if (rows == 0) {
            // create the writer in the first row
            byteOut = new ByteArrayOutputStream(2048);
            zipOutBinary = new GZIPOutputStream(byteOut);
            int flags = 0;
            if (supportsQuality) { flags |= 0x1; };
            zipOutBinary.write(flags);
        }
        assert data.length == cols;
        // When quality is supported, each row needs one code per column, because quality[i] is
        // read below without a null check.
        assert !supportsQuality || (quality != null && quality.length == data.length);
        bytePosition = 0;
        for (int i = 0; i < cols; i++) {
            colTypeName = colTypes[i];

            if (data[i] == null) {
                oneRow[bytePosition++] = 1;
            } else {
                oneRow[bytePosition++] = 0;
            }

            // A null still fills its full width with a marker value: NaN for floating types,
            // MIN_VALUE for integer and date types. Every row therefore has the same length.
            if (colTypeName == "Double" || colTypeName == "Decimal") {
                if (data[i] == null) {
                    longValue = Double.doubleToRawLongBits(Double.NaN);
                } else {
                    longValue = Double.doubleToRawLongBits(TypeUtilities.toDouble(data[i]));
                }
                oneRow[bytePosition++] = (byte)longValue;
                oneRow[bytePosition++] = (byte)(longValue >>  8);
                oneRow[bytePosition++] = (byte)(longValue >> 16);
                oneRow[bytePosition++] = (byte)(longValue >> 24);
                oneRow[bytePosition++] = (byte)(longValue >> 32);
                oneRow[bytePosition++] = (byte)(longValue >> 40);
                oneRow[bytePosition++] = (byte)(longValue >> 48);
                oneRow[bytePosition++] = (byte)(longValue >> 56);
            } else if (colTypeName == "Int32") {
                if (data[i] == null) {
                    intValue = Integer.MIN_VALUE;
                } else {
                    intValue = TypeUtilities.toInteger(data[i]);
                }
                // Lowest byte first: the value 258 (0x102) is written as 02 01 00 00.
                oneRow[bytePosition++] = (byte)intValue;
                oneRow[bytePosition++] = (byte)(intValue >>  8);
                oneRow[bytePosition++] = (byte)(intValue >> 16);
                oneRow[bytePosition++] = (byte)(intValue >> 24);
            } else if (colTypeName == "DateTime") {
                if (data[i] == null) {
                    longValue = Long.MIN_VALUE;
                } else {
                    longValue = TypeUtilities.toDate(data[i]).getTime();
                }
                oneRow[bytePosition++] = (byte)longValue;
                oneRow[bytePosition++] = (byte)(longValue >>  8);
                oneRow[bytePosition++] = (byte)(longValue >> 16);
                oneRow[bytePosition++] = (byte)(longValue >> 24);
                oneRow[bytePosition++] = (byte)(longValue >> 32);
                oneRow[bytePosition++] = (byte)(longValue >> 40);
                oneRow[bytePosition++] = (byte)(longValue >> 48);
                oneRow[bytePosition++] = (byte)(longValue >> 56);                
            } else if (colTypeName == "Int64") {
                if (data[i] == null) {
                    longValue = Long.MIN_VALUE;
                } else {
                    longValue = TypeUtilities.toLong(data[i]);
                }
                oneRow[bytePosition++] = (byte)longValue;
                oneRow[bytePosition++] = (byte)(longValue >>  8);
                oneRow[bytePosition++] = (byte)(longValue >> 16);
                oneRow[bytePosition++] = (byte)(longValue >> 24);
                oneRow[bytePosition++] = (byte)(longValue >> 32);
                oneRow[bytePosition++] = (byte)(longValue >> 40);
                oneRow[bytePosition++] = (byte)(longValue >> 48);
                oneRow[bytePosition++] = (byte)(longValue >> 56);
            } else if (colTypeName == "Int16") {
                if (data[i] == null) {
                    shortValue = Short.MIN_VALUE;
                } else {
                    shortValue = TypeUtilities.toShort(data[i]);
                }
                oneRow[bytePosition++] = (byte)shortValue;
                oneRow[bytePosition++] = (byte)(shortValue >>  8);
            } else if (colTypeName == "Single") {
                if (data[i] == null) {
                    intValue = Float.floatToRawIntBits(Float.NaN);
                } else {
                    intValue = Float.floatToRawIntBits(TypeUtilities.toFloat(data[i]));
                }
                oneRow[bytePosition++] = (byte)intValue;
                oneRow[bytePosition++] = (byte)(intValue >>  8);
                oneRow[bytePosition++] = (byte)(intValue >> 16);
                oneRow[bytePosition++] = (byte)(intValue >> 24);
            } else {
                // There should be nothing here except binary-encoded types.  We have a bug if we get here.
                Gateway.printError(out, 500, "Column type '" + colTypeName + " not fixed-width.", null);
                // Returns without writing or counting the row; the error goes to the response.
                return;
            }

            if (supportsQuality) {
                intValue = quality[i].getCode();
                oneRow[bytePosition++] = (byte)intValue;
                oneRow[bytePosition++] = (byte)(intValue >>  8);
                oneRow[bytePosition++] = (byte)(intValue >> 16);
                oneRow[bytePosition++] = (byte)(intValue >> 24);
            }
        }
        try{
            zipOutBinary.write(oneRow);
        } catch (IOException e) {
            Gateway.printError(out, 500, "IO Error writing to GZIP Binary stream", e);
            return;
        }
        // A row is counted only after its bytes reach the gzip stream.
        rows += 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish() {
        switch (format) {
            case FORMAT_PLAIN_XML:
                out.println("<Rows length=\"" + rows + "\" gzip=\"false\" binary=\"false\">");
                out.println(sb.toString());
                out.println("</Rows>");
                break;
            case FORMAT_GZIPPED_BINARY:
                try {
                    // Both streams may be null when no rows were written, because they are created
                    // on the first binary row. An empty payload is then encoded directly.
                    if (zipOutBinary != null) {
                        // Closing the gzip stream writes its trailer into byteOut, so it must
                        // happen before byteOut is copied out.
                        zipOutBinary.close();
                    }
                    if (byteOut != null) {
                        byteOut.close();
                    }
                    // length carries the row count, so the reader knows how many fixed-width rows
                    // the decompressed payload holds.
                    out.print("<Rows length=\"" + rows + "\" gzip=\"true\" binary=\"true\">");
                    if (byteOut!= null) {
                        // The text writer is flushed before raw bytes go to its underlying stream,
                        // so the Rows start tag comes before the encoded data.
                        out.flush();
                        Base64.OutputStream encoder = new Base64.OutputStream(out.getUnderlyingOutputStream());
                        byteOut.writeTo(encoder);
                        encoder.flushBase64();
                    } else {
                        out.print(Base64.encodeBytes(new byte[0]));
                    }
                } catch (IOException ioe) {
                    Gateway.printError(out, 500, "IOException encoding query response.", ioe);
                }
                out.println("</Rows>");
                break;
            case FORMAT_GZIPPED_XML:
                // The closing CRows tag must be written before close, because closing the writer
                // also closes the gzip stream and finishes the data in byteOut.
                zipWriter.write("</CRows>");
                zipWriter.close();
                try {
                    byteOut.close();
                    out.print("<Rows length=\"" + rows + "\" gzip=\"true\" binary=\"false\">");
                    out.flush();
                    Base64.OutputStream encoder = new Base64.OutputStream(out.getUnderlyingOutputStream());
                    byteOut.writeTo(encoder);
                    encoder.flushBase64();
                } catch (IOException ioe) {
                    Gateway.printError(out, 500, "IOException encoding query response.", ioe);
                }
                out.println("</Rows>");
                break;
        }

        // These closing lines are written after each of the three formats.
        out.println("<errorNo>0</errorNo>");
        out.println("</Response>");
    }

    @Override
    public void finishWithError(Exception e) {
        // Reports the exception as a 500 error on the response. Unlike finish, this writes no Rows
        // element or Response end tag itself.
        Gateway.printError(out, 500, e.getMessage(), e);
    }
}
