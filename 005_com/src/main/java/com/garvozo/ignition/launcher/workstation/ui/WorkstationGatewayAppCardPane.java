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
     * Static and keyed by bean, so at most one listener per bean exists across all panes.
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
            // Detaches any listener left by an earlier pane, so changes refresh this card. The
            // property change may fire off the FX thread, so the update is handed to the FX thread.
            config.removeDisplayPropsChangeListener(LISTENER_MAP.remove(config));
            LISTENER_MAP.put(config, evt -> Platform.runLater(card::update));
            config.addDisplayPropsChangeListener(LISTENER_MAP.get(config));
            this.addApplicationCard(card);
        });
    }
}
