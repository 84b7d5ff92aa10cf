package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseGatewayAppListPane;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;

/**
 * List view of one gateway's applications. The list must not be empty, because the gateway info
 * comes from its first element.
 */
public class WorkstationGatewayAppListPane extends BaseGatewayAppListPane<WorkstationApplicationBean> {

    /**
     * This map is separate from the card pane's map, so a bean can have one listener for
     * each view.
     */
    private final static Map<WorkstationApplicationBean, PropertyChangeListener> LISTENER_MAP = Collections.synchronizedMap(new HashMap<>());

    public WorkstationGatewayAppListPane(ObservableList<WorkstationApplicationBean> apps) {
        super(apps.get(0).getGatewayInfo());

        apps.forEach(config -> {
            // Editing is allowed only when the launcher configuration is not locked.
            WorkstationApplicationBox box = new WorkstationApplicationBox(config, !BaseLauncherApplication.isLockedConfiguration(), cardToDelete -> {
                apps.remove(cardToDelete.getApplicationConfig());
                this.removeApplicationBox(cardToDelete);
            });
            box.setConfigManageAction(() -> {
                new WorkstationAppConfigPane(config).show();
            });
            // Detaches any listener left by an earlier pane, so changes refresh this box. The box
            // is updated on the FX thread, because the change event may arrive from another thread.
            config.removeDisplayPropsChangeListener(LISTENER_MAP.remove(config));
            LISTENER_MAP.put(config, evt -> Platform.runLater(box::update));
            config.addDisplayPropsChangeListener(LISTENER_MAP.get(config));
            this.addApplicationBox(box);
        });
    }
}
