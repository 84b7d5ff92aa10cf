/*
 * Holds, as a list, the tag paths a gateway retires, and presents them to the legacy history
 * system as one block of SQLTAG-flavor data. upgrade copies the gateway name and every path into
 * the current TagRetirementList type.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.ArrayList;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A list of tag paths to retire, carried through the history system as historical data.
 */
@Deprecated(since = "8.3.0")
public class TagRetirementList extends ArrayList<TagPath> implements HistoricalData {

    private static final long serialVersionUID = 1L;

    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.history.TagRetirementList",
        TagRetirementList.class.getName());

    private String gatewayName;

    public TagRetirementList(String gwName) {
        this.gatewayName = gwName;
    }

    public String getGatewayName() {
        return this.gatewayName;
    }

    @Override
    public HistoryFlavor getFlavor() {
        return HistoryFlavor.SQLTAG;
    }

    @Override
    public String getSignature() {
        return "Tag Retirement Data";
    }

    @Override
    public int getDataCount() {
        // Each tag path counts as one data element, so an empty list reports 0.
        return super.size();
    }

    @Override
    public String getLoggerName() {
        return null;
    }

    @Override
    public PersistentData upgrade(String engineId) {
        // The upgraded object is a new collection filled from this one, so later changes to this
        // list do not alter it.
        var list = new com.garvozo.ignition.gateway.history.TagRetirementList(gatewayName);
        list.addAll(this);
        return list;
    }

}
