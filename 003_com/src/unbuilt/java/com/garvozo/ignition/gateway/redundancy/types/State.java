/*
 * Serializable result of a sync pull. It holds either data with its version token and a Good
 * result, or a failure quality code with no data or version. The static factories build the three
 * failure kinds: out of date, unknown provider and error.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.Serializable;

public class State<T> implements Serializable {

    public static final QualityCode OUT_OF_DATE = QualityCode.Bad_OutOfRange;
    public static final QualityCode NOT_FOUND = QualityCode.Bad_NotFound;
    public static final QualityCode ERROR = QualityCode.Error;

    private static final long serialVersionUID = 1L;

    QualityCode result = QualityCode.Good;
    VersionToken version;
    T data;

    public State(T data,
            VersionToken version) {
        this.data = data;
        this.version = version;
    }

    /**
     * Leaves data and version null, so getData and getVersion return null for failures.
     */
    public State(QualityCode failure) {
        result = failure;
    }

    public static <T> State<T> outOfDate() {
        return new State<T>(OUT_OF_DATE);
    }

    public static <T> State<T> unknownProvider() {
        return new State<T>(NOT_FOUND);
    }

    public static <T> State<T> error() {
        return new State<T>(ERROR);
    }

    public VersionToken getVersion() {
        return version;
    }


    public QualityCode getResult() {
        return result;
    }


    public T getData() {
        return data;
    }

    /**
     * Shows only the data's simple class name, or "null", never the data itself.
     */
    @Override
    public String toString() {
        return String.format(
                "SyncState[result=%s, version=%s, dataType=%s]",
                result,
                version,
                (data == null) ?
                "null" : data.getClass().getSimpleName());
    }



}
