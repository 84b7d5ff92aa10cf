package com.garvozo.ignition.gateway.history;

import javax.annotation.Nullable;

/**
 * An interface which describes whether or not a component can accept and persist a
 * HistoricalData event.
 */
public interface HistoryStorer {

	/**
	 * Store the given history data, see comments for {@link #acceptsData(HistoryFlavor)} storeData can
	 * only be called if acceptsData returns true. This method can throw an exception.  Depending on the
	 * situation, the Module might elect to catch the Exception and simply log the error, or pass the
	 * Exception back to caller (such as StoreHistory) depends on the module and the situation.  For example,
	 * the StoreAndForward module may pause or log the error but still continue in its service, whereas the
	 * Real Time Tag engine may be actively trying to store a history attribute when it occurs, so it needs
	 * to inform the caller. 
	 */
	public void storeData(@Nullable HistoricalData data) throws Exception;

	/**
	 * returns true if this particular module "accepts" the advertised history data for storage.
	 * Advertised does not mean these data are licensed.  Data must be licensed in order to be stored.
	 * This exists so that the producer and consumer of data can elect to store data as long as there
	 * is a module on the target system capable of doing so.
	 * @param flavor The flavor of the caller. 
	 * @returns true if StoreData() can be called (see Exception details in storeData()) or false if it cannot.
	 */
	public boolean acceptsData(HistoryFlavor flavor);
	
	/**
	 * Should be called before storeData(). Checks to see if the implementing data store is licensed for a particular
	 * data flavor.
	 * @returns true if StoreData() can be called (see Exception details in storeData()) or false if it cannot.
	 */
	public boolean isLicensedFor(HistoryFlavor flavor);
}
