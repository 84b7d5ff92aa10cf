/*
 * Builds a yes/no confirmation dialog that uses the launcher's look: a transparent, undecorated
 * window with a header row holding the title and an icon, a wrapping message body, and styled YES
 * and NO buttons. Building it turns on ModalPane's root fade, and the dialog's onHidden handler
 * turns the fade off again. It also positions the window against the main stage before the caller
 * shows it and reads the chosen ButtonType.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class ConfirmAction extends Alert {

    public ConfirmAction(String title, String message) {
        super(Alert.AlertType.CONFIRMATION);

        final DialogPane dialogPane = getDialogPane();
        dialogPane.getStyleClass().add("alert");
        dialogPane.getStylesheets().addAll(BaseLauncherApplication.getStyles());
        // The scene fill and the stage style are both made transparent, so only the styled dialog
        // pane is painted and no window decoration surrounds it.
        dialogPane.getScene().setFill(Color.TRANSPARENT);
        initStyle(StageStyle.TRANSPARENT);

        setResizable(false);
        setTitle(title);
        setHeaderText(title);

        // *** Header *** //
        HBox header = new HBox();
        Region spacer = new Region();
        header.getStyleClass().add("alert-header");

        Label headerLabel = new Label(title);
        headerLabel.getStyleClass().add("text-bold-18");

        ImageView image = new ImageView(new Image(ConfirmAction.class.getResource("/images/unknown_32.png").toExternalForm()));

        header.getChildren().addAll(headerLabel, spacer, image);
        // The spacer takes all free width in the header, which pushes the icon to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        header.setAlignment(Pos.CENTER_LEFT);
        dialogPane.setHeader(header);

        // *** Content *** //
        Text messageLabel = new Text(message);
        messageLabel.getStyleClass().add("alert-message");
        TextFlow flow = new TextFlow(messageLabel);
        flow.setPadding(new Insets(20, 10, 20, 10));
        dialogPane.setContent(flow);

        // *** Buttons *** //
        getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        // lookupButton only finds buttons for types already in getButtonTypes, so this styling has
        // to come after the setAll call.
        dialogPane.lookupButton(ButtonType.YES).getStyleClass().add("blue-button");
        dialogPane.lookupButton(ButtonType.NO).getStyleClass().add("white-button");

        ModalPane.setRootFade(true);
        setOnHidden(e -> ModalPane.setRootFade(false));

        Window window = dialogPane.getScene().getWindow();
        Stage stage = BaseLauncherApplication.getStage();
        // Puts the window's top-left corner 200 px left of and 100 px above the stage centre. For
        // example, a stage at x=100 with width 800 gives 100 + 400 - 200 = 300. This runs in the
        // constructor, before the dialog is shown.
        window.setX(stage.getX() + (stage.getWidth() / 2) - 200);
        window.setY(stage.getY() + (stage.getHeight() / 2) - 100);
    }
}
