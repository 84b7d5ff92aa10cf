/*
 * Shows a draggable modal saying a fallback app is missing, with the app name filled into the
 * message. When autoReturn is set, it uses the return wording, and a once-a-second service counts
 * a visible number down from 10 and closes the modal at zero. Otherwise only the Close button
 * closes it. The countdown label is bound to the same property the service decrements, so the text
 * follows each tick.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.service.SimpleScheduledService;
import com.garvozo.ignition.launcher.common.ui.AboutModal;
import com.garvozo.ignition.launcher.common.ui.ModalPane;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

public class FallbackRedirectMissingModal extends ModalPane {
    /**
     * Seconds left before auto-close, shared by the label and the countdown service.
     */
    private final IntegerProperty autoCloseTimeout = new SimpleIntegerProperty(10);

    public FallbackRedirectMissingModal(String missingAppName, boolean autoReturn) {
        super(true);
        setDraggable();

        setMaxWidth(480.0);
        setMaxHeight(252.0);
        setPrefWidth(520.0);

        // Header
        ImageView logo = new ImageView(
                new Image(AboutModal.class.getResource("/images/frameIcon.png").toExternalForm()));

        Label headerLabel = new Label(BaseLauncher.LAUNCHER_NAME);
        headerLabel.getStyleClass().add("connect-title");

        HBox topPane = new HBox(8.0);
        topPane.setAlignment(Pos.CENTER_LEFT);
        topPane.getStyleClass().add("about-header-background");
        topPane.getChildren().addAll(logo, headerLabel);
        addTopComponents(topPane);

        // Content
        HBox content = new HBox(16.0);
        content.setPadding(new Insets(8.0, 0.0, 12.0, 0.0));

        // Three regions with separate style classes are stacked into one icon by the StackPane
        // below.
        Region stateIcon1 = new Region();
        Region stateIcon2 = new Region();
        Region stateIcon3 = new Region();

        stateIcon1.getStyleClass().addAll("state-invalid-1-32");
        stateIcon2.getStyleClass().addAll("state-invalid-2-32");
        stateIcon3.getStyleClass().addAll("state-invalid-3-32");

        StackPane icon = new StackPane(stateIcon1, stateIcon2, stateIcon3);

        Label headText = new Label(BaseLauncher.bundleGet("Launch.Error.Fallback.Missing"));
        headText.getStyleClass().add("text-normal-16");
        // Picks the message key by autoReturn and fills missingAppName into its format
        // placeholder.
        Text detailsText = new Text(String.format(BaseLauncher.bundleGet(autoReturn ? "Launch.Error.Fallback.Missing.Message.Return" : "Launch.Error.Fallback.Missing.Message"), missingAppName));
        detailsText.getStyleClass().add("text-normal-16");
        TextFlow detailsFlow = new TextFlow(detailsText);

        VBox textBox = new VBox(4.0);
        textBox.getChildren().addAll(headText, detailsFlow);

        content.getChildren().addAll(icon, textBox);
        content.setAlignment(Pos.TOP_LEFT);
        addCenterComponents(content);

        HBox buttonHbox = new HBox();
        buttonHbox.getStyleClass().addAll("button-bar", "connect-button-bar");

        Button dismiss = new Button(BaseLauncher.bundleGet("Close"));
        dismiss.getStyleClass().addAll("blue-button", "fallback-missing-button");
        dismiss.setOnAction(event -> close());

        // This spacer grows to take spare width, which pushes the Close button to the right edge.
        Region padding = new Region();
        padding.setMinWidth(0);
        HBox.setHgrow(padding, Priority.ALWAYS);

        // When autoReturn is false, the auto-close flow is an empty padded box, so the bar layout
        // stays the same.
        buttonHbox.getChildren().addAll(getAutoCloseFlow(autoReturn), padding, dismiss);
        setBottom(buttonHbox);

        if (autoReturn) {
            // The task returns null, and each second's success handler does the counting.
            SimpleScheduledService<Void> autoCloseService = new SimpleScheduledService<>(() -> null);
            autoCloseService.setOnSucceeded(value -> {
                autoCloseTimeout.set(autoCloseTimeout.get() - 1);
                // Starting from 10, the label shows 9, 8 and so on down to 0. At 0 the service is
                // cancelled before closing, so no further ticks arrive.
                if (autoCloseTimeout.get() <= 0) {
                    autoCloseService.cancel();
                    close();
                }
            });
            autoCloseService.setPeriod(Duration.seconds(1));
            autoCloseService.start();
        }

        // The modal is sized and centred before showAndWait displays it over the application
        // stage.
        sizeAndCenterOnWindow();
        showAndWait(BaseLauncherApplication.getStage());
    }

    /**
     * Returns prefix, bold count and trailing text in one row, or an empty row when autoReturn is
     * false.
     */
    protected HBox getAutoCloseFlow(boolean autoReturn) {
        HBox hBox = new HBox(0);
        if (autoReturn) {
            Text autoClosePrefix = new Text(BaseLauncher.bundleGet("Modal.Auto.Close.1"));
            autoClosePrefix.getStyleClass().addAll("connect-sub-text", "text-normal-12");

            Text autoCloseTimer = new Text();
            autoCloseTimer.getStyleClass().addAll("connect-sub-text", "text-bold-12");
            // The binding appends a space so the count stays apart from the trailing text, for
            // example "10 ".
            autoCloseTimer.textProperty().bind(autoCloseTimeout.asString().concat(" "));

            Text autoCloseTrailing = new Text(BaseLauncher.bundleGet("Modal.Auto.Close.2"));
            autoCloseTrailing.getStyleClass().addAll("connect-sub-text", "text-normal-12");

            hBox.getChildren().addAll(autoClosePrefix, autoCloseTimer, autoCloseTrailing);
        }
        hBox.setPadding(new Insets(0, 0, 8.0, 0));
        hBox.setAlignment(Pos.BOTTOM_LEFT);
        return hBox;
    }
}
