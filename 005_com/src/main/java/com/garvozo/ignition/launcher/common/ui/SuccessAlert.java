/*
 * Shows a blocking success message styled like the launcher's other dialogs: a transparent,
 * non-resizable alert whose header holds the title and a success icon, and whose content is a
 * wrapped message with a single OK button. The constructor itself fades the main window, positions
 * the alert over it and blocks in showAndWait, so constructing one is the whole call. The fade is
 * removed when the alert hides.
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

public class SuccessAlert extends Alert {

    public SuccessAlert(String title, String message) {
        // NONE supplies no default buttons or graphic, so the OK button and header set below are
        // the only ones.
        super(Alert.AlertType.NONE);

        DialogPane dialogPane = getDialogPane();
        dialogPane.getStyleClass().add("alert");
        dialogPane.getStylesheets().addAll(BaseLauncherApplication.getStyles());
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        initStyle(StageStyle.TRANSPARENT);

        setResizable(false);
        setTitle(title);
        setHeaderText(title);

        HBox header = new HBox();
        Region spacer = new Region();
        header.getStyleClass().add("alert-header");
        Label headerLabel = new Label(title);
        headerLabel.getStyleClass().add("text-bold-18");
        ImageView image = new ImageView(new Image(ConfirmAction.class.getResource("/images/success_32.png").toExternalForm()));
        header.getChildren().addAll(headerLabel, spacer, image);
        // The growing spacer pushes the icon to the right edge of the header.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        header.setAlignment(Pos.CENTER_LEFT);

        dialogPane.setHeader(header);

        Text messageLabel = new Text(message);
        messageLabel.getStyleClass().add("alert-message");
        TextFlow flow = new TextFlow(messageLabel);
        flow.setPadding(new Insets(20, 10, 20, 10));

        dialogPane.setContent(flow);
        getButtonTypes().setAll(ButtonType.OK);
        dialogPane.lookupButton(ButtonType.OK).getStyleClass().add("blue-button");

        ModalPane.setRootFade(true);
        setOnHidden(e -> ModalPane.setRootFade(false));

        Window window = dialogPane.getScene().getWindow();
        Stage stage = BaseLauncherApplication.getStage();
        // Fixed offsets of 200 and 100 center a window of about 400 by 200 on the main stage,
        // whatever the alert's actual size.
        window.setX(stage.getX() + (stage.getWidth() / 2) - 200);
        window.setY(stage.getY() + (stage.getHeight() / 2) - 100);
        FxUtils.adjustForSmallDisplays(window);

        showAndWait();
    }
}
