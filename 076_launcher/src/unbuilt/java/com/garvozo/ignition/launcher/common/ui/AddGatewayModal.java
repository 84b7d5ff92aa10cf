/*
 * Shows a modal where the user enters a gateway URL, checks that address against the live gateway,
 * and hands the resulting info bean to the consumer passed to the constructor. Typing restarts a
 * one-second delayed service, and any focus change runs the check at once; both paths end in
 * addressChanged. addressChanged starts a GatewayInfoRetrieverService and listens to its status,
 * which drives the icon, the label, the button state and the shared bean field. The button stays
 * disabled until a check reports VALID or a certificate-chain failure. Pressing it either passes
 * the bean straight to the consumer or first runs a certificate check.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.CertificateCheckService;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.GatewayInfoRetrieverService;
import com.garvozo.ignition.launcher.common.utils.SimpleScheduledService;
import com.garvozo.ignition.launcher.common.utils.SslContextFactory;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public class AddGatewayModal extends ModalPane {

    private final Image ok = new Image(AddGatewayModal.class.getResource("/images/check@2x.png").toExternalForm());
    private final Image loading = new Image(AddGatewayModal.class.getResource("/images/loading.png").toExternalForm());
    private final Image error = new Image(AddGatewayModal.class.getResource("/images/error@2x.png").toExternalForm());
    /**
     * Loaded at 12x12 with its ratio kept, no smoothing and no background loading; the other
     * images load at full size and are scaled by the status ImageView's 12 px fit height.
     */
    private final Image sslLock = new Image(AddGatewayModal.class.getResource("/images/secure@2x.png").toExternalForm(), 12.0, 12.0, true, false, false);


    private ImageView gatewayConnectionStatusIcon;
    private Label gatewayConnectionStatusLabel;
    private Button addGatewayOrNext;
    /**
     * Set only by the status listener in addressChanged, on VALID or on a certificate-chain
     * failure, and handed to addAction; the button stays disabled until one of those has set it.
     */
    private GatewayInfoBean bean;
    /**
     * Latest started check; each listener compares its own service with this field and drops
     * results from checks that have been superseded or cleared.
     */
    private GatewayInfoRetrieverService currentGatewayService;
    /**
     * Bound to the button text; addressChanged sets it to "Next" when a certificate import is
     * needed.
     */
    private StringProperty buttonText = new SimpleStringProperty("Add Gateway");
    /**
     * Chooses in handleAddGatewayOrNext between adding the bean directly and running the
     * certificate check first.
     */
    private boolean certificateImportRequired = false;

    private Consumer<GatewayInfoBean> addAction;

    public AddGatewayModal(Consumer<GatewayInfoBean> addAction) {
        this.addAction = addAction;

        setPrefWidth(400.0);
        setPrefHeight(195.0);

        Label title = new Label("Add Gateway");
        title.getStyleClass().add("subheader-text");
        title.setAlignment(Pos.CENTER_LEFT);
        addTopComponents(title);

        Label gatewayLabel = new Label("Gateway URL");
        gatewayLabel.setAlignment(Pos.CENTER_LEFT);

        gatewayConnectionStatusLabel = new Label();
        gatewayConnectionStatusLabel.getStyleClass().add("text-grey");
        gatewayConnectionStatusLabel.setPadding(new Insets(0, 5.0, 0, 0));

        gatewayConnectionStatusIcon = new ImageView();
        gatewayConnectionStatusIcon.setPreserveRatio(true);
        gatewayConnectionStatusIcon.setFitHeight(12.0);
        gatewayConnectionStatusIcon.getStyleClass().add("modal-status-icon");

        HBox statusContainer = new HBox();
        statusContainer.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(statusContainer, Priority.ALWAYS);
        statusContainer.getChildren().addAll(gatewayConnectionStatusLabel, gatewayConnectionStatusIcon);

        addGatewayOrNext = new Button();
        addGatewayOrNext.textProperty().bind(buttonText);
        addGatewayOrNext.getStyleClass().add("modal-button");
        addGatewayOrNext.setPrefWidth(getMaxWidth());
        addGatewayOrNext.setDefaultButton(true);
        // As the default button it fires on Enter, but only once a check has enabled it.
        addGatewayOrNext.setDisable(true);

        StackPane pane = new StackPane();

        TextField gatewayAddressField = new TextField();
        gatewayAddressField.setPrefWidth(getMaxWidth());
        gatewayAddressField.setPromptText("http[s]://host:port");

        // The lock sits over the right end of the text field in the StackPane and is toggled
        // through its visible property from addressChanged.
        ImageView sslLockImage = new ImageView(sslLock);
        sslLockImage.setVisible(false);
        sslLockImage.setTranslateX(-6.0);
        pane.setAlignment(Pos.BASELINE_RIGHT);
        pane.getChildren().addAll(gatewayAddressField, sslLockImage);


        // Debounce: the task returns TRUE immediately, so success fires one second after the
        // latest restart, and each keystroke restarts the wait.
        SimpleScheduledService<Boolean> addressChanged = new SimpleScheduledService<>(() -> Boolean.TRUE);
        addressChanged.setOnSucceeded(event -> {
            addressChanged(gatewayAddressField.getText(), sslLockImage.visibleProperty());
            // Cancelling after the check leaves the service idle until the next text change
            // restarts it.
            addressChanged.cancel();
        });
        addressChanged.setDelay(Duration.seconds(1));
        gatewayAddressField.textProperty().addListener(((observable, oldValue, newValue) -> {
            addressChanged.restart();
        }));


        // Runs on both gaining and losing focus, skipping the one-second delay.
        gatewayAddressField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            addressChanged(gatewayAddressField.getText(), sslLockImage.visibleProperty());
        });

        // getString returns null when the clipboard holds no text; text that parses is normalised
        // by the parse and toString round trip. Setting it triggers the delayed check like typed
        // input, while unparsable text leaves the field empty.
        String clipboard = Clipboard.getSystemClipboard().getString();

        try {
            if(clipboard != null) {
                gatewayAddressField.setText(GatewayAddress.parse(clipboard).toString());
            }
        } catch (GatewayAddress.GatewayAddressFormatException ignored) {
            //Swallow exception
        }

        addGatewayOrNext.setOnAction(event -> {
            handleAddGatewayOrNext();
        });

        HBox labelContainer = new HBox(gatewayLabel, statusContainer);
        addCenterComponents(labelContainer, pane, addGatewayOrNext);
        // Both run later on the FX thread, after the constructor has returned and the caller can
        // show the modal.
        Platform.runLater(() -> ModalPane.setRootFade(true));
        Platform.runLater(gatewayAddressField::requestFocus);
    }

    private void handleAddGatewayOrNext() {
        // Direct path: passes the bean from the last usable check and closes. Certificate path:
        // the modal closes only if the check returns non-null info, which is first merged into the
        // bean; a null result or a failure leaves the modal open.
        if(!certificateImportRequired) {
            addAction.accept(bean);
            close();
        } else {
            new CertificateCheckService(bean)
                    .onSuccess(newInfo -> {
                        if(newInfo != null) {
                            bean.updateFrom(newInfo);
                            addAction.accept(bean);
                            close();
                        }
                    }).onFailedWithModal(() -> { })
                .start();
        }
    }

    /**
     * Clears the status and starts a new gateway info check for the text. Texts of five characters
     * or fewer leave the status blank and disable the button. Each call starts its own service and
     * listener; listeners of earlier checks ignore their results, so only the latest updates the status.
     */
    private void addressChanged(String newText, BooleanProperty showSslLock) {
        // Nulling currentGatewayService makes listeners of any running check ignore their results,
        // including when the new text is too short to start a check.
        gatewayConnectionStatusIcon.setImage(null);
        gatewayConnectionStatusLabel.setText("");
        currentGatewayService = null;

        if(newText.length() > 5) {
            try {
                GatewayAddress gatewayAddress = GatewayAddress.parse(newText);
                GatewayInfoRetrieverService gatewayUpService = new GatewayInfoRetrieverService();
                currentGatewayService = gatewayUpService;
                // The service works on a fresh bean built from the normalised address, so the
                // shared bean field changes only in the listener below.
                gatewayUpService.setGatewayInfoBean(new GatewayInfoBean(gatewayAddress.toString()));
                gatewayUpService.start();

                gatewayUpService.getStatusProperty().addListener((observable, oldValue, newValue) -> {
                    if(gatewayUpService != currentGatewayService) {
                        return;
                    }
                    showSslLock.set(
                        gatewayUpService.getGatewayInfoBean().isRequiresSsl() || gatewayAddress.isSecure()
                    );

                    if(newValue.equals(GatewayInfoRetrieverService.Status.VALID)) {
                        bean = gatewayUpService.getGatewayInfoBean();
                        gatewayConnectionStatusIcon.setImage(ok);
                        gatewayConnectionStatusLabel.setText(newValue.toString());
                        addGatewayOrNext.setDisable(false);
                    } else if(newValue.equals(GatewayInfoRetrieverService.Status.VALIDATING)) {
                        gatewayConnectionStatusIcon.setImage(loading);
                        gatewayConnectionStatusLabel.setText(newValue.toString());
                        addGatewayOrNext.setDisable(true);
                    } else if(newValue.equals(GatewayInfoRetrieverService.Status.SSL_CERT_MISSING)) {
                        // A certificate-chain failure counts as reachable: the status shows VALID
                        // and the button becomes "Next". The bean is rebuilt with context status
                        // SSL_CERTIFICATE_MISSING, so the next press runs the certificate check.
                        // Any other cause of this status is shown as an error.
                        if(gatewayUpService.getCommException() instanceof SslContextFactory.InvalidCertificateChainException) {
                            gatewayConnectionStatusIcon.setImage(ok);
                            gatewayConnectionStatusLabel.setText(GatewayInfoRetrieverService.Status.VALID.toString());
                            addGatewayOrNext.setDisable(false);
                            buttonText.set("Next");
                            certificateImportRequired = true;
                            bean = new GatewayInfoBean(gatewayAddress.toString());
                            bean.setContextStatus(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString());
                        } else {
                            gatewayConnectionStatusIcon.setImage(error);
                            gatewayConnectionStatusLabel.setText(newValue.toString());
                            addGatewayOrNext.setDisable(true);
                        }
                    } else {
                        // Any other status shows the error icon with the status name and disables
                        // the button.
                        gatewayConnectionStatusIcon.setImage(error);
                        gatewayConnectionStatusLabel.setText(newValue.toString());
                        addGatewayOrNext.setDisable(true);
                    }
                });
            } catch (GatewayAddress.GatewayAddressFormatException g) {
                // Text longer than five characters that fails parsing still gets a visible error,
                // unlike short text, which only clears the status.
                gatewayConnectionStatusIcon.setImage(error);
                gatewayConnectionStatusLabel.setText("Invalid Address Format");
                addGatewayOrNext.setDisable(true);
            }

        } else {
            addGatewayOrNext.setDisable(true);
        }
    }
}
