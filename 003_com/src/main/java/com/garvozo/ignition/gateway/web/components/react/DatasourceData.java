/*
 * Builds a JSON object for one datasource with its name, description, driver name and status text.
 * An "exception" entry built from the datasource's problem is added only when the status is
 * FAULTED.
 */
package com.garvozo.ignition.gateway.web.components.react;

import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.datasource.Datasource;

import org.json.JSONException;
import org.json.JSONObject;

public class DatasourceData extends JSONObject {

	public DatasourceData (Datasource ds) throws JSONException{
		
		this.put("name", ds.getName());
		this.put("description", ds.getDescription());
		this.put("driver", ds.getDriver().getName());
		
		DatasourceStatus status = ds.getStatus();		
		this.put("status", status.toString());
		
		if (DatasourceStatus.FAULTED.equals(status))
			this.put("exception", new ExceptionData(ds.getProblem()));
	}

}
