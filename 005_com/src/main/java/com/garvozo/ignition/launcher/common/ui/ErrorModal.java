/*
 * Builds an error dialog with the launcher's transparent styling, a header with the title and
 * error icon, a message of limited size, and one OK button. The constructor also shows the dialog
 * and blocks in showAndWait until it is dismissed, so creating an instance is what displays it.
 * Depending on hideStage, it either hides the launcher root or fades it through ModalPane. When a
 * response comes back, it runs the optional callback and un-hides the root.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.FxUtils;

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

public class ErrorModal extends Alert {

    public ErrorModal(String title, String message) {
        // The short form has no callback and uses the fade mode.
        this(title, message, null, false);
    }

    public ErrorModal(String title, String message, Runnable onClosed, boolean hideStage) {
        // AlertType.NONE adds no built-in graphic or buttons, so the OK button type has to be set
        // explicitly below.
        super(Alert.AlertType.NONE);

        final DialogPane dialogPane = getDialogPane();
        dialogPane.getStylesheets().addAll(BaseLauncherApplication.getStyles());
        dialogPane.getStyleClass().add("alert");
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

        ImageView image = new ImageView(new Image(ConfirmAction.class.getResource("/images/error_32.png").toExternalForm()));

        header.getChildren().addAll(headerLabel, spacer, image);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        header.setAlignment(Pos.CENTER_LEFT);
        dialogPane.setHeader(header);

        // *** Content *** //
        Text messageLabel = new Text(message);
        messageLabel.getStyleClass().add("alert-message");
        TextFlow flow = new TextFlow(messageLabel);
        // The message area is 350 px wide and at most 200 px tall, so a long message wraps instead
        // of widening the dialog.
        flow.setPrefWidth(350);
        flow.setMaxHeight(200);
        flow.setPadding(new Insets(20, 10, 20, 10));
        dialogPane.setContent(flow);

        // *** Buttons *** //
        getButtonTypes().setAll(ButtonType.OK);
        dialogPane.lookupButton(ButtonType.OK).getStyleClass().add("blue-button");


        if (hideStage) {
            ModalPane.toogleRootHide(true);
        } else {
            ModalPane.setRootFade(true);
        }

        // The fade is cleared on every hide, in both modes.
        setOnHidden(e -> ModalPane.setRootFade(false));

        Window window = dialogPane.getScene().getWindow();
        // Placement is deferred until the window is shown. If the main stage is visible, the
        // dialog sits 200 px left of and 100 px above its centre. If not, for example in hide
        // mode, the dialog is centred on the screen.
        setOnShown(evt -> {
           Stage stage = BaseLauncherApplication.getStage();
            if (stage.isShowing()) {
                window.setX(stage.getX() + (stage.getWidth() / 2) - 200);
                window.setY(stage.getY() + (stage.getHeight() / 2) - 100);
                FxUtils.adjustForSmallDisplays(window);
            } else {
                window.centerOnScreen();
            }
        });

        // onClosed runs only when a button response exists, not when the dialog is closed without
        // one. The stage is un-hidden along that same path, with or without onClosed.
        showAndWait().ifPresent(response -> {
            if (onClosed != null) {
                onClosed.run();
            }

            if(hideStage) {
                ModalPane.toogleRootHide(false);
            }
        });
    }
}
