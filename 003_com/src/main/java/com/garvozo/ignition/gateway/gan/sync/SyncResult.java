/*
 * Holds the fixed outcome of a sync as a quality code and a next id. A failure carries its code
 * and -1; a success carries Good and the id it was given.
 */
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.model.values.QualityCode;

public class SyncResult {
    private QualityCode result;
    private long nextId;

    private SyncResult(QualityCode result, long id) {
        this.result = result;
        this.nextId = id;
    }

    public static SyncResult failure(QualityCode code) {
        return new SyncResult(code, -1);
    }

    public static SyncResult success(long syncId) {
        return new SyncResult(QualityCode.Good, syncId);
    }


    public QualityCode getResult() {
        return result;
    }

    public long getNextId() {
        return nextId;
    }
}
