/*
 * Collects event rows and serializes them as a JSON object whose "events" array holds one object
 * per row, in the order the rows were added. Each row formats its millisecond timestamp as a
 * medium date-time string in the JVM default locale and turns null text into empty strings. It
 * maps an optional numeric status to "good" or "bad".
 */
package com.garvozo.ignition.gateway.web.components.react;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table data is used for returning an array of events to display.  
 * Usage:
 * <code>
 * 	@InvokableJSON
 *  public JSONObject getEventData() 
 *  {
 *  	EventTableData tableData = new EventTableData();
 *  	tableData.addEventItem(new Date().getTime(), "My Description", "My Status", EventTableData.STATUS_WARNING);
 *  	return tableData.toJson();
 *  }
 *  
 *  </code>
 * This is passed into your react component via the 'events' property and would appear in the props like:
 * <pre>
 * 	{
 * 		events: [
 * 			{
 * 				timestamp: "..."
 * 				description: "My Description"
 * 				statusMsg: "My Status"
 * 				status: "bad"
 * 			},
 * 			...
 * 		]
 * 	}
 * </pre>
 * 
 *
 */
public class EventTableData implements ComponentData {
	
	/**
	 * These status codes are passed to addEventItem; toJson maps 0 to "good" and both 1 and 2 to
	 * "bad".
	 */
	public static final int STATUS_INFORMATION = 0;
	public static final int STATUS_WARNING = 1;
	public static final int STATUS_ERROR = 2;
	
	public static final String TIMESTAMP_FIELD = "timestamp";
	public static final String TIMESTAMP_DESCRIPTION = "description";
	public static final String TIMESTAMP_STATUS_MSG = "statusMsg";
	public static final String TIMESTAMP_STATUS = "status";
	
	/**
	 * A LinkedList keeps insertion order, which toJson preserves in the output array.
	 */
	List<EventItemData> eventData;
	
	public EventTableData() {		
		eventData = new LinkedList<>();
	}
	
	/**
	 * Without a status argument the row keeps the Integer.MIN_VALUE sentinel, so its JSON has no
	 * "status" key.
	 */
	public void addEventItem(long timestamp, @Nullable String description, @Nullable String statusMsg)
	{
		eventData.add( new EventItemData(timestamp, description, statusMsg) );
	}

	public void addEventItem(long timestamp, @Nullable String description, @Nullable String statusMsg, int status)
	{
		eventData.add( new EventItemData(timestamp, description, statusMsg, status) );
	}
	
	@Nonnull
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray events = new JSONArray();
		
		for(EventItemData event : eventData)
			events.put(event.toJson());
		
		json.put("events", events);
		
		return json;
	}
	
	
	private class EventItemData implements ComponentData {
		long timestamp;
		String description;
		String statusMsg;
		/**
		 * Integer.MIN_VALUE marks "no status"; the check in toJson skips it because it is
		 * negative.
		 */
		int status = Integer.MIN_VALUE;
		
		DateFormat format;
		
		public EventItemData(long timestamp, @Nullable String description, @Nullable String statusMsg) {
			// The formatter is created per row with the default locale at construction time, so a
			// later change of default locale does not affect existing rows.
			format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
			this.timestamp = timestamp;
			this.description = description;
			this.statusMsg = statusMsg;
		}
		
		public EventItemData(long timestamp, @Nullable String description, @Nullable String statusMsg, int status) {
			format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
			this.timestamp = timestamp;
			this.description = description;
			this.statusMsg = statusMsg;
			this.status = status;
		}

		@Nonnull
		@Override
		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			
			Date tstamp = new Date(timestamp);
			// The timestamp is read as epoch milliseconds by java.util.Date before formatting.
			json.put(TIMESTAMP_FIELD, format.format(tstamp));
			json.put(TIMESTAMP_DESCRIPTION, StringUtils.defaultString(description, ""));
			json.put(TIMESTAMP_STATUS_MSG, StringUtils.defaultString(statusMsg, ""));
			
			// Negative codes, including the sentinel, leave out the key; codes above 2 pass this
			// check but match no case, so they also produce no "status" key. Example: status 1
			// gives "bad".
			if(status >= 0 )
			{
				switch(status){
				case STATUS_INFORMATION:
					json.put(TIMESTAMP_STATUS, "good" );
					break;
				case STATUS_WARNING:
				case STATUS_ERROR:
					json.put(TIMESTAMP_STATUS, "bad" );
					break;
				}
			}
			
			
			return json;
		}
		
	}

}
