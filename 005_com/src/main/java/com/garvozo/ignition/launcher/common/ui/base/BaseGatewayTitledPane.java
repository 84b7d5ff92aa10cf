/*
 * Builds the collapsible header pane for one gateway: a bold name label, the address in
 * parentheses, and an SSL status icon and tooltip that follow the gateway's context status.
 * Subclasses supply the per-application UI contexts through uiContexts(). bind() then links those
 * contexts to a shared selection list, an edit-mode flag and a favorites-only flag. Selection
 * flows both ways: changes to the list update each context's selected flag, and toggling a context
 * adds it to or removes it from the list.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public abstract class BaseGatewayTitledPane<T extends BaseApplicationConfig> extends TitledPane {


    public BaseGatewayTitledPane(final GatewayInfoBean gatewayInfoBean) {
        super();

        // The property is set before the listener further down, which swaps the label text
        // whenever the name changes.
        this.gatewayNameProp = new SimpleStringProperty(gatewayInfoBean.getPlatformName());

        getStyleClass().add("gateway-titled-pane");
        // Binding managed to visible means a pane hidden by the favorites filter also gives up its
        // layout space, instead of leaving a gap.
        managedProperty().bind(visibleProperty());

        BorderPane bPane = new BorderPane();

        final Label gatewayNameLabel = new Label(gatewayInfoBean.getPlatformName().toUpperCase());
        gatewayNameLabel.getStyleClass().add("titled-pane-text-bold");
        gatewayNameProp.addListener(list -> gatewayNameLabel.setText(gatewayNameProp.getValue()));

        Label gatewayAddressLabel = new Label(String.format("(%s)", gatewayInfoBean.getGatewayAddress()));
        gatewayAddressLabel.getStyleClass().add("titled-pane-text");

        Tooltip gatewayTooltip = new Tooltip(gatewayInfoBean.getGatewayAddress());

        // Acts only when the address parses as secure or the gateway requires SSL; otherwise no
        // icon is set and the tooltip keeps the plain address. Each branch installs a fresh Region
        // whose style class selects the icon, and appends a localized state line to the tooltip.
        final Runnable update = () -> {
            if (GatewayAddress.parse(gatewayInfoBean.getGatewayAddress()).isSecure() || gatewayInfoBean.isRequiresSsl()) {
                if (gatewayInfoBean.getContextStatus().equals("Checking...")) {
                    Region region = new Region();
                    region.getStyleClass().add("ssl-unknown");
                    gatewayNameLabel.setGraphic(region);
                    gatewayNameLabel.setGraphicTextGap(6);
                    gatewayTooltip.setText(gatewayInfoBean.getGatewayAddress() + "\n" + BaseLauncher.bundleGet("SSL.State.Unknown"));
                } else if (gatewayInfoBean.getContextStatus().equals(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString())) {
                    Region region = new Region();
                    region.getStyleClass().add("ssl-cert-missing");
                    gatewayNameLabel.setGraphic(region);
                    gatewayNameLabel.setGraphicTextGap(6);
                    gatewayTooltip.setText(gatewayInfoBean.getGatewayAddress() + "\n" + BaseLauncher.bundleGet("SSL.State.Missing"));
                } else {
                    Region region = new Region();
                    region.getStyleClass().add("ssl-lock");
                    gatewayNameLabel.setGraphic(region);
                    gatewayNameLabel.setGraphicTextGap(6);
                    gatewayTooltip.setText(gatewayInfoBean.getGatewayAddress() + "\n" + BaseLauncher.bundleGet("SSL.State.Valid"));
                }
            }
        };
        //run once to initialize
        update.run();

        // listen for any changes
        gatewayInfoBean.contextStatusProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(update));
        Tooltip.install(gatewayNameLabel, gatewayTooltip);

        HBox nameAddress = new HBox(4);
        nameAddress.getChildren().addAll(gatewayNameLabel, gatewayAddressLabel);

        bPane.setLeft(nameAddress);

        setGraphic(bPane);

    }

    public abstract ObservableList<? extends ApplicationUiContext<T>> uiContexts();

    private final BooleanProperty editMode = new SimpleBooleanProperty(false);

    /**
     * Call once after the subclass's uiContexts() list is populated; contexts added later get no
     * favorite or selection listeners.
     */
    public void bind(BooleanProperty editModeProperty, BooleanProperty favorites, ObservableList<T> selectedList) {
        editMode.bind(editModeProperty);

        // Every change to the list recomputes each context's selected flag from whether the list
        // now holds its config, so the list is the source of truth.
        selectedList.addListener((ListChangeListener<Object>) c -> {
            while (c.next()) {
                uiContexts().forEach(context ->
                    context.selectedProperty().set(c.getList().contains(context.getApplicationConfig())));

            }
        });

        // Apply the current filter right away, then follow later changes to it.
        handleFavorites(favorites.get());
        favorites.addListener((observable, oldValue, newValue) -> handleFavorites(newValue));

        uiContexts().forEach(context -> {
            // Toggling a favorite on any context re-runs the filter, so an item un-favorited while
            // favorites-only is on disappears at once.
            context.addOnFavoriteToggle(favorite -> handleFavorites(favorites.get()));
        });

        // Outside edit mode, selecting a context clears the list first, so only one item stays
        // selected. Example: the list holds A and B is selected; clearing makes the list listener
        // set A unselected, A's listener removes A (already gone), then B is added. In edit mode
        // the list grows, and the contains check keeps out duplicates.
        uiContexts().forEach(context ->
            context.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    if (!editModeProperty.get()) {
                        selectedList.clear();
                    }
                    if (!selectedList.contains(context.getApplicationConfig())) {
                        selectedList.add(context.getApplicationConfig());
                    }
                } else {
                    selectedList.remove(context.getApplicationConfig());
                }
            }));
    }

    /**
     * With favorites-only on, the whole pane hides when none of its contexts is a favorite; with
     * it off, everything is shown.
     */
    private void handleFavorites(boolean showFavoritesOnly) {
        if (showFavoritesOnly) {
            uiContexts().forEach(context -> context.setVisible(context.getApplicationConfig().isFavorite()));
            setVisible(!uiContexts().filtered(it -> it.getApplicationConfig().isFavorite()).isEmpty());
        } else {
            uiContexts().forEach(context -> context.setVisible(true));
            setVisible(true);
        }
    }


    public BooleanProperty editModeProperty() {
        return editMode;
    }

    private final StringProperty gatewayNameProp;

}
