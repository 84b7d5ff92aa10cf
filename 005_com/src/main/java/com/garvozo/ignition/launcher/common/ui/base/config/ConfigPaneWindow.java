/*
 * Shows ConfigPanes as non-closable tabs above a cancel/ok/apply footer. Each pane passed to
 * addConfigPane is kept in a list, and the window's valid flag is recomputed as the AND of every
 * pane's validity whenever one of them changes. That flag is handed to the footer through
 * bindDisable. Each tab's style class and icon follow its pane's state, and save calls save on
 * every pane in the order they were added.
 */
package com.garvozo.ignition.launcher.common.ui.base.config;

import com.garvozo.ignition.launcher.common.ui.WindowPane;
import com.garvozo.ignition.launcher.common.ui.base.State;
import com.garvozo.ignition.launcher.common.ui.components.Footer;
import com.garvozo.ignition.launcher.common.ui.components.LoadingGraphic;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class ConfigPaneWindow extends WindowPane {

    private final List<ConfigPane> configPaneList = new ArrayList<>();
    private final TabPane mainPane;

    /**
     * Starts true and is only set by the runLater check and the per-pane listeners, never bound.
     */
    private final BooleanProperty valid = new SimpleBooleanProperty(true);

    public ConfigPaneWindow(String title) {
        super(title);

        mainPane = new TabPane();
        mainPane.getStyleClass().addAll("off-white-background", "config-tab-pane");
        mainPane.setTabMinHeight(36d);

        ScrollPane pane = new ScrollPane(mainPane);
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        Footer.CancelOkApplyFooter footer = new Footer.CancelOkApplyFooter(this::close, this::saveAndClose, this::save);
        footer.bindDisable(valid);

        // The footer's height is subtracted so the tab area fits above the footer instead of under
        // it.
        mainPane.prefHeightProperty().bind(heightProperty().subtract(footer.heightProperty()));
        mainPane.prefWidthProperty().bind(widthProperty());
        add(pane);
        setBottom(footer);
        // Deferred so that panes added right after construction are included in the first check;
        // with no panes, allMatch yields true.
        Platform.runLater(() -> valid.set(configPaneList.stream().allMatch(ConfigPane::isValid)));
    }

    public void addConfigPane(String name, ConfigPane content) {
        Tab tab = new Tab(name, content);
        tab.getStyleClass().add("tab-valid");
        tab.setClosable(false);

        configPaneList.add(content);

        content.prefWidthProperty().bind(widthProperty());
        mainPane.getTabs().add(tab);

        // Recomputes across all panes, not just this one, so one pane turning valid cannot
        // re-enable the window while another pane is still invalid.
        content.validProperty().addListener((observable, oldValue, newValue) ->
            valid.set(configPaneList.stream().allMatch(ConfigPane::isValid)));

        // update visual indicator when a ConfigPane input is invalid
        content.stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == State.INVALID) {
                tab.getStyleClass().add("tab-invalid");
            } else {
                tab.getStyleClass().remove("tab-invalid");
            }
        });

        // tab icon follows the pane's state
        tab.graphicProperty().bind(Bindings.createObjectBinding(() -> getTabGraphic(content.stateProperty()), content.stateProperty()));
    }

    public void save() {
        configPaneList.forEach(ConfigPane::save);
    }

    public void saveAndClose() {
        save();
        close();
    }

    /**
     * INVALID yields three stacked regions styled as an invalid marker, RUNNING a 16-pixel loading
     * graphic, and any other state three unstyled regions whose 16-pixel first region keeps the
     * tab width steady.
     */
    private Node getTabGraphic(ObjectBinding<State> stateProperty) {
        State state = stateProperty.get();
        Region stateIcon1 = new Region();
        Region stateIcon2 = new Region();
        Region stateIcon3 = new Region();

        stateIcon1.setMinWidth(16d);

        if (state == State.INVALID) {
            stateIcon1.getStyleClass().add("state-invalid-1");
            stateIcon2.getStyleClass().add("state-invalid-2");
            stateIcon3.getStyleClass().add("state-invalid-3");
        } else if (state == State.RUNNING) {
            return new LoadingGraphic(16);
        }

        return new StackPane(stateIcon1, stateIcon2, stateIcon3);
    }
}
