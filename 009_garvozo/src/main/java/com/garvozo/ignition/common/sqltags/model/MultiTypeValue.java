/*
 * Holds a value in several typed slots and hands back the one a caller asks for. It is filled
 * either with long, double, string and date slots or with a dataset alone.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Date;

/**
 * A container value that can hold any of the typical tag datatypes and return them.
 */
public class MultiTypeValue {

    private Long intVal;
    private Double dblVal;
    private String strVal;
    private Date dtVal;
    private Dataset dsVal;

    public MultiTypeValue(Long intVal, Double dblVal, String strVal, Date dtVal) {
        this.intVal = intVal;
        this.dblVal = dblVal;
        this.strVal = strVal;
        this.dtVal = dtVal;
    }

    public MultiTypeValue(Dataset dsVal) {
        this.dsVal = dsVal;
    }

    public Object getValue(DataTypeClass type) {
        // Allow null "I don't care what type" requests
        if (type == null) {
            // A null type falls through to the best guess.
            return getBestGuess();
        }
        switch (type) {
        case Integer:
            return intVal;
        case Float:
            return dblVal;
        case String:
            return strVal;
        case DateTime:
            return dtVal;
        case DataSet:
            return dsVal;
        // Any DataTypeClass not listed has no slot and gives null.
        default:
            return null;
        }
    }

    /**
     * Tries the slots in a fixed order: double, long, string, date, dataset. Built from (5L, 5.0,
     * "5", null) it returns 5.0, and null only when every slot is empty.
     */
    public Object getBestGuess() {
        if (dblVal != null)
            return dblVal;
        if (intVal != null)
            return intVal;
        if (strVal != null)
            return strVal;
        if (dtVal != null)
            return dtVal;
        if (dsVal != null)
            return dsVal;
        return null;
    }
}
