/*
 * Builds the settings form for one Vision client application. Each editor starts from the bean's
 * current value and is paired in getNodes() with a consumer that writes an edited value back into
 * the bean. require() hands the validation states of the project, initial heap and maximum heap
 * fields to the base pane. The constructor lays out the fields in this order: description,
 * project, fallback application, image path with a browse button, window mode beside screen, then
 * the timeout, retries and heap row from addSmallerOptions, then JVM arguments and advanced
 * settings.
 */
package com.garvozo.ignition.launcher.client.ui;

import static com.garvozo.ignition.launcher.common.launch.base.BaseLauncher.bundleGet;

import com.garvozo.ignition.launcher.client.ClientLauncher;
import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.ui.SvgButton;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedTextField;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;
import com.garvozo.ignition.launcher.common.ui.java.config.ApplicationConfigPane;

import java.io.File;
import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class VisionApplicationConfigPane extends ApplicationConfigPane<VisionClientApplicationBean> {

    public VisionApplicationConfigPane(VisionClientApplicationBean applicationConfig, StringProperty name) {
        super(applicationConfig, name);

        // The description goes through the base helper with the bean's setter, so no node is put
        // into getNodes() here by hand, unlike the fields below.
        addStringConfigOption(
                bundleGet("Application.Config.Description"), applicationConfig.getDescription(), true,
                bundleGet("Application.Config.Description.Tooltip"), applicationConfig::setDescription
        );

        // project name
        ValidatedTextField projectField = new ValidatedTextField(
                bundleGet("Application.Config.Project"),
                bundleGet("Application.Config.Project.Tooltip"),
                applicationConfig.getProject(),
                bundleGet("Application.Config.Project.Invalid"),
                val -> val != null && !"".equals(val)
        );
        // The project name is written with setProject. The validator rejects null and the empty
        // string, so the field reports invalid until a name is typed.
        getNodes().put(projectField.getField(), applicationConfig::setProject);

        // only accept input made of letters, digits and underscores
        // \p{L} = unicode letters
        // \p{N} = unicode digits
        projectField.getField().setTextFormatter(new TextFormatter<>(change ->
                change.getText().matches("[\\p{L}\\p{N}_]*") ? change : null)
        );
        // The field is added only after its formatter is set. The formatter drops a whole change
        // when any inserted character falls outside the class, so pasting "my-app" inserts
        // nothing. Deletions carry empty text, which matches the pattern, so they always pass.
        add(projectField);
        // Passes the project field's validation state to the base pane.
        require(projectField.stateProperty());

        // A fresh observable list is built from the current names, so the insert and removal below
        // change only this combo box's items.
        ObservableList<String> names = FXCollections.observableArrayList(
                LauncherApplication.getCurrentApplicationNames());
        names.add(0, ""); // None
        // remove drops only the first equal entry and does nothing when the name is absent.
        names.remove(applicationConfig.getName()); // this app can't be its own fallback
        // fallback application
        Label fallback = new Label(bundleGet("Application.Config.Fallback.Application"));
        fallback.getStyleClass().add("config-name");
        Tooltip fallbackTooltip = new Tooltip(bundleGet("Application.Config.Fallback.Application.Tooltip"));
        Tooltip.install(fallback, fallbackTooltip);
        ComboBox<String> fallbackValue = new ComboBox<>(names);
        // The combo box follows the pane's width and leaves 20 pixels spare, so it resizes with
        // the pane.
        fallbackValue.prefWidthProperty().bind(widthProperty().subtract(20));
        // the fallback is shown by name
        fallbackValue.setValue(applicationConfig.getFallbackApplicationName());
        fallbackValue.getStyleClass().add("config-value");
        // The consumer ignores its argument and reads the combo box value instead. It looks that
        // name up with LauncherApplication.getApplication and casts the result to
        // ApplicationLaunchConfigBean. Picking the empty first entry sends an empty name to that
        // lookup.
        getNodes().put(fallbackValue, val ->
            applicationConfig.setFallbackApplication(
                    (ApplicationLaunchConfigBean) LauncherApplication.getApplication(fallbackValue.getValue()))
        );
        add(fallback);
        add(fallbackValue);

        // existing custom image processing
        Node[] imagePath = getStringConfigOption(bundleGet("Application.Config.ImagePath"),
                applicationConfig.getImagePathDirect(), false, bundleGet("Application.Config.ImagePath.Tooltip"));
        ((TextField) imagePath[1]).setPromptText(applicationConfig.getImagePath());
        // The typed path is stored with setImagePath.
        getNodes().put(imagePath[1], applicationConfig::setImagePath);

        // add small file chooser button next to text field
        SvgButton imageChooser = new SvgButton("", SvgButton.stackedIcon(16,
                "image-icon-3",
                "image-icon-2",
                "image-icon-1"));
        imageChooser.setImageMargin(new Insets(0));
        imageChooser.getStyleClass().add("transparent-button");
        // The chosen file's absolute path goes into the text field through setText, not straight
        // into the bean. It then follows the same path as typed text, through the consumer
        // registered for imagePath[1].
        imageChooser.setOnAction(getIconFileChooserHandler(((TextField) imagePath[1])::setText));
        imageChooser.setTooltip(new Tooltip(bundleGet("Application.Config.ImagePath.Browse.Tooltip")));

        // Zero spacing keeps the browse button flush against the text field. Hgrow ALWAYS gives
        // all extra width to the field.
        HBox smallGroup = new HBox(0.0);
        smallGroup.getChildren().addAll(imagePath[1], imageChooser);
        HBox.setHgrow(imagePath[1], Priority.ALWAYS);

        // Stacks the label above the field-and-button row, 8 pixels apart.
        VBox imageGroup = new VBox(8.0);
        imageGroup.getChildren().addAll(imagePath[0], smallGroup);

        // place in config pane
        add(imageGroup);

        // window
        // putting combo boxes in vboxes with spacing
        Label window = new Label(bundleGet("Config.Window"));
        window.getStyleClass().add("config-name");
        Tooltip windowTooltip = new Tooltip(bundleGet("Config.Window.Tooltip"));
        Tooltip.install(window, windowTooltip);
        // The choices are null (no mode), "window" and "fullscreen". VisionClientOptionalDecorator
        // shows the fullscreen marker for any value other than "window", including null.
        ComboBox<String> windowValue = new ComboBox<>(FXCollections.observableArrayList(null, "window", "fullscreen"));
        // The label and the combo box share one tooltip instance.
        Tooltip.install(windowValue, windowTooltip);
        windowValue.setValue(applicationConfig.getWindowMode());
        windowValue.getStyleClass().add("config-value");

        Region windowRegion = new Region();
        windowRegion.setMinHeight(10.0);

        // Like the fallback, this consumer ignores its argument and stores the combo box's current
        // value.
        getNodes().put(windowValue, val -> applicationConfig.setWindowMode(windowValue.getValue()));

        VBox windowBox = new VBox(window, windowValue);
        windowBox.setSpacing(4.0);
        windowBox.setFillWidth(true);

        // The combo box fills its VBox, which takes the row's spare width through the Hgrow set on
        // windowBox below.
        windowValue.prefWidthProperty().bind(windowBox.widthProperty());

        // screen
        ValidatedTextField screen = getIntegerConfiguration(bundleGet("Config.Screen"), applicationConfig.getScreen(),
                bundleGet("Config.Screen.Tooltip"), false);

        // The text is converted with Integer.parseInt, so "2" stores screen 2.
        getNodes().put(screen.getField(), val -> applicationConfig.setScreen(Integer.parseInt(val)));

        VBox screenBox = new VBox(screen);
        screenBox.setSpacing(4.0);
        // A minimum width of 110 stops the screen field from being squeezed while windowBox takes
        // the extra width.
        screenBox.setMinWidth(110.0);

        HBox windowScreenBox = new HBox(8.0);
        windowScreenBox.getChildren().addAll(windowBox, screenBox);
        HBox.setHgrow(windowBox, Priority.ALWAYS);
        add(windowScreenBox);

        addSmallerOptions(applicationConfig);

        // JVM ARGUMENTS
        addJvmArgConfigOption(applicationConfig.getJvmArguments(), applicationConfig::setJvmArguments);

        // ADVANCED
        addAdvancedSettings(applicationConfig);

    }

    @Override
    protected void sendToDesktop(com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean applicationBean) {
        // Delegates to ClientLauncher.sendToDesktop with the Vision bean.
        ClientLauncher.sendToDesktop(applicationBean);
    }

    /**
     * Adds one row of four fields: timeout, retries, initial heap and maximum heap. It takes the
     * general ApplicationLaunchConfigBean type and uses only that type's getters and setters.
     */
    private void addSmallerOptions(ApplicationLaunchConfigBean applicationConfig) {
        ValidatedTextField timeout = getIntegerConfiguration(bundleGet("Config.Timeout"),
                applicationConfig.getTimeout(), bundleGet("Config.Timeout.Tooltip"), false);
        timeout.getField().setMinWidth(75.0);
        // Timeout text is parsed with Integer.parseInt, so "30" stores 30.
        getNodes().put(timeout.getField(), val -> applicationConfig.setTimeout(Integer.parseInt(val)));

        VBox timeoutBox = new VBox(timeout);
        timeoutBox.setSpacing(4.0);

        ValidatedTextField retries = getIntegerConfiguration(
                bundleGet("Config.Retries"), applicationConfig.getRetries(), bundleGet("Config.Retries.Tooltip"));
        retries.getField().setMinWidth(75.0);
        getNodes().put(retries.getField(), val -> applicationConfig.setRetries(Integer.parseInt(val)));

        VBox retriesBox = new VBox(retries);
        retriesBox.setSpacing(4.0);

        // Empty or null means no value. Anything else must be digits followed by one unit letter
        // m, M, g or G. "512m" and "2G" pass, while "512", "1.5g" and "512mb" fail. \p{N} also
        // admits non-ASCII digits.
        ValidatedTextField initHeap = new ValidatedTextField(
                bundleGet("Config.InitHeap"),
                bundleGet("Config.InitHeap.Tooltip"),
                applicationConfig.getInitHeapDirect(),
                bundleGet("Config.Invalid"),
                value -> value == null || "".equals(value) || value.matches("[\\p{N}]+[mMgG]")
        );
        // gateway project info may be missing, fall back to the default prompt
        String initHeapPrompt;
        if (applicationConfig.getGatewayProjectInfo() == null) {
            initHeapPrompt = bundleGet("Config.InitHeap.Default");
        } else {
            initHeapPrompt = applicationConfig.getGatewayProjectInfo().getInitHeap();
        }
        // The field holds the direct value, so when it is empty the user sees the gateway's heap
        // or the default as the prompt.
        initHeap.getField().setPromptText(initHeapPrompt);
        getNodes().put(initHeap.getField(),
                applicationConfig::setInitHeap);
        // Passes the initial heap field's validation state to the base pane.
        require(initHeap.stateProperty());

        ValidatedTextField maxHeap = new ValidatedTextField(
                bundleGet("Config.MaxHeap"),
                bundleGet("Config.MaxHeap.Tooltip"),
                applicationConfig.getMaxHeapDirect(),
                bundleGet("Config.Invalid"),
                value -> value == null || "".equals(value) || value.matches("[\\p{N}]+[mMgG]")
        );
        // gateway project info may be missing, fall back to the default prompt
        String maxHeapPrompt;
        if (applicationConfig.getGatewayProjectInfo() == null) {
            maxHeapPrompt = bundleGet("Config.MaxHeap.Default");
        } else {
            maxHeapPrompt = applicationConfig.getGatewayProjectInfo().getMaxHeap();
        }
        maxHeap.getField().setPromptText(maxHeapPrompt);
        getNodes().put(maxHeap.getField(),
                applicationConfig::setMaxHeap);
        // Both heap fields go through require, so an invalid value in either one reaches the
        // pane's state.
        require(maxHeap.stateProperty());

        // update prompt text for heaps when the display properties change
        applicationConfig.addDisplayPropsChangeListener(evt -> {
            // Each display-property change resets both prompts from the gateway project info. This
            // replaces whichever prompt was chosen above.
            initHeap.getField().setPromptText(applicationConfig.getGatewayProjectInfo().getInitHeap());
            maxHeap.getField().setPromptText(applicationConfig.getGatewayProjectInfo().getMaxHeap());
        });

        HBox smallGroup = new HBox(8.0);
        smallGroup.getChildren().addAll(timeoutBox, retriesBox, initHeap, maxHeap);
        // The heap fields share the spare width. The timeout and retries fields keep their
        // 75-pixel minimum.
        HBox.setHgrow(initHeap, Priority.ALWAYS);
        HBox.setHgrow(maxHeap, Priority.ALWAYS);

        add(smallGroup);
    }

    /**
     * Builds a handler that opens an image file chooser and passes the chosen file's absolute path
     * to acceptFilePath.
     */
    private EventHandler<ActionEvent> getIconFileChooserHandler(Consumer<String> acceptFilePath) {
        return (event) -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Choose Image File");
            // The image filter is listed first, so it is the one selected when the dialog opens.
            // "All Files" lets any file be picked.
            fileChooser.getExtensionFilters().addAll(
                    new ExtensionFilter("Image Files", "*.png", "*.jpg", "*.jpeg", "*.svg", "*.gif"),
                    new ExtensionFilter("All Files", "*.*"));

            // The dialog is owned by the window of this pane's parent, so the pane must be in a
            // scene when the button is pressed. showOpenDialog blocks until the dialog closes.
            File selectedFile = fileChooser.showOpenDialog(getParent().getScene().getWindow());
            // A cancelled dialog returns null and leaves the text field as it was.
            if (selectedFile != null) {
                acceptFilePath.accept(selectedFile.getAbsolutePath());
            }
        };
    }

}
