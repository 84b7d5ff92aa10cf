/*
 * Mounts the homepagebanner script as a React component under the fixed markup id homepage-banner.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.components.react.ReactComponent;

public class HomepageBanner extends ReactComponent {

	public HomepageBanner(String id) {
		super(id, "/res/sys/js/homepagebanner.js", "homepagebanner");
	}

	@Override
	public String getMarkupId() {
		return "homepage-banner";
	}
}
