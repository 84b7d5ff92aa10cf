/*
 * A ReactComponent bound to the trialbar script and name, holding an optional NavLocation and
 * always rendered under the fixed markup id "demo".
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.pages.NavLocation;

import javax.annotation.Nullable;

public class TrialBar extends ReactComponent
{
    private final NavLocation location;

    public TrialBar(String id, @Nullable NavLocation location) {
        super(id, "/res/sys/js/trialbar.js", "trialbar");
        this.location = location;
    }

    /**
     * Always uses the constant markup id "demo".
     */
    @Override
    public String getMarkupId() {
        return "demo";
    }
}
