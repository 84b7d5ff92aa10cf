package com.garvozo.ignition.gateway.history;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A null pipeline name means the default pipeline, and names are matched by simple string
 * comparison. Quarantined records are keyed by their created timestamp from QuarantinedDataInfo,
 * so the same timestamp list works for unquarantine, delete and export. Unknown pipelines raise
 * IllegalArgumentException on store and quarantine calls, while canAccept returns false. An XML
 * import either stores everything or nothing.
 */
public interface HistoryManager {
    /**
     * Register a DataSink in either an already running pipeline, or the default pipeline.
     * 
     * @param sink The DataSink to register.
     */
    public void registerSink(DataSink sink);
    
    /**
     * Register a DataSink within one of the running pipelines (or the default pipeline) using
     * a simple name matching.  Names can be gleaned through the {@link #getStatusInfo(String)} method.
     * @param sink The DataSink to register.
     */
    public void registerSinkInPipline(DataSink sink);
    
	/**
	 * Unregisters a DataSink from the given pipeline (or the default).  Uses the 
	 * DataSink.getPipelineName() as a simple name matching.
	 */
	public void unregisterSink(DataSink sink, boolean wait);
	
    /**
     * Stores new history on a named pipeline or the default pipeline.
     * @param pipeline The name of the pipeline or null for the default pipeline.
     * @param histData The data to store.
     * @throws IllegalArgumentException if a pipeline doesn't exist by the given name or the data's flavor 
     * is not supported.
     * @throws Exception any arguments thrown by the DataSink instances used in this pipeline.  One typical error may be
     * a failure by the SR Connection to complete the operation. 
     */
	public void storeHistory(String pipeline, HistoricalData histData) throws IllegalArgumentException, Exception;
	
    /**
     * Checks whether a named pipeline or the default pipeline can accept the given flavor.
     * @param pipeline The name of the pipeline or null for the default pipeline.
     * @param flavor the flavor of history to check
     * @returns true if the associated pipeline is defined and has a sink that accepts the flavor.
     */
	public boolean canAccept(String pipeline, HistoryFlavor flavor);

	/**
	 * Returns a list of the named pipeline sequence of stores that may accept a given HistoryFlavor.
	 */
	@Nonnull public List<String> getStores(HistoryFlavor flavor);
	
	/**
	 * Returns a list of information about the current pipeline stores and their forwarding status.
	 */
	public List<DataSinkInformation> getStatusInfo(String pipeline);
	
	/**
	 * If a pipeline has a quarantine manager, return the quarantined data associated.  
	 * Some data flavors specify how to present such quarantined data (i.e. datasource flavor
	 * might provide data that has not been forwarded because of an error), so inspecting
	 * quarantined data may provide a way to correct problems.  In the case of data source
	 * errors, forwarding could be retried.
	 */
	@Nonnull public List<QuarantinedDataInfo> getQuarantinedDataInfo(String pipeline);

	/**
	 * If a pipeline has a quarantine manager, attempt to submit each array element back into the pipeline for forwarding.
	 * To unquarantine a record, a created timestamp is needed, which is provided by {@link QuarantinedDataInfo}objects. They come
	 * from the quarantine manager present on a pipeline.
	 * @param pipeline The pipename. If null, use the default pipeline.
	 * @param honoredTimestamps an array of record timestamps to unquarantine.
	 * @throws IllegalArgumentException if the pipeline is not defined. 
	 */
	public void unquarantineData(@Nullable String pipeline, @Nonnull List<Long> honoredTimestamps);
	
	/**
	 * If a pipeline has a quarantine manager, attempt to delete each quarantined record.
	 * To delete a record, a created timestamp is needed, which is provided by {@link QuarantinedDataInfo}objects. They come
	 * from the quarantine manager present on a pipeline.
	 * @param pipeline The pipename. If null, use the default pipeline.
	 * @param honoredTimestamps an array of record timestamps to delete.
	 * @throws IllegalArgumentException if the pipeline is not defined. 
	 */
	public void deleteQuarantinedData(String pipeline,	List<Long> honoredTimestamps);

	/**
	 * A quarantined data export service.
	 * @param pipeline the pipeline to export
	 * @param honoredTimestamps {@link QuarantinedDataInfo#getTimestamp()}
	 * @param writer the writer that receives the quarantined data encoded as XML
	 * @throws IOException if any operation to export the data fails.
	 */
    public void exportQuarantinedToXML(String pipeline,	List<Long> honoredTimestamps, Writer writer) throws IOException;

    /**
     * An import function for bulk importing quarantined data.  This process is all-or-nothing, so if
     * any portion of the import fails, then none of the data is imported.
     * @param pipeline the pipeline name.  If null, the default data pipeline is used.
     * @param in an InputStream to parse as an XML
     * @throws IOException when any or all imports failures happen.
     */
	public void importQuarantinedFromXML(String pipeline, InputStream in) throws IOException;
	
	/**
	 * HistoryFlavors may be registered with the HistoryManager so that
	 * clients may use them.  This may be required if the flavor relies
	 * on a specific encode / XML decode pattern.
	 */
	public void registerHistoryFlavor(HistoryFlavor flavor);
	
	/**
	 * @see #registerHistoryFlavor(HistoryFlavor)
	 */
	public void unregisterHistoryFlavor(HistoryFlavor flavor);

}
