package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseGatewayAppCardPane;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;

/**
 * Card view of one gateway's applications. The list must not be empty, because the gateway info
 * comes from its first element.
 */
public class WorkstationGatewayAppCardPane extends BaseGatewayAppCardPane<WorkstationApplicationBean> {

    /**
     * Static and keyed by bean, so at most one pending listener per bean exists across all panes.
     */
    private final static Map<WorkstationApplicationBean, PropertyChangeListener> LISTENER_MAP = Collections.synchronizedMap(new HashMap<>());

    public WorkstationGatewayAppCardPane(ObservableList<WorkstationApplicationBean> configs, boolean allowLaunching, boolean allowEditing) {
        super(configs.get(0).getGatewayInfo());

        configs.forEach(config -> {
            WorkstationApplicationCard card = new WorkstationApplicationCard(config, allowLaunching, allowEditing, cardToDelete -> {
                configs.remove(cardToDelete.getApplicationConfig());
                this.removeApplicationCard(cardToDelete);
            });
            card.setConfigManageAction(() -> {
                new WorkstationAppConfigPane(config).show();
            });
            // One-shot listener: refreshes the card on the next display change, then unregisters itself
            if (LISTENER_MAP.get(config) == null) {
                LISTENER_MAP.putIfAbsent(config, evt -> {
                    // The property change may fire off the FX thread, so the update is handed to
                    // the FX thread.
                    Platform.runLater(card::update);
                    // Removing the map entry and the listener lets the next pane built for this
                    // bean register a fresh one.
                    config.removeDisplayPropsChangeListener(LISTENER_MAP.remove(config));
                });
                config.addDisplayPropsChangeListener(LISTENER_MAP.get(config));
            }
            this.addApplicationCard(card);
        });
    }
}
