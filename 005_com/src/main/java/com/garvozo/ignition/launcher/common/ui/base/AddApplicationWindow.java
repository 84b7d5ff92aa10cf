/*
 * Hosts a window where the user picks a gateway from tabbed panes and then picks applications from
 * it. Every tab is bound to one shared selectedGateway. Accepting runs onAddGateway, which first
 * checks the gateway's certificate through CertificateImport and then calls checkThenSelect.
 * checkThenSelect shows a notice for backup gateways and otherwise hands off to the subclass's
 * gatewaySelected. Overlays such as the certificate prompt, the unsupported notice or an
 * application pane from setSelection are stacked on stackPane over the tabs. Each overlay swaps
 * the footer and restores the earlier one when it is dismissed. Adding applications passes the
 * selection to applicationsSelected and closes the window.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseGlobalConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseLauncherConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.service.CertificateCheckService;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.GatewayListTable;
import com.garvozo.ignition.launcher.common.ui.WindowPane;
import com.garvozo.ignition.launcher.common.ui.certificate.CertificatePane;
import com.garvozo.ignition.launcher.common.ui.components.Footer;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public abstract class AddApplicationWindow<T extends BaseApplicationConfig, U extends BaseGlobalConfig, V extends BaseLauncherConfig<T, U>> extends WindowPane {
    /**
     * Shared by every tab and both footers. It is null until the user picks a gateway, and a
     * failed certificate import or a Back from the unsupported notice sets it back to null.
     */
    protected final ObjectProperty<GatewayInfoBean> selectedGateway = new SimpleObjectProperty<>();

    private final TabPane mainPane = new TabPane();
    /**
     * Stacks overlays above the scrollable tab pane, and later children draw on top.
     */
    private final StackPane stackPane;

    public AddApplicationWindow(String title) {
        super(title);

        mainPane.getStyleClass().add("off-white-background");
        mainPane.setTabMinWidth(74.0);
        mainPane.setTabMinHeight(36.0);

        Footer footer = new AddGatewayFooter();
        // The tab pane fills the window minus the footer height. For example, a 600-high window
        // with a 60-high footer gives 540.
        mainPane.prefHeightProperty().bind(heightProperty().subtract(footer.heightProperty()));
        mainPane.prefWidthProperty().bind(widthProperty());
        ScrollPane pane = new ScrollPane(mainPane);
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        stackPane = new StackPane(pane);
        add(stackPane);

        // Escape anywhere in the pane closes the window, which runs the close handlers.
        setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                close();
            }
        });

        setBottom(footer);
    }

    public void addTab(String name, AddApplicationPane content) {
        Tab tab = new Tab(name, content);
        tab.setClosable(false);

        // The pane writes its choice into selectedGateway and triggers onAddGateway when the user
        // accepts.
        content.bindSelected(selectedGateway);
        content.onAccept(this::onAddGateway);
        // Each tab adds its own listener to the one selection property, so a selection change runs
        // every listener, and only the listener whose tab matches the new tab calls onTabFocused.
        mainPane.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(tab)) {
                content.onTabFocused();
            }
        });

        content.prefWidthProperty().bind(widthProperty());
        content.prefHeightProperty().bind(heightProperty());

        mainPane.getTabs().add(tab);
    }

    protected void setSelection(BaseApplicationPane<T, U, V> pane, boolean allowBack) {
        // The application pane is added on top of the tabs and stays there until removeSelection
        // or close.
        stackPane.getChildren().add(pane);

        // When Back is allowed, the gateway footer is restored and the overlay removed, returning
        // the user to the tabs. Otherwise this button closes the whole window.
        Runnable backOrClose = () -> {
            if (allowBack) {
                setFooter(new AddGatewayFooter());
                removeSelection(pane);
            } else {
                close();
            }
        };

        // The footer shows Close instead of Back when back is not allowed. Add sends the pane's
        // current selection on and then closes.
        AddApplicationFooter footer = new AddApplicationFooter(!allowBack, backOrClose, () -> {
            applicationsSelected(pane.getSelected());
            close();
        }, pane::selectAll);

        // Both bindings depend on the observed lists, so they update as cards appear or the
        // selection changes. Select-all needs at least one card, and Add needs a card and a
        // non-empty selection.
        BooleanBinding enableSelect = Bindings.createBooleanBinding(() -> !pane.cardsPane.getChildren().isEmpty(), pane.cardsPane.getChildren());
        footer.bindSelect(enableSelect);
        // bindAdd replaces the footer's earlier binding of Add to selectedGateway.isNull.
        footer.bindAdd(enableSelect.and(Bindings.createBooleanBinding(() -> !pane.getSelected().isEmpty(), pane.getSelected())));

        setFooter(footer);
    }

    protected void removeSelection(BaseApplicationPane<T, U, V> pane) {
        stackPane.getChildren().remove(pane);
    }

    public void onAddGateway() {
        // Nothing selected shows an error and stops before any certificate check.
        if (selectedGateway.get() == null) {
            new ErrorModal(BaseLauncher.bundleGet("Select.Error"), BaseLauncher.bundleGet("Select.Gateway.Error"));
            return;
        }

        GatewayInfoBean bean = selectedGateway.get();
        // On success the returned bean's data is merged into the selected bean, which is set again
        // and passed on with Back allowed. A null result ends the flow silently. On failure a
        // modal is shown and the selection is cleared.
        new CertificateImport(bean)
            .onSuccess(withCert -> {
                if (withCert != null) {
                    bean.updateFrom(withCert);
                    selectedGateway.set(bean);
                    checkThenSelect(selectedGateway.get(), true);
                }
            })
            .onFailedWithModal(() -> selectedGateway.set(null))
            .start();
    }

    public void checkThenSelect(GatewayInfoBean gatewayInfoBean, boolean allowBack) {
        // The status match ignores case, so any casing of backup is refused. An unsupported notice
        // goes on top instead of calling gatewaySelected.
        if (gatewayInfoBean != null && gatewayInfoBean.getRedundantStatus().equalsIgnoreCase("backup")) {
            EmptyAppPane unsupported = new EmptyAppPane(new SimpleStringProperty(BaseLauncher.bundleGet("Backup.Gateway.Unsupported")), new SimpleBooleanProperty(false));
            stackPane.getChildren().add(unsupported);

            // The current footer is kept so Back can restore it exactly.
            Node existingFooter = getBottom();
            setFooter(new Footer.BackOrClose(() -> {
                if (allowBack) {
                    stackPane.getChildren().remove(unsupported);
                    setFooter(existingFooter);
                    selectedGateway.set(null);
                } else {
                    close();
                }
            }, !allowBack));
        } else {
            gatewaySelected(gatewayInfoBean, allowBack);
        }
    }

    public abstract void gatewaySelected(GatewayInfoBean gatewayInfoBean, boolean allowBack);
    public abstract void applicationsSelected(List<T> applications);

    /**
     * Supplies the user prompt for the certificate check by showing a trust pane as an overlay in
     * this window.
     */
    private class CertificateImport extends CertificateCheckService {
        public CertificateImport(GatewayInfoBean targetGateway) {
            super(targetGateway);
        }

        /**
         * The caller must not be on the FX thread: the pane is built by runLater, and this method
         * then blocks on the future until the user answers. On the FX thread, the queued work
         * would never run.
         */
        @Override
        protected boolean askUser(GatewayAddress target, GatewayAddress gatewayToCheck, X509Certificate certificate) {
            CompletableFuture<Boolean> addCert = new CompletableFuture<>();
            Platform.runLater(() -> {
                // The last argument is true when the gateway being checked differs from the target
                // address.
                CertificatePane.Import pane = new CertificatePane.Import(gatewayToCheck.toString(), certificate, !target.equals(gatewayToCheck));
                VBox vBox = new VBox(pane);
                VBox.setVgrow(pane, Priority.ALWAYS);
                vBox.setPadding(new Insets(40, 0, 0, 0));
                vBox.setAlignment(Pos.TOP_CENTER);
                vBox.setFillWidth(true);
                vBox.getStyleClass().add("off-white-background");

                ScrollPane scrollPane = new ScrollPane(vBox);
                scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                scrollPane.setFitToHeight(true);
                scrollPane.setFitToWidth(true);
                stackPane.getChildren().add(scrollPane);

                Node existingFooter = getBottom();
                // The trust footer's answer completes the future, which unblocks the waiting
                // thread.
                setFooter(new CertificatePane.TrustCertificateFooter(addCert::complete));

                // Cleanup is queued back onto the FX thread once the future completes, whatever
                // the answer was.
                addCert.whenComplete((added, thrown) -> Platform.runLater(() -> {
                    setFooter(existingFooter);
                    stackPane.getChildren().remove(scrollPane);
                }));
            });
            try {
                return addCert.get();
            } catch (InterruptedException | ExecutionException e) {
                // Interruption or failure while waiting counts as declining the certificate.
                return false;
            }
        }
    }

    private class AddGatewayFooter extends Footer {
        public AddGatewayFooter() {
            Button cancel = new Button(BaseLauncher.bundleGet("Cancel"));
            cancel.setId("Action.Cancel");
            cancel.setOnAction(event -> close());
            // Negative infinity is the layout constant for using the preferred size.
            cancel.setMinWidth(Double.NEGATIVE_INFINITY);
            cancel.getStyleClass().addAll("white-button", "blue-border");

            Button select = new Button(BaseLauncher.bundleGet("Select.Gateway"));
            select.setId("Action.Select.Gateway");
            select.setOnAction(event -> onAddGateway());
            select.getStyleClass().add("blue-button");
            select.setMinWidth(125.0);

            // Select stays disabled until a gateway is picked.
            select.disableProperty().bind(selectedGateway.isNull());
            getChildren().addAll(cancel, new Region(), select);
        }
    }

    private class AddApplicationFooter extends Footer {
        /**
         * True means the next click selects all. It starts true and flips after each click.
         */
        private final BooleanProperty select = new SimpleBooleanProperty(true);
        private final StringProperty selectText = new SimpleStringProperty(BaseLauncher.bundleGet("Select.All"));

        private final Button selectButton;
        private final Button addButton;

        public AddApplicationFooter(boolean shouldClose, Runnable onBackOrClose, Runnable onAdd, Consumer<Boolean> selectAll) {
            Button backOrClose;
            if (shouldClose) {
                backOrClose = new Button(BaseLauncher.bundleGet("Close"));
                backOrClose.setId("Action.Close");
            } else {
                backOrClose = new Button(BaseLauncher.bundleGet("Back"));
                backOrClose.setId("Action.Back");
            }
            backOrClose.setOnAction(event -> onBackOrClose.run());
            // Minus one is the layout constant for using the computed size.
            backOrClose.setMinWidth(-1);
            backOrClose.getStyleClass().addAll("white-button", "blue-border");

            selectButton = new Button();
            selectButton.textProperty().bind(selectText);
            selectButton.setId("Action.Select.All");
            // The label is set for the state after this click before the flag flips. The first
            // click shows Deselect All, calls selectAll(true) and leaves the flag false. The
            // second click shows Select All and calls selectAll(false).
            selectButton.setOnAction(event -> {
                selectText.set(select.get() ? BaseLauncher.bundleGet("Deselect.All") : BaseLauncher.bundleGet("Select.All"));
                selectAll.accept(select.get());
                select.set(!select.get());
            });
            selectButton.setMinWidth(-1);
            selectButton.getStyleClass().addAll("white-button", "blue-border");

            addButton = new Button(BaseLauncher.bundleGet("App.Add"));
            addButton.setId("Action.Add");
            addButton.setOnAction(event -> onAdd.run());
            addButton.getStyleClass().add("blue-button");
            addButton.setMinWidth(135.0);

            addButton.disableProperty().bind(selectedGateway.isNull());

            Region spacer = new Region();
            // Only the first spacer grows, so the Back or Close button is pushed to the left and
            // the other buttons to the right.
            getChildren().addAll(backOrClose, spacer, selectButton, new Region(), addButton);
            HBox.setHgrow(spacer, Priority.ALWAYS);
        }

        public void bindSelect(BooleanBinding validState) {
            selectButton.disableProperty().bind(validState.not());
        }
        public void bindAdd(BooleanBinding validState) {
            addButton.disableProperty().bind(validState.not());
        }
    }

    public static class MulticastTable extends GatewayListTable {
        /**
         * The table is built from the gateway map, and then a centered grey italic message row is
         * added below it.
         */
        public MulticastTable(ObservableMap<String, GatewayInfoBean> gatewayMap) {
            super(gatewayMap);

            Label multicastLabel = new Label(BaseLauncher.bundleGet("Add.Table.Multicast.Message"));
            multicastLabel.getStyleClass().add("text-italic-grey");

            HBox multicastBox = new HBox(multicastLabel);
            multicastBox.setAlignment(Pos.CENTER);

            add(multicastBox);
        }
    }
}
