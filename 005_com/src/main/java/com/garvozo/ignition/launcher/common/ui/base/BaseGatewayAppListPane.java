/*
 * Shows one gateway's application boxes in a titled section as a vertical list. The observable
 * boxes list is the model, and a listener mirrors each add or remove into the VBox used as
 * content. The same list is returned as uiContexts, so BaseApplicationPane can pair each card with
 * the box for its config.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.ui.ApplicationBox;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

public class BaseGatewayAppListPane<T extends BaseApplicationConfig> extends BaseGatewayTitledPane<T> {

    private final VBox vBox = new VBox();
    private final ObservableList<ApplicationBox<T>> boxes = FXCollections.observableArrayList();

    @SuppressWarnings("WeakerAccess")
    public BaseGatewayAppListPane(GatewayInfoBean gatewayInfoBean) {
        super(gatewayInfoBean);

        setContent(vBox);

        // Added boxes go to the end of the VBox, and removed boxes are taken out of it.
        boxes.addListener((ListChangeListener<Object>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    vBox.getChildren().addAll((Collection<? extends Node>) c.getAddedSubList());
                } else if (c.wasRemoved()) {
                    vBox.getChildren().removeAll(c.getRemoved());
                }
            }
        });
    }

    @Override
    public ObservableList<? extends ApplicationUiContext<T>> uiContexts() {
        return boxes;
    }

    public void addApplicationBox(ApplicationBox<T> box) {
        box.editModeProperty().bind(editModeProperty());
        boxes.add(box);
    }

    public void removeApplicationBox(ApplicationBox<T> box) {
        // Unbinding first stops a removed box from following this pane's edit mode.
        box.editModeProperty().unbind();
        boxes.remove(box);
    }
}
