/*
 * Carries the tag paths to retire as one history item of the SQLTAG flavor, with a fixed signature
 * string, a data count equal to the list size, and a null logger name.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.ArrayList;

public class TagRetirementList extends ArrayList<TagPath> implements HistoricalData {
    private static final long serialVersionUID = 1L;

    public TagRetirementList() {
    }

    public HistoryFlavor getFlavor() {
        return HistoryFlavor.SQLTAG;
    }

    public String getSignature() {
        return "Tag Retirement Data";
    }

    public int getDataCount() {
        return super.size();
    }

    public String getLoggerName() {
        return null;
    }
}
