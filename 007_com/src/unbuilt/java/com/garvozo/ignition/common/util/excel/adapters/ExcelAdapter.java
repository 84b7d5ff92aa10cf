package com.garvozo.ignition.common.util.excel.adapters;

import com.garvozo.ignition.common.TypeUtilities;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Converts T values into sheets of a workbook of type U.
 */
public interface ExcelAdapter<T, U extends Workbook> {

    /**
     * Create a workbook from an array of objects, using default sheet names.
     *
     * @param headerRow whether to write a header row of column names and auto-size the columns
     * @param dataset   an array of objects to translate to sheets on an Excel Spreadsheet
     * @return a workbook containing one sheet for each T in the array
     */
    default U drawWorkbook(boolean headerRow, boolean nullsEmpty, T[] dataset) {
        // A null sheetNames array makes implementations generate default sheet names.
        return drawWorkbook(headerRow, nullsEmpty, dataset, null);
    }

    /**
     * Create a workbook from an array of objects.
     *
     * @param headerRow whether to write a header row of column names and auto-size the columns
     * @param dataset   an array of objects to translate to sheets on an Excel Spreadsheet
     * @return a workbook containing one sheet for each T in the array
     */
    U drawWorkbook(boolean headerRow, boolean nullsEmpty, T[] dataset, @Nullable String[] sheetNames);

    /**
     * Writes a T to a new sheet of an .xlsx spreadsheet.
     * @param wb a valid instance of a workbook being written to
     * @param dataset a valid T object
     * @param headerRow if true, a column name row is created and all columns are sized to fit their content
     * @return true once the sheet has been written
     */
    boolean drawSheet(U wb, String name, T dataset, boolean headerRow, boolean nullsEmpty);

    /**
     * Local enum used to detect known types of dataset column values.
     */
    enum KnownTypes {
        DATE(Date.class),
        DOUBLE(Byte.class, Double.class, Float.class, Integer.class, Long.class, Short.class), //numeric wrapper types
        BOOLEAN(Boolean.class),
        CALENDAR(Calendar.class),
        LOCALDATE(LocalDate.class),
        LOCALDATETIME(LocalDateTime.class),
        GENERIC(String.class);

        /**
         * Kept in declaration order, so getType returns the first enum constant that matches.
         */
        private static final List<KnownTypes> KNOWN_TYPES_LIST = List.of(values());

        private List<Class<?>> classes;

        KnownTypes(Class<?>... classes) {
            this.classes = List.of(classes);
        }

        private boolean isSupported(Class<?> clazz) {
            // Checks an exact class match first, then falls back to assignability as decided by
            // TypeUtilities.
            return this.classes.contains(clazz) || this.classes.stream().anyMatch(aClass -> TypeUtilities.isDirectlyAssignable(clazz, aClass));
        }

        static KnownTypes getType(Class<?> clazz) {
            // Any class not matched by an earlier constant is GENERIC, so the default cell
            // handling applies to it.
            return KNOWN_TYPES_LIST.stream().filter(t -> t.isSupported(clazz)).findFirst().orElse(GENERIC);
        }

    }
}
