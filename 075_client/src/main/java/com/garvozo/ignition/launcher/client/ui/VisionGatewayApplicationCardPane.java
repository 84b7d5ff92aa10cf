package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.common.ui.base.BaseGatewayAppCardPane;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;

public class VisionGatewayApplicationCardPane extends BaseGatewayAppCardPane<VisionClientApplicationBean> {

    /**
     * Static, so it is shared by every card pane and keeps at most one display-properties listener
     * per config.
     */
    private static final Map<VisionClientApplicationBean, PropertyChangeListener>
            LISTENER_MAP = Collections.synchronizedMap(new HashMap<>());

    public VisionGatewayApplicationCardPane(ObservableList<VisionClientApplicationBean> configs,
                                            boolean allowLaunching,
                                            boolean allowEditing) {
        // Takes gateway info from the first config, so configs must not be empty.
        super(configs.get(0).getGatewayInfo());

        configs.forEach(config -> {
            VisionApplicationCard card = new VisionApplicationCard(
                    config,
                    allowLaunching,
                    allowEditing,
                    (cardToDelete) -> {
                        configs.remove(cardToDelete.getApplicationConfig());
                        // Removing from the map hands back the listener to detach; if it already
                        // fired and removed itself, null is passed.
                        cardToDelete.getApplicationConfig().removeDisplayPropsChangeListener(
                                LISTENER_MAP.remove(cardToDelete.getApplicationConfig()));
                        removeApplicationCard(cardToDelete);
                    });

            // Skips configs that already have a listener from an earlier pane.
            if (LISTENER_MAP.get(config) == null) {
                LISTENER_MAP.putIfAbsent(config, evt -> {
                    // The listener updates the card on the FX thread once, then detaches and
                    // forgets itself, so a later pane can register again.
                    Platform.runLater(card::update);
                    config.removeDisplayPropsChangeListener(LISTENER_MAP.remove(config));
                });
                config.addDisplayPropsChangeListener(LISTENER_MAP.get(config));
            }

            card.setConfigManageAction(
                    () -> new VisionAppConfigWindow(card).show());

            addApplicationCard(card);
        });
    }
}
