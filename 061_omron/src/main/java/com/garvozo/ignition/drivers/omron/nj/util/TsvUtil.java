/*
 * Reads and writes tab-separated tag lists laid out in the eight HEADER columns. Reading keeps
 * NAME, DATATYPE and RW and splits the type into a base name and an NjDimension. Writing rebuilds
 * the type text from the dimension and leaves the unused columns empty. IO errors are logged
 * rather than thrown, so callers get whatever was read or written before the failure.
 */
package com.garvozo.ignition.drivers.omron.nj.util;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsvUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger("drivers.omron.nj.TsvUtil");

    private static final List<String> HEADER = Lists.newArrayList("HOST","NAME","DATATYPE","ADDRESS","COMMENT","TAGLINK","RW","POU");

    /**
     * Because of QuoteMode.NONE, tabs or line breaks inside values are written with a backslash
     * escape instead of quotes.
     */
    private static final CSVFormat FORMAT = CSVFormat.TDF
            .withRecordSeparator('\n')
            .withEscape('\\')
            .withQuoteMode(QuoteMode.NONE);

    /**
     * "INT[10]" splits into "INT" and "[10]". A type with letters after its suffix, such as one
     * containing a space and a word, does not match and is kept whole as a scalar.
     */
    private static final Pattern DATA_TYPE_PATTERN = Pattern.compile("([a-zA-Z_]+)([^a-zA-Z_]*)");

    /**
     * Treats every row, the first included, as a tag record; only readWithoutHeader drops the
     * first row.
     */
    public static List<NjTagRecord> read(Reader in)
    {
        return readImpl(in, false);
    }

    public static List<NjTagRecord> readWithoutHeader(Reader in)
    {
        return readImpl(in, true);
    }

    private static List<NjTagRecord> readImpl(Reader in, boolean skipHeader)
    {
        List<NjTagRecord> entries = Lists.newArrayList();
        try
        {
            Iterator<CSVRecord> iter = FORMAT.parse(in).iterator();

            if (skipHeader && iter.hasNext()) iter.next();
            CSVRecord record = null;

            while(iter.hasNext())
            {
                try
                {
                    // CSVRecord.get throws ArrayIndexOutOfBoundsException for rows with fewer than
                    // seven columns, so such rows are logged and skipped.
                    record = iter.next();
                    String name = record.get(1).trim();
                    String fullDataType = record.get(2).trim();
                    String rw = record.get(6);

                    String dataType = fullDataType;
                    NjDimension dim = NjDimension.createScalar();

                    Matcher matcher = DATA_TYPE_PATTERN.matcher(fullDataType);

                    if (matcher.matches())
                    {
                        dataType = matcher.group(1);

                        // groupCount reports the pattern's two groups and not whether the second
                        // matched anything, so parse also receives an empty suffix for plain types
                        // such as "BOOL".
                        if (matcher.groupCount() > 1)
                        {
                            dim = NjDimension.parse(matcher.group(2));
                        }
                    }

                    entries.add(new NjTagRecord(name, dataType, dim, rw));
                }
                catch(ArrayIndexOutOfBoundsException e)
                {
                    LOGGER.debug("Malformed record on READ: '{}'", record);
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.error(e.getMessage());
        }

        return entries;
    }

    public static void write(Writer out, List<NjTagRecord> tags)
    {
        writeImpl(out, tags, false);
    }

    public static void writeWithoutHeader(Writer out, List<NjTagRecord> tags)
    {
        writeImpl(out, tags, true);
    }

    private static void writeImpl(Writer out, List<NjTagRecord> tags, boolean skipHeader)
    {
        try
        {
            CSVPrinter printer = new CSVPrinter(out, FORMAT);

            if (!skipHeader) { printHeader(printer); }

            for (NjTagRecord tag : tags)
            {
                // Writes HOST empty, NAME, DATATYPE, ADDRESS and COMMENT empty, TAGLINK "TRUE", RW
                // and POU empty, which matches the column order read back by readImpl.
                printer.print(null);
                printer.print(tag.getAddress());
                String dataType = tag.getDataType();
                NjDimension dim = tag.getDimensions();
                // Appends the dimension's character part and then its element part to the base
                // name, which reverses the DATA_TYPE_PATTERN split done on read.
                dataType = String.format("%s%s%s", dataType, dim.charsAsString(), dim.elemAsString());
                printer.print(dataType);
                printer.print(null);
                printer.print(null);
                printer.print("TRUE");
                printer.print(tag.getReadWrite());
                printer.print(null);
                printer.println();
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Error on tag record WRITE: ", e);
        }
    }

    private static void printHeader(CSVPrinter printer) throws IOException
    {
        for (String colName : HEADER)
        {
            printer.print(colName);
        }

        printer.println();
    }
}
