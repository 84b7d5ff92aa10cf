/*
 * Builds the advanced settings page for one workstation application: a connection section with
 * timeout and retry fields, a divider, then a fallback-redirect section. Each editable control is
 * registered in getNodes() with a writer that turns its string value into the matching
 * WorkstationApplicationBean setter call, and each validity signal is handed to require(). The
 * fallback-redirect controls all depend on the enable checkbox. While it is cleared they are
 * disabled and their validity is forced to valid, so an empty target application or a bad delay
 * does not hold up the form.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.State;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPane;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedComboBox;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedTextField;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class WorkstationAdvancedConfigPane extends ConfigPane {
    public WorkstationAdvancedConfigPane(WorkstationApplicationBean applicationBean) {
        super(0.1);

        vBox.setAlignment(Pos.TOP_LEFT);

        addConnectSettings(applicationBean);
        add(getDivider());
        addFallbackRedirect(applicationBean);
    }

    private void addConnectSettings(WorkstationApplicationBean applicationBean) {
        Label connect = new Label(BaseLauncher.bundleGet("Config.Connect.Header"));
        connect.getStyleClass().add("config-header");

        // Connect Settings
        ValidatedTextField timeout = getIntegerConfiguration(
                BaseLauncher.bundleGet("Config.Timeout"), applicationBean.getTimeout(),
                BaseLauncher.bundleGet("Config.Timeout.Tooltip"),
                false);
        timeout.getField().setMinWidth(140);
        // The writer converts the field text with Integer.parseInt, so any text that is not a
        // whole number would throw NumberFormatException at this point.
        getNodes().put(timeout.getField(), val -> applicationBean.setTimeout(Integer.parseInt(val)));
        // Registers the field's validation state with the pane, so an invalid timeout counts
        // against the form as a whole.
        require(timeout.stateProperty());
        VBox timeoutBox = new VBox(timeout);
        timeoutBox.setSpacing(4);

        ValidatedTextField retries = getIntegerConfiguration(
                BaseLauncher.bundleGet("Config.Retries"), applicationBean.getRetries(),
                BaseLauncher.bundleGet("Config.Retries.Tooltip"));
        retries.getField().setMinWidth(140);
        getNodes().put(retries.getField(), val -> applicationBean.setRetries(Integer.parseInt(val)));
        require(retries.stateProperty());
        VBox retriesBox = new VBox(retries);
        retriesBox.setSpacing(4);

        HBox box = new HBox(8);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(timeoutBox, retriesBox);

        // Spacers of 22 and 8 pixels set the gap above the section header, below it and below the
        // field row.
        add(getSpacer(22), connect, getSpacer(8), box, getSpacer(8));
    }

    private void addFallbackRedirect(WorkstationApplicationBean applicationBean) {
        Label advanced = new Label(BaseLauncher.bundleGet("Config.Fallback.Redirect.Header"));
        advanced.getStyleClass().add("config-header");

        Node[] enable = getBooleanConfiguration(
                BaseLauncher.bundleGet("Config.Fallback.Redirect.Enable"), applicationBean.getFallbackRedirectEnabled(),
                BaseLauncher.bundleGet("Config.Fallback.Redirect.Enable.Message"));
        // Index 1 of the returned pair is the checkbox (it is cast to CheckBox below) and index 0
        // is its label. Boolean.parseBoolean yields true only for "true" in any letter case; every
        // other string gives false.
        getNodes().put(enable[1], val -> applicationBean.setFallbackRedirectEnabled(Boolean.parseBoolean(val)));

        HBox enableBox = new HBox(8);
        enableBox.setAlignment(Pos.CENTER_LEFT);
        // The checkbox is placed before its label, the reverse of the array order.
        enableBox.getChildren().addAll(enable[1], enable[0]);

        // Applications
        ObservableList<String> apps = WorkstationApplication.getApplicationNames().filtered(it -> !it.equals(applicationBean.getName()));
        // While redirect is disabled, any value passes. Otherwise the value must appear in apps,
        // which excludes this application's own name. For example, with names [A, B] and this app
        // named A, apps is [B], so choosing A is invalid once redirect is enabled.
        Function<String, Boolean> isValid = value -> !((CheckBox) enable[1]).isSelected() || apps.contains(value);

        ValidatedComboBox<String> fallbackApplication = new ValidatedComboBox<>(
                BaseLauncher.bundleGet("Config.Fallback.Redirect.Application"),
                BaseLauncher.bundleGet("Config.Fallback.Redirect.Application.Message"),
                applicationBean.getFallbackRedirectApplication(),
                new SimpleStringProperty(BaseLauncher.bundleGet("Config.Fallback.Redirect.Application.Invalid")),
                apps, isValid
        );

        // The writer ignores the string it is passed and reads the combo box's current value
        // directly.
        getNodes().put(fallbackApplication.getInnerComboBox(), value -> applicationBean.setFallbackRedirectApplication(fallbackApplication.getInnerComboBox().getValue()));
        // Re-evaluated whenever the combo box state or the checkbox changes. It reports VALID
        // while redirect is off, so only an enabled redirect can block the form.
        require(Bindings.createObjectBinding(() -> {
            if (!((CheckBox) enable[1]).isSelected()) {
                return State.VALID;
            } else {
                return fallbackApplication.stateProperty().get();
            }
        }, fallbackApplication.stateProperty(), ((CheckBox) enable[1]).selectedProperty()));
        ((CheckBox) enable[1]).selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Turning redirect on re-runs validation so that a missing or stale target is flagged
            // at once. Turning it off clears any error shown on the combo box.
            if (newValue) fallbackApplication.validate();
            else fallbackApplication.setState(State.VALID);
        });

        // Enable Auto Return
        Node[] autoReturn = getBooleanConfiguration(
                BaseLauncher.bundleGet("Config.Fallback.Redirect.Return"), applicationBean.getFallbackRedirectAutoReturnEnabled(),
                BaseLauncher.bundleGet("Config.Fallback.Redirect.Return.Message"));
        getNodes().put(autoReturn[1], val -> applicationBean.setFallbackRedirectAutoReturnEnabled(Boolean.parseBoolean(val)));

        VBox autoReturnCheck = new VBox(autoReturn[1]);
        VBox autoReturnLabel = new VBox(autoReturn[0]);
        // Offsets the checkbox by the inner combo box's layout Y within its own parent, so it sits
        // level with the combo box row. The label is pushed a further 8 pixels down.
        autoReturnCheck.translateYProperty().bind(fallbackApplication.getInnerComboBox().layoutYProperty());
        autoReturnLabel.translateYProperty().bind(fallbackApplication.getInnerComboBox().layoutYProperty().add(8));
        autoReturnLabel.setAlignment(Pos.BASELINE_LEFT);

        HBox appAndReturn = new HBox(8);
        appAndReturn.getChildren().addAll(fallbackApplication, autoReturnCheck, autoReturnLabel, getSpacer(8));
        // Lets the application combo box take the free width of the row, so the auto-return
        // controls stay at their natural size.
        HBox.setHgrow(fallbackApplication, Priority.ALWAYS);

        ValidatedTextField delay = getIntegerConfigurationWithDefault(
                BaseLauncher.bundleGet("Config.Fallback.Redirect.Delay"), applicationBean.getFallbackRedirectDelay(),
                BaseLauncher.bundleGet("Config.Fallback.Redirect.Delay.Message"), "30", false);
        delay.setFillWidth(false);
        delay.setMaxWidth(120.0);
        getNodes().put(delay.getField(), val -> applicationBean.setFallbackRedirectDelay(Integer.parseInt(val)));
        // Same gating as the application check: the delay's state only matters while redirect is
        // enabled.
        require(Bindings.createBooleanBinding(() -> {
            if (!((CheckBox) enable[1]).isSelected()) return true;
            else return delay.stateProperty().get() == State.VALID;
        }, delay.stateProperty(), ((CheckBox) enable[1]).selectedProperty()));

        // Enables or disables every control that depends on the redirect checkbox. The checkbox
        // itself always stays editable, so the user can turn redirect back on.
        Consumer<Boolean> selected = (enabled) -> {
            fallbackApplication.disable(!enabled);
            autoReturn[0].setDisable(!enabled);
            autoReturn[1].setDisable(!enabled);
            delay.setDisable(!enabled);
        };
        ((CheckBox) enable[1]).selectedProperty().addListener((observable, oldValue, newValue) -> selected.accept(newValue));
        // Applied once with the stored setting, because the listener above only fires on later
        // changes. Without this call, the dependent controls would start enabled even when
        // redirect is off.
        selected.accept(applicationBean.getFallbackRedirectEnabled());

        // Children are added in display order, top to bottom.
        add(getSpacer(8), advanced, getSpacer(8), enableBox, getSpacer(8), appAndReturn, getSpacer(8), delay);
    }
}
