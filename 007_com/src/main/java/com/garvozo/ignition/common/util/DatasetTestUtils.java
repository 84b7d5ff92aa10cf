package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.Dataset;

import java.util.List;

/**
 * Helper functions for testing Dataset implementations. Many of these would be useful to include in a JUnit
 * assertion, but are separated out to keep dependancies down.
 *
 */
public class DatasetTestUtils {

    /**
     * Check a set of data to see if it equals another set of data. The two are not required to be the same
     * actual implementation of Dataset, but one may be.
     *
     * <p>Note that this does not check the quality of the underlying values!
     *
     * @param ds1 The first dataset
     * @param ds2 The second dataset
     * @return True if the two may be honestly be called the same
     */
    public static boolean equals(Dataset ds1, Dataset ds2) {
        // Once eq is false, the loops below stop early. Row counts are checked first, so
        // getValueAt stays within ds2's bounds.
        boolean eq = true;

        // Do the easy stuff. Column names and types match
        eq &= ds1.getColumnNames().equals(ds2.getColumnNames());
        // List equality compares order as well as contents, so reordered columns are not equal.
        eq &= ds1.getColumnTypes().equals(ds2.getColumnTypes());

        // Row counts match
        eq &= ds1.getRowCount() == ds2.getRowCount();

        // Individual values match
        for(int r=0; eq && r<ds1.getRowCount(); r++) {
            // Only ds1's column count bounds the loop; column counts are equal only insofar as the
            // name lists matched.
            for(int c=0; eq && c<ds1.getColumnCount(); c++) {
                Object v1 = ds1.getValueAt(r, c);
                Object v2 = ds2.getValueAt(r, c);

                // Two nulls count as equal. A null on one side only counts as unequal.
                if( v1 != null || v2 != null ) {
                    if( v1 == null ) {
                        eq = false;
                    } else {
                        eq &= v1.equals(v2);
                    }
                }
            }
        }

        return eq;
    }

    /** Check a set of data to ensure that the quality of every item is good. */
    public static boolean allDataGood(Dataset ds) {
        for (int row = 0; row < ds.getRowCount(); row++) {
            for (int col = 0; col < ds.getColumnCount(); col++) {
                // Returns at the first quality that is not good. An empty dataset counts as all
                // good.
                if (!ds.getQualityAt(row, col).isGood()) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Simple print function that outputs the values and quality to System.out
     *
     * @param ds The data set to print
     */
    public static void printToConsole(Dataset ds) {
        List<String> names = ds.getColumnNames();
        List<Class<?>> types = ds.getColumnTypes();

        // A column's type is printed only when the type list is non-null.
        if( names != null ) {
            for(int i=0; i<names.size(); i++) {
                System.out.print(String.format("%s%s",
                        names.get(i),
                        (types==null?"":"/"+types.get(i).getSimpleName())));

                System.out.print('\t');
            }
            System.out.println("");
        }

        for(int row=0; row<ds.getRowCount(); row++) {
            for(int col=0; col<ds.getColumnCount(); col++) {
                System.out.print(String.format("%s/%s", ds.getValueAt(row,col), ds.getQualityAt(row, col)));
                System.out.print('\t');
            }
            System.out.println("");
        }
    }

    /**
     * Simple print function that outputs the values and quality to a logger (as INFO)
     *
     * @param ds The data set to print
     */
    public static void printToLogger(Dataset ds, LoggerEx log) {
        List<String> names = ds.getColumnNames();
        List<Class<?>> types = ds.getColumnTypes();

        if( names != null ) {
            StringBuilder str = new StringBuilder();
            for(int i=0; i<names.size(); i++) {
                str.append(String.format("%s%s",
                        names.get(i),
                        (types==null?"":"/"+types.get(i).getSimpleName())));

                str.append('\t');
            }
            log.info(str.toString());
        }

        // One buffer is reused across rows and cleared after each line is logged.
        StringBuilder str = new StringBuilder();
        for(int row=0; row<ds.getRowCount(); row++) {
            for(int col=0; col<ds.getColumnCount(); col++) {
                str.append(String.format("%s/%s", ds.getValueAt(row,col), ds.getQualityAt(row, col)));
                str.append('\t');
            }
            log.info(str.toString());
            str.setLength(0);
        }
    }
}
