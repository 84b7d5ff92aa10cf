/*
 * Builds the card view for one gateway's applications. The gateway info is taken from the first
 * config, and each config gets a VisionApplicationCard with a delete action and a config window. A
 * static map shared by every instance keeps at most one card-refresh listener per bean. Deleting a
 * card removes its bean from the shared list, which VisionApplicationPane watches, then detaches
 * the listener and removes the card.
 */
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
     * Static and keyed by bean, so when addApplications builds a new pane for the same bean, the
     * old card's listener is found and replaced.
     */
    private static final Map<VisionClientApplicationBean, PropertyChangeListener>
            LISTENER_MAP = Collections.synchronizedMap(new HashMap<>());

    public VisionGatewayApplicationCardPane(ObservableList<VisionClientApplicationBean> configs,
                                            boolean allowLaunching,
                                            boolean allowEditing) {
        // configs.get(0) needs a non-empty list.
        super(configs.get(0).getGatewayInfo());

        configs.forEach(config -> {
            VisionApplicationCard card = new VisionApplicationCard(
                    config,
                    allowLaunching,
                    allowEditing,
                    (cardToDelete) -> {
                        // This removal fires the list listener in VisionApplicationPane, which
                        // updates the launcher config.
                        configs.remove(cardToDelete.getApplicationConfig());
                        // Removing from the map hands back the listener to detach.
                        cardToDelete.getApplicationConfig().removeDisplayPropsChangeListener(
                                LISTENER_MAP.remove(cardToDelete.getApplicationConfig()));
                        removeApplicationCard(cardToDelete);
                    });

            // Detaches any listener left by an earlier pane, so changes refresh this card.
            config.removeDisplayPropsChangeListener(LISTENER_MAP.remove(config));
            // Refreshes the card on the FX thread each time the display properties change.
            LISTENER_MAP.put(config, evt -> Platform.runLater(card::update));
            // The listener is stored before it is attached, so the next pane built for this bean
            // can find and detach it.
            config.addDisplayPropsChangeListener(LISTENER_MAP.get(config));

            card.setConfigManageAction(
                    () -> new VisionAppConfigWindow(card).show());

            addApplicationCard(card);
        });
    }
}
