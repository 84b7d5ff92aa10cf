/*
 * A Wicket page with no components of its own, marked stateless.
 */
package com.garvozo.ignition.gateway.web.pages.license;

import org.apache.wicket.markup.html.WebPage;

public class LicensePage extends WebPage {
	
	public LicensePage() {
        setStatelessHint(true);
	}
	
}
