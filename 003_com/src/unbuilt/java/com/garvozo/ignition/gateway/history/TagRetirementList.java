/*
 * A list of tag paths that travels as historical data under the SQLTAG flavor, tagged with a
 * gateway name; its data count is the number of paths.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.ArrayList;

/**
 * A list of tag paths to retire, carried through the history system as historical data.
 */
public class TagRetirementList extends ArrayList<TagPath> implements HistoricalData {

    private static final long serialVersionUID = 1L;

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
        // Counts each path once, duplicates included, because the list allows repeated entries.
        return super.size();
    }

    @Override
    public String getLoggerName() {
        return null;
    }

}
