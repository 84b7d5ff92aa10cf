/*
 * Serializable record of a restore: its size in bytes, an MD5 checksum string and a UID, set only
 * by the constructor and read through getters.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import java.io.Serializable;

public class RestoreInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long restoreSize = 0;
    private String md5Checksum = null;
    private String uid = null;

    public RestoreInfo(long restoreSize, String md5Checksum, String uid) {
        super();
        this.restoreSize = restoreSize;
        this.md5Checksum = md5Checksum;
        this.uid = uid;
    }

    public long getRestoreSize() {
        return restoreSize;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        // The order is size, UID, then checksum; a null UID or checksum prints as "null", e.g.
        // "[Size: 2048 bytes, UID: null, Checksum: null]".
        return String.format("Restore information message: [Size: %d bytes, UID: %s, Checksum: %s]", restoreSize, uid, md5Checksum);
    }
}
