/*
 * Shows a draggable modal with a text line and a progress bar that track the caller's message and
 * progress properties, so whoever updates those properties drives the display without touching
 * this pane. The constructor only builds and binds the layout; show must then be called to put it
 * on the application's main stage and centre it on the screen holding that stage's scene.
 */
package com.garvozo.ignition.launcher.common.ui.java.signverify;

import com.garvozo.ignition.launcher.common.ui.ModalPane;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.FxUtils;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class JarEntryVerificationModal extends ModalPane {

    public JarEntryVerificationModal(ReadOnlyStringProperty message, ReadOnlyDoubleProperty progress) {
        super(0, 32, false);
        setDraggable();

        getStyleClass().addAll("signature-verify-background");
        centerContent.getStyleClass().add("signature-verify");

        VBox textContent = new VBox(4);
        textContent.setFillWidth(true);

        Label messageLabel = new Label();
        messageLabel.textProperty().bind(message);
        messageLabel.getStyleClass().addAll("text-white");


        ProgressBar progressBar = new ProgressBar();
        progressBar.progressProperty().bind(progress);
        // Keeps the bar 32 pixels narrower than the modal so it follows resizing; a 400-pixel-wide
        // modal, for example, allows a bar at most 368 wide.
        progressBar.maxWidthProperty().bind(widthProperty().subtract(32));
        progressBar.getStyleClass().addAll("progress-bar-shift",
                                           "text-grey");

        textContent.getChildren().addAll(messageLabel,
                                         progressBar);
        textContent.setAlignment(Pos.CENTER_LEFT);

        HBox.setHgrow(textContent, Priority.ALWAYS);

        // The empty region's 36-pixel left and right padding acts as a fixed indent before the
        // text column, which grows to take the rest of the row.
        Region spacer = new Region();
        spacer.setPadding(new Insets(0, 36, 0, 36));

        HBox stuff = new HBox();
        stuff.getChildren().addAll(spacer, textContent);
        stuff.setAlignment(Pos.CENTER_RIGHT);

        addCenterComponents(stuff);
    }

    public void show() {
        // Centring happens after showing, on whichever screen currently holds the main stage's
        // scene.
        show(BaseLauncherApplication.getStage(), false);
        sizeAndCenterOnScreen(FxUtils.getCurrentScreen(BaseLauncherApplication.getStage().getScene()));
    }
}
