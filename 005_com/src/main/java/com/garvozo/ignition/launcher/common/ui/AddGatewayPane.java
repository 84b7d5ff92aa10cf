/*
 * Provides a tab for entering a gateway URL; it looks the address up in the background and
 * publishes the result into a selection property owned by the enclosing view. Typing restarts a
 * one-second delay, while focus changes check at once. Either way addressChanged parses the text,
 * starts a GatewayInfoRetrieverService and maps each status change onto the label, the secure
 * badge and the shared selection. bindSelected must run before any check or Enter press, since
 * both use that property. Enter accepts only once a gateway info is selected.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.service.GatewayInfoRetrieverService;
import com.garvozo.ignition.launcher.common.service.SimpleScheduledService;
import com.garvozo.ignition.launcher.common.ui.base.AddApplicationPane;
import com.garvozo.ignition.launcher.common.ui.components.LoadingGraphic;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.SslContextFactory;
import com.garvozo.ignition.launcher.common.utils.VirtualKeyboardUtils;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class AddGatewayPane extends AddApplicationPane {

    /**
     * A single spinner is reused as the label graphic each time a lookup reports VALIDATING.
     */
    private final LoadingGraphic loading = new LoadingGraphic(12);

    private final Label gatewayConnectionStatusLabel;
    private final TextField gatewayAddressField;
    /**
     * Supplied by bindSelected and null until then. It is set to null here whenever the current
     * address cannot be used.
     */
    private ObjectProperty<GatewayInfoBean> gatewayInfoBean;
    private Runnable onAccept;
    /**
     * This is reset to null at the start of every check, so even short or malformed text makes
     * every running lookup stale.
     */
    private GatewayInfoRetrieverService currentGatewayService;

    public AddGatewayPane() {
        Label gatewayLabel = new Label(BaseLauncher.bundleGet("Gateway.Url"));
        gatewayLabel.setAlignment(Pos.CENTER_LEFT);

        gatewayAddressField = new TextField();
        VirtualKeyboardUtils.setVkType(gatewayAddressField, VirtualKeyboardUtils.VkType.URL);
        gatewayAddressField.setPromptText("http[s]://host:port");
        gatewayAddressField.setMinWidth(400);
        gatewayAddressField.setOnKeyPressed(
            event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    // Accepts only when a lookup has put a bean in the selection, which includes
                    // the certificate-missing case below, and only if a callback was registered.
                    if (gatewayInfoBean.get() != null && onAccept != null) {
                        onAccept.run();
                    }
                }
            }
        );


        gatewayConnectionStatusLabel = new Label();
        gatewayConnectionStatusLabel.getStyleClass().add("text-grey");
        gatewayConnectionStatusLabel.setPadding(new Insets(0, 5, 0, 0));
        gatewayConnectionStatusLabel.setManaged(true);

        Label secure = new Label(BaseLauncher.bundleGet("Gateway.Secure"));
        secure.setGraphic(getSvg("ssl-icon-1", "ssl-icon-2"));
        secure.getStyleClass().add("text-grey");
        // The badge stays hidden until a lookup reports that SSL is required or the typed address
        // is secure.
        secure.setVisible(false);
        secure.setManaged(true);

        // This is a debounce: the task only returns true, and its one-second delay is what
        // matters. Each edit restarts it, so the check runs once typing pauses.
        SimpleScheduledService<Boolean> addressChanged =
            new SimpleScheduledService<>(() -> true);
        addressChanged.setOnSucceeded(
            event -> {
                addressChanged(gatewayAddressField.getText(), secure.visibleProperty());
                // Stopped right after the check, so one pause in typing gives one check; the next
                // edit restarts it.
                addressChanged.cancel();
            }
        );
        addressChanged.setDelay(Duration.seconds(1));

        gatewayAddressField.textProperty().addListener(
            (observable, oldValue, newValue) -> addressChanged.restart()
        );

        // A focus change in either direction runs the check immediately, skipping the delay.
        gatewayAddressField.focusedProperty().addListener(
            (observable, oldValue, newValue) ->
                addressChanged(gatewayAddressField.getText(), secure.visibleProperty())
        );

        VBox content = new VBox(8);
        content.getChildren().addAll(gatewayLabel, gatewayAddressField, gatewayConnectionStatusLabel, secure);
        content.setAlignment(Pos.CENTER_LEFT);
        content.prefHeightProperty().bind(this.heightProperty());

        HBox center = new HBox(content);
        center.setAlignment(Pos.CENTER);
        add(center);
    }

    /**
     * Clears the status and marks any running lookup stale. Text of five characters or fewer, such
     * as "http:", stops there and leaves the selection as it was. Longer text is parsed and a new
     * lookup is started.
     */
    private void addressChanged(String newText, BooleanProperty showSecure) {
        gatewayConnectionStatusLabel.setGraphic(null);
        gatewayConnectionStatusLabel.setText("");
        currentGatewayService = null;

        if (newText.length() > 5) {
            try {
                GatewayAddress gatewayAddress = GatewayAddress.parse(newText);
                // Each call starts a new service; listeners of earlier ones ignore their results,
                // so only the latest lookup updates the label and the selection.
                GatewayInfoRetrieverService gatewayUpService = new GatewayInfoRetrieverService();
                currentGatewayService = gatewayUpService;
                // The lookup gets a fresh bean holding the parsed, normalized address string
                // rather than the raw field text.
                gatewayUpService.setGatewayInfoBean(new GatewayInfoBean(gatewayAddress.toString()));
                gatewayUpService.start();

                gatewayUpService.getStatusProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        if (gatewayUpService != currentGatewayService) {
                            return;
                        }
                        // Recomputed on every status change: the badge shows if the gateway
                        // reported that SSL is required or the address already uses a secure
                        // scheme.
                        showSecure.set(gatewayUpService.getGatewayInfoBean().isRequiresSsl() || gatewayAddress.isSecure());

                        // Only VALID publishes the retrieved bean. Every other status clears the
                        // selection, except one certificate-missing case.
                        if (newValue.equals(GatewayInfoRetrieverService.Status.VALID)) {
                            gatewayConnectionStatusLabel.setText(newValue.toString());
                            gatewayConnectionStatusLabel.setGraphic(getSvg("check-icon"));
                            gatewayInfoBean.set(gatewayUpService.getGatewayInfoBean());
                        } else if (newValue.equals(GatewayInfoRetrieverService.Status.VALIDATING)) {
                            // While validating, the selection is cleared, so Enter does nothing
                            // until a final status arrives.
                            gatewayConnectionStatusLabel.setGraphic(loading);
                            gatewayConnectionStatusLabel.setText(newValue.toString());
                            gatewayInfoBean.set(null);
                        } else if (newValue.equals(GatewayInfoRetrieverService.Status.SSL_CERT_INVALID)) {
                            gatewayConnectionStatusLabel.setText(newValue.toString());
                            gatewayConnectionStatusLabel.setGraphic(getSvg("error-icon"));
                            gatewayInfoBean.set(null);
                        } else if (newValue.equals(GatewayInfoRetrieverService.Status.SSL_CERT_MISSING)) {
                            // A missing certificate caused by an invalid chain still publishes a
                            // bean. It is built fresh from the address and marked
                            // SSL_CERTIFICATE_MISSING, so readers of the selection see that state;
                            // any other cause clears the selection.
                            if (gatewayUpService.getCommException() instanceof SslContextFactory.InvalidCertificateChainException) {
                                gatewayConnectionStatusLabel.setGraphic(getSvg("error-icon"));
                                gatewayConnectionStatusLabel.setText(GatewayInfoRetrieverService.Status.SSL_CERT_MISSING.toString());

                                GatewayInfoBean bean = new GatewayInfoBean(gatewayAddress.toString());
                                bean.setContextStatus(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString());
                                gatewayInfoBean.set(bean);
                            } else {
                                gatewayConnectionStatusLabel.setGraphic(getSvg("error-icon"));
                                gatewayConnectionStatusLabel.setText(newValue.toString());
                                gatewayInfoBean.set(null);
                            }
                        } else {
                            gatewayConnectionStatusLabel.setGraphic(getSvg("error-icon"));
                            gatewayConnectionStatusLabel.setText(newValue.toString());
                            gatewayInfoBean.set(null);
                        }
                    }
                );
            } catch (GatewayAddress.GatewayAddressFormatException g) {
                // Unparsable text shows a fixed message and clears the selection. No lookup stays
                // current, because currentGatewayService remains null.
                gatewayConnectionStatusLabel.setGraphic(getSvg("error-icon"));
                gatewayConnectionStatusLabel.setText("Invalid Address Format");
                gatewayInfoBean.set(null);
            }
        }
    }

    @Override
    protected void bindSelected(ObjectProperty<GatewayInfoBean> selected) {
        // Keeps the caller's own property, so every set here is seen directly by its owner.
        gatewayInfoBean = selected;
    }

    @Override
    protected void onAccept(Runnable onAccept) {
        this.onAccept = onAccept;
    }

    @Override
    protected void onTabFocused() {
        // On entering the tab, the field is filled from the clipboard only if its text parses as a
        // gateway address; otherwise the field keeps its contents.
        String clipboard = Clipboard.getSystemClipboard().getString();
        try {
            if (clipboard != null) {
                // Clearing first forces a text change even when the clipboard matches the current
                // text, so the delayed check is always restarted.
                gatewayAddressField.setText("");
                gatewayAddressField.setText(GatewayAddress.parse(clipboard).toString());
            }
        } catch (GatewayAddress.GatewayAddressFormatException e) {
            // Do Nothing
        }
    }

    private Region getSvg(String... iconClasses) {
        // Returns an empty region; what it shows comes only from the given style classes.
        Region icon = new Region();
        icon.getStyleClass().addAll(iconClasses);
        return icon;
    }
}
