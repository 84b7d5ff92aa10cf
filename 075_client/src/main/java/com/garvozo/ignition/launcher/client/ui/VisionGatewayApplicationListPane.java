/*
 * Builds the list view for one gateway's applications. Each config gets a VisionApplicationBox,
 * which is editable unless the configuration is locked, has a delete action and opens a config
 * window. A static map keeps one box-refresh listener per bean across all instances. Deleting a
 * box removes its bean from the shared list and removes the box.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.common.ui.base.BaseGatewayAppListPane;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;

public class VisionGatewayApplicationListPane extends BaseGatewayAppListPane<VisionClientApplicationBean> {

    /**
     * Kept separate from the card pane's map, so a bean can hold one card listener and one box
     * listener at the same time.
     */
    private static final Map<VisionClientApplicationBean, PropertyChangeListener>
            LISTENER_MAP = Collections.synchronizedMap(new HashMap<>());

    public VisionGatewayApplicationListPane(ObservableList<VisionClientApplicationBean> configs) {
        // configs.get(0) needs a non-empty list.
        super(configs.get(0).getGatewayInfo());

        configs.forEach(config -> {
            VisionApplicationBox box = new VisionApplicationBox(
                    config,
                    !BaseLauncherApplication.isLockedConfiguration(),
                    boxToDelete -> {
                        configs.remove(boxToDelete.getApplicationConfig());
                        removeApplicationBox(boxToDelete);
                    });

            box.setConfigManageAction(
                    () -> new VisionAppConfigWindow(box).show());

            // A bean seen for the first time has no stored listener. The null check skips
            // detaching in that case.
            PropertyChangeListener oldListener = LISTENER_MAP.remove(config);
            if (oldListener != null) {
                config.removeDisplayPropsChangeListener(oldListener);
            }
            // Refreshes the box on the FX thread each time the display properties change.
            PropertyChangeListener listener = evt -> Platform.runLater(box::update);
            // Stored before it is attached, so a pane rebuilt for this bean can detach it.
            LISTENER_MAP.put(config, listener);
            config.addDisplayPropsChangeListener(listener);

            addApplicationBox(box);
        });

    }
}
