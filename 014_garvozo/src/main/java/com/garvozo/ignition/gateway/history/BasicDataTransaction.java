package com.garvozo.ignition.gateway.history;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the {@link DataTransaction} interface
 */
public class BasicDataTransaction implements DataTransaction {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until the first addData(); getData() can therefore return null.
     */
    List<HistoricalData> data;
    String logger;
    HistoryFlavor flavor;
    int cnt;
    
    public BasicDataTransaction() {
    }
    
    public BasicDataTransaction(String logger) {
    	this.logger = logger;
    }
    
    public BasicDataTransaction(String logger, HistoryFlavor flavor) {
    	this(logger);
    	this.flavor = flavor;
    }
    
    /**
     * Get the signature of this data set
     * @return signature
     */
    public String getSignature() {
    	// An empty transaction reports "Unknown" instead of failing on get(0).
    	if (data == null || data.size() == 0)
    		return "Unknown";
    	
        return data.get(0).getSignature();
    }
    
    /**
     * Get all pending data
     * @return pending data
     */
    public List<HistoricalData> getData() {
        return data;
    }
    
    /**
     * Set data
     * @param data Source data
     */
    public void setData(List<HistoricalData> data) {
        this.data = data;
    }
    
    /**
     * Add a single set of pending data
     * @param value New data
     */
    public synchronized void addData(HistoricalData value) {
    	if (data == null)
    		data = new ArrayList<HistoricalData>();
    	
    	data.add(value);
    	// The flavor of the last added value wins; mixed flavors are not checked.
    	flavor = value.getFlavor();
    	// cnt counts data points, not entries. setData() does not update it.
    	cnt += value.getDataCount();
    }
    
    /**
     * Get the total count of added data
     * @return data count
     */
	public int getDataCount() {
		return cnt;
	}

	public HistoryFlavor getFlavor() {
		return flavor;
	}

	public void setFlavor(HistoryFlavor flavor){
		this.flavor = flavor;
	}

	public String getLoggerName() {
		return logger;
	}

	public void setLoggerName(String logger) {
		this.logger = logger;
	}
}
