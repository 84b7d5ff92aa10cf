/*
 * Contract for inspecting quarantined history data: listing and counting it, then releasing,
 * deleting or exporting entries to an XML writer by data id.
 */
package com.garvozo.ignition.gateway.history;

import java.util.List;

import javax.annotation.Nonnull;

public interface QuarantineManager {
    List<QuarantinedDataInfo> getQuarantinedDataInfo();

    int getQuarantinedDataCount();

    void unquarantineData(@Nonnull List<Long> dataIds);

    void deleteQuarantinedData(@Nonnull List<Long> dataIds);

    void exportQuarantinedData(List<Long> dataIds, HistoricalDataXmlWriter dataXmlWriter) throws Exception;
}
