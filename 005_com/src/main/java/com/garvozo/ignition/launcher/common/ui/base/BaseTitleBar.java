/*
 * Builds the launcher's title bar as a horizontal box, with an icon and a localized title on the
 * left and a right-aligned grid holding About and Settings buttons. The constructor reads the
 * launcher config once, to decide whether Settings is disabled. Subclasses supply the settings
 * window through getConfigWindow, which is called on every Settings click rather than once.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseGlobalConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseLauncherConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.AboutModal;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public abstract class BaseTitleBar<T extends BaseApplicationConfig,
                                   U extends BaseGlobalConfig,
                                   V extends BaseLauncherConfig<T, U>> extends HBox {
    public BaseTitleBar(V launcherConfigBean, Runnable onSettingsRun) {
        getStyleClass().add("title-bar");

        ImageView icon = getIcon();

        Text title = new Text(BaseLauncher.bundleGet("My.Applications"));
        title.getStyleClass().add("title-bar-text");

        HBox titleBox = new HBox(icon, title);
        titleBox.setSpacing(5);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(titleBox);

        GridPane pane = new GridPane();
        pane.setAlignment(Pos.CENTER_RIGHT);

        Button about = new Button(BaseLauncher.bundleGet("About"));
        about.getStyleClass().add("title-bar-button");
        about.setGraphic(new ImageView(new Image(BaseTitleBar.class.getResource("/images/about.png").toExternalForm())));
        // Each click constructs a fresh AboutModal and keeps no reference to it.
        about.setOnAction(evt -> new AboutModal());
        pane.add(about, 0, 0);

        Button settings = new Button(BaseLauncher.bundleGet("Settings"));
        settings.getStyleClass().add("title-bar-button");

        // A disabled control receives no mouse events, so the lock tooltip is installed on this
        // wrapper and still shows while the button is disabled.
        StackPane stackPane = new StackPane(settings);
        if (launcherConfigBean.getGlobalLaunchConfigBean().isLockConfiguration()) {
            settings.setDisable(true);
            Tooltip locked = new Tooltip(BaseLauncher.bundleGet("Locked.Config.Tooltip"));
            Tooltip.install(stackPane, locked);
        }

        settings.setGraphic(new ImageView(new Image(BaseTitleBar.class.getResource("/images/settings.png").toExternalForm())));
        // Shows the subclass's config window first, then runs the optional callback; a null
        // callback is simply skipped.
        settings.setOnAction(evt -> {
            getConfigWindow().show();

            if (onSettingsRun != null) {
                onSettingsRun.run();
            }
        });

        pane.add(stackPane, 1, 0);

        getChildren().add(pane);

        // The grid grows to take the remaining width, so its CENTER_RIGHT alignment pushes both
        // buttons to the far right.
        HBox.setHgrow(pane, Priority.ALWAYS);
    }

    /**
     * Loads the title icon from the classpath on every call, so each call returns a new ImageView;
     * subclasses may override it to show a different icon.
     */
    public ImageView getIcon() {
        String imagePath = BaseTitleBar.class.getResource("/images/titleIcon.png").toExternalForm();
        Image titleImage = new Image(imagePath);
        return new ImageView(titleImage);
    }

    public abstract ConfigPaneWindow getConfigWindow();
}
