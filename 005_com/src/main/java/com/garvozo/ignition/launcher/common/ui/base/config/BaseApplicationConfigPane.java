/*
 * Provides the base form for editing one application's config, holding the config, its gateway
 * info and the name the application had when the pane opened. Each field puts its text control
 * into getNodes, paired with a setter, and registers its validation state through require; both
 * come from ConfigPane. Only the StringProperty constructor adds the name and gateway fields
 * itself, and the other constructors leave the layout to subclasses. The advanced section offers
 * export, which calls save and then writes the config to a JSON file the user picks, plus a
 * desktop action that subclasses implement.
 */
package com.garvozo.ignition.launcher.common.ui.base.config;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.SvgButton;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedTextField;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.VirtualKeyboardUtils;

import java.io.File;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public abstract class BaseApplicationConfigPane<T extends BaseApplicationConfig> extends ConfigPane {
    /**
     * The pattern ends in *, so empty change text, such as a deletion, also matches and is
     * allowed.
     */
    protected static final String NAME_FORMAT_REGEX = "[\\p{L}\\p{N}-_ ]*";
    /**
     * Holds the name at opening time, so the collision check lets the application keep its own
     * name.
     */
    protected final String currentName;
    protected T applicationConfig;
    protected GatewayInfoBean gatewayInfoBean;

    public BaseApplicationConfigPane(T applicationConfig) {
        this.applicationConfig = applicationConfig;
        this.currentName = applicationConfig.getName();
        this.gatewayInfoBean = applicationConfig.getGatewayInfo();
    }

    public BaseApplicationConfigPane(T applicationConfig, double scaleFactor) {
        super(scaleFactor);
        this.applicationConfig = applicationConfig;
        this.currentName = applicationConfig.getName();
        this.gatewayInfoBean = applicationConfig.getGatewayInfo();
    }

    /**
     * Here currentName comes from the given property rather than the config, and the name and
     * gateway fields are added at once.
     */
    public BaseApplicationConfigPane(T applicationConfig, StringProperty name) {
        this.applicationConfig = applicationConfig;
        this.currentName = name.getValue();
        this.gatewayInfoBean = applicationConfig.getGatewayInfo();

        addNameField(applicationConfig);
        addGatewayAddressField();
    }


    protected void addNameField(T applicationConfig) {
        ValidatedTextField nameNodes = getNameField(applicationConfig);

        add(nameNodes);

        // Pairs the field with the config's setName; the cast gives the method reference the
        // Consumer<String> type.
        getNodes().put(nameNodes.getField(), (Consumer<String>) applicationConfig::setName);
    }

    protected ValidatedTextField getNameField(T applicationConfig) {
        // The set of names is read once, when the field is built, so applications added later are
        // not seen by this check.
        Set<String> existingApps = BaseLauncherApplication.getCurrentApplicationNames();

        // Tests only the inserted text of each edit, not the whole name; returning null makes
        // TextFormatter reject that edit.
        UnaryOperator<TextFormatter.Change> nameFilter = change -> change.getText().matches(NAME_FORMAT_REGEX) ?
                change : null;
        StringProperty invalidName = new SimpleStringProperty(BaseLauncher.bundleGet("Application.Config.Name.Invalid"));

        ValidatedTextField applicationNameField = new ValidatedTextField(
                BaseLauncher.bundleGet("Application.Config.Name"),
                BaseLauncher.bundleGet("Application.Config.Name.Tooltip"),
                applicationConfig.getName(),
                invalidName,
                name -> checkNameCollision(existingApps, name, invalidName)
        );

        applicationNameField.getField().setTextFormatter(new TextFormatter<String>(nameFilter));

        require(applicationNameField.stateProperty());

        return applicationNameField;
    }

    /**
     * Also sets the failure message: an empty value gets the Invalid text, and any other value
     * gets InUse before the result is known. For example, if the pane opened on "Plant A", typing
     * "Plant A" passes because it equals currentName, while typing another existing name fails
     * with the in-use message.
     */
    private boolean checkNameCollision(Set<String> existingApps, String value, StringProperty invalidMessage) {
        if ("".equals(value)) {
            invalidMessage.set(BaseLauncher.bundleGet("Application.Config.Name.Invalid"));
            return false;
        }

        invalidMessage.set(BaseLauncher.bundleGet("Application.Config.Name.InUse"));
        return !existingApps.contains(value) || currentName.equals(value);
    }

    protected TextField addGatewayAddressField() {
        ValidatedTextField gatewayAddressField = new ValidatedTextField(
                BaseLauncher.bundleGet("Application.Config.GatewayAddress"),
                BaseLauncher.bundleGet("Application.Config.GatewayAddress.Tooltip"),
                gatewayInfoBean.getGatewayAddress(),
                BaseLauncher.bundleGet("Application.Config.GatewayAddress.Invalid"),
                GatewayAddress::canParse
        );

        VirtualKeyboardUtils.setVkType(gatewayAddressField.getField(), VirtualKeyboardUtils.VkType.URL);
        add(gatewayAddressField);

        // The setter parses the text into a gateway address and stores it on the config's gateway
        // info, which it fetches at call time rather than through the cached gatewayInfoBean.
        getNodes().put(
            gatewayAddressField.getField(),
            (Consumer<String>) value -> applicationConfig.getGatewayInfo().setGatewayAddress(GatewayAddress.parse(value))
        );

        // The field counts as valid only when GatewayAddress.canParse accepts its text.
        require(gatewayAddressField.stateProperty());
        return gatewayAddressField.getField();
    }

    protected void addAdvancedSettings(T appConfigBean) {
        add(getDivider());
        Label advanced = new Label(BaseLauncher.bundleGet("Config.Advanced.Actions"));
        advanced.getStyleClass().add("config-header");
        add(advanced);
        add(getActionOptions(appConfigBean));
    }

    protected abstract void sendToDesktop(T appConfig);


    protected VBox getActionOptions(T appConfig) {
        VBox actionPane = new VBox(8);

        // Equal minimum and maximum widths fix the action column at 240 pixels.
        actionPane.setMaxWidth(240);
        actionPane.setMinWidth(240);

        Region exportIcon = new Region();
        exportIcon.getStyleClass().add("export-icon");

        Button export = new SvgButton(BaseLauncher.bundleGet("Application.Config.Action.Export"), exportIcon, "transparent-label");

        export.getStyleClass().addAll("config-action-button", "white-button");
        export.setMinSize(220, 32);

        export.setOnAction((evt) -> {
            // Calls save before building and running the export handler, so the file is written
            // from appConfig after save.
            save();

            getApplicationExportAction(appConfig).handle(evt);
        });


        Region shortcutIcon = new Region();
        shortcutIcon.getStyleClass().add("shortcut-icon");

        Button shortcut = new SvgButton(BaseLauncher.bundleGet("Application.Config.Action.CreateFile"), shortcutIcon, "transparent-label");
        shortcut.getStyleClass().addAll("config-action-button", "white-button");
        shortcut.setMinSize(220, 32);

        shortcut.setOnAction((evt) -> {
            sendToDesktop(appConfig);
        });

        actionPane.getChildren().addAll(export, shortcut);
        return actionPane;
    }

    /**
     * Returns a handler that asks for a save location, suggesting the application name plus
     * ".json". Cancelling the dialog gives null and nothing is written, and a false result from
     * JsonUtils.writeAllProps shows an error modal.
     */
    protected EventHandler<ActionEvent> getApplicationExportAction(T appConfig) {
        return (evt) -> {
            //prompts user for a file and writes the application config to it
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(BaseLauncher.bundleGet("File.Choose"));
            fileChooser.setInitialFileName(appConfig.getName() + ".json");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Config Exports", "*.json"),
                    new FileChooser.ExtensionFilter("All Files", "*.*"));

            // The dialog's owner is the window of this pane's parent, so the pane must be in a
            // scene when the action runs.
            File selectedFile = fileChooser.showSaveDialog(getParent().getScene().getWindow());

            if (selectedFile != null) {
                boolean success = JsonUtils.writeAllProps(selectedFile, appConfig);
                if (!success) {
                    new ErrorModal(BaseLauncher.bundleGet("App.Config.Export.Error"), BaseLauncher.bundleGet("App.Config.Export.ErrorMessage"));
                }
            }
        };
    }
}
