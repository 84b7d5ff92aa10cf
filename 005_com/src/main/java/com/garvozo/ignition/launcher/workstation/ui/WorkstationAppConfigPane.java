/*
 * Opens a settings window for one workstation application, titled with the application's name, and
 * adds three panes in this order: general, display and advanced, each editing the same bean.
 * Saving runs the base window save and then persists the whole workstation configuration through
 * WorkstationApplication.save(). The nested general pane lays out the name, launch mode and
 * browser tab mode in one row. Below them come the description, the gateway address and the launch
 * URL with a live preview, then the inherited advanced settings. As in the other panes, each
 * control is registered in getNodes() with a writer back into the bean.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.config.BaseApplicationConfigPane;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedTextField;
import com.garvozo.ignition.launcher.common.utils.VirtualKeyboardUtils;
import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class WorkstationAppConfigPane extends ConfigPaneWindow {
    public WorkstationAppConfigPane(WorkstationApplicationBean applicationBean) {
        // String.format inserts the application's name into the localized title pattern.
        super(String.format(BaseLauncher.bundleGet("App.Config.Settings"), applicationBean.getName()));

        addConfigPane(
                BaseLauncher.bundleGet("App.Config.General"),
                new AppConfigPane(applicationBean)
        );

        addConfigPane(
                BaseLauncher.bundleGet("Config.Display.Name"),
                new WorkstationDisplayConfigPane(applicationBean)
        );

        addConfigPane(
                BaseLauncher.bundleGet("Config.Advanced"),
                new WorkstationAdvancedConfigPane(applicationBean)
        );
    }

    @Override
    public void save() {
        // The base save runs first and the workstation configuration is persisted afterwards, so
        // anything the base save changes in the bean is included.
        super.save();
        WorkstationApplication.save();
    }

    private static class AppConfigPane extends BaseApplicationConfigPane<WorkstationApplicationBean> {
        public AppConfigPane(WorkstationApplicationBean applicationBean) {
            super(applicationBean, 0.1);

            ValidatedTextField nameField = getNameField(applicationConfig);
            // The name is stored as typed, through the setter reference, with no conversion.
            getNodes().put(nameField.getField(), applicationConfig::setName);

            Label launchModeHeader = new Label(BaseLauncher.bundleGet("Config.App.LaunchMode"));
            launchModeHeader.getStyleClass().add("config-name");
            Tooltip launchTip = new Tooltip(BaseLauncher.bundleGet("Config.App.LaunchMode.Tooltip"));
            Tooltip.install(launchModeHeader, launchTip);

            ComboBox<WorkstationApplicationBean.LaunchMode> launchMode = new ComboBox<>(
                    FXCollections.observableList(WorkstationApplicationBean.LaunchMode.selectable())
            );
            launchMode.setValue(applicationBean.getLaunchMode());
            launchMode.getStyleClass().add("config-value");

            // Like the other combo box writers, this ignores the passed string and reads the
            // selected enum value directly.
            getNodes().put(launchMode, val -> applicationBean.setLaunchMode(launchMode.getValue()));

            VBox launchModeBox = new VBox(4);
            launchModeBox.getChildren().addAll(launchModeHeader, launchMode);

            Label browserTabModeHeader = new Label(BaseLauncher.bundleGet("Config.App.TabMode"));
            browserTabModeHeader.getStyleClass().add("config-name");
            Tooltip tabTip = new Tooltip(BaseLauncher.bundleGet("Config.App.TabMode.Tooltip"));
            Tooltip.install(browserTabModeHeader, tabTip);

            ComboBox<WorkstationApplicationBean.BrowserTabMode> tabMode = new ComboBox<>(
                    FXCollections.observableList(List.of(WorkstationApplicationBean.BrowserTabMode.values()))
            );
            tabMode.setValue(applicationBean.getBrowserTabMode());
            tabMode.getStyleClass().add("config-value");

            getNodes().put(tabMode, val -> applicationBean.setBrowserTabMode(tabMode.getValue()));

            VBox linkModeBox = new VBox(4);
            linkModeBox.getChildren().addAll(browserTabModeHeader, tabMode);

            HBox box = new HBox(8);
            box.getChildren().addAll(nameField, launchModeBox, linkModeBox);
            // The name field takes any spare width, and the two mode selectors keep their natural
            // size.
            HBox.setHgrow(nameField, Priority.ALWAYS);

            add(box);

            addStringConfigOption(
                    BaseLauncher.bundleGet("Application.Config.Description"), applicationConfig.getDescription(), true,
                    BaseLauncher.bundleGet("Application.Config.Description.Tooltip"), applicationConfig::setDescription
            );

            // The returned gateway address field is kept so that the URL preview below can be
            // bound to its text.
            TextField gwAddressField = addGatewayAddressField();
            Node[] url = getStringConfigOption(
                    BaseLauncher.bundleGet("Config.App.Url"), applicationBean.getLaunchUrl(), false, BaseLauncher.bundleGet("Config.App.Url.Tooltip")
            );
            ((TextField) url[1]).setPromptText("/data/perspective/client/project/");

            // Asks for the URL layout of the virtual keyboard when this field is edited.
            VirtualKeyboardUtils.setVkType(((TextField) url[1]), VirtualKeyboardUtils.VkType.URL);

            add(url);
            getNodes().put(url[1], applicationBean::setLaunchUrl);

            // Launch URL Preview
            Label addressPreview = new Label();
            addressPreview.getStyleClass().add("text-italic-grey");
            addressPreview.textProperty().bind(gwAddressField.textProperty().concat(((TextField) url[1]).textProperty()));

            add(addressPreview);

            addAdvancedSettings(applicationBean);
        }

        @Override
        protected void sendToDesktop(WorkstationApplicationBean applicationBean) {
            // Hands the desktop shortcut request to the workstation launcher for this application.
            WorkstationLauncher.sendToDesktop(applicationBean);
        }

        /**
         * Adds a checkbox row bound to the bean's prevent-escaping flag, with the checkbox placed
         * before its label.
         */
        private void addKioskShortcutOption(WorkstationApplicationBean applicationBean) {
            Node[] kiosk = getBooleanConfiguration(
                    BaseLauncher.bundleGet("Config.App.Shortcut.Disable"), applicationBean.isPreventEscaping(),
                    BaseLauncher.bundleGet("Config.App.Shortcut.Tooltip")
            );
            // Boolean.parseBoolean turns only "true" (in any letter case) into true.
            getNodes().put(kiosk[1], val -> applicationBean.setPreventEscaping(Boolean.parseBoolean(val)));

            HBox box = new HBox(8);
            box.setAlignment(Pos.CENTER_LEFT);
            box.getChildren().addAll(kiosk[1], kiosk[0]);

            add(box);
        }
    }
}
