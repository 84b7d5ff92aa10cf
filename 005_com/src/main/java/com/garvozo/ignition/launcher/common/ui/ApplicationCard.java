/*
 * Shows one application config as a card in a grid: a top row with an edit-mode checkbox and the
 * name, a details or gateway address line with a tooltip, an options region at the bottom, and an
 * action menu on the right when both editing and launching are allowed. The constructor reads the
 * config once to fill the name and details properties and the labels. update() later copies the
 * config's current values back into those properties and rebuilds the bottom options region. A
 * shared filter string hides cards that do not match, and callbacks passed in or registered later
 * handle delete, manage and favorite changes.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.ApplicationUiContext;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public abstract class ApplicationCard<T extends BaseApplicationConfig> extends BorderPane
        implements ApplicationUiContext<T> {

    /**
     * While true, the checkbox is shown, the menu is disabled and a double-click selects without
     * launching.
     */
    private final BooleanProperty editMode = new SimpleBooleanProperty(false);
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    private final T config;

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty gatewayAddress = new SimpleStringProperty();
    private final StringProperty details = new SimpleStringProperty();

    /**
     * Each consumer is called with the config's current favorite flag when the menu's favorite
     * action runs.
     */
    private final List<Consumer<Boolean>> onFavoriteToggleList = new ArrayList<>();

    /**
     * Stays null unless both editing and launching are allowed; addMenuItem and update() check for
     * that.
     */
    private AppActionMenu<T> menu;
    /**
     * The menu's manage callback runs this without a null check, so it must be set through
     * setConfigManageAction before that action is chosen.
     */
    private Runnable manageAction;


    public ApplicationCard(T appInfo, boolean allowLaunching, boolean allowEditing, Consumer<ApplicationCard<T>> deleteCallback) {
        this.config = appInfo;

        // Hidden cards give up their layout space, so the grid closes up around them.
        managedProperty().bind(visibleProperty());
        LauncherApplication.filterStringProperty().addListener((observable, oldValue, newValue) -> {
            GatewayInfoBean bean = appInfo.getGatewayInfo();
            // A null or empty filter shows the card. Otherwise the name and platform name are
            // matched without case and the gateway address is matched exactly, so "ABC" matches a
            // name "abc panel" but only an address containing "ABC".
            setVisible(
                newValue == null || newValue.isEmpty() ||
                    appInfo.getName().toLowerCase().contains(newValue.toLowerCase()) ||
                    bean.getGatewayAddress().contains(newValue) ||
                    bean.getPlatformName().toLowerCase().contains(newValue.toLowerCase())
            );
        });

        VBox panel = new VBox(8.0);
        panel.setPadding(new Insets(12.0));
        panel.setAlignment(Pos.TOP_LEFT);

        getStyleClass().add("application-card");

        // The first press of a double-click toggles selection; the second, with a count above 1,
        // forces selection on and launches only when launching is allowed and edit mode is off.
        setOnMousePressed(act -> {
            if (act.getClickCount() > 1) {
                selected.set(true);
                if (allowLaunching && !editMode.get()) {
                    handleLaunch();
                }
            } else {
                selected.set(!selected.get());
            }
        });

        selected.addListener((observable, oldValue, newValue) -> {
            // setAll replaces every style class on the card with a single one, so any other class
            // added to the card is dropped on each selection change.
            getStyleClass().setAll(newValue ? "application-card-selected" : "application-card");
        });

        // Filled once here; update() refreshes them later from the config.
        name.setValue(appInfo.getName());
        details.setValue("".equals(appInfo.getDescription())
            ? BaseLauncher.bundleGet("Application.Config.Description.Missing")
            : appInfo.getDescription());

        // select checkbox, only visible in edit mode
        HBox topRow = new HBox(8.0);
        CheckBox select = new CheckBox();
        select.selectedProperty().bindBidirectional(selected);
        select.managedProperty().bind(select.visibleProperty());
        select.visibleProperty().bind(editMode);
        topRow.getChildren().add(select);

        panel.getChildren().add(topRow);

        // The menu exists only when both flags are true. Its callbacks send to desktop, notify
        // favorite listeners, run the manage action and then refresh, and pass this card to the
        // delete callback.
        if (allowEditing && allowLaunching) {
            menu = new AppActionMenu<>(config, this::sendToDesktop, () -> {
                onFavoriteToggleList.forEach(toggle -> toggle.accept(appInfo.isFavorite()));
            }, () -> {
                manageAction.run();
                update();
            }, () -> deleteCallback.accept(this));
            menu.disableProperty().bind(editMode);

            HBox box = new HBox(menu);
            box.setPadding(new Insets(8, 12, 12, 12));
            setRight(box);
        }

        Label nameLabel = new Label(appInfo.getName());
        // A listener rather than a binding keeps the label text following the name property after
        // update().
        name.addListener((observable, oldValue, newValue) -> nameLabel.setText(newValue));
        nameLabel.getStyleClass().add("application-card-title-text");
        topRow.getChildren().add(nameLabel);

        // Assigned exactly once in each branch, so it stays effectively final and the lambdas
        // below can capture it.
        Label detailLabel;
        // Runs only in subclasses that override useGatewayAddress, since it returns false here.
        if (useGatewayAddress()) {
            gatewayAddress.setValue(appInfo.getGatewayAddress());
            detailLabel = new Label(gatewayAddress.getValue());
            GatewayInfoBean gatewayInfoBean = appInfo.getGatewayInfo();
            Tooltip gatewayTooltip = new Tooltip(gatewayInfoBean.getGatewayAddress());
            Runnable sslLockUpdate = () -> {
                // Adds no graphic when the address is not secure and SSL is not required. A status
                // of "Checking..." shows the unknown icon, the missing-certificate state shows the
                // missing icon, and any other status shows the lock.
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
            // Platform.runLater moves the graphic change onto the JavaFX application thread
            // whatever thread changes the status.
            gatewayInfoBean.contextStatusProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(
                    sslLockUpdate));
            // Keeps the label text following gatewayAddress, which update() sets from the config.
            gatewayAddress.addListener((observable, oldValue, newValue) -> detailLabel.setText(newValue));

            detailLabel.getStyleClass().add("application-card-sub-text");
            panel.getChildren().add(detailLabel);
        } else {
            detailLabel = new Label();
            detailLabel.getStyleClass().add("application-card-details-text");
            // Bound to details, so update() changes this text directly.
            detailLabel.textProperty().bind(details);
            panel.getChildren().add(detailLabel);

        }

        Tooltip detailTooltip = new Tooltip();
        detailTooltip.textProperty().bind(getDetailsProperty());
        detailTooltip.setWrapText(true);
        detailTooltip.setMaxWidth(240.0);
        // The tooltip is uninstalled when details become exactly empty and reinstalled for any
        // other value. The install below covers the initial value, since the listener runs only on
        // changes.
        getDetailsProperty().addListener((observable, oldValue, newValue) -> {
            if ("".equals(newValue)) {
                Tooltip.uninstall(detailLabel, detailTooltip);
            } else {
                Tooltip.install(detailLabel, detailTooltip);
            }
        });
        Tooltip.install(detailLabel, detailTooltip);

        // Wraps the subclass's options region in a padded row at the bottom; update() rebuilds
        // this the same way.
        HBox opts = new HBox(getOptionsRegion());
        opts.setAlignment(Pos.CENTER_LEFT);
        opts.setPadding(new Insets(4.0, 0, 12.0, 12.0));
        setBottom(opts);

        // Shown only for launch configs that use a custom JRE, with the configured path in the
        // label's tooltip.
        if (appInfo instanceof ApplicationLaunchConfigBean && ((ApplicationLaunchConfigBean)appInfo).isUseCustomJre()) {
            Label javaExecOverride = new Label("Java executable overridden");
            javaExecOverride.getStyleClass().add("application-card-sub-text-important");
            Tooltip tooltip = new Tooltip("Java executable set to: "+((ApplicationLaunchConfigBean)appInfo).getCustomJrePath());
            Tooltip.install(javaExecOverride, tooltip);

            if (!useGatewayAddress()) {
                // shift the label left when no gateway address line is shown
                javaExecOverride.setTranslateX(-40.0);
                javaExecOverride.setMinWidth(160.0);
            }

            panel.getChildren().add(javaExecOverride);
        }

        setCenter(panel);
    }

    @Override
    public void update() {
        // Refreshes name, details and gateway address from the config; an exactly empty
        // description is replaced by the bundle's "missing" text.
        name.set(getApplicationConfig().getName());
        String descr = "".equals(getApplicationConfig().getDescription())
                ? BaseLauncher.bundleGet("Application.Config.Description.Missing")
                : getApplicationConfig().getDescription();
        details.set(useGatewayAddress() ? getApplicationConfig().getGatewayAddress() : descr);
        gatewayAddress.set(getApplicationConfig().getGatewayAddress());
        if (menu != null) {
            menu.updateFavoriteText();
        }

        // Builds a new options region and bottom row on each call instead of updating the old one.
        HBox opts = new HBox(getOptionsRegion());
        opts.setAlignment(Pos.CENTER_LEFT);
        opts.setPadding(new Insets(4.0, 0, 12.0, 12.0));
        setBottom(opts);
    }

    /**
     * Does nothing without a menu; otherwise the index follows List.add, which throws
     * IndexOutOfBoundsException past the item count.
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
        // Defaults to showing the description line; subclasses return true to show the gateway
        // address with its SSL icon.
        return  false;
    }

    @Override
    public void addOnFavoriteToggle(Consumer<Boolean> onFavoriteToggle) {
        onFavoriteToggleList.add(onFavoriteToggle);
    }
}
