/*
 * Shows one application config as a single selectable row in a horizontal list: a checkbox for
 * edit mode, the name, a details label with a tooltip, an options region that subclasses supply,
 * and an optional action menu. The constructor builds the children in a fixed order and then calls
 * update(), which copies the config's name and description into the bound properties and swaps in
 * a fresh options region at its slot. A global filter string hides rows that do not match.
 * Selection, edit mode and the menu's favorite, manage and delete actions are shared through
 * properties and callbacks rather than read from the config.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.ApplicationUiContext;
import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public abstract class ApplicationBox<T extends BaseApplicationConfig> extends HBox implements ApplicationUiContext<T> {

    /**
     * While true, the select checkbox is shown, the action menu is disabled, a double-click does
     * not launch, and selecting adds no highlight class.
     */
    private final BooleanProperty editMode = new SimpleBooleanProperty(false);
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    private final T config;

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty gatewayAddress = new SimpleStringProperty();
    private final StringProperty details = new SimpleStringProperty();

    /**
     * Filled by addOnFavoriteToggle; the menu's favorite action calls each one with the config's
     * favorite flag as it is at that moment.
     */
    private final List<Consumer<Boolean>> onFavoriteToggleList = new ArrayList<>();

    /**
     * Kept as a field because update() sets the SSL state graphic on it after construction.
     */
    private final Label detailLabel;

    /**
     * Stays null when editing is not allowed, so addMenuItem and update() check for null before
     * using it.
     */
    private AppActionMenu<T> menu;
    /**
     * Must be set through setConfigManageAction before the menu's manage action is chosen, since
     * that callback runs it without a null check.
     */
    private Runnable manageAction;

    public ApplicationBox(T app, boolean allowEditing, Consumer<ApplicationBox<T>> deleteCallback) {
        // Passes 4 as the spacing between the row's children.
        super(4);

        this.config = app;

        getStyleClass().add("app-list-card");
        // Reacts only to changes of the shared filter text, so a row built while a filter is
        // already set stays visible until the filter changes again.
        LauncherApplication.filterStringProperty().addListener((observable, oldValue, newValue) -> {
            GatewayInfoBean bean = app.getGatewayInfo();
                // A null or empty filter shows every row; the name and platform name are matched
                // without case, but the gateway address is matched exactly, so a filter of "ABC"
                // matches a name "abc panel" yet only an address that contains "ABC" itself.
                setVisible(
                        newValue == null || newValue.isEmpty() ||
                                app.getName().toLowerCase().contains(newValue.toLowerCase()) ||
                                bean.getGatewayAddress().contains(newValue) ||
                                bean.getPlatformName().toLowerCase().contains(newValue.toLowerCase())
                );
        });


        // The highlight class is added only outside edit mode; a later change of edit mode does
        // not re-run this check.
        selected.addListener((observable, oldValue, newValue) -> {
            if (newValue && !editModeProperty().get()) {
                getStyleClass().add("app-list-card-selected");
            } else {
                getStyleClass().remove("app-list-card-selected");
            }
        });

        // Binding managed to visible makes hidden rows give up their layout space instead of
        // leaving gaps.
        managedProperty().bind(visibleProperty());

        setPrefHeight(40.0);
        setAlignment(Pos.CENTER_LEFT);

        // select checkbox, only visible in edit mode
        CheckBox select = new CheckBox();
        // The bidirectional binding keeps the checkbox and the row's selected state in step
        // whichever one changes.
        select.selectedProperty().bindBidirectional(selected);
        select.managedProperty().bind(select.visibleProperty());
        select.visibleProperty().bind(editMode);

        // The first press of a double-click has a click count of 1 and toggles selection; the
        // second has a count of 2, forces selection on and launches. In edit mode every press only
        // toggles.
        setOnMousePressed(event -> {
            if (event.getClickCount() > 1 && !editMode.get()) {
                selected.set(true);
                handleLaunch();
            } else {
                selected.set(!selected.get());
            }
        });

        // This local label shadows the name field; getNameProperty still returns the field's
        // property.
        Label name = new Label();
        name.setMinWidth(Region.USE_PREF_SIZE);
        name.setPrefWidth(200.0);
        name.textProperty().bind(getNameProperty());
        name.getStyleClass().add("app-list-name");

        detailLabel = new Label();
        detailLabel.textProperty().bind(getDetailsProperty());
        detailLabel.getStyleClass().add("app-list-details");

        Tooltip detailTooltip = new Tooltip();
        detailTooltip.textProperty().bind(getDetailsProperty());
        detailTooltip.setWrapText(true);
        detailTooltip.setMaxWidth(400.0);

        // The tooltip is removed when the details become exactly the empty string and installed
        // again for any other value.
        getDetailsProperty().addListener((observable, oldValue, newValue) -> {
            if ("".equals(newValue)) {
                Tooltip.uninstall(detailLabel, detailTooltip);
            } else {
                Tooltip.install(detailLabel, detailTooltip);
            }
        });

        // Installed once up front because the listener above runs only on later changes.
        Tooltip.install(detailLabel, detailTooltip);

        // The options region ends up at child index 5, the slot update() replaces.
        Region options = getOptionsRegion();
        options.setMinWidth(Region.USE_PREF_SIZE);

        Region left = new Region();
        Region right = new Region();
        left.setMinWidth(16);
        right.setMinWidth(16);

        if (allowEditing) {
            // Menu callbacks in order: send to desktop, notify favorite listeners, run the manage
            // action and then refresh, and pass this row to the delete callback.
            menu = new AppActionMenu<>(app, this::sendToDesktop, () -> {
                onFavoriteToggleList.forEach(toggle -> toggle.accept(app.isFavorite()));
            }, () -> {
                manageAction.run();
                update();
            }, () -> deleteCallback.accept(this));
            menu.disableProperty().bind(editMode);
            menu.setMinWidth(Region.USE_PREF_SIZE);

            // Child indexes are select 0, name 1, left 2, detailLabel 3, right 4, options 5, menu
            // 6.
            getChildren().addAll(select, name, left, detailLabel, right, options, menu);
        } else {
            // The end spacer stands in for the menu so the child count and the options index stay
            // the same.
            Region end = new Region();
            end.setMinWidth(16);

            getChildren().addAll(select, name, left, detailLabel, right, options, end);
        }

        // Only the right spacer grows, which pushes the options region and menu to the far end of
        // the row.
        HBox.setHgrow(right, Priority.ALWAYS);

        // Runs after all children are added, because update() writes into the child list at the
        // options index.
        update();
    }

    @Override
    public void update() {
        name.set(getApplicationConfig().getName());
        // Only an exactly empty description is replaced by the bundle's "missing" text; any other
        // value is shown as it is.
        String descr = "".equals(getApplicationConfig().getDescription())
                ? BaseLauncher.bundleGet("Application.Config.Description.Missing")
                : getApplicationConfig().getDescription();
        details.set(useGatewayAddress() ? getApplicationConfig().getGatewayAddress() : descr);

        // Runs only in subclasses that override useGatewayAddress, since it returns false here.
        if (useGatewayAddress()) {
            GatewayInfoBean gatewayInfoBean = getApplicationConfig().getGatewayInfo();
            Tooltip gatewayTooltip = new Tooltip(gatewayInfoBean.getGatewayAddress());
            Runnable sslLockUpdate = () -> {
                // Leaves the graphic untouched when the address is not secure and the gateway does
                // not require SSL. Otherwise a status of "Checking..." picks the unknown icon, the
                // missing-certificate state picks the missing icon, and any other status picks the
                // lock.
                if (GatewayAddress.parse(gatewayInfoBean.getGatewayAddress()).isSecure() || gatewayInfoBean.isRequiresSsl()) {
                    if (gatewayInfoBean.getContextStatus().equals("Checking...")) {
                        Region region = new Region();
                        region.getStyleClass().add("ssl-unknown");
                        detailLabel.setGraphic(region);
                        detailLabel.setGraphicTextGap(6.0);
                        gatewayTooltip.setText(BaseLauncher.bundleGet("SSL.State.Unknown"));
                    } else if (gatewayInfoBean.getContextStatus().equals(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString())) {
                        Region region = new Region();
                        region.getStyleClass().add("ssl-cert-missing");
                        detailLabel.setGraphic(region);
                        detailLabel.setGraphicTextGap(6.0);
                        gatewayTooltip.setText(BaseLauncher.bundleGet("SSL.State.Missing"));
                    } else {
                        Region region = new Region();
                        region.getStyleClass().add("ssl-lock");
                        detailLabel.setGraphic(region);
                        detailLabel.setGraphicTextGap(6.0);
                        gatewayTooltip.setText(BaseLauncher.bundleGet("SSL.State.Valid"));
                    }
                }
            };
            sslLockUpdate.run();
            // Wrapped in Platform.runLater so the graphic is changed on the JavaFX application
            // thread whichever thread changes the status.
            gatewayInfoBean.contextStatusProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(
                    sslLockUpdate));
        }

        if (menu != null) {
            menu.updateFavoriteText();
        }

        // Defaults to 5, the options slot set up by the constructor, and is moved to the first
        // child that is an OptionalDecorator if one exists.
        AtomicInteger position = new AtomicInteger(5);
        for (Node node : getChildren()) {
            if (node instanceof OptionalDecorator) {
                position.set(getChildren().indexOf(node));
                break;
            }
        }

        // Replaces the node at that index with a freshly built options region.
        getChildren().set(position.get(), getOptionsRegion());
    }

    /**
     * Does nothing when there is no menu; otherwise the index follows List.add, so a value past
     * the item count throws IndexOutOfBoundsException.
     */
    protected void addMenuItem(int index, MenuItem item) {
        if (menu != null) {
            menu.getItems().add(index, item);
        }
    }

    @Override
    public T getApplicationConfig() {
        return config;
    }

    @Override
    public void setConfigManageAction(Runnable manageAction) {
        this.manageAction = manageAction;
    }

    @Override
    public BooleanProperty selectedProperty() {
        return selected;
    }

    @Override
    public BooleanProperty editModeProperty() {
        return editMode;
    }

    @Override
    public StringProperty getNameProperty() {
        return name;
    }

    @Override
    public StringProperty getGatewayAddressProperty() {
        return gatewayAddress;
    }

    @Override
    public StringProperty getDetailsProperty() {
        return details;
    }

    @Override
    public boolean useGatewayAddress() {
        // Defaults to showing the description; subclasses return true to show the gateway address
        // and SSL state instead.
        return false;
    }

    @Override
    public void addOnFavoriteToggle(Consumer<Boolean> onFavoriteToggle) {
        onFavoriteToggleList.add(onFavoriteToggle);
    }

}
