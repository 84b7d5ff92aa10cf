/*
 * Builds the gateway chooser: a table of gateways found on the local network, an optional table of
 * recently used gateways, and a footer with Cancel and Select. Every exit goes through the single
 * returnMethod callback, which receives the chosen gateway bean, or null, together with the
 * launcher config. Select does not pass the selection on directly; it first runs a certificate
 * check and calls back with that check's outcome. When recents are shown, selecting a row in one
 * table clears the other, so Select acts on one selection.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.utils.CertificateCheckService;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class GatewayListPane<T extends ApplicationLaunchConfigBean> extends BasePane {

    /**
     * Assigned only when recents are shown; it is the application-wide recent map, so entries put
     * here are shared beyond this pane.
     */
    private ObservableMap<String, GatewayInfoBean> recentGatewayMap;
    private LauncherConfigBean<T> launcherConfigBean;
    /**
     * Receives the chosen gateway, or null when the user cancels or the certificate check fails,
     * along with the launcher config.
     */
    private BiConsumer<GatewayInfoBean, LauncherConfigBean<T>> returnMethod;

    public GatewayListPane(LauncherConfigBean<T> launcherConfig,
                           BiConsumer<GatewayInfoBean, LauncherConfigBean<T>> returnMethod,
                           boolean showRecents) {
        launcherConfigBean = launcherConfig;
        this.returnMethod = returnMethod;

        ObservableMap<String, GatewayInfoBean> multiCastGatewayMap = LauncherApplication.getMultiCastGatewayMap();

        ResourceBundle bundle = ResourceBundle.getBundle("launchercommon");
        Button select = new Button(bundle.getString("Select.Gateway.Button"));
        // Stays disabled until a row is selected whose status allows a connection.
        select.setDisable(true);

        // Create the MULTICAST gateway list table
        String multicastHeader = "ON YOUR NETWORK";

        VBox content = new VBox();

        // The table's own callback hands a bean straight to returnMethod, without the certificate
        // check that Select runs.
        GatewayListTable multiCastTable = new GatewayListTable(multiCastGatewayMap, multicastHeader,
            bean -> returnMethod.accept(bean, launcherConfig));
        multiCastTable.prefWidthProperty().bind(widthProperty().subtract(1));
        multiCastTable.setMinHeight(250);

        // Select is enabled only for RUNNING or SSL_CERTIFICATE_MISSING, compared ignoring case,
        // so a row still showing "Checking..." disables it. A null value, when the selection is
        // cleared, leaves the button as it was.
        multiCastTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                select.setDisable(!(newValue.getContextStatus().equalsIgnoreCase(GatewayCommUtil.ContextState.RUNNING.toString())
                    || newValue.getContextStatus().equalsIgnoreCase(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString())));
            }
        });

        Label multicastLabel = new Label("Scanning local network for available gateways...");
        multicastLabel.getStyleClass().add("text-italic-grey");
        multicastLabel.setPadding(new Insets(0,0,0,10));

        content.getChildren().addAll(
            multiCastTable,
            multicastLabel);

        // A success with a null result makes no callback, while a failure reports null through
        // returnMethod. Each call creates and starts a new service for the given bean.
        @SuppressWarnings("unchecked")
        Consumer<GatewayInfoBean> certificateCheck = gatewayInfoBean -> new CertificateCheckService(gatewayInfoBean)
            .onSuccess(result -> {
                if(result != null) {
                    returnMethod.accept(result, launcherConfig);
                }
            })
            .onFailedWithModal(() ->{
                returnMethod.accept(null, launcherConfig);
            })
            .start();

        // Create the RECENT gateway list table
        if(showRecents) {
            String recentHeader = "PREVIOUSLY USED GATEWAYS";

            recentGatewayMap = LauncherApplication.getRecentGatewayMap();
            if(launcherConfig != null) {
                // Adds one entry per distinct gateway address from the saved application configs,
                // keeping the first config seen for each address. For example, three applications
                // on two gateways add two entries. The map is keyed by address, so an existing
                // entry with the same address is replaced.
                launcherConfig.getApplicationConfigBeans().stream()
                    .filter(distinctByKey(ApplicationLaunchConfigBean::getGatewayAddress))
                    .map(ApplicationLaunchConfigBean::getGatewayInfo)
                    .collect(Collectors.toList())
                    .forEach(gateway -> recentGatewayMap.put(gateway.getGatewayAddress(), gateway));
            }

            GatewayListTable recentTable = new GatewayListTable(recentGatewayMap, recentHeader,
                bean -> returnMethod.accept(bean, launcherConfig));

            // Selecting a network row clears the recent table, so only one table holds a
            // selection.
            multiCastTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                if(newValue != null) {
                    recentTable.getSelectionModel().clearSelection();
                }
            });

            // Mirrors the network table's rule for enabling Select, then clears the network
            // table's selection.
            recentTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                if(newValue != null) {
                    select.setDisable(!(newValue.getContextStatus().equalsIgnoreCase(GatewayCommUtil.ContextState.RUNNING.toString())
                        || newValue.getContextStatus().equalsIgnoreCase(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString())));
                    multiCastTable.getSelectionModel().clearSelection();
                }
            });

            content.getChildren().add(recentTable);

            // The network table's selection takes priority, and the recent table's selection is
            // used only when the network table has none.
            select.setOnAction(evt -> {
                // if multicast table has selected value, use it
                GatewayInfoBean selectedBean = multiCastTable.getSelected();
                // otherwise use the value selected in the recent table
                if(selectedBean == null && showRecents) {
                    certificateCheck.accept(recentTable.getSelected());
                } else {
                    certificateCheck.accept(selectedBean);
                }
            });

            // Each table gets half the content height minus 16, so a 600-pixel content area gives
            // each table 284 pixels.
            multiCastTable.prefHeightProperty().bind(content.heightProperty().divide(2).subtract(16));
            recentTable.prefHeightProperty().bind(content.heightProperty().divide(2).subtract(16));

        } else {
            select.setOnAction(evt -> certificateCheck.accept(multiCastTable.getSelected()));
            // With no recent table, the single table takes the full height minus 16.
            multiCastTable.prefHeightProperty().bind(content.heightProperty().subtract(16));
        }

        content.prefHeightProperty().bind(heightProperty());
        content.prefWidthProperty().bind(widthProperty());
        add(content);

        HBox footer = new HBox(10);
        footer.setAlignment(Pos.CENTER);
        footer.setPrefHeight(50);
        footer.prefWidthProperty().bind(widthProperty());
        footer.getStyleClass().add("launch-footer");

        Button cancel = new Button(bundle.getString("Cancel"));
        cancel.getStyleClass().add("white-button");
        // Cancel reports null straight away, without any certificate check.
        cancel.setOnAction(evt -> returnMethod.accept(null, launcherConfig));

        select.getStyleClass().add("blue-button");

        Text selectGatewayText = new Text(bundle.getString("Select.Gateway"));

        Region leftSpacer = new Region();
        Region rightSpacer = new Region();

        // The two spacers grow equally, which keeps the prompt text centred between Cancel and
        // Select.
        footer.getChildren().addAll(
            cancel, leftSpacer, selectGatewayText, rightSpacer, select
        );

        HBox.setHgrow(leftSpacer, Priority.ALWAYS);
        HBox.setHgrow(rightSpacer, Priority.ALWAYS);

        setFooter(footer);
    }

    /**
     * Returns a stateful predicate that passes an element only the first time its key appears,
     * because Set.add returns false for a key already present. The set lives as long as the
     * predicate, so each stream needs a new predicate. The concurrent set keeps the check
     * consistent on a parallel stream.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    @Override
    public NavBar getNavBar() {
        Button addGatewayButton = new Button("Manually Add Gateway");
        addGatewayButton.setOnAction(e -> {
            AddGatewayModal modal = new AddGatewayModal(add -> {
                returnMethod.accept(add, launcherConfigBean);
            });
            modal.showAndWait();
        });

        return new NavBar("Select a Gateway", new FilterTextField("Filter Gateways"), addGatewayButton, false);
    }

}
