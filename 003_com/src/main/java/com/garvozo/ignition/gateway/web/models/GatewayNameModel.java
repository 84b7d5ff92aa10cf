/*
 * Detachable model that loads the gateway's system name from the system properties record each
 * time it reattaches, and gives an empty string when the context or the properties are not
 * available.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import org.apache.wicket.Application;
import org.apache.wicket.model.LoadableDetachableModel;

public class GatewayNameModel extends LoadableDetachableModel<String>
{
    @Override
    protected String load()
    {
        IgnitionWebApp app = (IgnitionWebApp) Application.get();
        GatewayContext context = app.getContext();
        if (context != null)
        {
            SystemPropertiesRecord systemPropertiesRecord = context.getSystemProperties();
            if (systemPropertiesRecord != null)
            {
                return systemPropertiesRecord.getString(SystemPropertiesRecord.SystemName);
            }
        }

        // Returning an empty string rather than null lets bound labels render with no text.
        return "";
    }

}
