/*
 * Shows a warning strip with a localized notice while the platform license is flagged as an
 * emergency license. Both visibility and the label text check whether the platform license detail
 * "emergency" equals "true". The label also parses the "expires" detail and formats the time left
 * until then. The panel renders body-only, without a wrapper tag of its own.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.web.pages.Config;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.resource.PackageResourceReference;

public class EmergencyLicenseStrip extends Panel
{
	public EmergencyLicenseStrip(String id)
	{
		super(id);
		add(new Image("warning",
		              new PackageResourceReference(Config.class, "res/sign_warning_16.png")));
		add(new Label("label", new LoadableDetachableModel<String>()
		{
			// Formatter for the "expires" detail, held by this model instance.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			@Override
			protected String load()
			{
				// Stays "?" when there is no emergency platform license or when the expiry string
				// fails to parse.
				String timeLeft = "?";
				
				SRContext gateway = (SRContext)Application.get();
				License license = gateway.getLicenseManager().getLicense();
				if (license != null && license.getPlatformLicense() != null)
				{
					if ("true".equals(license.getPlatformLicense().getLicenseDetail("emergency")))
					{
						String expiresString = license.getPlatformLicense().getLicenseDetail("expires");
						
						try
						{
							Date date = df.parse(expiresString);
							// The milliseconds between the expiry time and now, formatted for
							// display.
							timeLeft = FormatUtil.formatDuration(date.getTime() - System.currentTimeMillis());
						}
						catch (ParseException e)
						{
							// A parse failure is printed, and the label still renders with "?".
							e.printStackTrace();
						}
					}
				}

				// The detachable model loads this text once and reuses it until the model is
				// detached.
				return BundleUtil.get().getString(getLocale(), "EmergencyActivation.NotificationBar", timeLeft);
			}
		}));
		
		setRenderBodyOnly(true);
	}
	
	@Override
	public boolean isVisible()
	{
		SRContext gateway = (SRContext)Application.get();
		License license = gateway.getLicenseManager().getLicense();
		// Same test as the label: a non-null platform license whose "emergency" detail equals
		// "true".
		return license != null && license.getPlatformLicense() != null &&
				"true".equals(license.getPlatformLicense().getLicenseDetail("emergency"));
	}
}
