/*
 * Builds a launcher settings pane from a launcher config bean. The general section edits the
 * bean's global config, covering default application, logging level and multicast address and
 * port, by registering one consumer per control in getNodes(). The optional advanced section adds
 * three file-chooser actions: export the whole launcher config as JSON, import a whole launcher
 * config, or import a single application config. Imports change the passed bean in place and then
 * call save(). Only the constructor adds the general section; addAdvancedSettings must be called
 * separately to get the action buttons.
 */
package com.garvozo.ignition.launcher.common.ui.base.config;

import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseGlobalConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseLauncherConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.SvgButton;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedTextField;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.VirtualKeyboardUtils;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import static com.garvozo.ignition.launcher.common.launch.base.BaseLauncher.LAUNCH_JSON;
import static com.garvozo.ignition.launcher.common.launch.base.BaseLauncher.LOGGER;
import static com.garvozo.ignition.launcher.common.launch.base.BaseLauncher.bundleGet;

public class BaseLauncherConfigPane<T extends BaseApplicationConfig, U extends BaseGlobalConfig, V extends BaseLauncherConfig<T,U>> extends ConfigPane{

    /**
     * Runs only after a full launcher-config import succeeds; no other path in this class calls
     * it.
     */
    private final Runnable closeCallback;


    public BaseLauncherConfigPane(V launcherConfig, final Runnable closeCallback) {
        this.closeCallback = closeCallback;
        addGeneralSettings(launcherConfig);
    }

    protected void addGeneralSettings(V launcherConfigBean){
        U globalLaunchConfigBean = launcherConfigBean.getGlobalLaunchConfigBean();

        // Default Application
        ObservableList<String> names = FXCollections.observableArrayList(LauncherApplication.getCurrentApplicationNames());
        // Index 0 is an empty entry so the combo box can be set to "no default application"
        // alongside the real names.
        names.add(0, "");

        Label config = new Label(bundleGet("Launcher.Config.Default.Application"));
        config.getStyleClass().add("config-name");
        Tooltip configTooltip = new Tooltip(bundleGet("Launcher.Config.Default.Application.Tooltip"));
        Tooltip.install(config, configTooltip);


        ComboBox<String> defaultAppValue = new ComboBox<>(names);
        defaultAppValue.setMinWidth(180);
        defaultAppValue.setValue(globalLaunchConfigBean.getDefaultApplication());
        defaultAppValue.getStyleClass().add("config-value");
        // The consumer ignores its argument and reads the combo box's current value, so the stored
        // default is whatever is selected when the callback runs.
        getNodes().put(defaultAppValue, (Consumer<String>) val ->
                globalLaunchConfigBean.setDefaultApplication(defaultAppValue.getValue()));

        VBox defaultBox = new VBox(config, defaultAppValue);
        defaultAppValue.prefWidthProperty().bind(defaultBox.widthProperty());
        defaultBox.setAlignment(Pos.BASELINE_LEFT);

        // Logging Level
        Label loggingLevel = new Label(bundleGet("Launcher.Config.Logging.Level"));
        loggingLevel.getStyleClass().add("config-name");
        Tooltip loggingLevelTooltip = new Tooltip(bundleGet("Launcher.Config.Logging.Level.Tooltip"));

        ChoiceBox<LaunchLogger.Level> loggingValue = new ChoiceBox<>(FXCollections.observableArrayList(LaunchLogger.Level.values()));
        Tooltip.install(loggingLevel, loggingLevelTooltip);
        Tooltip.install(loggingValue, loggingLevelTooltip);

        loggingValue.setMinWidth(110);
        loggingValue.setValue(globalLaunchConfigBean.getLoggerLevel());
        loggingValue.getStyleClass().add("config-value");
        // The level is pushed to the root logger as well as stored in the bean, so the running
        // logger changes when the callback fires and not only the saved config.
        getNodes().put(loggingValue, (Consumer<String>) nan -> {
            BaseLauncher.LOGGER.setRootLoggerLevel(loggingValue.getValue());
            globalLaunchConfigBean.setLoggerLevel(loggingValue.getValue());
        });

        VBox loggingBox = new VBox(loggingLevel, loggingValue);
        loggingBox.setAlignment(Pos.BASELINE_LEFT);

        HBox box = new HBox(defaultBox, loggingBox);

        // Only the default-application column grows; the logging column keeps its own width.
        HBox.setHgrow(defaultBox, Priority.ALWAYS);
        box.setSpacing(8);

        add(box);
        add(getSpacer(8));

        // Multicast Address
        Node[] multicastAddress = getStringConfigOption(bundleGet("Launcher.Config.Multicast.Address"), globalLaunchConfigBean.getMulticastAddress(), false, bundleGet("Launcher.Config.Multicast.Address.Tooltip"));
        ((TextField)multicastAddress[1]).setMinWidth(180);
        ((TextField)multicastAddress[1]).setPrefWidth(240);
        ((TextField)multicastAddress[1]).setPromptText("231.1.1.1");

        VirtualKeyboardUtils.setVkType(((TextField)multicastAddress[1]), VirtualKeyboardUtils.VkType.URL);

        getNodes().put(multicastAddress[1], (Consumer<String>) value -> {
            if (value == null || "".equals(value)){
                globalLaunchConfigBean.setMulticastAddress("231.1.1.1");
            } else {
                globalLaunchConfigBean.setMulticastAddress(value);
            }
        });

        VBox addressBox = new VBox(multicastAddress[0], multicastAddress[1]);
        addressBox.setSpacing(8);

        // Multicast Port
        ValidatedTextField multicastPort = getIntegerConfigurationWithDefault(bundleGet("Launcher.Config.Multicast.Port"),
                globalLaunchConfigBean.getMulticastReceivePort(),
                bundleGet("Launcher.Config.Multicast.Port.Tooltip"), "4446", false);
        multicastPort.getField().setMinWidth(110);
        getNodes().put(multicastPort.getField(), (Consumer<String>) value -> {
            // Empty text stores 4446; other text goes through Integer.parseInt, so "5000" stores
            // 5000, while text that is not a decimal int, such as "44a6", makes parseInt throw
            // NumberFormatException.
            if(value == null || "".equals(value)){
                globalLaunchConfigBean.setMulticastReceivePort(4446);
            } else {
                globalLaunchConfigBean.setMulticastReceivePort(Integer.parseInt(value));
            }
        });
        multicastPort.setSpacing(8);

        HBox multicast = new HBox(addressBox, multicastPort);
        HBox.setHgrow(addressBox, Priority.ALWAYS);
        multicast.setSpacing(8);

        add(multicast);
        add(getSpacer(0));
    }

    /**
     * Adds a header followed by the action buttons; importClass is the application-config type
     * this launcher accepts and is passed on to both import actions.
     */
    protected void addAdvancedSettings(V launcherConfigBean, Class<T> importClass){
        Label advanced = new Label(bundleGet("Config.Advanced.Actions"));
        advanced.getStyleClass().add("config-header");
        add(advanced);
        add(getActionOptions(launcherConfigBean, importClass));
    }

    /**
     * Stacks export, launcher-config import and application import buttons at fixed widths: the
     * column is 240 wide and each button is at least 220 by 32.
     */
    protected VBox getActionOptions(V launcherConfigBean, Class<T> importClass){
        VBox actionPane = new VBox(8);
        actionPane.setMaxWidth(240);
        actionPane.setMinWidth(240);

        Region exportIcon = new Region();
        exportIcon.getStyleClass().add("export-icon");
        Button export = new SvgButton(bundleGet("Launcher.Config.Action.Export"), exportIcon, "transparent-label");
        export.getStyleClass().addAll("config-action-button", "white-button");
        export.setMinSize(220, 32);
        export.setOnAction(evt -> {
            // save() runs before the export handler, so whatever save() stores is already in place
            // when the bean is written.
            save();
            getLauncherConfigExportOption(launcherConfigBean).handle(evt);
        });

        Region importConfigIcon = new Region();
        importConfigIcon.getStyleClass().add("import-icon");
        Button importConfigButton = new SvgButton(bundleGet("Launcher.Config.Action.Import"), importConfigIcon, "transparent-label");
        importConfigButton.getStyleClass().addAll("config-action-button", "white-button");
        importConfigButton.setMinSize(220, 32);
        // The bean's runtime class is cast to Class<V>, so an imported file is read back as the
        // same concrete launcher-config type as the current bean.
        importConfigButton.setOnAction(getLauncherConfigImportAction(launcherConfigBean,(Class<V>)launcherConfigBean.getClass(), importClass));

        Region importAppIcon = new Region();
        importAppIcon.getStyleClass().add("import-icon");
        Button importAppButton = new SvgButton(bundleGet("Launcher.Config.Action.Import.Application"), importAppIcon, "transparent-label");
        importAppButton.getStyleClass().addAll("config-action-button", "white-button");
        importAppButton.setMinSize(220, 32);
        importAppButton.setOnAction(getApplicationImportAction(launcherConfigBean, importClass));

        actionPane.getChildren().addAll(export, importConfigButton, importAppButton);
        return actionPane;
    }

    /**
     * Writes every property of the bean to a user-chosen JSON file, offering LAUNCH_JSON as the
     * default file name.
     */
    protected EventHandler<ActionEvent> getLauncherConfigExportOption(V launcherConfigBean){
        return evt -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(bundleGet("File.Choose"));
            fileChooser.setInitialFileName(LAUNCH_JSON);
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Config Exports", "*.json"),
                    new FileChooser.ExtensionFilter("All Files", "*.*"));

            // showSaveDialog returns null when the dialog is cancelled, and then nothing is
            // written or logged.
            File selectedFile = fileChooser.showSaveDialog(LauncherApplication.getStage());

            if (selectedFile != null) {
                // writeAllProps reports failure through its boolean return, not an exception;
                // false leads to an error log and an ErrorModal.
                boolean success = JsonUtils.writeAllProps(selectedFile, launcherConfigBean);
                if (success) {
                    LOGGER.infof("exporting Launcher Configuration Complete");
                } else {
                    LOGGER.errorf("unable to export the selected application");
                    new ErrorModal("Export Error", "unable to export the selected application");
                }
            }
        };
    }

    /**
     * Reads a complete launcher config of type launchConfigClass and, if its application configs
     * match importClass, replaces this bean's global config and application list with the imported
     * ones.
     */
    protected EventHandler<ActionEvent> getLauncherConfigImportAction(V launcherConfigBean, Class<V> launchConfigClass, Class<T> importClass){
        return evt -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Choose Launcher Json");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Config Exports", "*.json"),
                    new FileChooser.ExtensionFilter("All Files", "*.*"));

            File selectedFile = fileChooser.showOpenDialog(LauncherApplication.getStage());

            if (selectedFile != null) {
                V app = null;
                try {
                    // On IOException, app stays null, so control also reaches the null branch
                    // further down.
                    app = JsonUtils.readObject(selectedFile, launchConfigClass);
                } catch (IOException e) {
                    LOGGER.errorf("unable to import the selected configuration", e);
                    new ErrorModal("Import Error", "unable to import the selected application");
                }
                if (app != null) {
                    // Only the first application config is checked against importClass; the whole
                    // list is assumed to share its type. An empty list has nothing to check.
                    if (!app.getApplicationConfigBeans().isEmpty()
                            && !importClass.isInstance(app.getApplicationConfigBeans().get(0))) {
                        LOGGER.errorf("Imported Application Configurations not supported by this launcher");
                        new ErrorModal("Import Error", "Imported Application configurations not supported by this launcher");
                    } else {
                        // Both parts are replaced outright rather than merged; the order is
                        // replace, save(), then closeCallback, so the pane closes only after the
                        // imported state has been saved.
                        launcherConfigBean.setGlobalLaunchConfigBean(app.getGlobalLaunchConfigBean());
                        launcherConfigBean.setApplicationLaunchConfigBeans(app.getApplicationConfigBeans());
                        LOGGER.infof("importing Launcher Configuration Complete");
                        save();
                        closeCallback.run();
                    }
                } else {
                    LOGGER.errorf("unable to import the selected application");
                    new ErrorModal("Import Error", "unable to import the selected application");
                }
            }
        };
    }

    /**
     * Reads one application config of type importClass and appends it to the bean's application
     * list.
     */
    protected EventHandler<ActionEvent> getApplicationImportAction(V launcherConfigBean, Class<T> importClass){
        return evt -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Choose Application Json");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Application Exports", "*.json"),
                    new FileChooser.ExtensionFilter("All Files", "*.*"));

            File selectedFile = fileChooser.showOpenDialog(LauncherApplication.getStage());

            if (selectedFile != null) {
                T app = null;
                try {
                    app = JsonUtils.readObject(selectedFile, importClass);
                } catch (IOException e) {
                    LOGGER.errorf("unable to import the selected application", e);
                    new ErrorModal("Import Error", "unable to import the selected application");
                }
                if (app != null) {
                    // Mismatched types are reported with an ErrorModal and nothing is added to the
                    // bean.
                    if(importClass.isInstance(app)) {
                        LOGGER.infof("importing Application %s", app.getName());
                        // addApplicationConfig returns false when it refuses the config, and that
                        // case is reported as a duplicate name; save() runs only when it returns
                        // true.
                        if (!launcherConfigBean.addApplicationConfig(app)) {
                            LOGGER.errorf("Imported Application name already exists!");
                            new ErrorModal("Import Error", "Imported Application name already exists!");
                        } else {
                            // Unlike the full import, closeCallback is not run, so the pane stays
                            // open after a successful application import.
                            save();
                        }
                    } else {
                        LOGGER.errorf("Imported Application configuration not supported by this launcher.");
                        new ErrorModal("Import Error", "Imported Application configuration not supported by this launcher.");
                    }
                } else {
                    LOGGER.errorf("unable to import the selected application");
                    new ErrorModal("Import Error", "unable to import the selected application");
                }
            }
        };
    }
}
