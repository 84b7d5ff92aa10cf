/*
 * Pairs a tag definition with a client write item. Type code, address and path come from the tag,
 * and the value comes from the write item. The outcome status is handed back to the write item.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.write;

import com.digitalpetri.enip.cip.epath.EPath;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.xopc.driver.api.items.WriteItem;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class NjWriteItemImpl implements NjWriteItem {
    /**
     * Protected so that subclasses can derive the address or path from the write item instead of
     * the tag.
     */
    protected final WriteItem item;
    protected final NjTag tag;

    public NjWriteItemImpl(NjTag tag, WriteItem item) {
        this.item = item;
        this.tag = tag;
    }

    @Override
    public int getDataTypeCode() {
        return tag.getTagType();
    }

    @Override
    public String getAddress() {
        return tag.getAddress();
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return tag.getTagPath();
    }

    @Override
    public Variant getWriteValue() {
        return item.getWriteValue();
    }

    @Override
    public void setWriteStatus(StatusCode status) {
        item.setWriteStatus(status);
    }
}
