/*
 * Describes a restore under MSGID_RESTORE_INFO by its size in bytes, a checksum string and a uid.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

public class RestoreInfoMessage extends Message {
    private static final long serialVersionUID = 1L;

    /**
     * These defaults of 0 and null are what the no-arg constructor leaves in place until the
     * setters are called.
     */
    private long restoreSize = 0;
    private String md5Checksum = null;
    private String uid = null;

    public RestoreInfoMessage() {
        super(Message.MSGID_RESTORE_INFO);
    }

    public RestoreInfoMessage(long size, String md5, String UID) {
        super(Message.MSGID_RESTORE_INFO);
        this.restoreSize = size;
        this.md5Checksum = md5;
        this.uid = UID;
    }

    public long getRestoreSize() {
        return restoreSize;
    }

    public void setRestoreSize(long restoreSize) {
        this.restoreSize = restoreSize;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public void setMd5Checksum(String md5Checksum) {
        this.md5Checksum = md5Checksum;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String guid) {
        this.uid = guid;
    }

    @Override
    public String toString() {
        // A null checksum or uid prints as null, and the size is printed as a whole number of
        // bytes.
        return String.format("Restore information message: [Size: %d bytes, UID: %s, Checksum: %s]", restoreSize, uid, md5Checksum);
    }
}
