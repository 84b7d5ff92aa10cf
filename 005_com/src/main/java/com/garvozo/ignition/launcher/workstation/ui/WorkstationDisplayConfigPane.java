/*
 * Builds the display settings for one workstation application. The top row identifies the
 * displays. Below it is one editable section per connected screen, in SwingDisplayUtilities order,
 * then a read-only section for each saved display entry that has no matching screen. Each section
 * edits one Display in the bean's display list: its page and its primary flag. The setters are
 * registered in getNodes(), and validity conditions are registered through require(). Each section
 * has a hidden radio button in one shared ToggleGroup, bound two-way to its primary checkbox, so
 * at most one display is primary and the chosen one cannot be unticked.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.SvgButton;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPane;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedTextField;
import com.garvozo.ignition.launcher.common.utils.VirtualKeyboardUtils;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.ui.swing.DisplayIdentifier;
import com.garvozo.ignition.launcher.workstation.ui.swing.SwingDisplayUtilities;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class WorkstationDisplayConfigPane extends ConfigPane {
    /**
     * Shared by the hidden radio button of every section, connected or missing. Selecting one
     * display's button deselects the others.
     */
    private final ToggleGroup primaryGroup = new ToggleGroup();

    public WorkstationDisplayConfigPane(WorkstationApplicationBean applicationBean) {
        super(0.1);

        // Never allow the primary selection to be cleared; reselect the previous one
        primaryGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                oldValue.selectedProperty().set(true);
            }
        });

        vBox.setAlignment(Pos.TOP_LEFT);

        HBox top = new HBox(8.0);
        Button button = new Button(BaseLauncher.bundleGet("Config.Identify.Displays"));
        button.getStyleClass().addAll("white-button");
        Label text = new Label(BaseLauncher.bundleGet("Config.Identify.Description"));
        text.getStyleClass().addAll("config-name", "text-normal-12");
        // The description label takes half the pane width plus 32 pixels, leaving the rest of the
        // row for the button.
        text.prefWidthProperty().bind(widthProperty().divide(2).add(32));
        text.setWrapText(true);

        top.setAlignment(Pos.CENTER);
        top.setMinHeight(64);
        top.getChildren().addAll(text, button);

        button.setOnAction(event -> identifyDisplays());

        add(getSpacer(0));
        add(top);
        add(getDivider());

        // index counts the connected screens. The next loop then shows each saved entry at or
        // beyond that count. For example, three saved entries and two screens give editable
        // sections 1 and 2 and a missing section 3.
        int index = 0;
        for (GraphicsDevice screen : SwingDisplayUtilities.sortedDevices()) {
            addDisplayOption(applicationBean, screen, index++);
            add(getDivider());
        }

        while (index < applicationBean.getDisplayList().size()) {
            addMissingDisplayOption(applicationBean, index++);
            add(getDivider());
        }
    }

    private void addDisplayOption(WorkstationApplicationBean applicationBean, GraphicsDevice screen, int index) {
        WorkstationApplicationBean.Display display;
        // Sections are added in order from 0, so the list is never shorter than index here. When
        // it is exactly index long, the new entry is appended at that position. It is primary only
        // if this screen is the system's default screen.
        if (applicationBean.getDisplayList().size() <= index) {
            display = new WorkstationApplicationBean.Display(index, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().equals(screen));
            applicationBean.getDisplayList().add(display);
        } else {
            display = applicationBean.getDisplayList().get(index);
        }

        // The bounds are used only for the resolution tooltip, which reads for example "1920 X
        // 1080".
        Rectangle bounds = screen.getDefaultConfiguration().getBounds();

        Label header = new Label(String.format(BaseLauncher.bundleGet("Config.Display.Header"), index + 1));
        header.getStyleClass().addAll("config-header");

        Region icon = new Region();
        icon.getStyleClass().addAll("info-icon");
        Button infoButton = new SvgButton(null, icon);
        infoButton.getStyleClass().addAll("table-button");
        infoButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        infoButton.setOnAction(evt -> identifyDisplays());

        Tooltip resolution = new Tooltip(String.format("%d X %d", (int) bounds.getWidth(), (int) bounds.getHeight()));
        Tooltip.install(infoButton, resolution);

        HBox headerBox = new HBox(8.0);
        headerBox.getChildren().addAll(header, infoButton);

        Node[] primary = getBooleanConfiguration(BaseLauncher.bundleGet("Config.Display.Primary"), display.isPrimary(),
                BaseLauncher.bundleGet("Config.Display.Primary.Tooltip"));
        ValidatedTextField page = new ValidatedTextField(BaseLauncher.bundleGet("Config.Display.Page"),
                BaseLauncher.bundleGet("Config.Display.Page.Tooltip"), display.getPage(),
                BaseLauncher.bundleGet("Config.Display.Page.Invalid"), value -> {
                    // The validator reads the checkbox each time it runs. A page is required only
                    // while this display is primary; when the display is not primary, even an
                    // empty value passes.
                    if (((CheckBox) primary[1]).isSelected()) {
                        return value != null && !"".equals(value);
                    }
                    return true;
        });

        require(page.stateProperty());

        page.getField().setMinHeight(32);
        // The prompt uses the zero-based index, for example "/page0" for the section headed with
        // index + 1 = 1.
        page.getField().setPromptText("/page" + index);
        VirtualKeyboardUtils.setVkType(page.getField(), VirtualKeyboardUtils.VkType.URL);
        getNodes().put(page.getField(), display::setPage);
        // The validator's result depends on which display is primary, so it is rerun on every
        // change. Without this, an empty page would stay valid after this display became primary.
        primaryGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            page.validate();
        });

        RadioButton button = new RadioButton();
        button.setToggleGroup(primaryGroup);
        button.setVisible(false);

        ((CheckBox) primary[1]).selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Unticking the current primary's checkbox is undone at once, so the primary can move
            // only by ticking another display.
            if (newValue == false && button.isSelected()) {
                ((CheckBox) primary[1]).setSelected(true);
            }
        });

        // Binding the button to the checkbox first copies the checkbox's value into the button.
        // After that, ticking this checkbox selects this button, and the group then unticks the
        // previous primary's checkbox.
        button.selectedProperty().bindBidirectional(((CheckBox) primary[1]).selectedProperty());

        // The value arrives as text. Boolean.parseBoolean treats anything other than "true" (in
        // any case) as false.
        getNodes().put(primary[1], val -> display.setPrimary(Boolean.parseBoolean(val)));

        VBox primaryBoxCheck = new VBox(primary[1]);
        VBox primaryBoxLabel = new VBox(primary[0]);

        // Keeps the checkbox and its label level with the text field inside the
        // ValidatedTextField; the label sits 8 pixels lower.
        primaryBoxCheck.translateYProperty().bind(page.getField().layoutYProperty());
        primaryBoxLabel.translateYProperty().bind(page.getField().layoutYProperty().add(8));
        primaryBoxLabel.setAlignment(Pos.BASELINE_LEFT);

        HBox choices = new HBox(8.0);
        choices.getChildren().addAll(page, primaryBoxCheck, primaryBoxLabel);
        HBox.setHgrow(page, Priority.ALWAYS);

        Label pagePreview = new Label();
        pagePreview.getStyleClass().add("text-italic-grey");

        // Preview text is the gateway address, then the launch URL, then the page text. It is
        // recomputed whenever the field text changes and is empty while the field is empty.
        pagePreview.textProperty().bind(Bindings.createStringBinding(() -> {
            String text = page.getField().getText();
            if (text == null || "".equals(text)) return "";
            return applicationBean.getGatewayAddress() + applicationBean.getLaunchUrl() + text;
        }, page.getField().textProperty()));

        VBox box = new VBox(8.0);
        box.getChildren().addAll(headerBox, getSpacer(4), choices, pagePreview);

        add(box);
    }

    /**
     * Shows a saved display entry with no connected screen. The entry is reused and never added,
     * and its page and primary controls are disabled.
     */
    private void addMissingDisplayOption(WorkstationApplicationBean applicationBean, int index) {
        WorkstationApplicationBean.Display display = applicationBean.getDisplayList().get(index);

        Label header = new Label(String.format(BaseLauncher.bundleGet("Config.Display.Missing.Header"), index + 1));
        header.getStyleClass().addAll("config-header", "text-red");

        SvgButton infoButton = new SvgButton("info-icon");
        infoButton.getIcon().getStyleClass().addAll("red-icon");
        infoButton.getStyleClass().addAll("table-button");
        infoButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        infoButton.setOnAction(evt -> identifyDisplays());

        Tooltip missing = new Tooltip(BaseLauncher.bundleGet("Config.Display.Missing.Tip"));
        missing.setMaxWidth(200);
        missing.setWrapText(true);

        Tooltip.install(infoButton, missing);

        HBox headerBox = new HBox(8.0);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        headerBox.getChildren().addAll(header, infoButton);

        Node[] page = getStringConfigOption(BaseLauncher.bundleGet("Config.Display.Page"), display.getPage(), false,
                BaseLauncher.bundleGet("Config.Display.Page.Tooltip"));

        // Shifts the page label to line up with the disabled field.
        page[0].translateXProperty().bind(page[1].layoutXProperty());
        page[0].getStyleClass().addAll("config-name-disabled");

        page[1].setDisable(true);

        Node[] primary = getBooleanConfiguration(BaseLauncher.bundleGet("Config.Display.Primary"), display.isPrimary(),
                BaseLauncher.bundleGet("Config.Display.Primary.Tooltip"));

        primary[0].getStyleClass().addAll("config-name-disabled");
        primary[1].setDisable(true);
        // Still registered even though the checkbox is disabled, so this entry's primary flag is
        // written back when the values are applied.
        getNodes().put(primary[1], val -> display.setPrimary(Boolean.parseBoolean(val)));

        RadioButton button = new RadioButton();
        button.setToggleGroup(primaryGroup);
        button.setVisible(false);

        // A missing display stays in the shared group. If it is primary, the pane stays invalid
        // until a connected display is ticked, which unticks this one through the group.
        button.selectedProperty().bindBidirectional(((CheckBox) primary[1]).selectedProperty());
        require(((CheckBox) primary[1]).selectedProperty().not());

        HBox choices = new HBox(8.0);
        choices.setAlignment(Pos.CENTER);
        choices.getChildren().addAll(page[1], getSpacer(0), primary[1], primary[0], getSpacer(0));
        HBox.setHgrow(page[1], Priority.ALWAYS);

        headerBox.translateXProperty().bind(page[1].layoutXProperty());

        VBox box = new VBox(8.0);
        box.setAlignment(Pos.TOP_LEFT);

        box.getChildren().addAll(headerBox, getSpacer(4), page[0], choices);

        add(box);
    }

    /**
     * Numbers the screens from 1 in the same sorted order as the sections, so each marker matches
     * its section header's index + 1.
     */
    private void identifyDisplays() {
        int i = 1;
        for (GraphicsDevice screen : SwingDisplayUtilities.sortedDevices()) {
            DisplayIdentifier.showFor(screen, i++);
        }
    }
}
