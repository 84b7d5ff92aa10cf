/*
 * Draws the window's top bar, with the icon and title on the left and About and Settings buttons
 * pushed to the right. Settings replaces the window content with a LauncherConfigPane built from
 * the bean, importClass and flag given here, and disables itself first. setSettingsEnabled lets
 * other code turn it back on, and toggleVisible shows or hides both buttons together.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.launch.Launcher;

import java.util.ResourceBundle;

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

public class TitleBar<T extends ApplicationLaunchConfigBean> extends HBox {

    private Button about;
    private Button settings;

    public TitleBar(LauncherConfigBean<T> launcherConfigBean, Class<T> importClass, boolean includeClientTags) {
        ResourceBundle bundle = ResourceBundle.getBundle("launchercommon");
        getStyleClass().add("title-bar");
        String imagepath = TitleBar.class.getResource("/images/titleIcon.png").toExternalForm();
        Image titleImage = new Image(imagepath);
        ImageView icon = new ImageView(titleImage);
        Text title = new Text(bundle.getString("Ignition") + " " + Launcher.LAUNCHER_EXEC_MAC);
        title.getStyleClass().add("title-bar-text");
        // wrap icon and title in an hbox
        HBox titleBox = new HBox(icon, title);
        titleBox.setSpacing(5);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(titleBox);

        GridPane pane = new GridPane();
        pane.setAlignment(Pos.CENTER_RIGHT);
        about = new Button(bundle.getString("About"));
        about.getStyleClass().add("title-bar-button");
        about.setGraphic(new ImageView(new Image(TitleBar.class.getResource("/images/about.png").toExternalForm())));
        about.setOnAction(evt -> new AboutModal());
        pane.add(about, 0, 0);

        settings = new Button(bundle.getString("Settings"));
        settings.getStyleClass().add("title-bar-button");
        StackPane stackPane = new StackPane(settings);
        // A locked configuration disables the button from the start. The tooltip goes on the
        // wrapping StackPane because a disabled control gets no mouse events and could not show
        // its own.
        if(launcherConfigBean.getGlobalLaunchConfigBean().isLockConfiguration()) {
            settings.setDisable(true);
            Tooltip locked = new Tooltip(bundle.getString("Locked.Config.Tooltip"));
            Tooltip.install(stackPane, locked);
        }
        settings.setGraphic(new ImageView(new Image(TitleBar.class.getResource("/images/settings.png").toExternalForm())));
        settings.setOnAction(evt -> {
            // Disabling first stops further clicks while settings are open. A new pane is built on
            // each click, so it shows the bean's values at that moment.
            setSettingsEnabled(false);
            LauncherApplication.setContent(new LauncherConfigPane<T>(launcherConfigBean, importClass, includeClientTags), LauncherApplication.TransitionDirection.LEFT);
        });
        pane.add(stackPane, 1, 0);
        getChildren().add(pane);
        // Hgrow ALWAYS gives the grid all spare width. With CENTER_RIGHT alignment, that pushes
        // both buttons to the right edge.
        HBox.setHgrow(pane, Priority.ALWAYS);
    }

    public void setSettingsEnabled(boolean enabled) {
        settings.setDisable(!enabled);
    }

    /**
     * Affects only visibility. Hidden buttons stay managed, so they still take their space in the
     * layout.
     */
    public void toggleVisible(boolean enabled){
        settings.setVisible(enabled);
        about.setVisible(enabled);
    }
}
