/*
 * Wraps a React banner script as a gateway web component whose markup id is fixed.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.components.react.ReactComponent;

public class MakerEditionBanner extends ReactComponent {

    public MakerEditionBanner(String id) {
        super(id, "/res/sys/js/makerbanner.js", "makerbanner");
    }

    @Override
    public String getMarkupId() {
        // Constant, independent of the id passed to the constructor.
        return "maker-banner";
    }

}
