/*
 * Shows connection progress while the launcher tries a list of gateways, then switches to an error
 * view if connecting fails. The caller passes in observable properties (the gateway being tried,
 * seconds left, retry count) and keeps updating them; listeners registered here turn each change
 * into label text, a moved spinner in the details table, or a new attempt count. The hideStage
 * flag picks between two modes: one hides the launcher root, and its close paths exit the
 * platform; the other fades the root, and its close paths set the target property to null.
 * setConnectFailure tears down the progress parts and shows the failure text in their place.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.ConnectionTarget;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class ConnectModal extends ModalPane {

    private Label graphic;
    private Label header;
    private Label subHeaderOne;
    private Label subHeaderTwo;
    private Hyperlink gatewayLink;
    private HBox retryBox;
    private TitledPane detailsTitledPane;

    /**
     * Backs the details table. Its order fixes where the spinner sits and how tall the expanded
     * table is.
     */
    private final ObservableList<ConnectionTarget> gatewayList = FXCollections.observableArrayList();

    /**
     * Holds the address of the first connection target. It is used for the hyperlink and the
     * initial message, and both keep pointing at it.
     */
    private final String originalTarget;
    private final SimpleStringProperty currentTarget;
    /**
     * Shared with the caller. The table spinner follows each value it is set to, and the cancel
     * and open-launcher buttons set it to null.
     */
    private final Property<ConnectionTarget> targetGateway;
    private final SimpleIntegerProperty secondsRemaining;
    private final SimpleIntegerProperty retryAttempts;
    /**
     * A value of -1 shows the attempt count on its own, and any other value shows it as "n of
     * max".
     */
    private final int retriesAllowed;

    private FlowPane h2TwoLineMessage;

    /**
     * Used for the spinner's vertical offset and for the minimum height of the expanded table.
     * These must match the row and header heights the stylesheet gives the table, or the spinner
     * drifts off its row.
     */
    private final static double TABLE_ROW_HEIGHT = 32.0;
    private final static double TABLE_HEADER_HEIGHT = 36.0;

    @SuppressWarnings("unchecked")
    public ConnectModal(List<ConnectionTarget> connectionTargets, Property<ConnectionTarget> targetGateway,
                        SimpleIntegerProperty secondsRemaining, SimpleIntegerProperty retryAttempts, int retriesAllowed,
                        boolean hideStage) {
        super(true);
        gatewayList.setAll(connectionTargets);
        // The list must hold at least one target; if it is empty, get(0) throws before any UI is
        // built.
        originalTarget = connectionTargets.get(0).getGatewayAddress();
        currentTarget = new SimpleStringProperty(originalTarget);
        this.targetGateway = targetGateway;
        this.secondsRemaining = secondsRemaining;
        this.retryAttempts = retryAttempts;
        this.retriesAllowed = retriesAllowed;

        setPrefWidth(480);
        setDraggable();

        // Order matters. The top bar comes first, then the header and retry area, then the details
        // pane, so the center components stack in that order.
        addTopBar();
        addCommonCenterContent();
        addDetailsTable();

        setDefaultButtonBar(hideStage);

        // With hideStage, the root is hidden outright. Otherwise the fade is deferred with
        // runLater, so it is applied after the current pulse rather than during construction.
        if (hideStage) {
            ModalPane.toogleRootHide(true);
        } else {
            Platform.runLater(() -> setRootFade(true));
        }

        if (!hideStage) {
            // Only in the non-hiding mode does exiting the modal clear the target. This replaces
            // the Platform.exit handler that setDefaultButtonBar installs only when hideStage is
            // true.
            setExitEvent(event -> targetGateway.setValue(null));
        }
    }

    private void addTopBar() {
        ImageView logo = new ImageView(new Image(ConnectModal.class.getResource("/images/frameIcon.png").toExternalForm(), 16, 16, true, false));
        Label launcher = new Label(BaseLauncher.LAUNCHER_NAME);
        launcher.getStyleClass().add("connect-title");
        HBox topPane = new HBox(logo, launcher);
        topPane.getStyleClass().add("connect-top-bar");
        HBox.setHgrow(launcher, Priority.ALWAYS);
        topPane.setAlignment(Pos.BASELINE_LEFT);
        topPane.setSpacing(8);
        topPane.getStyleClass().add("about-header-background");
        addTopComponents(topPane);
    }

    private void addCommonCenterContent() {
        HBox headerBox = new HBox();
        headerBox.setSpacing(16);
        headerBox.setPadding(new Insets(10, 0, 0, 0));

        VBox headerText = new VBox();
        headerText.setSpacing(4);

        header = new Label(BaseLauncher.bundleGet("Connect.Title"));
        header.getStyleClass().add("connect-header");

        subHeaderOne = new Label();
        subHeaderOne.getStyleClass().add("connect-sub-header");
        // The property's current value is formatted here; later changes go through
        // the listener, which formats the new string.
        subHeaderOne.setText(String.format(BaseLauncher.bundleGet("Connect.Message"), currentTarget.get()));
        currentTarget.addListener((observable, oldValue, newValue) -> {
            subHeaderOne.setText(String.format(BaseLauncher.bundleGet("Connect.Message"), newValue));
        });

        Text clipboardTip = new Text(BaseLauncher.bundleGet("Hyperlink.Clipboard"));
        clipboardTip.getStyleClass().add("about-text-alert");
        clipboardTip.setVisible(false);

        // The link always shows the first target's address, and its handler gets the hidden
        // clipboard tip, so clicking the link can reveal it.
        gatewayLink = new Hyperlink(originalTarget);
        gatewayLink.getStyleClass().add("connect-text");
        gatewayLink.setPadding(new Insets(0));
        gatewayLink.setOnAction(new LinkHandler(originalTarget, clipboardTip));

        subHeaderTwo = new Label();
        subHeaderTwo.getStyleClass().add("connect-sub-header");

        // A FlowPane lets the message, link and second message wrap onto more lines as a narrow
        // modal requires.
        h2TwoLineMessage = new FlowPane(subHeaderOne, gatewayLink, subHeaderTwo, clipboardTip);
        h2TwoLineMessage.setVgap(2);
        h2TwoLineMessage.setHgap(2);

        headerText.getChildren().addAll(header, h2TwoLineMessage);

        graphic = new Label();
        graphic.setPadding(new Insets(5, 0, 0, 0));
        graphic.setGraphic(new ImageView(new Image(ConnectModal.class.getResourceAsStream("/images/executing_512.png"), 32, 32, true, true)));
        headerBox.getChildren().addAll(graphic, headerText);
        addCenterComponents(headerBox);

        retryBox = new HBox();
        retryBox.getStyleClass().add("connect-content");

        Label retryingTarget = new Label(BaseLauncher.bundleGet("Connect.Attempt.Message"));
        retryingTarget.getStyleClass().add("connect-text");
        ImageView retryGraphic = new ImageView(new Image(ConnectModal.class.getResource("/images/loading_16.png").toExternalForm()));
        retryingTarget.setGraphic(retryGraphic);

        // The spinner turns 360 degrees each second, linearly and without end, so it rotates at a
        // steady speed.
        RotateTransition rt = new RotateTransition(Duration.millis(1000), retryGraphic);
        rt.setByAngle(360);
        rt.setCycleCount(Animation.INDEFINITE);
        rt.setInterpolator(Interpolator.LINEAR);
        rt.play();

        Label secondsRemainingLabel = new Label();
        secondsRemainingLabel.getStyleClass().addAll("connect-text", "connect-sub-text");
        secondsRemainingLabel.setText(String.format(BaseLauncher.bundleGet("Connect.Retry.Timeout"), secondsRemaining.get()));

        secondsRemaining.addListener((observable, oldValue, newValue) -> {
            // The label is formatted once at build time and then again on every change. It reads
            // the property rather than newValue, but both hold the same number here.
            secondsRemainingLabel.setText(String.format(BaseLauncher.bundleGet("Connect.Retry.Timeout"), secondsRemaining.get()));
        });

        Label attemptLabel = new Label();
        attemptLabel.getStyleClass().addAll("connect-text", "connect-sub-text");

        // The attempt label stays empty until the first change. From then on, each change also
        // switches the first label from the attempt text to the retry text.
        retryAttempts.addListener((observable, oldValue, newValue) -> {
            retryingTarget.setText(BaseLauncher.bundleGet("Connect.Retry.Message"));
            if (retriesAllowed == -1) {
                attemptLabel.setText(String.format(BaseLauncher.bundleGet("Connect.Retry.Attempt"), newValue));
            } else {
                // For example, newValue 2 with retriesAllowed 5 formats "Connect.Retry.Attempt.Of"
                // with arguments (2, 5).
                attemptLabel.setText(String.format(BaseLauncher.bundleGet("Connect.Retry.Attempt.Of"), newValue, retriesAllowed));
            }
        });

        Region spacer = new Region();

        retryBox.getChildren().addAll(retryingTarget, spacer, secondsRemainingLabel, attemptLabel);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        addCenterComponents(retryBox);
    }

    @SuppressWarnings("unchecked")
    private void addDetailsTable() {
        final TableView<ConnectionTarget> table = new TableView<>();

        detailsTitledPane = new TitledPane();
        detailsTitledPane.setPadding(new Insets(8, 0, 0, 0));

        detailsTitledPane.setCollapsible(true);
        detailsTitledPane.setExpanded(false);
        detailsTitledPane.setAnimated(true);
        detailsTitledPane.setText(BaseLauncher.bundleGet("Connect.Details.Header"));
        detailsTitledPane.getStyleClass().addAll("connect-details-titled-pane", "connect-text", "connect-sub-text");
        // The pane animates open and closed, so its height changes over several frames; resizing
        // the dialog window to the scene each time keeps the window fitted throughout.
        detailsTitledPane.heightProperty().addListener((observable, oldValue, newValue) -> {
            getDialog().sizeToScene();
        });
        detailsTitledPane.expandedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // When expanded, the table gets room for every row plus the header. Three targets
                // give 32 * 3 + 36 = 132 px. On collapse, only the preferred height drops to 0.
                table.setMinHeight(TABLE_ROW_HEIGHT * gatewayList.size() + TABLE_HEADER_HEIGHT);
            } else {
                table.setPrefHeight(0.0);
            }
        });

        // *** Table *** //
        table.getStyleClass().add("table-view");
        table.setPadding(new Insets(0));
        table.setMaxHeight(Double.MAX_VALUE);
        table.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        table.setItems(gatewayList);
        table.getSelectionModel().setCellSelectionEnabled(false);
        table.setEditable(false);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Spinner placed next to the row of the gateway currently being tried
        ImageView retryGraphic = new ImageView(new Image(ConnectModal.class.getResource("/images/loading_16.png").toExternalForm()));
        RotateTransition rt = new RotateTransition(Duration.millis(1000), retryGraphic);
        rt.setByAngle(360);
        rt.setCycleCount(Animation.INDEFINITE);
        rt.setInterpolator(Interpolator.LINEAR);
        rt.play();
        // The starting offset equals one header row plus 9 px, which lines the spinner up with the
        // first gateway row.
        retryGraphic.setTranslateY(TABLE_ROW_HEIGHT + 9.0);

        targetGateway.addListener((observable, oldValue, newValue) -> {
            // The offset is (index + 1) * 32 + 9, so the third gateway (index 2) gives 105. A
            // value that is not in the list, such as null, gives index -1, and the spinner moves
            // to 9 px beside the header.
            double val = (gatewayList.indexOf(newValue) + 1) * TABLE_ROW_HEIGHT;
            retryGraphic.setTranslateY(val + 9.0);
        });

        // *** Gateway Address Column *** //
        TableColumn<ConnectionTarget, String> gatewayAddressCol = new TableColumn<>("Gateway Address");
        gatewayAddressCol.setMinWidth(100);
        // PropertyValueFactory looks the named property up on ConnectionTarget by reflection,
        // through its gatewayAddressProperty() or getGatewayAddress() method.
        gatewayAddressCol.setCellValueFactory(new PropertyValueFactory<>("gatewayAddress"));
        gatewayAddressCol.setCellFactory(param -> {
            return new TableCell<ConnectionTarget, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    if (empty) {
                        setText("");
                        setTooltip(null);
                    } else {
                        setText(item);
                        // The tooltip repeats the full address, so it can still be read when the
                        // constrained column cuts it short.
                        setTooltip(new Tooltip(item));
                    }
                }
            };
        });

        // *** Role Column *** //
        TableColumn<ConnectionTarget, String> gatewayRoleCol = new TableColumn<>("Role");
        gatewayRoleCol.setMinWidth(35);
        gatewayRoleCol.setCellValueFactory(new PropertyValueFactory<>("role"));

        // *** Retries Column *** //
        TableColumn<ConnectionTarget, String> retriesCol = new TableColumn<>("Attempts");
        retriesCol.setMinWidth(25);
        retriesCol.setCellValueFactory(new PropertyValueFactory<>("attemptedRetries"));

        // *** Connection Status Column *** //
        TableColumn<ConnectionTarget, GatewayCommUtil.ContextState> statusCol = new TableColumn<>("Status");
        statusCol.setMinWidth(70);
        statusCol.setCellValueFactory(new PropertyValueFactory<>("contextState"));
        statusCol.setCellFactory(param -> {
            return new TableCell<ConnectionTarget, GatewayCommUtil.ContextState>() {
                @Override
                protected void updateItem(GatewayCommUtil.ContextState item, boolean empty) {
                    if (empty) {
                        setText("");
                        setGraphic(null);
                    } else {
                        setText("");
                        setScaleX(0.9);
                        setScaleY(0.9);
                        // The status enum's string form is passed to GatewayListTable, and the
                        // graphic it returns is shown instead of text, scaled down to 90%.
                        setGraphic(GatewayListTable.getRunningStatus(item.toString()));
                    }
                }
            };
        });

        table.getColumns().setAll(gatewayAddressCol, gatewayRoleCol,
                retriesCol, statusCol);

        // The spinner sits in its own slot to the left of the table and is only moved vertically,
        // so it lines up with a row without being part of any cell.
        HBox content = new HBox(retryGraphic, table);
        content.setSpacing(4);
        content.setFillHeight(true);
        HBox.setHgrow(table, Priority.ALWAYS);

        detailsTitledPane.setContent(content);
        addCenterComponents(detailsTitledPane);
    }

    private void setDefaultButtonBar(boolean hideStage) {

        Label version = new Label(String.format(BaseLauncher.bundleGet("Connect.Version"), BaseLauncher.VERSION.toUpperCase()));
        version.getStyleClass().add("connect-button-bar-text");

        Button openLauncher = new Button(BaseLauncher.bundleGet("Connect.Action.Open.Launcher"));
        openLauncher.getStyleClass().addAll("blue-button", "connect-launch-button");
        // Un-hides the root, clears the target and turns implicit exit back on before closing, so
        // closing the last window can end the application again.
        openLauncher.setOnAction(event -> {
            toogleRootHide(false);
            targetGateway.setValue(null);
            Platform.setImplicitExit(true);
            closeSilently();
        });
        Button closeButton = new Button(BaseLauncher.bundleGet(hideStage ? "Cancel.Close" : "Cancel"));
        closeButton.getStyleClass().addAll("white-button", "connect-alt-button");

        HBox buttonHbox = new HBox();
        buttonHbox.getStyleClass().addAll("button-bar", "connect-button-bar");

        // In hide mode there is no visible launcher to fall back to, so both the close button and
        // the exit event end the platform.
        if (hideStage) {
            setExitEvent(event -> Platform.exit());
            closeButton.setOnAction(event -> {
                close();
                Platform.exit();
            });
        } else {
            closeButton.setOnAction(event -> {
                targetGateway.setValue(null);
                close();
            });
        }

        Region padding = new Region();
        // The open-launcher button appears only in hide mode, and only when the configuration is
        // not locked.
        if (!LauncherApplication.isLockedConfiguration() && hideStage) {
            buttonHbox.getChildren().addAll(version, padding, closeButton, openLauncher);
        } else {
            buttonHbox.getChildren().addAll(version, padding, closeButton);
        }

        // The padding region grows to fill the space, which pushes the buttons to the right and
        // leaves the version label on the left.
        HBox.setHgrow(padding, Priority.ALWAYS);
        setBottom(buttonHbox);
    }


    public void setConnectFailure() {
        // The second message gets the current time, formatted with the pattern "yyyy-MM-dd
        // HH:mm:ssa".
        setConnectFailure(BaseLauncher.bundleGet("Connect.Error.Message.1"),
                String.format(BaseLauncher.bundleGet("Connect.Error.Message.2"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ssa").format(new Date())));
    }

    public void setConnectFailureNoGwLink(String detailsOne, String detailsTwo) {
        setConnectFailure(detailsOne, detailsTwo);
        // This works like setConnectFailure, but it then hides the gateway hyperlink so only the
        // two message strings remain.
        gatewayLink.setVisible(false);
    }

    public void setConnectFailure(String detailsOne, String detailsTwo) {
        if (detailsTitledPane != null) {
            removeCenterComponents(detailsTitledPane);
        }

        // The details pane and retry box are both removed, so the spinner, countdown and attempt
        // count go away.
        removeCenterComponents(retryBox);
        graphic.setGraphic(new ImageView(new Image(ConnectModal.class.getResourceAsStream("/images/error_32.png"))));
        header.setText(BaseLauncher.bundleGet("Connect.Error.Title"));
        // If currentTarget changes after this call, its listener replaces this text with the
        // connect message again.
        subHeaderOne.setText(detailsOne);
        subHeaderTwo.setText(detailsTwo);

        if (h2TwoLineMessage != null) {
            subHeaderTwo.setWrapText(true);
            subHeaderOne.setWrapText(true);

            // Binding each label's preferred width to the flow pane's width puts each message on
            // its own full-width line, where it wraps, instead of sitting side by side.
            subHeaderOne.prefWidthProperty().bind(h2TwoLineMessage.widthProperty());
            subHeaderTwo.prefWidthProperty().bind(h2TwoLineMessage.widthProperty());
        }

        // Called last, after all text and components have changed, so the new size fits the final
        // content.
        sizeAndCenterOnWindow();
    }
}
