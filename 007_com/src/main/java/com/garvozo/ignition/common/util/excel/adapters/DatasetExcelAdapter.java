/*
 * Turns datasets into a streaming .xlsx workbook with one sheet per dataset. drawWorkbook checks
 * the sheet-name count, builds a safe name for each sheet and hands every dataset to drawSheet in
 * array order. drawSheet optionally writes a bold header row, unwraps a PyDataSet, and writes each
 * value as a cell chosen by the column's Java type. When a header row is written, it then sizes
 * the columns to fit. The workbook keeps at most MAX_ROWS_IN_MEMORY rows per sheet in memory,
 * flushing older rows to temporary storage as new ones are created.
 */
package com.garvozo.ignition.common.util.excel.adapters;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class DatasetExcelAdapter implements ExcelAdapter<Dataset, SXSSFWorkbook> {

    public static final int MAX_ROWS_IN_MEMORY = 1000;

    @Override
    public SXSSFWorkbook drawWorkbook(boolean headerRow, boolean nullsEmpty, Dataset[] datasets, String[] sheetNames) {
        // Names are matched to datasets by position, so a null array is allowed but a non-null one
        // must have exactly one entry per dataset; for example, 2 names for 3 datasets throws
        // before any sheet is created.
        if ((sheetNames != null) && (sheetNames.length != datasets.length)) {
            throw new IllegalArgumentException(String.format("Only %s sheet names were provided for %s datasets", sheetNames.length, datasets.length));
        }

        // Streaming workbook that keeps at most MAX_ROWS_IN_MEMORY rows in memory at a time
        SXSSFWorkbook wb = new SXSSFWorkbook(MAX_ROWS_IN_MEMORY);

        // One-based counter, used both for default names such as "Dataset 1" and, minus one, as
        // the index into sheetNames.
        int sheetIdx = 1;

        for (Dataset dataset : datasets) {
            String sheetName;
            if (sheetNames == null) {
                // createSafeSheetName replaces characters Excel forbids and limits the length, so
                // user-supplied names cannot make createSheet fail on those grounds.
                sheetName = WorkbookUtil.createSafeSheetName("Dataset " + sheetIdx);
            } else {
                sheetName = WorkbookUtil.createSafeSheetName(sheetNames[sheetIdx - 1]);
            }
            drawSheet(wb, sheetName, dataset, headerRow, nullsEmpty);
            sheetIdx++;
        }
        return wb;
    }

    @Override
    public boolean drawSheet(SXSSFWorkbook workbook, String sheetName, Dataset dataset, boolean headerRow, boolean nullsEmpty) {
        SXSSFSheet sheet = workbook.createSheet(sheetName);

        // Initialize some reused styles
        if (headerRow) {
            // A streaming sheet flushes rows out of memory, so columns must be tracked for
            // auto-sizing before any rows are written, or autoSizeColumn at the end would fail.
            sheet.trackAllColumnsForAutoSizing();

            Font headerFont = workbook.createFont();
            CellStyle headerStyle = workbook.createCellStyle();

            headerFont.setBold(true);
            headerStyle.setFont(headerFont);

            // add column headers
            SXSSFRow row = sheet.createRow(0);

            // The header uses the dataset as passed in, before any PyDataSet unwrapping, so names
            // come from the wrapper's column methods.
            for (int c = 0; c < dataset.getColumnCount(); c++) {
                Cell c1 = row.createCell(c);
                c1.setCellStyle(headerStyle);
                c1.setCellValue(dataset.getColumnName(c));
            }
        }

        // The data rows are read from the wrapped dataset rather than the PyDataSet wrapper.
        if (dataset instanceof DatasetUtilities.PyDataSet) {
            dataset = ((DatasetUtilities.PyDataSet) dataset).getUnderlyingDataset();
        }

        if (dataset != null) {
            Font font = workbook.createFont();
            CellStyle style = workbook.createCellStyle();
            style.setFont(font);

            // The data rows are shifted down by one so that row 0 stays the header.
            int rowAdjustment = (headerRow) ? 1 : 0; //if we have a header row, write at row index 1 instead of 0

            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.cloneStyleFrom(style);
            DataFormat fmt = workbook.getCreationHelper().createDataFormat(); // TODO: Inherit the date format from a string property/arg?
            // Date cells hold a numeric serial value and only display as dates through this
            // format, so the DATE case must apply dateStyle as well as set the value.
            dateStyle.setDataFormat(fmt.getFormat("m/d/yy"));

            // add data rows
            for (int i = 0; i < dataset.getRowCount(); i++) {
                SXSSFRow row = sheet.createRow(i + rowAdjustment);

                for (int j = 0; j < dataset.getColumnCount(); j++) {
                    Cell cell = row.createCell(j);

                    // Write nothing into the cell if it's null and 'nullsEmpty' is requested
                    if ((dataset.getValueAt(i, j) == null) && nullsEmpty) {
                        cell.setBlank();
                    } else {
                        // getType returns the first KnownTypes entry, in declaration order, whose
                        // classes match the column type, and falls back to GENERIC; an Integer
                        // column maps to DOUBLE, so a value of 5 is written as the numeric cell
                        // 5.0.
                        switch (KnownTypes.getType(dataset.getColumnType(j))) {
                            case DATE:
                                // Use java.util.Date's direct setCellValue()
                                cell.setCellValue((Date)dataset.getValueAt(i, j));
                                cell.setCellStyle(dateStyle);
                                break;
                            case DOUBLE:
                                cell.setCellValue(TypeUtilities.toDouble(dataset.getValueAt(i, j)));
                                break;
                            case BOOLEAN:
                                cell.setCellValue(TypeUtilities.toBool(dataset.getValueAt(i, j)));
                                break;
                            case CALENDAR:
                                cell.setCellValue(TypeUtilities.coerceGeneric(dataset.getValueAt(i, j), Calendar.class));
                                break;
                            case LOCALDATE:
                                cell.setCellValue(TypeUtilities.coerceGeneric(dataset.getValueAt(i, j), LocalDate.class));
                                break;
                            case LOCALDATETIME:
                                cell.setCellValue(TypeUtilities.coerceGeneric(dataset.getValueAt(i, j), LocalDateTime.class));
                                break;
                            default:
                                // coerce the value to the column type and write its string form
                                cell.setCellValue(TypeUtilities.coerce(dataset.getValueAt(i, j), dataset.getColumnType(j)).toString());
                                break;
                        }
                    }
                }
            }

            // Auto-sizing relies on the tracking enabled in the header branch, so it runs only
            // when a header row was written.
            if(headerRow) {
                // Columns are only auto-sized when a header row was written
                for (int c = 0; c < dataset.getColumnCount(); c++) {
                    sheet.autoSizeColumn(c);
                }
            }
        }

        // Always returns true; failures surface as exceptions instead.
        return true;
    }

}
