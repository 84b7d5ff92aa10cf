/*
 * Builds a transparent, non-resizable yes/no confirmation dialog asking whether to add
 * applications from a gateway found by multicast, naming it by its platform name. It styles the
 * pane with the launcher's stylesheets and fades the main window's root. The fade is cleared when
 * the dialog is hidden. The dialog is placed relative to the center of the main stage, and callers
 * read the chosen ButtonType after showing it.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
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

/**
 * Sets up an alert to be displayed when a multicast gateway match is found
 */
public class GatewayMulticastMatchAlert extends Alert {
    public GatewayMulticastMatchAlert(GatewayInfoBean gatewayInfoBean) {
        super(AlertType.CONFIRMATION);

        DialogPane dialogPane = getDialogPane();
        dialogPane.getStyleClass().add("alert");
        dialogPane.getStylesheets().addAll(BaseLauncherApplication.getStyles());
        // A transparent scene fill combined with the transparent stage style means only the styled
        // dialog pane is drawn, with no window background.
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        initStyle(StageStyle.TRANSPARENT);

        setResizable(false);
        setTitle("Gateway Match Found");

        HBox header = new HBox();
        Region spacer = new Region();
        header.getStyleClass().add("alert-header");

        Label headerLabel = new Label("Gateway Match Found");
        headerLabel.getStyleClass().add("text-bold-18");

        ImageView image = new ImageView(
            new Image(GatewayMulticastMatchAlert.class.getResource("/images/unknown_32.png").toExternalForm())
        );

        header.getChildren().addAll(headerLabel, spacer, image);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        header.setAlignment(Pos.CENTER_LEFT);

        dialogPane.setHeader(header);

        Text messageLabel = new Text(
            String.format("Would you like to add applications from the gateway '%s'?", gatewayInfoBean.getPlatformName())
        );
        messageLabel.getStyleClass().add("alert-message");

        TextFlow flow = new TextFlow(messageLabel);
        flow.setPadding(new Insets(20, 10, 20, 10));

        dialogPane.setContent(flow);

        // YES and NO replace the confirmation alert's default buttons; lookupButton finds the
        // buttons only after they are installed here.
        getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        dialogPane.lookupButton(ButtonType.YES).getStyleClass().add("blue-button");
        dialogPane.lookupButton(ButtonType.NO).getStyleClass().add("white-button");

        // The fade is switched on in the constructor, not when the dialog shows; only the hidden
        // handler turns it off.
        ModalPane.setRootFade(true);
        setOnHidden(e -> ModalPane.setRootFade(false));

        // Place the dialog in the center of the app and make sure it doesn't leave the screen
        Window window = dialogPane.getScene().getWindow();
        Stage stage = BaseLauncherApplication.getStage();
        // The dialog's corner is offset from the stage center by fixed amounts. For example, a
        // stage at x=100 with width 1000 puts the dialog at x = 100 + 500 - 200 = 400.
        window.setX(stage.getX() + (stage.getWidth() / 2d) - 200);
        window.setY(stage.getY() + (stage.getHeight() / 2d) - 100);
        FxUtils.adjustForSmallDisplays(window);
    }
}
