/*
 * Builds the launcher settings screen as a ConfigPane. The constructor adds four parts from top to
 * bottom: an action column for export and import, the global launcher settings, the client
 * defaults, and a certificate table. Each editable control is registered in getNodes() with a
 * Consumer<String> that copies a value into the LauncherConfigBean when invoked. Text-field
 * writers use the string they are handed. The combo box, choice box and certificate table writers
 * ignore that string and read their own control. The import and export handlers work on the same
 * bean the controls edit, and the type parameter T fixes which application config class an import
 * must have.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.launch.Launcher;
import com.garvozo.ignition.launcher.common.ui.certificate.CertificateTable;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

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
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class LauncherConfigPane<T extends ApplicationLaunchConfigBean> extends ConfigPane {

    /**
     * The logging-level writer also goes through this instance to call setRootLoggerLevel, so this
     * logger changes the level as well as writing messages.
     */
    private final LaunchLogger logger = LaunchLogger.newBuilder().build(LauncherConfigPane.class);

    /**
     * importClass is the concrete application config type this launcher accepts; both import
     * handlers check loaded objects against it. includeClientTagOverrides decides whether the
     * client tag override editor is shown. The order of the calls below is the on-screen order.
     */
    public LauncherConfigPane(LauncherConfigBean<T> launcherConfig, Class<T> importClass, boolean includeClientTagOverrides) {
        addActionPane(getActionPane(launcherConfig, importClass));
        addGeneralSettings(launcherConfig);
        addClientDefaultsSettings(launcherConfig.getGlobalLaunchConfigBean().getClientDefaults(), includeClientTagOverrides);

        CertificateTable certificateTable = new CertificateTable();
        certificateTable.prefWidthProperty().bind(getContentWidthProperty());
        this.add(certificateTable);
        // The table persists its own data: its writer ignores the passed string and only calls
        // handleSaveEvent.
        getNodes().put(certificateTable, (Consumer<String>) val -> certificateTable.handleSaveEvent());
    }

    /**
     * Builds the general settings block from the global config bean: a header, then a wrapping row
     * of default application, logging level, multicast address, multicast port and auto-exit
     * options.
     */
    private void addGeneralSettings(LauncherConfigBean<T> launcherConfigBean) {
        GlobalLaunchConfigBean globalLaunchConfigBean = launcherConfigBean.getGlobalLaunchConfigBean();
        Label generalSettings = new Label(getBundle().getString("Launcher.Config.General.Settings"));
        generalSettings.getStyleClass().add("config-header");

        // add vertical spacer to separate the general settings
        Region spacer = new Region();
        spacer.setMinHeight(15);

        this.add(generalSettings, spacer);

        // The FlowPane's preferred width follows this pane's width. When the window narrows, the
        // option boxes wrap onto further rows spaced 10 px apart.
        FlowPane smallOptions = new FlowPane();
        smallOptions.setAlignment(Pos.CENTER_LEFT);
        smallOptions.setVgap(10);
        smallOptions.prefWidthProperty().bind(this.widthProperty());
        smallOptions.setHgap(10);

        // default application config option
        ObservableList<String> names = FXCollections.observableArrayList(LauncherApplication.getCurrentApplicationNames());
        // An empty entry is put first so the user can choose no default application. Choosing it
        // makes the writer store an empty string through setDefaultApplication.
        names.add(0, "");
        Label config = new Label(getBundle().getString("Launcher.Config.Default.Application"));
        config.getStyleClass().add("config-name");

        Tooltip configTooltip = new Tooltip(getBundle().getString("Launcher.Config.Default.Application.Tooltip"));
        Tooltip.install(config, configTooltip);
        final ComboBox<String> defaultAppValue = new ComboBox<>(names);
        defaultAppValue.setMinWidth(175);
        defaultAppValue.setMaxWidth(175);
        defaultAppValue.setValue(globalLaunchConfigBean.getDefaultApplication());
        defaultAppValue.getStyleClass().add("config-value");
        // Reads the combo box itself rather than the passed string. If the bean held null and
        // nothing was picked, null is written back.
        getNodes().put(defaultAppValue, (Consumer<String>) val -> globalLaunchConfigBean.setDefaultApplication(defaultAppValue.getValue()));
        HBox defaultBox = new HBox(config, defaultAppValue);
        defaultBox.setAlignment(Pos.BASELINE_CENTER);
        defaultBox.setSpacing(10);
        smallOptions.getChildren().add(defaultBox);

        // logging level
        Label loggingLevel = new Label(getBundle().getString("Launcher.Config.Logging.Level"));
        loggingLevel.getStyleClass().add("config-name");
        Tooltip loggingLevelTooltip = new Tooltip(getBundle().getString("Launcher.Config.Logging.Level.Tooltip"));

        ChoiceBox<LaunchLogger.Level> loggingValue = new ChoiceBox<>(FXCollections.observableArrayList(LaunchLogger.Level.values()));
        Tooltip.install(loggingLevel, loggingLevelTooltip);
        Tooltip.install(loggingValue, loggingLevelTooltip);

        loggingValue.setMinWidth(100);
        loggingValue.setValue(globalLaunchConfigBean.getLoggerLevel());
        loggingValue.getStyleClass().add("config-value");
        // Applies the chosen level to the root logger at once and also stores it in the bean, so
        // it affects the running launcher as well as the saved config.
        getNodes().put(loggingValue, (Consumer<String>) val -> {
            logger.setRootLoggerLevel(loggingValue.getValue());
            globalLaunchConfigBean.setLoggerLevel(loggingValue.getValue());
        });
        HBox loggingBox = new HBox(loggingLevel, loggingValue);
        loggingBox.setAlignment(Pos.BASELINE_CENTER);
        loggingBox.setSpacing(10);
        smallOptions.getChildren().add(loggingBox);

        // multicast receive address option
        Node[] multicastAddress = getStringConfigOption(
                getBundle().getString("Launcher.Config.Multicast.Address"),
                globalLaunchConfigBean.getMulticastAddress(),
                false,
                getBundle().getString("Launcher.Config.Multicast.Address.Tooltip"));
        ((TextField) multicastAddress[1]).setMinWidth(180);

        // Element 0 of the returned array is the label and element 1 is the TextField. Only
        // element 1 is registered, and its text goes to setMulticastAddress as typed, with no
        // format check here.
        getNodes().put(multicastAddress[1], (Consumer<String>) globalLaunchConfigBean::setMulticastAddress);
        HBox addressBox = new HBox(multicastAddress[0], multicastAddress[1]);
        addressBox.setAlignment(Pos.BASELINE_CENTER);
        addressBox.setSpacing(10);
        smallOptions.getChildren().add(addressBox);

        // multicast receive port
        Node[] multicastPort = getIntegerConfiguration(
                getBundle().getString("Launcher.Config.Multicast.Port"),
                globalLaunchConfigBean.getMulticastReceivePort(),
                getBundle().getString("Launcher.Config.Multicast.Port.Tooltip"));
        ((TextField) multicastPort[1]).setMinWidth(100);
        // The text is parsed with Integer.parseInt. "4000" stores 4000, while a non-numeric string
        // or one outside int range makes the writer throw NumberFormatException.
        getNodes().put(multicastPort[1], (Consumer<String>) val -> globalLaunchConfigBean.setMulticastReceivePort(Integer.parseInt(val)));
        HBox portBox = new HBox(multicastPort[0], multicastPort[1]);
        portBox.setAlignment(Pos.BASELINE_CENTER);
        portBox.setSpacing(10);
        smallOptions.getChildren().add(portBox);

        // auto exit on launch
        Node[] autoExit = getBooleanConfiguration(
                getBundle().getString("Launcher.Config.AutoExit"),
                globalLaunchConfigBean.isAutoExitOnLaunch(),
                getBundle().getString("Launcher.Config.AutoExit.Tooltip"));
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other string,
        // including an empty one, stores false.
        getNodes().put(autoExit[1], (Consumer<String>) val -> globalLaunchConfigBean.setAutoExitOnLaunch(Boolean.parseBoolean(val)));
        HBox autoExitBox = new HBox(autoExit[0], autoExit[1]);
        autoExitBox.setAlignment(Pos.CENTER_LEFT);
        autoExitBox.setSpacing(10);
        smallOptions.getChildren().add(autoExitBox);

        Region midSpacer = new Region();
        midSpacer.setMinHeight(10);

        this.add(smallOptions, midSpacer);
    }

    /**
     * Builds the client defaults block: a divider, a header, then a wrapping row of timeout,
     * retries and heap fields. Below that come the JVM argument editor and, only when
     * includeClientTagOverrides is true, the client tag override editor. Every writer targets the
     * ClientDefaults object passed in, which the constructor takes from the global config bean.
     */
    private void addClientDefaultsSettings(GlobalLaunchConfigBean.ClientDefaults clientDefaults, boolean includeClientTagOverrides) {
        Region aboveSpacer = new Region();
        aboveSpacer.setMinHeight(20);
        // A 20 px spacer carrying the divider style separates this block from the general settings
        // above.
        aboveSpacer.getStyleClass().add("config-divider");

        Label clientSettings = new Label(getBundle().getString("Launcher.Config.Application.Settings"));
        clientSettings.getStyleClass().add("config-header");
        Tooltip clientSettingsTooltip = new Tooltip(getBundle().getString("Launcher.Config.Application.Settings.Tooltip"));
        Tooltip.install(clientSettings, clientSettingsTooltip);

        // add vertical spacer to separate the client settings
        Region spacer = new Region();
        spacer.setMinHeight(15);

        this.add(aboveSpacer, clientSettings, spacer);

        FlowPane smallOptions = new FlowPane();
        smallOptions.setAlignment(Pos.CENTER_LEFT);
        smallOptions.setVgap(10);
        smallOptions.prefWidthProperty().bind(widthProperty());
        smallOptions.setHgap(10);

        // client connect timeout
        Node[] timeout = getIntegerConfiguration(
                getBundle().getString("Config.Timeout"),
                clientDefaults.getTimeout(),
                getBundle().getString("Config.Timeout.Tooltip"));
        // Parsed with Integer.parseInt like the port field, so non-numeric text throws inside the
        // writer.
        getNodes().put(timeout[1], (Consumer<String>) val -> clientDefaults.setTimeout(Integer.parseInt(val)));
        HBox timeoutBox = new HBox(timeout[0], timeout[1]);
        timeoutBox.setAlignment(Pos.BASELINE_CENTER);
        timeoutBox.setSpacing(10);
        smallOptions.getChildren().add(timeoutBox);

        // client connection retries
        Node[] retries = getIntegerConfiguration(
                getBundle().getString("Config.Retries"),
                clientDefaults.getRetries(),
                getBundle().getString("Config.Retries.Tooltip"));
        // Retries are parsed the same way as the timeout.
        getNodes().put(retries[1], (Consumer<String>) val -> clientDefaults.setRetries(Integer.parseInt(val)));
        HBox retriesBox = new HBox(retries[0], retries[1]);
        retriesBox.setAlignment(Pos.BASELINE_CENTER);
        retriesBox.setSpacing(10);
        smallOptions.getChildren().add(retriesBox);

        // init heap
        Node[] initHeap = getStringConfigOption(
                getBundle().getString("Config.InitHeap"),
                clientDefaults.getInitHeap(),
                false,
                getBundle().getString("Config.InitHeap.Tooltip"));
        ((TextField) initHeap[1]).textProperty().addListener((observable, oldValue, newValue) -> {
            // Matches one or more numeric characters followed by a single m, M, g or G. "512m" and
            // "2G" pass. "512", "1.5g" and "512mb" fail, because matches() must cover the whole
            // string.
            if(!newValue.matches("[\\p{N}]+[mMgG]")) {
                // clear() removes every style class on the field, including any set by
                // getStringConfigOption. After each edit exactly one of the two classes is left.
                initHeap[1].getStyleClass().clear();
                initHeap[1].getStyleClass().add("config-value-invalid");
            } else {
                initHeap[1].getStyleClass().clear();
                initHeap[1].getStyleClass().add("config-value-with-padding");
            }
        });
        // The listener above only restyles the field. This writer hands the text to setInitHeap as
        // typed, whether it matched the pattern or not.
        getNodes().put(initHeap[1], (Consumer<String>) clientDefaults::setInitHeap);
        HBox initHeapBox = new HBox(initHeap[0], initHeap[1]);
        initHeapBox.setAlignment(Pos.BASELINE_CENTER);
        initHeapBox.setSpacing(10);
        smallOptions.getChildren().add(initHeapBox);

        // max heap
        Node[] maxHeap = getStringConfigOption(
                getBundle().getString("Config.MaxHeap"),
                clientDefaults.getMaxHeap(),
                false,
                getBundle().getString("Config.MaxHeap.Tooltip"));
        ((TextField) maxHeap[1]).textProperty().addListener((observable, oldValue, newValue) -> {
            // Same pattern and restyling as the initial heap field: "1024M" passes, "1024" is
            // marked invalid.
            if(!newValue.matches("[\\p{N}]+[mMgG]")) {
                maxHeap[1].getStyleClass().clear();
                maxHeap[1].getStyleClass().add("config-value-invalid");
            } else {
                maxHeap[1].getStyleClass().clear();
                maxHeap[1].getStyleClass().add("config-value-with-padding");
            }
        });
        // As with the initial heap, the text goes to setMaxHeap unchanged.
        getNodes().put(maxHeap[1], (Consumer<String>) clientDefaults::setMaxHeap);
        HBox maxHeapBox = new HBox(maxHeap[0], maxHeap[1]);
        maxHeapBox.setAlignment(Pos.BASELINE_CENTER);
        maxHeapBox.setSpacing(10);
        smallOptions.getChildren().add(maxHeapBox);

        Region space = new Region();
        space.setMinHeight(10);

        this.add(smallOptions, space);
        // Both editors come after the FlowPane, so they appear below the small options. Each
        // receives the current value and a setter to write the edited value back.
        addJvmArgConfigOption(clientDefaults.getJvmArguments(), clientDefaults::setJvmArguments);
        if (includeClientTagOverrides) {
            // Only runs when the caller asked for client tag overrides; otherwise the bean's
            // overrides are neither shown nor written.
            addClientTagOverrideOption(clientDefaults.getClientTagOverrides(), clientDefaults::setClientTagOverrides);
        }
    }

    /**
     * Builds the fixed 240 px left column. It holds the export, import-configuration and
     * import-application buttons, each wired to a handler built below from the same bean.
     */
    private VBox getActionPane(LauncherConfigBean<T> launcherConfigBean, Class<T> importClass) {
        // configure left side action menu
        VBox actionPane = new VBox();
        actionPane.setMaxWidth(240);
        actionPane.setMinWidth(240);
        actionPane.getStyleClass().add("config-action");
        Label actions = new Label(getBundle().getString("Config.Action.Actions"));
        actions.getStyleClass().add("config-header");

        // export button
        Region exportIcon = new Region();
        exportIcon.getStyleClass().add("export-icon");
        Button export = new SvgButton(getBundle().getString("Launcher.Config.Action.Export"), exportIcon, "transparent-label");
        export.getStyleClass().addAll("config-action-button", "white-button");
        // The preferred width is bound to this whole pane's width minus 10, not to the column's
        // width.
        export.prefWidthProperty().bind(widthProperty().subtract(10));
        export.setOnAction(evt -> {
            save(false); // save before exporting
            getLauncherConfigExportOption(launcherConfigBean).handle(evt);
        });

        // import button
        Region importConfigIcon = new Region();
        importConfigIcon.getStyleClass().add("import-icon");
        Button importConfigButton = new SvgButton(getBundle().getString("Launcher.Config.Action.Import"), importConfigIcon, "transparent-label");
        importConfigButton.getStyleClass().addAll("config-action-button", "white-button");
        importConfigButton.prefWidthProperty().bind(widthProperty().subtract(10));
        // getClass() passes the runtime class of the current bean, so the chosen file is parsed
        // into that same concrete launcher config type.
        importConfigButton.setOnAction(getLauncherConfigImportAction(launcherConfigBean, launcherConfigBean.getClass(), importClass));

        // import application button
        Region importAppIcon = new Region();
        importAppIcon.getStyleClass().add("import-icon");
        Button importAppButton = new SvgButton(getBundle().getString("Launcher.Config.Action.Import.Application"), importAppIcon, "transparent-label");
        importAppButton.getStyleClass().addAll("config-action-button", "white-button");
        importAppButton.prefWidthProperty().bind(widthProperty().subtract(10));
        importAppButton.setOnAction(getApplicationImportAction(launcherConfigBean, importClass));

        actionPane.getChildren().addAll(actions, export, importConfigButton, importAppButton);
        return actionPane;
    }

    /**
     * Asks for a save location, with Launcher.LAUNCH_JSON as the suggested name, and writes the
     * whole bean there as JSON. Cancelling the dialog returns null, and nothing happens. A false
     * return from writeAllProps is logged and shown in an error modal.
     */
    private EventHandler<ActionEvent> getLauncherConfigExportOption(LauncherConfigBean<T> launcherConfigBean) {
        return evt -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Choose Save Location");
            fileChooser.setInitialFileName(Launcher.LAUNCH_JSON);
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Config Exports", "*.json"),
                    new FileChooser.ExtensionFilter("All Files", "*.*"));
            File selectedFile = fileChooser.showSaveDialog(LauncherApplication.getStage());
            if (selectedFile != null) {
                boolean success = JsonUtils.writeAllProps(selectedFile, launcherConfigBean);
                if (success){
                     logger.infof("exporting Launcher Configuration Complete");
                } else {
                    logger.errorf("unable to export the selected application");
                    new ErrorModal("Export Error", "unable to export the selected application");
                }
            }
        };
    }
    /**
     * Replaces part of the current configuration from a whole-launcher JSON file. If the file
     * holds any application configs, only the application list is replaced and the file's global
     * settings are ignored. If its list is empty, only the global settings are replaced. For
     * example, a file with two applications of type T swaps in both and keeps the current global
     * settings.
     */
    private EventHandler<ActionEvent> getLauncherConfigImportAction(LauncherConfigBean<T> launcherConfigBean, Class<? extends LauncherConfigBean> launchConfigClass, Class<T> importClass) {
        return evt -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Choose Application Json");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Config Exports", "*.json"),
                    new FileChooser.ExtensionFilter("All Files", "*.*"));
            File selectedFile = fileChooser.showOpenDialog(LauncherApplication.getStage());
            if (selectedFile != null) {
                LauncherConfigBean<T> app = null;
                try {
                    app = JsonUtils.readAllProps(selectedFile, launchConfigClass);
                } catch (IOException e) {
                    logger.errorf("unable to import the selected configuration", e);
                    new ErrorModal("Import Error", "unable to import the selected application");
                }
                if(app != null) {

                    if(!app.getApplicationConfigBeans().isEmpty() ) {
                        // Only the first entry is checked against importClass. If it passes, the
                        // whole list is taken as is.
                        if (importClass.isInstance(app.getApplicationConfigBeans().get(0))) {
                            launcherConfigBean.setApplicationLaunchConfigBeans(app.getApplicationConfigBeans());
                            save(true);
                        } else {
                            logger.errorf("Imported Application Configurations not supported by this launcher");
                            new ErrorModal("Import Error", "Imported Application configurations not supported by this launcher");
                        }
                    } else {

                        // An empty application list is treated as a global-settings-only file.
                        // Those settings replace the current ones, and the existing applications
                        // stay.
                        launcherConfigBean.setGlobalLaunchConfigBean(app.getGlobalLaunchConfigBean());
                        logger.infof("importing Launcher Configuration Complete");
                        save(true);
                    }
                } else {
                    logger.errorf("unable to import the selected application");
                    new ErrorModal("Import Error", "unable to import the selected application");
                }
            }
        };
    }
    /**
     * Adds one application config read from a JSON file as importClass. The isInstance check
     * rejects any other type. A false return from addApplicationConfig is reported as a duplicate
     * name and nothing is saved. save(true) runs only after a successful add.
     */
    private EventHandler<ActionEvent> getApplicationImportAction(LauncherConfigBean<T> launcherConfigBean, Class<T> importClass) {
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
                    app = JsonUtils.readAllProps(selectedFile, importClass);
                } catch (IOException e) {
                    logger.errorf("unable to import the selected application", e);
                    new ErrorModal("Import Error", "unable to import the selected application");
                }
                if(app != null) {
                    if (importClass.isInstance(app)) {
                        logger.infof("importing Application %s", app.getName());
                        if (!launcherConfigBean.addApplicationConfig(app)) {
                            logger.errorf("Imported Application name already exists!");
                            new ErrorModal("Import Error", "Imported Application name already exists!");
                        } else {
                            save(true);
                        }
                    } else {
                        logger.errorf("Imported Application configuration not supported by this launcher.");
                        new ErrorModal("Import Error",  "Imported Application configuration not supported by this launcher.");
                    }
                } else {
                    logger.errorf("unable to import the selected application");
                    new ErrorModal("Import Error", "unable to import the selected application");
                }
            }
        };
    }

}
