/*
 * Shows a loading modal with a spinner and two text lines bound to the caller's properties, so
 * later changes to the message and details update it live. It opens on the workstation stage and
 * is then sized and centred on the given screen.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.ui.ModalPane;

import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;

public class InitializeBrowserModal extends ModalPane {

    public InitializeBrowserModal(StringProperty message, StringProperty details, Screen primary) {
        super(0, 32, false);
        setDraggable();
        setPrefSize(425.0, 160.0);

        centerContent.getStyleClass().add("initialize-browser");

        Label graphic = new Label();
        // The gif is scaled to fit 72 by 72, keeping its ratio and using smooth filtering.
        graphic.setGraphic(new ImageView(new Image(
                InitializeBrowserModal.class.getResourceAsStream("/images/loading.gif"),
                72.0, 72.0,
                true, true)));
        // Only the spinner shows, because the label has no text.
        graphic.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        Label messageLabel = new Label();
        messageLabel.textProperty().bind(message);
        messageLabel.getStyleClass().addAll("text-white");

        Label detailsLabel = new Label();
        detailsLabel.textProperty().bind(details);
        detailsLabel.getStyleClass().add("text-grey");

        VBox textContent = new VBox(messageLabel, detailsLabel);
        textContent.setAlignment(Pos.CENTER_LEFT);

        HBox stuff = new HBox(24.0);
        stuff.getChildren().addAll(graphic, textContent);
        stuff.setAlignment(Pos.CENTER_LEFT);

        addCenterComponents(stuff);

        // Centring uses the given screen, not the stage window.
        show(WorkstationApplication.getStage(), false);
        sizeAndCenterOnScreen(primary);
    }
}
