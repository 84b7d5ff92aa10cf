/*
 * Names a kind of annotation by its string id and flags whether that kind spans a time range. Of
 * the four shared instances only RANGE is a range, and passing it to Annotation.Builder.type makes
 * build demand an end date.
 */
package com.garvozo.ignition.common.sqltags.history.annotations;

import java.io.Serializable;

public class AnnotationType implements Serializable {

    public static final AnnotationType NOTE = new AnnotationType("note", false);
    public static final AnnotationType RANGE = new AnnotationType("range", true);
    public static final AnnotationType MARKER = new AnnotationType("marker", false);
    public static final AnnotationType TRACE = new AnnotationType("trace", false);

    private final String type;
    /**
     * When true, the builder treats the end date as required rather than optional.
     */
    private final boolean isRange;

    public AnnotationType(String type, boolean isRange) {
        this.type = type;
        this.isRange = isRange;
    }

    public String getType() {
        return type;
    }

    public boolean isRange() {
        return isRange;
    }
}
