/*
 * Defines what a UI card for one application config exposes: its config, selection, edit mode,
 * text properties, launch and desktop actions, and visibility. The nested AppActionMenu is a
 * three-dot menu button for a single config. Its items run callbacks given by the caller for
 * manage, send to desktop, favorite and delete. Export and the Windows shortcut are handled
 * directly against the config.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.ConfirmAction;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.OS;
import com.garvozo.ignition.launcher.common.utils.ShortcutUtil;

import java.io.File;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Side;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

/**
 * The UI behavior and display
 * @param <T> the application config type
 */
public interface ApplicationUiContext<T extends BaseApplicationConfig> {
    T getApplicationConfig();

    void setConfigManageAction(Runnable configureAppAction);

    BooleanProperty selectedProperty();

    BooleanProperty editModeProperty();

    StringProperty getNameProperty();

    StringProperty getGatewayAddressProperty();

    StringProperty getDetailsProperty();

    void handleLaunch();

    OptionalDecorator getOptionsRegion();

    boolean useGatewayAddress();

    void setVisible(boolean visible);
    boolean isVisible();

    void update();

    void addOnFavoriteToggle(Consumer<Boolean> onToggle);

    void sendToDesktop();

    /**
     * The menu keeps the config so that favorite, export, delete and shortcut all act on the same
     * object.
     */
    class AppActionMenu<T extends BaseApplicationConfig> extends MenuButton {
        private final T config;
        private final StringProperty favoriteText = new SimpleStringProperty();

        public AppActionMenu(T config, Runnable onSendToDesktop, Runnable onFavorite, Runnable onManage, Runnable onDelete) {
            this.config = config;

            MenuItem manageMenuButton = new MenuItem(BaseLauncher.bundleGet("App.Config.Manage"));
            manageMenuButton.setOnAction(evt -> onManage.run());

            MenuItem sendToDesktop = new MenuItem(BaseLauncher.bundleGet("App.Config.SendToDesktop"));
            sendToDesktop.setOnAction(act -> onSendToDesktop.run());

            // The text is set before the item binds to it, so the item is labelled from the start.
            // The favorite action below changes the config but not this text, so
            // updateFavoriteText must be called again to relabel the item.
            updateFavoriteText();
            MenuItem favorite = new MenuItem();
            favorite.textProperty().bind(favoriteText);
            // The favorite flag is toggled on the config before onFavorite runs, so the callback
            // sees the new value.
            favorite.setOnAction(act -> {
                config.setFavorite(!config.isFavorite());
                onFavorite.run();
            });

            MenuItem export = new MenuItem(BaseLauncher.bundleGet("App.Config.Export"));
            export.setOnAction(act -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(BaseLauncher.bundleGet("File.Choose"));
                // The dialog suggests the config's name as the file name and offers a JSON filter
                // or all files.
                fileChooser.setInitialFileName(config.getName());
                fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Config Exports", "*.json"),
                    new FileChooser.ExtensionFilter("All Files", "*.*")
                );
                // A cancelled dialog returns null, and nothing is written.
                File selectedFile = fileChooser.showSaveDialog(LauncherApplication.getStage());
                if (selectedFile != null) {
                    // A failed write shows an error modal, and no exception is raised here.
                    boolean success = JsonUtils.writeAllProps(selectedFile, config);
                    if (!success) {
                        new ErrorModal(BaseLauncher.bundleGet("App.Config.Export.Error"), BaseLauncher.bundleGet("App.Config.Export.ErrorMessage"));
                    }
                }
            });

            MenuItem delete = new MenuItem(BaseLauncher.bundleGet("App.Config.Delete"));
            delete.setOnAction(act -> {
                // The config name is inserted into the localized confirmation message through
                // String.format.
                ConfirmAction confirmAction = new ConfirmAction(BaseLauncher.bundleGet("App.Config.Delete.Confirm"), String.format(BaseLauncher.bundleGet("App.Config.Delete.ConfirmMessage"), config.getName()));
                Optional<ButtonType> result = confirmAction.showAndWait();
                // onDelete runs only on an explicit YES, so any other button leaves the config in
                // place.
                if (result.get() == ButtonType.YES) {
                    onDelete.run();
                }
            });

            Region dots = new Region();
            dots.getStyleClass().add("more-icon");
            setGraphic(dots);
            getStyleClass().add("application-configure-menu-button");

            MenuItem[] menuItems;
            // On Windows the shortcut item is inserted third, after send to desktop. Other systems
            // get five items.
            if (OS.isWindows()) {
                MenuItem createWindowShortcut = new MenuItem(BaseLauncher.bundleGet("App.Config.CreateWindowsDesktopShortcut"));
                createWindowShortcut.setOnAction(act -> ShortcutUtil.createWindowsShortcut(config));

                menuItems = new MenuItem[]{manageMenuButton, sendToDesktop, createWindowShortcut, favorite, export, delete};
            } else {
                menuItems = new MenuItem[]{manageMenuButton, sendToDesktop, favorite, export, delete};
            }
            getItems().addAll(menuItems);

            setPopupSide(Side.RIGHT);
            // The button's height is capped at 16 so the dots icon stays small.
            setMaxHeight(16);
        }

        /**
         * Shows Remove when the config is a favorite and Add otherwise.
         */
        public void updateFavoriteText() {
            favoriteText.set(config.isFavorite() ? BaseLauncher.bundleGet("App.Config.Favorite.Remove") : BaseLauncher.bundleGet("App.Config.Favorite.Add"));
        }
    }
}
