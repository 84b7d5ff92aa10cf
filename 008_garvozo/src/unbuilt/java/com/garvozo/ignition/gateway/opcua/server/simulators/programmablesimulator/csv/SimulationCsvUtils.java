/*
 * Converts simulator programs between CSV text and in-memory form. toCsv writes a header line,
 * then one quoted row per flattened instruction. The fromCsv overloads funnel an InputStream or
 * String into a StringReader-based parser. That parser walks the rows in order, strips # comments
 * and skips header rows. Each remaining row becomes a ProgramInstruction whose value source comes
 * from SimulatedValueSourceFactory. A row whose instruction fails does not stop parsing; its
 * message joins an error list returned next to the partly built program, so callers must check
 * both halves of the Pair.
 */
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
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

public class SimulationCsvUtils {
    private static LoggerEx logger = LoggerEx.newBuilder().build(SimulationCsvUtils.class);
    /**
     * Maps the lower-case type names accepted in the Data Type column to OPC UA built-in types;
     * keys are lower case because fromCsv trims and lower-cases the cell before lookup, so "Int32
     * " still finds Int32, and the LinkedHashMap keeps insertion order.
     */
    public static final Map<String, BuiltinDataType> SIM_DATA_TYPES = new LinkedHashMap<>();

    static {
        SIM_DATA_TYPES.put("boolean", BuiltinDataType.Boolean);
        SIM_DATA_TYPES.put("int16", BuiltinDataType.Int16);
        SIM_DATA_TYPES.put("uint16", BuiltinDataType.UInt16);
        SIM_DATA_TYPES.put("int32", BuiltinDataType.Int32);
        SIM_DATA_TYPES.put("uint32", BuiltinDataType.UInt32);
        SIM_DATA_TYPES.put("int64", BuiltinDataType.Int64);
        SIM_DATA_TYPES.put("uint64", BuiltinDataType.UInt64);
        SIM_DATA_TYPES.put("float", BuiltinDataType.Float);
        SIM_DATA_TYPES.put("double", BuiltinDataType.Double);
        SIM_DATA_TYPES.put("string", BuiltinDataType.String);
        SIM_DATA_TYPES.put("datetime", BuiltinDataType.DateTime);
    }

    /**
     * Column titles for the header row, declared in the same order as the columns toCsv writes and
     * isHeaderRow checks.
     */
    public enum ProgramHeaders {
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

        /**
         * Case-insensitive comparison with this header's title; a null argument yields false
         * rather than throwing.
         */
        public boolean equalsIgnoreCase(String value) {
            if (value != null) {
                return this.value.equalsIgnoreCase(value);
            }
            return false;
        }
    }

    public static String toCsv(List<FlatProgramObject> instructions) {
        StringBuilder builder = new StringBuilder();

        // The header names are separated by comma and space and are not quoted, unlike the data
        // rows below; isHeaderRow trims each cell, so this line reads back as a header.
        builder.append(String.format("%s, %s, %s, %s%n", ProgramHeaders.TIME_INTERVAL.getValue(), ProgramHeaders.BROWSE_PATH.getValue(),
                ProgramHeaders.VALUE_SOURCE.getValue(), ProgramHeaders.DATA_TYPE.getValue()));

        int length = instructions.size();
        int count = 0;

        for (FlatProgramObject inst : instructions) {
            // Embedded double quotes in the source get a backslash in front of them; a null source
            // stays null, and String.format then writes the text null inside the quotes.
            String source = inst.getSource() != null ? inst.getSource().replace("\"", "\\\"") : null;
            builder.append(String.format("\"%s\",", inst.getTimeSlice()));
            builder.append(String.format("\"%s\",", inst.getPath()));
            builder.append(String.format("\"%s\",", source));
            builder.append(String.format("\"%s\"", inst.getDataType()));

            // count runs from 0 to length - 1, so this test always holds and every row, the last
            // included, ends with the platform line separator from %n.
            if (count <= length) {
                builder.append(String.format("%n"));
            }
            count++;
        }

        return builder.toString();
    }

    /**
     * Decodes the whole stream as UTF-8 before parsing; the stream is read to its end but not
     * closed here, so closing it stays with the caller.
     */
    public static Pair<SimulatorProgram, List<String>> fromCsv(InputStream inputStream) throws IOException {
        String string = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        return fromCsv(string);
    }

    public static Pair<SimulatorProgram, List<String>> fromCsv(String string) {
        return fromCsv(new StringReader(string));
    }

    /**
     * Reads a program from raw CSV configuration data
     * @param stringReader Raw CSV data
     */
    private static Pair<SimulatorProgram, List<String>> fromCsv(StringReader stringReader) {
        // Program variables
        SimulatedValueSourceFactory factory = new SimulatedValueSourceFactory();
        SimulatorProgram program = new SimulatorProgram();
        // Collects factory messages and per-row failures, which are returned alongside the program
        // instead of being thrown.
        List<String> errors = new ArrayList<>();

        // Read raw CSV data
        try (CSVReader reader = new CSVReader(stringReader)) {
            String[] row;
            // Zero-based row counter, used in error messages and to recognise the first row.
            int lineNumber = 0;
            while ((row = reader.readNext()) != null) {
                // Text from a # to the end of each cell is dropped before any other check, so
                // header and data rows can carry trailing notes.
                row = stripComments(row);
                // row data variables
                String[] rowData = row;
                // 0 when the first column holds the time slice, -1 when it is missing and the
                // remaining columns sit one place to the left.
                int indexModifier = 0;
                Long step = 0L;
                String tagPath = "";
                String source = "";
                // Defaults for short rows: time slice 0, empty path and source, and Double when
                // there is no type column.
                BuiltinDataType type = BuiltinDataType.Double;

                // Skip Header Row
                if (isHeaderRow(row)) {
                    logger.debug("Ignoring CSV file header");
                } else {
                    // Check first column has timestamp; if not, columns shift left by one
                    try {
                        // The cell is parsed without trimming, so surrounding spaces make it count
                        // as non-numeric.
                        step = Long.parseLong(row[0]);
                    } catch (NumberFormatException e) {
                        // A non-numeric first line with all columns is treated as an unrecognized header
                        if (lineNumber == 0 && rowData.length >= 4) {
                            // continue skips the lineNumber increment below, so this row is not
                            // counted.
                            continue;
                        }
                        logger.tracef("Unable to parse number from first column, assuming timeslice 0");
                        // Example: the row Tank/Level,readonly(5),int32 has no numeric first cell,
                        // so it becomes a time slice 0 instruction with path Tank/Level, source
                        // readonly(5) and type Int32.
                        indexModifier = -1;
                    }

                    // Each later column is read only when the row reaches it; shorter rows keep
                    // the defaults above.
                    if (rowData.length > 1 + indexModifier) {
                        tagPath = rowData[1 + indexModifier].trim();
                    }
                    if (rowData.length > 2 + indexModifier) {
                        // The source text goes to the factory untrimmed.
                        source = rowData[2 + indexModifier];
                    }
                    if (rowData.length > 3 + indexModifier) {
                        // Unknown type names fall back to String, while a missing column keeps
                        // Double.
                        type = SIM_DATA_TYPES.getOrDefault(rowData[3 + indexModifier].trim().toLowerCase(), BuiltinDataType.String);
                    }

                    try {
                        // Non-fatal factory messages are kept, while any exception, from the
                        // factory or from adding the instruction, becomes one error entry for this
                        // row.
                        SimulatedValueSourceFactory.ParsedSimulation parsed = factory.create(source, type);

                        SimulatedValueSource valueSource = parsed.getSource();
                        errors.addAll(parsed.getErrors());

                        ProgramInstruction instruction = new ProgramInstruction(step, tagPath, valueSource);
                        program.addInstruction(instruction);
                    } catch (Exception e) {
                        String errorString = String.format("Error on line %s: Could not add instruction for timeslice: '%s',  tagpath: '%s', source: '%s', type '%s'", lineNumber, step, tagPath, source, type);
                        logger.errorf(errorString, e);
                        errors.add(errorString);
                    }
                }

                lineNumber++;
            }
        } catch (Exception e) {
            // A failure in the reader itself ends parsing; instructions added before it stay in
            // the returned program.
            logger.error("Error reading program configuration", e);
            errors.add("Error reading program configuration: " + e.getMessage());
        }

        return Pair.of(program, errors);
    }

    private static boolean isHeaderRow(String[] line) {
        // Requires exactly four cells, one per ProgramHeaders value, each matching its title after
        // trimming and ignoring case; the length test runs first, so shorter rows never reach the
        // indexed reads.
        return line.length == ProgramHeaders.values().length &&
                ProgramHeaders.TIME_INTERVAL.equalsIgnoreCase(line[0].trim()) &&
                ProgramHeaders.BROWSE_PATH.equalsIgnoreCase(line[1].trim()) &&
                ProgramHeaders.VALUE_SOURCE.equalsIgnoreCase(line[2].trim()) &&
                ProgramHeaders.DATA_TYPE.equalsIgnoreCase(line[3].trim());
    }

    private static String[] stripComments(String[] row) {
        // Builds a new array instead of editing the row in place; text before the first # is kept
        // untrimmed, and a cell that starts with # becomes empty.
        String[] ret = new String[row.length];
        for (int i = 0; i < row.length; i++) {
            if (row[i].contains("#")) {
                ret[i] = row[i].substring(0, row[i].indexOf('#'));
            } else {
                ret[i] = row[i];
            }
        }

        return ret;
    }
}
