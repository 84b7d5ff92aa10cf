/*
 * Builds a component around the quickstartapp.js script and pins its rendered markup id to
 * quickStartApp.
 */
package com.garvozo.ignition.gateway.web.components.onboarding;

import com.garvozo.ignition.gateway.web.components.react.ReactComponent;

public class QuickStartApp extends ReactComponent {

    public QuickStartApp(String id) {
        super(id, "/res/sys/js/quickstartapp.js", "quickstartapp");
        setMarkupId("quickStartApp");
        setOutputMarkupId(true);
    }
}
