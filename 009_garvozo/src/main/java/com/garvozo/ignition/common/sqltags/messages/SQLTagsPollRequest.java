package com.garvozo.ignition.common.sqltags.messages;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.io.Serializable;
import java.util.List;

/**
 * Structure for requesting changes since the last poll. Either carries the full set of subscribed paths,
 * or the paths added and removed since the last request along with a CRC of the subscription set.
 */
public class SQLTagsPollRequest implements Serializable {

    /**
     * Stays zero unless the delta constructor is used.
     */
    long crc;

    /**
     * Only one group is filled: setPaths for a full request, or addPaths and remPaths for a delta.
     * The others stay null.
     */
    List<TagPath> setPaths, addPaths, remPaths;

    /**
     * Constructor carrying the complete set of subscribed paths.
     * @param setPaths all paths for which to subscribe
     */
    public SQLTagsPollRequest(List<TagPath> setPaths) {
        this.setPaths = setPaths;
    }

    /**
     * Constructor carrying only the difference from the last registered set of tag paths.
     * @param addPaths The paths that needs to be added to the driver.
     * @param remPaths The paths that need to be removed from the driver.
     * @param crc The CRC of the subscription set.
     */
    public SQLTagsPollRequest(List<TagPath> addPaths, List<TagPath> remPaths, long crc) {
        this.addPaths = addPaths;
        this.remPaths = remPaths;
        this.crc = crc;
    }

    /**
     * @return the List of all paths for which to subscribe.
     */
    public List<TagPath> getSetPaths() {
        // Null for a delta request, which lets a receiver tell the two forms apart.
        return setPaths;
    }

    /**
     * @return the <code>List</code> containing TagPaths that need to be added to the driver subscription.
     */
    public List<TagPath> getAddPaths() {
        return addPaths;
    }
    
    /**
     * @return the List containing TagPaths that need to be removed from the driver subscription
     */
    public List<TagPath> getRemPaths() {
        return remPaths;
    }
    
    /**
     * @return CRC of the subscription set, as calculated by the subscriber.
     */
    public long getSubscriptionSetCRC() {
        // Lets the receiver check that its set, after applying the delta, matches the sender's
        // set.
        return crc;
    }
}
