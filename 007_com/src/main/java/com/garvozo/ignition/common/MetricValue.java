/*
 * Models a metric that has a localized name and units, a raw value, and a locale-formatted text
 * form. AbstractMetricValue stores the name and units. MetricsSnapshotMetricValue holds a
 * metrics-library Snapshot of nanosecond timings and formats its min, max and mean as
 * milliseconds. update() returns a new instance with the same name instead of changing the
 * snapshot in place.
 */
package com.garvozo.ignition.common;

import com.codahale.metrics.Snapshot;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public interface MetricValue {

    public LocalizedString getName();
    
    public LocalizedString getUnits();
    
    public Object getRawValue();

    /**
     * @return the formatted value (without units appended)
     */
    public String valueToString(Locale locale);

    public abstract static class AbstractMetricValue implements MetricValue {
        
        private LocalizedString name;
        private LocalizedString units;
        
        /**
         * Each key is wrapped in a LocalizedString only when it is non-null; a null key leaves
         * that field null.
         */
        public AbstractMetricValue(String nameKey, String unitsKey) {
            this.name = nameKey == null ? null : new LocalizedString(nameKey);
            this.units = unitsKey == null ? null : new LocalizedString(unitsKey);
        }
        
        public AbstractMetricValue(LocalizedString name, LocalizedString units) {
            this.name = name;
            this.units = units;
        }
        
                
        @Override
        public LocalizedString getName() {
            return name;
        }

        @Override
        public LocalizedString getUnits() {
            return units;
        }   
    }
    
    public static class MetricsSnapshotMetricValue extends AbstractMetricValue {
        
        /**
         * Raw value returned by getRawValue; the name-only constructor leaves it null.
         */
        Snapshot sn;

        public MetricsSnapshotMetricValue(String nameKey) {
            super(nameKey, null);
        }
        
        public MetricsSnapshotMetricValue(LocalizedString nameKey, Snapshot value) {
            super(nameKey, null);
            this.sn = value;
        }
        
        @Override
        public Object getRawValue() {
            return sn;
        }

        @Override
        public String valueToString(Locale locale) {
            // Timings are read as nanoseconds and truncated to whole milliseconds, e.g. a mean of
            // 2,500,000.7 ns becomes 2,500,000 via longValue and then 2 ms.
            return String.format("Min: %s ms / Max: %s ms / Mean: %s ms", 
                    TimeUnit.NANOSECONDS.toMillis(sn.getMin()),
                    TimeUnit.NANOSECONDS.toMillis(sn.getMax()),
                    TimeUnit.NANOSECONDS.toMillis(Double.valueOf(sn.getMean()).longValue()));
        }       
        
        /**
         * Keeps the existing name but not the units, which the new instance sets to null.
         */
        public MetricsSnapshotMetricValue update(Snapshot sn) { 
            return new MetricsSnapshotMetricValue(this.getName(), sn);
        }
    }    

}
