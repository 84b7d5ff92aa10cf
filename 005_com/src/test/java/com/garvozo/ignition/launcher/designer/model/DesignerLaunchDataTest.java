package com.garvozo.ignition.launcher.designer.model;

import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Designer launch data, as read from a launch file or the gateway, turned into an application.
 */
class DesignerLaunchDataTest {

    @Test
    void imagePathIsAppliedToTheApplication() throws Exception {
        DesignerLaunchData data = new DesignerLaunchData("http://gateway.example:8088", "/icons/plant.png",
                null, null, null, null, null);

        DesignerApplicationBean app = data.toDesignerApplicationBean();

        assertEquals("/icons/plant.png", app.getImagePathPortable());
    }
}
