/*
 * Passes the given id, the quickstart app script path, the name "quickstartapp" and a true flag to
 * ReactComponent.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.gateway.web.components.react.ReactComponent;

public class QuickStartApp extends ReactComponent {
    public QuickStartApp(String id) {
        super(id, "/res/sys/js/quickstartapp.js", "quickstartapp", true);
    }
}
