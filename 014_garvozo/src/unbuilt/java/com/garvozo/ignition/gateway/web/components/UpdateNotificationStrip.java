/*
 * A panel holding one label with a localized message that names the latest platform version, shown
 * only when that version is newer than the running gateway's version and the system property that
 * enables update notifications is true. The message comes from a detachable model, so the version
 * lookup and bundle formatting happen when the label renders, not when the panel is built.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class UpdateNotificationStrip extends Panel
{

	public UpdateNotificationStrip(String id)
	{
		super(id);

		IModel<String> model = new LoadableDetachableModel<String>()
		{
			@Override
			protected String load()
			{
				Version latest = SRContext.get().getLatestPlatformVersion();
				return BundleUtil.get().getStringLenient("Config.UpdateNotification.Message",
						latest.getBasicString());
			}
		};

		add(new Label("update-text", model));
	}

	@Override
	public boolean isVisible()
	{
		Version local = SRContext.get().getVersion();
		Version latest = SRContext.get().getLatestPlatformVersion();

		// compareTo above zero means latest ranks higher than local, so equal versions keep the
		// strip hidden.
		boolean newVersionAvailable = latest.compareTo(local) > 0;
		boolean displayNotification = SRContext.get().getSystemProperties().getBoolean(SystemPropertiesRecord.EnableUpdateNotifications);

		return newVersionAvailable && displayNotification;
	}

}
