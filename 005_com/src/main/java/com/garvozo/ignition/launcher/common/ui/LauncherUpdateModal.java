/*
 * Shows a blocking modal that tells the user a newer launcher is available or required, and
 * reports whether the gateway connection should go on. The constructor derives the download link
 * and the version to display from the gateway info. ask() then builds the top bar, center text,
 * version comparison and button bar, shows the dialog, and returns the flag that the button, exit
 * and auto-close handlers set. For a non-required update opened from a shortcut, a one-second
 * scheduled service counts autoCloseTimeout down, and the countdown text in the button bar is
 * bound to it.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.service.SimpleScheduledService;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

public class LauncherUpdateModal extends ModalPane {

    private final String linkAddress;
    private final String version;
    private final boolean isRequired;
    private final boolean fromShortcut;

    /**
     * Seconds left before a non-required shortcut prompt closes itself; the countdown text built
     * in getAutoCloseFlow is bound to it, so each decrement in ask() updates the label.
     */
    private final IntegerProperty autoCloseTimeout = new SimpleIntegerProperty(10);

    public LauncherUpdateModal(GatewayInfoBean gatewayInfoBean, boolean isRequired, boolean fromShortcut) {
        // Passing true gives the corner close button the white close icon.
        super(true);

        setMaxWidth(480);
        setMaxHeight(230);

        Version ver = Version.parse(gatewayInfoBean.getPlatformVersion());

        // Gateways older than 8.3.0 get the legacy download path appended to their address; all
        // others get the current path.
        linkAddress = gatewayInfoBean.getGatewayAddress() + (ver.isOlderThan(Version.V_8_3_0) ? BaseLauncher.LAUNCHER_LEGACY_DOWNLOAD_PATH:BaseLauncher.LAUNCHER_DOWNLOAD_PATH);
        // When the gateway's major version equals that of 8.3.0, the version string is parsed
        // again with the extra true flag and that result's basic string is shown; for any other
        // major version the first parse is reused.
        version = ver.getMajor() == Version.V_8_3_0.getMajor() ? Version.parse(gatewayInfoBean.getPlatformVersion(), true).getBasicString():ver.getBasicString();
        this.isRequired = isRequired;
        this.fromShortcut = fromShortcut;
    }

    public boolean ask() {
        // Starts false, so any way of closing that sets nothing, such as pressing Escape, makes
        // ask() return false.
        AtomicBoolean shouldContinue = new AtomicBoolean();

        Runnable openGatewayPage = () -> {
            LauncherApplication.getHostService().showDocument(linkAddress);
            //close the launcher so they can re-open it after updating
            shouldContinue.set(false);
            close();
        };

        Runnable cancelOrRemindLater = () -> {
            //we can continue with gateway connect if its not a required update
            shouldContinue.set(!isRequired);
            close();
        };

        setPrefWidth(520);

        addTopBar();
        addCenterContent(getHeader(isRequired), getMessage(isRequired));

        // Replaces the base class's bottom VBox with the button bar.
        setBottom(getButtonBar(openGatewayPage, cancelOrRemindLater));

        // The corner close button now hides the dialog and then forces false, so closing that way
        // never continues, even for optional updates.
        setExitEvent(event -> shouldContinue.set(false));

        if(fromShortcut && !isRequired){
            SimpleScheduledService<Void> autoCloseService = new SimpleScheduledService<>(() -> null);

            // Each success callback lowers the counter by one; starting from 10, the tenth
            // callback reaches 0, sets continue to true and stops the service before closing.
            autoCloseService.setOnSucceeded(value -> {
                autoCloseTimeout.set(autoCloseTimeout.get() - 1);
                if(autoCloseTimeout.get() <= 0){
                    shouldContinue.set(true);
                    autoCloseService.cancel();
                    close();
                }
            });
            autoCloseService.setPeriod(Duration.seconds(1));
            autoCloseService.start();
        }
        setDraggable();
        setRootFade(true);
        // Queued before showAndWait blocks, so it runs once the dialog is on screen and has a
        // scene to size against.
        Platform.runLater(this::sizeAndCenterOnWindow);
        showAndWait(BaseLauncherApplication.getStage());
        // Read only after the dialog has closed, by which point the handler that closed it has set
        // the final value.
        return shouldContinue.get();
    }

    private void addTopBar() {
        ImageView logo = new ImageView(new Image(AboutModal.class.getResource("/images/frameIcon.png").toExternalForm()));
        Label headerLabel = new Label(BaseLauncher.LAUNCHER_NAME);
        headerLabel.getStyleClass().add("connect-title");
        HBox topPane = new HBox(4);
        topPane.setAlignment(Pos.CENTER_LEFT);
        topPane.getStyleClass().add("about-header-background");
        topPane.getChildren().addAll(logo, headerLabel);
        addTopComponents(topPane);
    }
    private void addCenterContent(String header, String message) {
        HBox content = new HBox(16);
        Region icon = new Region();
        icon.getStyleClass().addAll("info-icon", "scale-icon-32", "blue-icon");

        Label headText = new Label(header);
        headText.getStyleClass().add("text-normal-16");

        Text detailsText = new Text(message);
        detailsText.getStyleClass().add("text-normal-16");
        TextFlow detailsFlow = new TextFlow(detailsText);

        VBox textBox = new VBox(4);
        textBox.getChildren().addAll(headText, detailsFlow);

        content.getChildren().addAll(icon, textBox);
        content.setAlignment(Pos.TOP_LEFT);
        //VersionBox
        VBox existingVersion = getVersionBox(BaseLauncher.bundleGet("Version.Update.Current"), BaseLauncher.VERSION.toUpperCase());

        VBox newVersion = getVersionBox(BaseLauncher.bundleGet("Version.Update.New"), version.toUpperCase());

        Region arrow = new Region();
        arrow.getStyleClass().addAll("right-arrow-icon");

        HBox available = new HBox(16);
        available.getChildren().addAll(existingVersion, arrow, newVersion);
        available.setAlignment(Pos.CENTER);
        available.setPadding(new Insets(8));
        HBox.setHgrow(arrow, Priority.ALWAYS);

        addCenterComponents(content, available);
    }

    protected HBox getButtonBar(Runnable openGatewayPage, Runnable cancelOrRemindLater) {
        HBox buttonHbox = new HBox();
        buttonHbox.getStyleClass().addAll("button-bar", "connect-button-bar");

        // A required update offers Cancel with a narrow maximum width; an optional one offers a
        // later option with a wider minimum width.
        Button cancelLater = new Button(BaseLauncher.bundleGet(isRequired ? "Cancel" : "Version.Update.Later"));
        cancelLater.getStyleClass().addAll("white-button", "connect-launch-button");
        cancelLater.setOnAction(event -> cancelOrRemindLater.run());

        if(isRequired){
            cancelLater.setMaxWidth(90);
        } else {
            cancelLater.setMinWidth(140);
        }


        Button update = new Button(BaseLauncher.bundleGet("Version.Update.Now"));
        update.getStyleClass().addAll("blue-button", "connect-launch-button");
        update.setOnAction(event -> openGatewayPage.run());
        // The tooltip shows the exact address that openGatewayPage will open.
        update.setTooltip(new Tooltip("open " + linkAddress));
        update.setMinWidth(120);
        // growing spacer that pushes the buttons to the right
        Region padding = new Region();
        padding.setMinWidth(0);
        HBox.setHgrow(padding, Priority.ALWAYS);
        // The auto-close flow sits at the far left even when it is empty, and the growing spacer
        // then pushes both buttons to the right edge.
        buttonHbox.getChildren().addAll(getAutoCloseFlow(), padding, cancelLater, update);
        return buttonHbox;
    }

    protected HBox getAutoCloseFlow(){
        HBox hBox = new HBox(0);

        // Uses the same condition as the countdown service in ask(), so the text only appears when
        // the timer actually runs.
        if(fromShortcut && !isRequired){
            Text autoClosePrefix = new Text(BaseLauncher.bundleGet("Modal.Auto.Close.1"));
            autoClosePrefix.getStyleClass().addAll("connect-sub-text", "text-normal-12");

            Text autoCloseTimer = new Text();
            autoCloseTimer.getStyleClass().addAll("connect-sub-text", "text-bold-12");
            // Renders, for example, "7 " so that the trailing text follows after a space.
            autoCloseTimer.textProperty().bind(autoCloseTimeout.asString().concat(" "));

            Text autoCloseTrailing = new Text(BaseLauncher.bundleGet("Modal.Auto.Close.2"));
            autoCloseTrailing.getStyleClass().addAll("connect-sub-text", "text-normal-12");

            hBox.getChildren().addAll(autoClosePrefix, autoCloseTimer, autoCloseTrailing);
        }
        hBox.setPadding(new Insets(0, 0, 8, 0));
        hBox.setAlignment(Pos.BOTTOM_LEFT);

        return hBox;
    }

    protected String getHeader(boolean isRequired){
        return BaseLauncher.bundleGet(isRequired ? "Version.Update.Required.Header":"Version.Update.Available.Header");
    }

    protected String getMessage(boolean isRequired){
        // The chosen message is a format pattern, filled in with the Mac launcher executable name.
        return String.format(BaseLauncher.bundleGet(isRequired ? "Version.Update.Required.Message":"Version.Update.Available.Message"), BaseLauncher.LAUNCHER_EXEC_MAC);
    }

    protected VBox getVersionBox(String title, String version) {
        VBox vBox = new VBox();
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().addAll("connect-sub-text", "text-normal-12");
        Label versionLabel = new Label(version);
        versionLabel.getStyleClass().addAll("connect-sub-text");

        vBox.getChildren().addAll(titleLabel, versionLabel);
        vBox.setFillWidth(true);
        vBox.setAlignment(Pos.CENTER);

        return vBox;
    }
}
