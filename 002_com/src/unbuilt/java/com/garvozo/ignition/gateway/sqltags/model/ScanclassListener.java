/*
 * Hears scan class rate and statistics changes, and through TagValueListener also tag value
 * changes.
 */
package com.garvozo.ignition.gateway.sqltags.model;

public interface ScanclassListener extends TagValueListener {
    
    void scanclassRateChanged(ScanclassEvent event);

    void scanclassStatisticsChanged(ScanclassEvent event);

}
