/*
 * Carries a version UID and revision number under MSGID_CUR_DB_VERSION, plus an infoOnly flag that
 * defaults to false.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

public class CurrentDBVersionMessage extends Message {
    private static final long serialVersionUID = 2L;

    private String versionUID;
    private long versionRevision;
    private boolean infoOnly;

    /**
     * The no-arg form leaves the uid null, the revision 0 and infoOnly false, to be filled in
     * through the setters.
     */
    public CurrentDBVersionMessage() {
        super(Message.MSGID_CUR_DB_VERSION);
    }
    
    /**
     * Delegates with infoOnly set to false.
     */
    public CurrentDBVersionMessage(String uid, long rev) {
        this(uid, rev, false);
    }

    public CurrentDBVersionMessage(String uid, long rev, boolean infoOnly) {
        super(Message.MSGID_CUR_DB_VERSION);
        this.versionUID = uid;
        this.versionRevision = rev;
        this.infoOnly = infoOnly;
    }

    public long getVersionRevision() {
        return versionRevision;
    }

    public void setVersionRevision(long versionRevID) {
        this.versionRevision = versionRevID;
    }

    public String getVersionUID() {
        return versionUID;
    }

    public void setVersionUID(String versionUID) {
        this.versionUID = versionUID;
    }

    public boolean getInfoOnly() {
        return infoOnly;
    }

    public void setInfoOnly(boolean value) {
        infoOnly = value;
    }

    @Override
    public String toString() {
        // Unlike the base class, this text omits the message id.
        return String.format("CurrentVersionMessage[uid=%s,revision=%s,infoonly=%s]", versionUID, versionRevision, infoOnly);
    }
}
