/*
 * Shows a single link that, when clicked, replaces the given config page's current panel with a
 * new InternalDBInterface.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;

public class InternalDBInterfaceTab extends Panel {

	public InternalDBInterfaceTab(String id, final IConfigPage cfgPage) {
		super(id);

		Link link = new Link("link") {

			public void onClick() {
				cfgPage.setConfigPanel(new InternalDBInterface());
			}
		};
		add(link);
	}
}
