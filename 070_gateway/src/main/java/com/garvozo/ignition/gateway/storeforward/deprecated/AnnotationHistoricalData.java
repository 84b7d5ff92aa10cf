/*
 * Legacy store-and-forward data wrapping a list of annotations, with a fixed flavor and signature
 * and no target logger. Its data count is the list size, and upgrade hands the same list to
 * AnnotationPersistentData. LEGACY_CLASS_PATH pairs a former class name with the current one in
 * the old/new shape that AliasingClassRegistry.registerClassPath accepts.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

@Deprecated(since = "8.3.0")
public
record AnnotationHistoricalData(List<Annotation> data)
    implements HistoricalData {

    /**
     * Java serialization checks this value, so changing it would make previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 3345092215032795467L;
    private static final String SIGNATURE = "Historical Annotations";
    /**
     * One flavor instance is shared by every record of this type.
     */
    private static final HistoryFlavor FLAVOR = new AnnotationHistoryFlavor();

    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.history.AnnotationHistoricalData",
        AnnotationHistoricalData.class.getName());

    /**
     * Starts with an empty, mutable ArrayList so annotations can be added after construction.
     */
    public AnnotationHistoricalData() {
        this(new ArrayList<>());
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
        return data.size();
    }

    @Override
    public @Nullable String getLoggerName() {
        return null;
    }

    public static class AnnotationHistoryFlavor extends HistoryFlavor {
        public AnnotationHistoryFlavor() {
            // Type id "_annotations_" with no subtype, so its toString is just the type id.
            super("_annotations_", null, "HistoryFlavor.Annotations");
        }
    }

    @Override
    public PersistentData upgrade(String engineId) {
        return new AnnotationPersistentData(data);
    }
}
