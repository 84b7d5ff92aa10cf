package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.csv;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.csv.CSVReader;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.ProgramInstruction;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.SimulatorProgram;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSource;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSourceFactory;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.web.FlatProgramObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

/**
 * Converts between the CSV text form of a simulator program and the program itself; every row
 * becomes one instruction of time interval, browse path, value source and data type.
 */
public class SimulationCsvUtils {

    private static LoggerEx logger = LoggerEx.newBuilder().build(SimulationCsvUtils.class);

    /**
     * Columns
     */
    public static enum ProgramHeaders {
        TIME_INTERVAL("Time Interval"),
        BROWSE_PATH("Browse Path"),
        VALUE_SOURCE("Value Source"),
        DATA_TYPE("Data Type");

        private String value;

        ProgramHeaders(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public boolean equalsIgnoreCase(String value) {
            if (value != null) {
                return this.value.equalsIgnoreCase(value);
            } else {
                return false;
            }
        }
    }


    /**
     * Data types
     */
    public static final Map<String, OpcUaDataType> SIM_DATA_TYPES = new LinkedHashMap<>();

    static {
        SIM_DATA_TYPES.put("boolean", OpcUaDataType.Boolean);
        SIM_DATA_TYPES.put("int16", OpcUaDataType.Int16);
        SIM_DATA_TYPES.put("uint16", OpcUaDataType.UInt16);
        SIM_DATA_TYPES.put("int32", OpcUaDataType.Int32);
        SIM_DATA_TYPES.put("uint32", OpcUaDataType.UInt32);
        SIM_DATA_TYPES.put("int64", OpcUaDataType.Int64);
        SIM_DATA_TYPES.put("uint64", OpcUaDataType.UInt64);
        SIM_DATA_TYPES.put("float", OpcUaDataType.Float);
        SIM_DATA_TYPES.put("double", OpcUaDataType.Double);
        SIM_DATA_TYPES.put("string", OpcUaDataType.String);
        SIM_DATA_TYPES.put("datetime", OpcUaDataType.DateTime);
    }

    /**
     * Convert the flattened programming instructions to their CSV representation.
     *
     * @param instructions flattened instructions to convert to CSV format
     * @return String of the CSV program
     */
    public static String toCsv(List<FlatProgramObject> instructions) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Time Interval, Browse Path, Value Source, Data Type%n"));

        int length = instructions.size();
        int count = 0;
        for (FlatProgramObject inst : instructions) {
            // Double quotes inside the source are backslash-escaped so the quoted field is not
            // ended early; a null source is written as the text "null".
            String source = inst.getSource() != null ? inst.getSource().replace("\"", "\\\"") : null;
            builder.append(String.format("\"%s\",", inst.getTimeSlice()));
            builder.append(String.format("\"%s\",", inst.getPath()));
            builder.append(String.format("\"%s\",", source));
            builder.append(String.format("\"%s\"", inst.getDataType()));
            // count never exceeds length here, so every row, the last one included, ends with a
            // line separator.
            if (count <= length) {
                builder.append(String.format("%n"));
            }
            count++;
        }

        return builder.toString();
    }

    /**
     * Converts a CSV file InputStream to a SimulatorProgram.  It ignores "#" comments and file headers.
     *
     * @param inputStream CSV file input stream to read
     * @return SimulatorProgram created from the InputStream
     */
    public static Pair<SimulatorProgram, List<String>> fromCsv(InputStream inputStream) throws IOException {
        String string = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        return fromCsv(string);
    }

    /**
     * Converts the CSV format to a SimulatorProgram
     *
     * @param string String to parse
     * @return SimulatorProgram created from the String
     */
    public static Pair<SimulatorProgram, List<String>> fromCsv(String string) {
        return fromCsv(new StringReader(string));
    }

    /**
     * Creates a SimulatorProgram from a StringReader.  It ignores "#" comments and file headers.
     *
     * @param stringReader StringReader to parse program from
     * @return SimulatorProgram created from the StringReader
     */
    private static Pair<SimulatorProgram, List<String>> fromCsv(StringReader stringReader) {
        // A bad row never aborts the parse: its message is collected and the following rows are
        // still read.
        SimulatedValueSourceFactory factory = new SimulatedValueSourceFactory();
        SimulatorProgram program = new SimulatorProgram();
        List<String> errors = new ArrayList<>();
        try (CSVReader reader = new CSVReader(stringReader)) {
            String[] row;
            int lineNumber = 0;

            // parse the file
            while ((row = reader.readNext()) != null) {
                // Comments are stripped before the header check, so a header followed by a "#"
                // comment is still recognized.
                String[] cleanRow = stripComments(row);
                if (!isHeaderRow(cleanRow)) {
                    int indexModifier = 0;
                    Long step = 0L;
                    String tagPath = "";
                    String source = "";
                    OpcUaDataType type = OpcUaDataType.Double;

                    // for the step column, if the value isn't a valid long than ignore the step, or ignore the row
                    try {
                        // A row without a number in the first column is parsed with its columns
                        // shifted left by one and a step of 0.
                        step = Long.parseLong(cleanRow[0]);
                    } catch (NumberFormatException e) {
                        // On the first line, a row with four or more columns and a non-numeric
                        // first field is treated as a header of some other wording and skipped;
                        // lineNumber is not advanced by this continue.
                        if (lineNumber == 0 && cleanRow.length >= ProgramHeaders.values().length) {
                            continue;
                        }
                        logger.tracef("Unable to parse number from first column, assuming timeslice 0");
                        indexModifier = -1;
                    }

                    // Missing trailing columns keep their defaults: empty path, empty source and
                    // Double type.
                    if (cleanRow.length > 1 + indexModifier) {
                        tagPath = cleanRow[1 + indexModifier].trim();
                    }

                    if (cleanRow.length > 2 + indexModifier) {
                        source = cleanRow[2 + indexModifier];
                    }

                    if (cleanRow.length > 3 + indexModifier) {
                        type = SIM_DATA_TYPES.getOrDefault(cleanRow[3 + indexModifier].trim().toLowerCase(), OpcUaDataType.String);
                    }

                    try {
                        SimulatedValueSourceFactory.ParsedSimulation parsed = factory.create(source, type);
                        SimulatedValueSource valueSource = parsed.getSource();
                        errors.addAll(parsed.getErrors());
                        // generate the program instruction and add it to the program
                        ProgramInstruction instruction = new ProgramInstruction(step, tagPath, valueSource);
                        program.addInstruction(instruction);
                    } catch (Exception e) {
                        // lineNumber counts from 0 and counts only rows that reach this point, so
                        // it can differ from the line number in the file.
                        String errorString = String.format("Error on line %s: Could not add instruction for timeslice: '%s',  tagpath: '%s', source: '%s', type '%s'", lineNumber, step, tagPath, source, type);
                        logger.errorf(errorString, e);
                        errors.add(errorString);
                    }
                } else {
                    logger.debug("Ignoring CSV file header");
                }
                lineNumber++;
            }
        } catch (Exception e) {
            logger.error("Error reading program configuration", e);
            errors.add(String.format("Error reading program configuration: %s", e.getMessage()));
        }


        return Pair.of(program, errors);
    }

    /**
     * Checks if the row is the header row, which is just values that match the ProgramHeaders exactly in order.
     *
     * @param line CSV line to check for header
     * @return true if this is a header row
     */
    private static boolean isHeaderRow(String[] line) {
        // The length check comes first and guarantees that indexes 0 to 3 exist.
        return line.length == ProgramHeaders.values().length &&
                ProgramHeaders.TIME_INTERVAL.equalsIgnoreCase(line[0].trim()) &&
                ProgramHeaders.BROWSE_PATH.equalsIgnoreCase(line[1].trim()) &&
                ProgramHeaders.VALUE_SOURCE.equalsIgnoreCase(line[2].trim()) &&
                ProgramHeaders.DATA_TYPE.equalsIgnoreCase(line[3].trim());
    }

    /**
     * Checks each element for a `#` and removes anything after and including that character
     *
     * @param row CSV line that may have comments to remove
     * @return string array with the comments stripped
     */
    private static String[] stripComments(String[] row) {
        String[] ret = new String[row.length];
        for (int i = 0; i < row.length; i++) {
            // This cuts at the first "#" even when it sits inside a quoted value, so a value
            // source cannot contain "#".
            if (row[i].contains("#")) {
                ret[i] = row[i].substring(0, row[i].indexOf('#'));
            } else {
                ret[i] = row[i];
            }
        }

        return ret;
    }
}
