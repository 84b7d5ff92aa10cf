/*
 * Selects the layout of history query results, Wide or Tall.
 */
package com.garvozo.ignition.common.sqltags.history;

public enum ReturnFormat {
    Wide,
    Tall
}
