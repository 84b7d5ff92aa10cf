/*
 * Builds a modal dialog that shows an X509 certificate beside an optional message, with a title
 * bar on top and a row of buttons at the bottom. Each nested subclass fills in three hooks: the
 * title, the button bar and the message node. Its constructor stores its own fields first and then
 * calls show, which calls those hooks, so creating a Viewer, Import, Connect or Delete puts the
 * dialog on screen. Buttons are built through getButton and usually wrapped by withClose, so the
 * given action runs first and the dialog closes afterwards. Expanding or collapsing the
 * certificate view re-lays out the dialog and centers it again on its window.
 */
package com.garvozo.ignition.launcher.common.ui.certificate;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.ui.LinkHandler;
import com.garvozo.ignition.launcher.common.ui.ModalPane;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.CertificateUtilities;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;

import java.security.cert.X509Certificate;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public abstract class CertificateModal extends ModalPane {
    /**
     * Stage passed at construction, possibly null; only the export button reads it, to choose the
     * owner window for the file chooser.
     */
    private final Stage stage;
    protected final X509Certificate certificate;

    /**
     * Private, so only the nested classes below can extend this modal; every one of them must call
     * show itself once its own fields are set.
     */
    private CertificateModal(X509Certificate certificate, Stage stage) {
        super(10, 10, true, false, Pos.CENTER_RIGHT);

        this.certificate = certificate;
        this.stage = stage;
    }

    /**
     * Builds the whole dialog and shows it. The hooks are called here, so any subclass field they
     * read must already be assigned when this runs.
     */
    protected void show(Stage stage) {
        if (stage == null) {
            // A null stage is replaced by the application's main stage, and the method runs again
            // with that stage.
            show(BaseLauncherApplication.getStage());
        } else {
            setPrefWidth(520d);

            // The top bar, center content and button bar are each built fresh on every call, from
            // the current values of the subclass hooks.
            addTopBar();
            addCenterContent(certificate);

            setBottom(getButtonBar());

            // The fade is turned on before showAndWait and turned off after it returns, so it
            // lasts as long as the dialog is shown.
            setRootFade(true, stage);
            showAndWait(stage);
            setRootFade(false, stage);
        }
    }

    /**
     * Makes the title label fill the width that is left, left-aligned with a 10 px left inset, and
     * hands the bar to ModalPane through addTopComponents.
     */
    private void addTopBar() {
        Label importHeader = new Label(getTitle());
        importHeader.setAlignment(Pos.CENTER_LEFT);
        importHeader.getStyleClass().add("connect-header");

        HBox topPane = new HBox(importHeader);
        topPane.getStyleClass().add("white-top-bar");
        HBox.setHgrow(importHeader, Priority.ALWAYS);
        topPane.setAlignment(Pos.CENTER_LEFT);
        topPane.setPadding(new Insets(0, 0, 0, 10d));

        addTopComponents(topPane);
    }

    private void addCenterContent(X509Certificate certificate) {
        VBox certVbox = new VBox(16d);
        certVbox.setFillWidth(true);
        certVbox.setPadding(new Insets(8d, 0, 8d, 0));
        // The column follows the modal's width, and the certificate view below follows the column,
        // so both resize with the dialog.
        certVbox.prefWidthProperty().bind(widthProperty());

        HBox centerBox = new HBox(certVbox);
        centerBox.setSpacing(16d);
        centerBox.setFillHeight(true);

        CertificateView certificateView = new CertificateView(certificate);
        certificateView.prefWidthProperty().bind(certVbox.widthProperty());

        // Update HBox size and location
        certificateView.getTitlePaneHeightProperty().addListener((observable) -> sizeAndCenterOnWindow());

        // Lays out and re-centers the window after a short delay once the titled pane is expanded or collapsed
        SimpleService<Void> layoutAndPaint = new SimpleService<>(() -> {
            // The background task only waits, here 370 ms, so that the titled pane can finish
            // expanding or collapsing before the layout is measured again.
            Thread.sleep(370);
            return null;
        });
        // Runs after the wait ends: it lays out the children, sizes and re-centers the dialog,
        // then resets the service.
        layoutAndPaint.setOnSucceeded(event -> {
            layoutChildren();
            sizeAndCenterOnWindow();
            // Resetting puts the service back in its start state, so the next expand or collapse
            // can call start again.
            layoutAndPaint.reset();
        });
        // Each change in the expanded state, whether it opens or closes the pane, starts the
        // delayed re-layout.
        certificateView.titledPaneExpandedProperty().addListener((observable) -> layoutAndPaint.start());

        Node message = getMessageNode();

        // Viewer returns null from its hook, so only a viewer takes this branch.
        if (message == null) {
            certVbox.getChildren().add(certificateView);
            // Actively override the vbox height with the height of the CertificateView
            certVbox.maxHeightProperty().bind(certificateView.heightProperty());
        } else {
            // The message goes above the certificate view, in the order the column lists its
            // children.
            certVbox.getChildren().addAll(message, certificateView);
        }

        addCenterComponents(centerBox);
    }


    /**
     * Builds the export button. withClose runs the export first and closes the dialog after it.
     */
    protected Button getExportButton() {
        Runnable withClose = withClose(() ->
                CertificateUtilities.exportFileChooser(certificate,
                        stage == null ? getDialog().getOwner().getScene().getWindow() : stage)
        );

        Button export = getButton("Certificate.Button.Export", withClose, "white-button");
        // The button is at least 170 px wide, and its icon is placed to the right of the text with
        // a 14 px gap.
        export.setMinWidth(170);

        Region icon = new Region();
        icon.getStyleClass().add("export-icon");
        export.setGraphic(icon);
        export.setGraphicTextGap(14);
        export.setContentDisplay(ContentDisplay.RIGHT);

        return export;
    }

    /**
     * The label is looked up in the resource bundle by key. Each button gets the style given plus
     * "connect-launch-button", and each click calls onAction.run, so onAction must not be null.
     */
    protected Button getButton(String bundleKey, Runnable onAction, String style) {
        Button button = new Button(BaseLauncher.bundleGet(bundleKey));
        button.getStyleClass().addAll(style, "connect-launch-button");
        button.setOnAction((event) -> onAction.run());
        return button;
    }

    /**
     * A null runnable is allowed and gives a button that only closes the dialog. Import and Delete
     * use this when their callbacks were not supplied.
     */
    protected Runnable withClose(Runnable runnable) {
        return () -> {
            if (runnable != null) runnable.run();
            close();
        };
    }


    /**
     * Called during show, from inside a subclass constructor.
     */
    protected abstract String getTitle();

    /**
     * The node returned is placed at the bottom of the modal.
     */
    protected abstract Node getButtonBar();

    // Only the Viewer will have an optional Node
    protected abstract Node getMessageNode();



    /**
     * Read-only certificate dialog with an export button on the left and a close button on the
     * right.
     */
    public static class Viewer extends CertificateModal {
        public Viewer(X509Certificate certificate) {
            // No stage is stored, so show falls back to the application stage and the export
            // button uses the dialog owner's window.
            this(certificate, null);
        }

        public Viewer(X509Certificate certificate, Stage stage) {
            super(certificate, stage);
            show(stage);
        }

        protected String getTitle() {
            return BaseLauncher.bundleGet("Certificate.Viewer.Header");
        }

        /**
         * The empty Region grows to fill the width between the two buttons, which pushes Export to
         * the left edge and Close to the right edge.
         */
        protected HBox getButtonBar() {
            HBox buttonHbox = new HBox();
            buttonHbox.getStyleClass().addAll("white-button-bar");

            Region padding = new Region();

            buttonHbox.getChildren().addAll(
                    getExportButton(),
                    padding,
                    getButton("Close", this::close, "blue-button")
            );

            HBox.setHgrow(padding, Priority.ALWAYS);

            return buttonHbox;
        }

        // The Viewer will not have a message
        protected Node getMessageNode() { return null; }
    }


    /**
     * Asks the user whether to trust a certificate for a gateway address, with an optional second
     * gateway that changes the title and the message.
     */
    public static class Import extends CertificateModal {
        private final GatewayAddress address;
        private final GatewayAddress additionalGateway;

        protected final Runnable onTrust;
        protected final Runnable onCancel;

        /**
         * Every shorter constructor passes null for the arguments it leaves out and ends at the
         * six-argument constructor.
         */
        public Import(X509Certificate certificate, Runnable onTrust) {
            this(null, certificate, onTrust, null);
        }

        public Import(GatewayAddress address, X509Certificate certificate, Runnable onTrust) {
            this(address, certificate, onTrust, null);
        }

        public Import(X509Certificate certificate, Runnable onTrust, Runnable onCancel) {
            this(null, certificate, onTrust, onCancel);
        }

        public Import(GatewayAddress address, X509Certificate certificate, Runnable onTrust, Runnable onCancel) {
            this(address, null, certificate, onTrust, onCancel);
        }

        public Import(GatewayAddress targetGateway, GatewayAddress additionalGateway, X509Certificate certificate, Runnable onTrust, Runnable onCancel) {
            this(targetGateway, additionalGateway, certificate, onTrust, onCancel, null);
        }

        public Import(GatewayAddress targetGateway, GatewayAddress additionalGateway, X509Certificate certificate, Runnable onTrust, Runnable onCancel, Stage stage) {
            super(certificate, stage);
            this.address = targetGateway;
            this.additionalGateway = additionalGateway;
            this.onTrust = onTrust;
            this.onCancel = onCancel;
            // The exit handler is set only when onCancel is non-null, so closing the dialog by
            // other means runs the same callback as the Cancel button.
            if (onCancel != null) setExitEvent(event -> onCancel.run());
            // Called after all four fields are set, because getTitle, getButtonBar and
            // getMessageNode read them.
            show(stage);
        }

        protected String getTitle() {
            // A null address, a null additionalGateway or an address equal to additionalGateway gives
            // the primary header. Only a non-null address that differs from a non-null one gives the
            // additional header.
            if (address == null || additionalGateway == null || address.equals(additionalGateway)) {
                // check if the gateway address is the one we're adding
                return BaseLauncher.bundleGet("Certificate.Import.Header");
            } else {
                // otherwise we are importing an additional gateway cert
                return BaseLauncher.bundleGet("Certificate.Import.Header.Additional");
            }
        }

        protected HBox getButtonBar() {
            HBox buttonHbox = new HBox();
            buttonHbox.getStyleClass().addAll("white-button-bar");

            Region padding = new Region();

            // Cancel runs onCancel and Trust runs onTrust, and each then closes the dialog. A null
            // callback gives a button that only closes.
            buttonHbox.getChildren().addAll(
                    getButton("Cancel", withClose(onCancel), "white-button"),
                    padding,
                    getButton("Certificate.Button.Trust", withClose(onTrust), "blue-button")
            );

            HBox.setHgrow(padding, Priority.ALWAYS);

            return buttonHbox;
        }

        // The message of the Import requires the address, and the additional gateway when it differs from the address
        protected Node getMessageNode() {
            TextFlow message;
            // With no address, the message is only the review text.
            if (address != null) {
                Text clipboardTip = new Text(BaseLauncher.bundleGet("Hyperlink.Clipboard"));
                clipboardTip.getStyleClass().add("about-text-alert");
                clipboardTip.setVisible(false);

                Text prefix = new Text(BaseLauncher.bundleGet("Certificate.Import.Message.Prefix"));

                Text appended;
                // When additionalGateway is null, the primary message is used.
                if (additionalGateway != null && !address.equals(additionalGateway)) {
                    // If the import address is not equal to the additional gateway, the additional gateway is named
                    appended = new Text(" " + String.format(BaseLauncher.bundleGet("Certificate.Import.Message.Additional"), additionalGateway));
                } else {
                    // it is the address of the primary gateway on the certificate
                    appended = new Text(" " + BaseLauncher.bundleGet("Certificate.Import.Message.Primary"));
                }

                Text trailing = new Text(" " + BaseLauncher.bundleGet("Certificate.Import.Message.Review"));

                prefix.getStyleClass().add("text-normal-12");
                appended.getStyleClass().add("text-normal-12");
                trailing.getStyleClass().add("text-normal-12");

                // The link text and the value handed to LinkHandler are both address.toString().
                Hyperlink gatewayLink = new Hyperlink(address.toString());
                gatewayLink.getStyleClass().add("text-normal-12");
                gatewayLink.setPadding(new Insets(0));

                gatewayLink.setOnAction(new LinkHandler(address.toString(), clipboardTip));
                // Reading order is prefix, link, gateway sentence, review text, then the clipboard
                // tip, which starts hidden.
                message = new TextFlow(prefix, gatewayLink, appended, trailing, clipboardTip);
            } else {
                message = new TextFlow(new Text(BaseLauncher.bundleGet("Certificate.Import.Message.Review")));
            }
            return message;
        }
    }

    /**
     * Import dialog with a Back button in place of Cancel; it always passes a null second gateway.
     */
    public static class Connect extends Import {
        private final Runnable onBack;

        public Connect(X509Certificate certificate, Runnable onTrust) {
            this(null, certificate, onTrust, null);
        }

        public Connect(GatewayAddress address, X509Certificate certificate, Runnable onTrust) {
            this(address, certificate, onTrust, null);
        }

        public Connect(X509Certificate certificate, Runnable onTrust, Runnable onBack) {
            this(null, certificate, onTrust, onBack);
        }

        public Connect(GatewayAddress address, X509Certificate certificate, Runnable onTrust, Runnable onBack) {
            this(address, certificate, onTrust, onBack, null);
        }

        public Connect(GatewayAddress address, X509Certificate certificate, Runnable onTrust, Runnable onBack, Stage stage) {
            // The Import constructor called here runs show() with the given stage. That shows the
            // dialog before onBack is assigned, so the button bar reads onBack through Import's
            // onCancel, which holds the same runnable.
            super(address, null, certificate, onTrust, onBack, stage);
            // The button bar reads onCancel, not this field, since it is built before this
            // assignment.
            this.onBack = onBack;
        }

        /**
         * Overridden to always use the primary import header, whatever address was given.
         */
        protected String getTitle() {
            return BaseLauncher.bundleGet("Certificate.Import.Header");
        }

        protected HBox getButtonBar() {
            HBox buttonHbox = new HBox();
            buttonHbox.getStyleClass().addAll("white-button-bar");

            Region padding = new Region();

            // Back runs onCancel, which holds the onBack runnable, and then closes the dialog.
            buttonHbox.getChildren().addAll(
                    getButton("Back", withClose(onCancel), "white-button"),
                    padding,
                    getButton("Certificate.Button.Trust", withClose(onTrust), "blue-button")
            );

            HBox.setHgrow(padding, Priority.ALWAYS);

            return buttonHbox;
        }
    }

    /**
     * Confirms the removal of a certificate, showing a fixed warning message above the certificate
     * view.
     */
    public static class Delete extends CertificateModal {
        protected final Runnable onDelete;
        protected final Runnable onCancel;

        public Delete(X509Certificate certificate) {
            // With null callbacks and a null stage, both buttons only close the dialog, and show
            // falls back to the application stage.
            this(certificate, null, null, null);
        }

        public Delete(X509Certificate certificate, Runnable onDelete, Runnable onCancel, Stage stage) {
            super(certificate, stage);
            this.onDelete = onDelete;
            this.onCancel = onCancel;
            // Called after onDelete and onCancel are assigned, because the button bar reads them.
            show(stage);
        }

        protected String getTitle() {
            return BaseLauncher.bundleGet("Certificate.Delete.Header");
        }

        protected HBox getButtonBar() {
            HBox buttonHbox = new HBox();
            buttonHbox.getStyleClass().addAll("white-button-bar");

            Region padding = new Region();

            buttonHbox.getChildren().addAll(
                    getButton("Cancel", withClose(onCancel), "white-button"),
                    padding,
                    getButton("Delete", withClose(onDelete), "blue-button")
            );

            HBox.setHgrow(padding, Priority.ALWAYS);

            return buttonHbox;
        }

        /**
         * Never returns null, so the message always sits above the certificate view.
         */
        protected Node getMessageNode() {
            Text text = new Text(BaseLauncher.bundleGet("Certificate.Delete.Message"));
            text.getStyleClass().add("text-normal-12");
            return new TextFlow(text);
        }
    }


}
