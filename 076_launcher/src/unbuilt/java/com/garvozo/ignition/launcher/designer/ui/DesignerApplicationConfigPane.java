/*
 * Builds the designer's settings form on top of the shared application config pane. Timeout,
 * retries, initial heap and maximum heap inputs are each built as a label-and-field pair by
 * superclass helpers and laid out in a wrapping row, followed by the JVM argument editor. Every
 * input node is registered in getNodes() with a callback that writes its string value back into
 * the DesignerApplicationBean, parsing integers for timeout and retries. The heap fields also
 * restyle themselves as their text changes, flagging values that don't look like a number with an
 * m or g suffix.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.ui.ApplicationConfigPane;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class DesignerApplicationConfigPane extends ApplicationConfigPane {
    public DesignerApplicationConfigPane(DesignerApplicationBean applicationConfig, SimpleStringProperty name, SimpleStringProperty gatewayAddress) {
        super(applicationConfig, name, gatewayAddress);

        FlowPane smallOptions = new FlowPane();
        smallOptions.setAlignment(Pos.CENTER_LEFT);
        smallOptions.setVgap(10);
        // Binding the preferred width to this pane's width lets the FlowPane wrap its boxes onto
        // new rows as the pane narrows.
        smallOptions.prefWidthProperty().bind(widthProperty());
        smallOptions.setHgap(10);

        Node[] timeout = getIntegerConfiguration(getBundle().getString("Config.Timeout"), applicationConfig.getTimeout(), getBundle().getString("Config.Timeout.Tooltip"));
        // The callback parses with Integer.parseInt, so text such as "5s" or an empty string
        // throws NumberFormatException when it runs instead of storing a value.
        getNodes().put(timeout[1], val -> applicationConfig.setTimeout(Integer.parseInt(val)));
        HBox timeoutBox = new HBox(timeout[0], timeout[1]);
        timeoutBox.setAlignment(Pos.BASELINE_CENTER);
        timeoutBox.setSpacing(10);
        smallOptions.getChildren().add(timeoutBox);

        Node[] retries = getIntegerConfiguration(getBundle().getString("Config.Retries"), applicationConfig.getRetries(), getBundle().getString("Config.Retries.Tooltip"));
        getNodes().put(retries[1], val -> applicationConfig.setRetries(Integer.parseInt(val)));
        HBox retriesBox = new HBox(retries[0], retries[1]);
        retriesBox.setAlignment(Pos.BASELINE_CENTER);
        retriesBox.setSpacing(10);
        smallOptions.getChildren().add(retriesBox);

        Node[] initHeap = getStringConfigOption(getBundle().getString("Config.InitHeap"), applicationConfig.getInitHeap(), false, getBundle().getString("Config.InitHeap.Tooltip"));
        ((TextField) initHeap[1]).textProperty().addListener((observable, oldValue, newValue) -> {
            // Accepts one or more Unicode digits followed by a single m, M, g or G: "512m" and
            // "2G" pass, while "2GB", "1.5g" and "" get the invalid style.
            if (!newValue.matches("[\\p{N}]+[mMgG]")) {
                // Clearing removes every style class, so exactly one of the two classes remains
                // after each edit; the listener fires only on changes, so the starting value keeps
                // its original style until edited.
                initHeap[1].getStyleClass().clear();
                initHeap[1].getStyleClass().add("config-value-invalid");
            }
            else {
                initHeap[1].getStyleClass().clear();
                initHeap[1].getStyleClass().add("config-value-with-padding");
            }
        });
        getNodes().put(initHeap[1], applicationConfig::setInitHeap);
        HBox initHeapBox = new HBox(initHeap[0], initHeap[1]);
        initHeapBox.setAlignment(Pos.BASELINE_CENTER);
        initHeapBox.setSpacing(10);
        smallOptions.getChildren().add(initHeapBox);

        Node[] maxHeap = getStringConfigOption(getBundle().getString("Config.MaxHeap"), applicationConfig.getMaxHeap(), false, getBundle().getString("Config.MaxHeap.Tooltip"));
        ((TextField) maxHeap[1]).textProperty().addListener((observable, oldValue, newValue) -> {
            // Same check as the initial heap field, applied to the maximum heap text.
            if (!newValue.matches("[\\p{N}]+[mMgG]")) {
                maxHeap[1].getStyleClass().clear();
                maxHeap[1].getStyleClass().add("config-value-invalid");
            }
            else {
                maxHeap[1].getStyleClass().clear();
                maxHeap[1].getStyleClass().add("config-value-with-padding");
            }
        });
        getNodes().put(maxHeap[1], applicationConfig::setMaxHeap);
        HBox maxHeapBox = new HBox(maxHeap[0], maxHeap[1]);
        maxHeapBox.setAlignment(Pos.BASELINE_CENTER);
        maxHeapBox.setSpacing(10);
        smallOptions.getChildren().add(maxHeapBox);

        // Add an empty region to add some space between this and the next section
        Region gridSpacer = new Region();
        gridSpacer.setMinHeight(10);
        add(smallOptions, gridSpacer);

        // The JVM argument list is read from the bean and written back through the setter
        // reference.
        addJvmArgConfigOption(applicationConfig.getJvmArguments(), applicationConfig::setJvmArguments);
    }
}
