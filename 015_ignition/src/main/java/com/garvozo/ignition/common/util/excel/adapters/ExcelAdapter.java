package com.garvozo.ignition.common.util.excel.adapters;

import com.garvozo.ignition.common.TypeUtilities;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.jspecify.annotations.Nullable;

/**
 * T is the data type drawn onto the sheets and U is the workbook type that drawWorkbook returns.
 */
public interface ExcelAdapter<T, U extends Workbook> {
    /**
     * A type is known if its corresponding XSSF type can be explicitly set on an {@code XSSFCell}.
     */
    enum KnownTypes {
        DATE(Date.class),
        DOUBLE(Byte.class, Double.class, Float.class, Integer.class, Long.class, Short.class),
        BOOLEAN(Boolean.class),
        CALENDAR(Calendar.class),
        LOCALDATE(LocalDate.class),
        LOCALDATETIME(LocalDateTime.class),
        GENERIC(String.class);

        /**
         * getType walks values() in declaration order and takes the first match, so moving a
         * constant changes which type wins when a class fits more than one.
         */
        private static final List<KnownTypes> KNOWN_TYPES_LIST = List.of(values());

        private List<Class<?>> classes;

        KnownTypes(Class<?>... classes) {
            this.classes = List.of(classes);
        }

        private boolean isSupported(Class<?> clazz) {
            // The exact-class check is tried first; otherwise any class that
            // TypeUtilities.isDirectlyAssignable accepts against a listed class also counts as
            // that type.
            return classes.contains(clazz) || classes.stream()
                    .anyMatch(c -> TypeUtilities.isDirectlyAssignable(clazz, c));
        }

        static KnownTypes getType(Class<?> clazz) {
            return KNOWN_TYPES_LIST.stream()
                    .filter(type -> type.isSupported(clazz))
                    .findFirst()
                    .orElse(GENERIC);
        }
    }

    default U drawWorkbook(boolean headerRow, boolean nullsEmpty, T[] object) {
        // Passing null for customHeaders leaves the column headers to the implementation.
        return drawWorkbook(headerRow, nullsEmpty, object, null);
    }

    /**
     * Public method implemented by each of the adapter classes for drawing a Workbook to show each of the data objects
     * in the array with all the modifiers and options passed into the adapter.
     *
     * @param headerRow     If <code>true</code>, the correct header row will be placed at the top of the
     *                      Workbook for each ExcelSheet
     * @param nullsEmpty    If <code>null</code> values should be set as empty cell when drawn on the Workbook or
     *                      if <code>null</code> values should be overwritten with the null String ("null").
     * @param data          The array of T classes that will be drawn onto the Workbook. If there are multiple objects
     *                      in the data array, each class will be drawn to a new sheet.
     * @param customHeaders Manual input of column headers so they doesn't have to be ordered by they
     *                      appear in the individual data objects
     * @return Generic U Workbook as the top of the hierarchy may do things within each generic that couldn't be done
     * with the XSSF Workbook implementation.
     */
    U drawWorkbook(boolean headerRow, boolean nullsEmpty, T[] data, @Nullable String[] customHeaders);

    /**
     * Helper method to draw a specific object into a sheet.
     *
     * @param b          The Workbook on which the object will be drawn
     * @param sheet      The name we want for the given Excel Sheet
     * @param data       Object that will be drawn to the Excel Sheet
     * @param headerRow  If <code>true</code>, the correct header row will be placed at the top of the
     *                   Workbook for each ExcelSheet
     * @param nullsEmpty If <code>null</code> values should be set as empty cell when drawn on the Workbook or
     *                   if <code>null</code> values should be overwritten with the null String ("null").
     * @return <code>true</code> if a new sheet has been added to the Workbook.
     */
    boolean drawSheet(U b, String sheet, T data, boolean headerRow, boolean nullsEmpty);

}
