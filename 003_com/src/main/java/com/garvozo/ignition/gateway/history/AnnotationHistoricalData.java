/*
 * Holds annotations as a plain list that also serves as HistoricalData. Its data count is the list
 * size, and all instances share one flavor and one signature.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;

import java.util.ArrayList;
import java.util.List;

public class AnnotationHistoricalData extends ArrayList<Annotation> implements HistoricalData {
    public static final HistoryFlavor FLAVOR = new AnnotationHistoryFlavor();
    private static final String SIGNATURE = "Historical Annotations";
    public AnnotationHistoricalData() {
    }

    public AnnotationHistoricalData(List<Annotation> data) {
        super(data);
    }

    @Override
    public HistoryFlavor getFlavor() {
        return FLAVOR;
    }

    @Override
    public String getSignature() {
        return SIGNATURE;
    }

    @Override
    public int getDataCount() {
        return size();
    }

    @Override
    public String getLoggerName() {
        return null;
    }

    /**
     * Identifies annotation data by the type id "_annotations_"; every AnnotationHistoricalData
     * returns the single FLAVOR instance of this class.
     */
    public static class AnnotationHistoryFlavor extends HistoryFlavor {
        public AnnotationHistoryFlavor() {
            super("_annotations_", null, "HistoryFlavor.Annotations");
        }
    }
}
