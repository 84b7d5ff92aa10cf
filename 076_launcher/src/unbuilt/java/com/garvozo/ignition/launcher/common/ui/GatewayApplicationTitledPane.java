/*
 * Builds a collapsible pane for one gateway, with the gateway's name and address in its header and
 * a wrapping row of application cards in its body. A local update routine picks an SSL icon and
 * tooltip text for the address label from the gateway's context status. It runs once during
 * construction and runs again on the FX thread each time that status changes. Cards enter and
 * leave through the two public methods, which only change the flow pane's children.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableNumberValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class GatewayApplicationTitledPane<T extends ApplicationLaunchConfigBean> extends TitledPane {

    private final ResourceBundle bundle = ResourceBundle.getBundle("launchercommon");

    private SimpleStringProperty gatewayNameProp;
    private FlowPane flowPane;

    public GatewayApplicationTitledPane(GatewayInfoBean gatewayInfoBean, ObservableNumberValue width) {
        super();
        gatewayNameProp = new SimpleStringProperty(gatewayInfoBean.getPlatformName());
        getStyleClass().add("gateway-titled-pane");

        // Cards sit 10 pixels apart horizontally and vertically, and wrap onto new rows when the
        // width runs out.
        flowPane = new FlowPane(10, 10);
        BorderPane bPane = new BorderPane();
        Label gatewayNameLabel = new Label(gatewayInfoBean.getPlatformName().toUpperCase());
        gatewayNameLabel.getStyleClass().add("titled-pane-text-bold");
        gatewayNameProp.addListener(list -> gatewayNameLabel.setText(gatewayNameProp.getValue()));
        Label gatewayAddressLabel = new Label(gatewayInfoBean.getGatewayAddress());
        gatewayAddressLabel.getStyleClass().add("titled-pane-text");

        VBox gatewayInfo = new VBox(gatewayNameLabel, gatewayAddressLabel);
        Tooltip gatewayTooltip = new Tooltip(gatewayInfoBean.getGatewayAddress());
        // The routine does nothing unless the address parses as secure or the gateway requires
        // SSL. It then picks one of three states: "Checking..." gives the unknown icon,
        // SSL_CERTIFICATE_MISSING gives the missing icon, and any other status gives the lock.
        // Each run installs a fresh Region, which replaces the previous graphic.
        Runnable update = () -> {
            if(GatewayAddress.parse(gatewayInfoBean.getGatewayAddress()).isSecure()
                || gatewayInfoBean.isRequiresSsl()) {
                if(gatewayInfoBean.getContextStatus().equals("Checking...")) {
                    Region region = new Region();
                    region.getStyleClass().add("ssl-unknown");
                    gatewayAddressLabel.setGraphic(region);
                    gatewayAddressLabel.setGraphicTextGap(6);
                    gatewayTooltip.setText(bundle.getString("SSL.State.Unknown"));
                } else if(gatewayInfoBean.getContextStatus().equals(
                    GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString())) {
                    Region region = new Region();
                    region.getStyleClass().add("ssl-cert-missing");
                    gatewayAddressLabel.setGraphic(region);
                    gatewayAddressLabel.setGraphicTextGap(6);
                    gatewayTooltip.setText(bundle.getString("SSL.State.Missing"));
                } else {
                    Region region = new Region();
                    region.getStyleClass().add("ssl-lock");
                    gatewayAddressLabel.setGraphic(region);
                    gatewayAddressLabel.setGraphicTextGap(6);
                    gatewayTooltip.setText(bundle.getString("SSL.State.Valid"));
                }
            }
        };
        // Runs once so the icon matches the status the bean already holds, before any change event
        // fires.
        update.run();
        // The routine changes scene nodes, so it is queued onto the FX application thread instead
        // of being run inside the listener.
        gatewayInfoBean.contextStatusProperty().addListener(
            (observable, oldValue, newValue) -> Platform.runLater(update));

        gatewayInfo.setFillWidth(true);
        gatewayInfo.setAlignment(Pos.BASELINE_LEFT);
        gatewayInfo.setPadding(new Insets(0, 0, 0, 3));
        Tooltip.install(gatewayInfo, gatewayTooltip);

        bPane.setLeft(gatewayInfo);
        // The header tracks the supplied width minus 60, so a width of 800 gives a 740-pixel
        // header.
        bPane.prefWidthProperty().bind(Bindings.subtract(width, 60));

        setGraphic(bPane);
        setContent(flowPane);

        prefWidthProperty().bind(widthProperty().subtract(60));
    }

    /**
     * Appends the card at the end of the flow, so the order of calls sets the display order.
     */
    public void addApplicationCard(final ApplicationCard<T> card) {
        flowPane.getChildren().add(card);
    }

    /**
     * Removing a card that is not in the pane leaves the pane unchanged.
     */
    public void removeApplicationCard(final ApplicationCard<T> card) {
        flowPane.getChildren().remove(card);
    }
}
