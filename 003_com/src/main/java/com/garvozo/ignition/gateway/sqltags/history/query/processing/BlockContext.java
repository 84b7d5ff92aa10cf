/*
 * Holds the state for one block during aggregation: the block's time bounds and id, the last raw
 * value and the previous block's results. Its map lets functions keep scratch values, and it has a
 * separate return slot.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Date;
import java.util.HashMap;

/**
 * Variables remembered while processing a single block
 */
public class BlockContext extends HashMap<String, Object>{
    private long blockStart;
    private long blockEnd;
    private int blockId;
    
    private QualifiedValue prevRaw;
    private QualifiedValue[] prevRes;
    private Object ret;
    
    public BlockContext(long blockStart, long blockEnd, int blockId, QualifiedValue prevRaw, QualifiedValue[] prevRes) {
        this.blockStart = blockStart;
        this.blockEnd = blockEnd;
        this.blockId = blockId;
        this.prevRaw = prevRaw;
        this.prevRes = prevRes;
    }
    
    public int getBlockId() {
        return blockId;
    }
    
    public Date getBlockTimestamp() {
        return new Date(getBlockStart());
    }
    
    public long getBlockStart() {
        return blockStart;
    }
    
    public long getBlockEnd() {
        return blockEnd;
    }
    
    public QualifiedValue previousRawValue() {
        return prevRaw;
    }
    
    public QualifiedValue[] previousBlockResults() {
        return prevRes;
    }
    
    // start is inclusive, end is exclusive
    public boolean insideBlock(long time) {
        // The range is half-open: with start 1000 and end 2000, 1000 is inside and 2000 belongs to
        // the next block.
        return time >= blockStart && time < blockEnd;
    }
    
    public boolean insideBlock(Date time) {
        return insideBlock(time.getTime());
    }

    public Object get(String key, Object def) {
        // HashMap's getOrDefault gives def only when the key is absent, so a key stored with null
        // returns null.
        return getOrDefault(key, def);
    }
    
    public void setReturn(Object object) {
        ret = object;
    }
    
    public Object getReturnValue() {
        return ret;
    }
}
