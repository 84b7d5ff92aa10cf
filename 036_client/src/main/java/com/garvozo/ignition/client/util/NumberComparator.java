/*
 * Orders Number values, comparing whole-number boxed types exactly as longs and every other mix by
 * double value.
 */
package com.garvozo.ignition.client.util;

import java.io.Serializable;
import java.util.Comparator;

public class NumberComparator implements Serializable, Comparator<Number> {

    @Override
    public int compare(Number o1, Number o2) {
        if (o1 != null && o2 != null) {
            Number n1 = o1;
            Number n2 = o2;
            // Both values must be Byte, Short, Integer or Long for the long path; Long.MAX_VALUE
            // and Long.MAX_VALUE - 1 round to the same double but still order correctly here.
            if (this.isWhole(n1) && this.isWhole(n2)) {
                long n1Val = n1.longValue();
                long n2Val = n2.longValue();
                if (n1Val == n2Val) {
                    return 0;
                } else {
                    return n1Val < n2Val ? -1 : 1;
                }
            } else {
                // A mix such as Integer 2 against Double 2.5 compares 2.0 with 2.5 and returns -1.
                double n1Val = n1.doubleValue();
                double n2Val = n2.doubleValue();
                return Double.compare(n1Val, n2Val);
            }
        } else {
            // Null on either side is rejected rather than sorted first or last.
            throw new ClassCastException("This Comparator only works for java.lang.Number objects");
        }
    }

    private boolean isWhole(Number n) {
        return n instanceof Byte || n instanceof Short || n instanceof Integer || n instanceof Long;
    }
}
