/*
 * Edits a saved application launch config through a name field and a gateway address field, with
 * action buttons for launching, exporting the config to JSON and creating a shortcut. The name
 * field rejects inserted text outside a character regex and is bound to the caller's name
 * property. A listener on that property disables Save and marks the field when the name clashes
 * with another existing application. The address field is bound to the caller's address property,
 * and its edits and focus changes lead to addressChanged, which checks the format, queries the
 * gateway and keeps the gatewayInfoBean field that save writes back. Both listeners use the save
 * button, which is assigned only in getNavBar, so the nav bar must be built before either field
 * changes.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.launch.Launcher;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayInfoRetrieverService;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;
import com.garvozo.ignition.launcher.common.utils.ShortcutUtil;
import com.garvozo.ignition.launcher.common.utils.SimpleScheduledService;

import java.io.File;
import java.util.Set;
import java.util.function.UnaryOperator;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

public class ApplicationConfigPane<T extends ApplicationLaunchConfigBean> extends ConfigPane {
    private LaunchLogger logger = LaunchLogger.newBuilder().build(ApplicationConfigPane.class);
    private T applicationConfig;
    /**
     * Starts as the config's own gateway info, is replaced by the service's bean whenever the
     * shown address reports VALID, and is written back to the config in save.
     */
    private GatewayInfoBean gatewayInfoBean;
    private SimpleStringProperty name;
    private Button save;
    /**
     * Name when the pane opened: keeping it is not a clash, and Cancel restores it.
     */
    private String currentName;
    private TextField nameField;
    private Tooltip addressValidationTooltip;
    private TextField gatewayAddressField;

    // Allow for unicode as well as '-' ,'_', and spaces
    private String nameFormatRegex = "[\\p{L}\\p{N}-_ ]*";

    public ApplicationConfigPane(T applicationConfig, SimpleStringProperty name, SimpleStringProperty gatewayAddress) {
        this.applicationConfig = applicationConfig;
        this.gatewayInfoBean = applicationConfig.getGatewayInfo();
        this.name = name;
        this.currentName = name.getValue();

        addActionPane(getActionPane(applicationConfig));

        // Snapshot taken once at construction; applications added later are not seen by the clash
        // check.
        Set<String> existingApps = LauncherApplication.getCurrentApplicationNames();

        if (applicationConfig.isUseCustomJre()) {
            addJavaExecutableWarning(applicationConfig.getCustomJrePath());
        }

        // Reject edits whose inserted text doesn't conform to the name format
        UnaryOperator<TextFormatter.Change> nameFilter = change ->
                change.getText().matches(nameFormatRegex) ? change : null;
        Tooltip invalidName = new Tooltip(getBundle().getString("Application.Config.Name.Invalid"));

        nameField = (TextField) addStringConfigOption(getBundle().getString("Application.Config.Name"),
                applicationConfig.getName(), false,
                getBundle().getString("Application.Config.Name.Tooltip"), applicationConfig::setName);
        // Only each change's inserted text is tested, so deletions (empty text) pass. Typing "a"
        // passes, while "/" makes the filter return null and the edit is dropped.
        nameField.setTextFormatter(new TextFormatter<>(nameFilter));
        // One-way binding: the caller's name property follows every edit and can't be set directly
        // while bound.
        name.bind(nameField.textProperty());

        name.addListener((observable, oldValue, newValue) -> {
            // With applications "A" and "B", renaming "A" to "B" disables Save and shows the
            // warning, while typing "A" back is allowed although it is in existingApps.
            if (existingApps.contains(newValue) && !currentName.equals(newValue)) {
                save.setDisable(true);
                Tooltip.install(nameField, invalidName);
                nameField.getStyleClass().add("config-value-invalid-warning");
            } else {
                save.setDisable(false);
                Tooltip.uninstall(nameField, invalidName);
                nameField.getStyleClass().removeAll("config-value-invalid-warning");
            }
        });

        addressValidationTooltip = new Tooltip(getBundle().getString("Application.Config.GatewayAddress.Invalid"));
        gatewayAddressField = (TextField)addStringConfigOption(
            getBundle().getString("Application.Config.GatewayAddress"), gatewayInfoBean.getGatewayAddress(), false,
                getBundle().getString("Application.Config.GatewayAddress.Tooltip"), gatewayInfoBean::setGatewayAddress);
        // Same one-way binding as the name, so the caller's address property follows the field.
        gatewayAddress.bind(gatewayAddressField.textProperty());

        // Debounce as for the name-free check: the task returns TRUE at once, each keystroke
        // restarts the one-second wait, and cancel leaves the service idle until the next restart.
        SimpleScheduledService<Boolean> addressChanged = new SimpleScheduledService<>(() -> Boolean.TRUE);
        addressChanged.setOnSucceeded(event -> {
            addressChanged(gatewayAddressField.getText());
            addressChanged.cancel();
        });
        addressChanged.setDelay(Duration.seconds(1));
        gatewayAddressField.textProperty().addListener(((observable, oldValue, newValue) -> {
            addressChanged.restart();
        }));

        // Runs on both gaining and losing focus, without the delay.
        gatewayAddressField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            addressChanged(gatewayAddressField.getText());
        });
    }

    /**
     * Three stages: a regex check on format, a length guard, then a live gateway query. Save is
     * disabled on a format or parse failure. Once a status for the address still shown arrives,
     * Save is re-enabled unless the name is invalid, even for a non-valid status, and only the
     * styling marks the problem.
     */
    private void addressChanged(String newText) {
        if(!newText.matches("(https?://)(([\\d]{1,3}.){3}[\\d]{1,3}|[.\\-_\\p{L}\\d]+)((:\\d{2,5})(:\\d{2,5})?)?(/[\\p{L}\\.\\?\\d]*)*")) {
            save.setDisable(true);
            Tooltip.install(gatewayAddressField, addressValidationTooltip);
            gatewayAddressField.getStyleClass().add("config-value-invalid-warning");
        } else if(newText.length() > 5) {
            try {
                GatewayAddress gatewayAddress = GatewayAddress.parse(newText);
                GatewayInfoRetrieverService gatewayUpService = new GatewayInfoRetrieverService();
                // The service gets a fresh bean, so the gatewayInfoBean field changes only on
                // VALID.
                gatewayUpService.setGatewayInfoBean(new GatewayInfoBean(gatewayAddress.toString()));
                gatewayUpService.start();

                gatewayUpService.getStatusProperty().addListener((observable, oldValue, newValue) -> {
                    // Stale results are detected by comparing text, not service identity, so two
                    // checks of the same text can both update the field.
                    if (!newText.equals(gatewayAddressField.getText())) {
                        return;
                    }
                    // Reads the name field's warning style class as the clash flag set by the name
                    // listener.
                    save.setDisable(nameField.getStyleClass().contains("config-value-invalid-warning"));
                    // The tooltip shows the status name and is reinstalled for every status,
                    // including VALID.
                    addressValidationTooltip.setText(newValue.toString());

                    if (newValue.equals(GatewayInfoRetrieverService.Status.VALID)) {
                        gatewayInfoBean = gatewayUpService.getGatewayInfoBean();
                        // Each branch adds its own status class and removes the other two, so the
                        // styling follows the latest status.
                        gatewayAddressField.getStyleClass().add("config-value-valid");
                        gatewayAddressField.getStyleClass().removeAll("config-value-invalid-warning", "config-value-validating");

                    } else if (newValue.equals(GatewayInfoRetrieverService.Status.VALIDATING)) {
                        gatewayAddressField.getStyleClass().add("config-value-validating");
                        gatewayAddressField.getStyleClass().removeAll("config-value-invalid-warning", "config-value-valid");

                    } else {
                        gatewayAddressField.getStyleClass().add("config-value-invalid-warning");
                        gatewayAddressField.getStyleClass().removeAll("config-value-validating", "config-value-valid");

                    }
                    Tooltip.install(gatewayAddressField, addressValidationTooltip);
                });
            } catch (GatewayAddress.GatewayAddressFormatException g) {
                // Text can pass the regex yet fail GatewayAddress.parse; this is handled like a
                // format failure.
                save.setDisable(true);
                addressValidationTooltip.setText(getBundle().getString("Application.Config.GatewayAddress.Invalid"));
                Tooltip.install(gatewayAddressField, addressValidationTooltip);
                gatewayAddressField.getStyleClass().removeAll("config-value-validating", "config-value-valid");
                gatewayAddressField.getStyleClass().add("config-value-invalid-warning");
            }

        } else {
            save.setDisable(true);
            addressValidationTooltip.setText(getBundle().getString("Application.Config.GatewayAddress.Invalid"));
            Tooltip.install(gatewayAddressField, addressValidationTooltip);
            gatewayAddressField.getStyleClass().removeAll("config-value-validating", "config-value-valid");
            gatewayAddressField.getStyleClass().add("config-value-invalid-warning");
        }
    }


    /**
     * Fixed 240 px column; each button's preferred width tracks this config pane's width minus 10.
     */
    private VBox getActionPane(T applicationConfig) {
        VBox actionPane = new VBox();
        actionPane.setMaxWidth(240);
        actionPane.setMinWidth(240);
        actionPane.getStyleClass().add("config-action");

        Label actions = new Label(getBundle().getString("Config.Action.Actions"));
        actions.getStyleClass().add("config-header");

        Region launchIcon = new Region();
        launchIcon.getStyleClass().add("launch-icon");
        Button launch = new SvgButton(getBundle().getString("Application.Config.Action.Launch"), launchIcon,
            "transparent-label");
        launch.getStyleClass().addAll("config-action-button", "white-button");
        launch.prefWidthProperty().bind(widthProperty().subtract(10));
        launch.setOnAction(evt -> LaunchUtil.launchApplication(applicationConfig, false));

        Region exportIcon = new Region();
        exportIcon.getStyleClass().add("export-icon");
        SvgButton export = new SvgButton(getBundle().getString("Application.Config.Action.Export"), exportIcon,
            "transparent-label");
        export.getStyleClass().addAll("config-action-button", "white-button");
        export.prefWidthProperty().bind(widthProperty().subtract(10));
        // Saves first with returnToLastPage false, so the page stays open, then writes the config
        // bean to the chosen file.
        export.setOnAction(evt -> {
            save(false);
            getConfigExportOption(applicationConfig).handle(evt);
        });

        Region shortcutIcon = new Region();
        shortcutIcon.getStyleClass().add("shortcut-icon");
        Button createShortcut = new SvgButton(getBundle().getString("Application.Config.Action.CreateShortcut"),
            shortcutIcon, "transparent-label");
        createShortcut.getStyleClass().addAll("config-action-button", "white-button");
        createShortcut.prefWidthProperty().bind(widthProperty().subtract(10));
        createShortcut.setOnAction(event -> ShortcutUtil.create(applicationConfig));

        actionPane.getChildren().addAll(actions, launch, export, createShortcut);
        return actionPane;
    }

    @Override
    public void save(boolean returnToLastPage) {
        // The gateway info is set after super.save, from the latest VALID check or the original
        // bean if none succeeded.
        super.save(returnToLastPage);
        applicationConfig.setGatewayInfo(gatewayInfoBean);
    }

    @Override
    public NavBar getNavBar() {
        Button cancel = new Button(getBundle().getString("Cancel"));
        cancel.setOnAction(evt -> {
            // Restoring the text also resets the bound name property before leaving the page.
            nameField.setText(currentName);
            LauncherApplication.returnToLastBasePane();
        });
        cancel.getStyleClass().add("white-button");

        // The only assignment of save; the constructor's name listener and addressChanged both
        // enable and disable it.
        save = new Button(getBundle().getString("Save"));
        save.setOnAction(evt -> save(true));
        save.getStyleClass().add("blue-button");

        // The title uses the name as it is when the nav bar is built and does not follow later
        // edits.
        return new NavBar(
                getBundle().getString("Application.Config.Manage") + "'" +  name.getValue() + "'",
                cancel, save, true
        );
    }

    /**
     * Returns a handler that asks for a file and exports the given config bean as JSON.
     */
    private EventHandler<ActionEvent> getConfigExportOption(T launcherConfigBean) {
        return evt -> {

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Choose Save Location");
            fileChooser.setInitialFileName(Launcher.LAUNCH_JSON);

            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Config Exports", "*.json"),
                    new FileChooser.ExtensionFilter("All Files", "*.*")
            );

            // showSaveDialog returns null when the user cancels, and then nothing is written.
            File selectedFile = fileChooser.showSaveDialog(LauncherApplication.getStage());

            if (selectedFile != null) {
                // A false result is logged and reported to the user in an ErrorModal.
                boolean success = JsonUtils.writeAllProps(selectedFile, launcherConfigBean);

                if (success) {
                    logger.infof("exporting Application Configuration Complete");
                } else {
                    logger.errorf("unable to export the selected application");
                    new ErrorModal("Export Error", "unable to export the selected application");
                }
            }
        };
    }

}
