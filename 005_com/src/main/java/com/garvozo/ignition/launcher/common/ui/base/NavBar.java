/*
 * Lays out a navigation row with a split button, whose left side selects the card view and right
 * side the list view, followed by an application filter field. The three-argument form also adds a
 * spacer and an All/Favorites tab pair that reports the favorites choice to a callback. The
 * two-argument form has neither and aligns its content to the left.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.FilterTextField;
import com.garvozo.ignition.launcher.common.ui.components.SplitSvgButton;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class NavBar extends HBox {
    private final SplitSvgButton button;

    public NavBar(Runnable onCard, Runnable onList, Consumer<Boolean> favoritesOnly) {
        getStyleClass().add("nav-bar");
        setSpacing(8);
        setMinHeight(48);
        setAlignment(Pos.CENTER);

        button = new SplitSvgButton("grid-icon", "list-icon");

        button.setOnLeftAction(evt -> onCard.run());
        button.setOnRightAction(evt -> onList.run());
        // The growing empty region pushes the tab pane to the right edge.
        Region padding = new Region();
        HBox.setHgrow(padding, Priority.ALWAYS);

        TabPane tabPane = new TabPane();
        tabPane.setTranslateY(1);
        tabPane.setTabMinWidth(32);
        tabPane.setTabMinHeight(43);
        Tab all = new Tab(BaseLauncher.bundleGet("App.All"));
        Tab fav = new Tab(BaseLauncher.bundleGet("App.Favorites"));
        all.setClosable(false);
        fav.setClosable(false);
        tabPane.getTabs().addAll(all, fav);
        // All is selected before the listener is attached, so this initial selection does not call
        // favoritesOnly.
        tabPane.getSelectionModel().select(all);

        tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Sends true when Favorites becomes selected and false otherwise; for example,
            // switching back to All sends false. Neither tab is closable, so the selection is
            // always one of these two.
            favoritesOnly.accept(newValue.equals(fav));
        });

        getChildren().addAll(button, new FilterTextField(BaseLauncher.bundleGet("Filter.Applications")), padding, tabPane);
    }

    public NavBar(Runnable onCard, Runnable onList) {
        getStyleClass().add("nav-bar");
        setSpacing(8);
        setMinHeight(48);
        setAlignment(Pos.CENTER_LEFT);

        button = new SplitSvgButton("grid-icon", "list-icon");

        button.setOnLeftAction(evt -> onCard.run());
        button.setOnRightAction(evt -> onList.run());

        getChildren().addAll(button, new FilterTextField(BaseLauncher.bundleGet("Filter.Applications")));
    }

    /**
     * Exposes the split button so callers can reach the view toggle after construction.
     */
    public SplitSvgButton getButton() {
        return button;
    }
}
