/*
 * Shows a blocking first-launch modal that names a gateway address and returns whether the user
 * chose to continue with it. ask() builds the header, message and button bar, then shows the pane
 * over the main stage. The cancel button, the continue button and the exit event all write into
 * one AtomicBoolean, which ask reads after showAndWait returns. When the configuration is locked,
 * the address is plain text and the button uses the "Continue" key. Otherwise the address is a
 * hyperlink opened through the host services, and the button uses "FirstLaunch.Continue".
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Creates a modal window asking the user to confirm a gateway on first launch.
 */
public class FirstLaunchGatewayModal extends ModalPane {

    /**
     * Shown in the message, and also the target passed to showDocument when the hyperlink is
     * clicked.
     */
    private final String gatewayAddress;

    public FirstLaunchGatewayModal(String gatewayAddress) {
        super(true);
        this.gatewayAddress = gatewayAddress;

        setPrefWidth(480);
        setPrefHeight(250);
    }

    /**
     * Returns true only when the continue button closed the modal; cancel, the exit event, or any
     * other close leaves the result false.
     */
    public boolean ask() {

        // Acts as a mutable holder the button and exit lambdas can write to; it starts false, so
        // closing without pressing a button counts as a refusal.
        AtomicBoolean shouldTrust = new AtomicBoolean();

        addTopBar();
        addCenterContent();

        setBottom(getButtonBar(shouldTrust));
        setExitEvent(event -> shouldTrust.set(false));
        setDraggable();

        // Queued on the FX event queue rather than called directly, so the sizing runs on a later
        // turn once showAndWait has begun displaying the pane.
        Platform.runLater(this::sizeAndCenterOnWindow);
        showAndWait(BaseLauncherApplication.getStage());
        return shouldTrust.get();
    }

    private void addTopBar() {
        // The resource path is absolute, so resolving it through AboutModal's class finds the same
        // image as through this class.
        ImageView logo = new ImageView(new Image(
            AboutModal.class.getResource("/images/frameIcon.png").toExternalForm()
        ));
        Label headerLabel = new Label(BaseLauncher.LAUNCHER_NAME);
        headerLabel.getStyleClass().add("connect-title");

        HBox topPane = new HBox(4);
        topPane.setAlignment(Pos.CENTER_LEFT);
        topPane.getStyleClass().add("about-header-background");
        topPane.getChildren().addAll(logo, headerLabel);
        addTopComponents(topPane);
    }

    private void addCenterContent() {
        HBox content = new HBox(16);

        Region icon = new Region();
        icon.getStyleClass().addAll("info-icon", "scale-icon-32", "blue-icon");

        Label headText = new Label(BaseLauncher.bundleGet("FirstLaunch.Header"));
        headText.getStyleClass().add("connect-header");

        Text detailsTextOne = new Text(BaseLauncher.bundleGet("FirstLaunch.Message.1"));
        detailsTextOne.getStyleClass().add("connect-text");

        Text detailsTextTwo = new Text(BaseLauncher.bundleGet("FirstLaunch.Message.2"));
        detailsTextTwo.getStyleClass().add("connect-text");

        TextFlow detailsFlow;
        if (BaseLauncherApplication.isLockedConfiguration()) {
            Text gatewayText = new Text(" " + gatewayAddress + ", ");
            gatewayText.getStyleClass().add("connect-text");
            detailsFlow = new TextFlow(detailsTextOne, gatewayText, detailsTextTwo);
        } else {
            Hyperlink gatewayText = new Hyperlink(gatewayAddress);
            gatewayText.getStyleClass().add("connect-text");
            // HostServices.showDocument hands the address to the desktop's default browser.
            gatewayText.setOnAction(event -> BaseLauncherApplication.getHostService().showDocument(gatewayAddress));
            detailsFlow = new TextFlow(detailsTextOne, gatewayText, detailsTextTwo);
        }

        VBox textBox = new VBox(8);
        textBox.getChildren().addAll(headText, detailsFlow);

        content.getChildren().addAll(icon, textBox);
        content.setAlignment(Pos.TOP_LEFT);
        addCenterComponents(content);
    }

    /**
     * Each button closes the modal and records its choice in the holder that ask returns.
     */
    protected HBox getButtonBar(AtomicBoolean shouldContinue) {
        HBox buttonHbox = new HBox();
        buttonHbox.setAlignment(Pos.CENTER_RIGHT);
        buttonHbox.getStyleClass().addAll("button-bar", "connect-button-bar");

        Button cancelButton = new Button(BaseLauncher.bundleGet("Cancel.Close"));
        cancelButton.getStyleClass().addAll("white-button", "connect-launch-button");
        cancelButton.setOnAction(event -> {
            close();
            shouldContinue.set(false);
        });

        Button continueButton = new Button(BaseLauncher.bundleGet(
            BaseLauncherApplication.isLockedConfiguration() ? "Continue" : "FirstLaunch.Continue"));
        continueButton.getStyleClass().addAll("blue-button", "first-launch-trust-button");
        continueButton.setOnAction(event -> {
            close();
            shouldContinue.set(true);
        });

        // The padding region takes all spare width, which pushes both buttons to the right edge.
        Region padding = new Region();
        padding.setMinWidth(0);
        HBox.setHgrow(padding, Priority.ALWAYS);


        buttonHbox.getChildren().addAll(padding, cancelButton, continueButton);
        return buttonHbox;
    }
}
