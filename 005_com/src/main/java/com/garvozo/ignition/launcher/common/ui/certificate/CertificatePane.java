/*
 * Lays out a certificate inside an ordinary pane instead of a dialog: a header label, then a
 * column that holds an optional message above a certificate view. Everything is built in the
 * constructor, which calls the title and message hooks of the subclass. The fields those hooks
 * read are assigned in this class's constructor before the calls, so the subclass needs no fields
 * of its own. TrustCertificateFooter supplies the matching Cancel and Trust buttons and reports
 * the user's choice to a Boolean consumer.
 */
package com.garvozo.ignition.launcher.common.ui.certificate;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.LinkHandler;
import com.garvozo.ignition.launcher.common.ui.base.BasePane;
import com.garvozo.ignition.launcher.common.ui.components.Footer;

import java.security.cert.X509Certificate;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public abstract class CertificatePane extends BasePane {
    protected final String gatewayAddress;

    protected final boolean redundantGateway;

    /**
     * Assigns gatewayAddress and redundantGateway first, because getTitle and getMessageNode run
     * later in this constructor and read them. The pane is at most 520 px wide.
     */
    private CertificatePane(String gatewayAddress, X509Certificate certificate, boolean redundantGateway) {
        this.gatewayAddress = gatewayAddress;

        this.redundantGateway = redundantGateway;

        setMaxWidth(520);

        Label importHeader = new Label(getTitle());
        importHeader.setAlignment(Pos.CENTER_LEFT);
        importHeader.getStyleClass().add("connect-header");

        add(importHeader);

        VBox certVbox = new VBox(16d);
        certVbox.setFillWidth(true);
        certVbox.setPadding(new Insets(8d, 0, 8d, 0));
        certVbox.prefWidthProperty().bind(widthProperty());

        HBox centerBox = new HBox(certVbox);
        centerBox.setSpacing(16d);
        centerBox.setFillHeight(true);

        // The certificate view gets the extra argument 250, and its width is bound to the column,
        // which in turn follows the pane's width.
        CertificateView importCertView = new CertificateView(certificate, 250);
        importCertView.prefWidthProperty().bind(certVbox.widthProperty());

        Node message = getMessageNode();

        // A null message leaves only the view, and the column's maximum height is bound to the
        // view's height.
        if (message == null) {
            certVbox.getChildren().add(importCertView);
            certVbox.maxHeightProperty().bind(importCertView.heightProperty());
        } else {
            certVbox.getChildren().addAll(
                    message,
                    importCertView
            );
        }

        // Header and content go to the pane in the order they are added, header first.
        add(centerBox);
    }

    protected abstract String getTitle();

    protected abstract Node getMessageNode();



    public static class Import extends CertificatePane {

        public Import(String gatewayAddress, X509Certificate certificate, boolean redundantGateway) {
            super(gatewayAddress, certificate, redundantGateway);
        }

        protected String getTitle() {
            // Example: redundantGateway true selects the additional-gateway header, and false
            // selects the primary header.
            return BaseLauncher.bundleGet(redundantGateway ? "Certificate.Import.Header.Additional" : "Certificate.Import.Header");
        }

        // The message of the Import requires the address, and uses redundantGateway to pick the additional-gateway text
        protected Node getMessageNode() {
            TextFlow message;
            // A null address leaves only the review sentence, with no link or clipboard tip.
            if (gatewayAddress != null) {
                Text clipboardTip = new Text(BaseLauncher.bundleGet("Hyperlink.Clipboard"));
                clipboardTip.getStyleClass().add("about-text-alert");
                clipboardTip.setVisible(false);

                Text prefix = new Text(BaseLauncher.bundleGet("Certificate.Import.Message.Prefix"));

                Text appended;
                if (redundantGateway) {
                    // a redundant gateway names the address in the message
                    appended = new Text(" " + String.format(BaseLauncher.bundleGet("Certificate.Import.Message.Additional"), gatewayAddress));
                } else {
                    // it is the address of the primary gateway on the certificate
                    appended = new Text(" " + BaseLauncher.bundleGet("Certificate.Import.Message.Primary"));
                }

                Text trailing = new Text(" " + BaseLauncher.bundleGet("Certificate.Import.Message.Review"));

                prefix.getStyleClass().add("text-normal-12");
                appended.getStyleClass().add("text-normal-12");
                trailing.getStyleClass().add("text-normal-12");

                Hyperlink gatewayLink = new Hyperlink(gatewayAddress);
                gatewayLink.getStyleClass().add("text-normal-12");
                gatewayLink.setPadding(new Insets(0));

                gatewayLink.setOnAction(new LinkHandler(gatewayAddress, clipboardTip));
                // Same reading order as the dialog version: prefix, address link, gateway
                // sentence, review text, then the hidden clipboard tip.
                message = new TextFlow(prefix, gatewayLink, appended, trailing, clipboardTip);
            } else {
                message = new TextFlow(new Text(BaseLauncher.bundleGet("Certificate.Import.Message.Review")));
            }
            return message;
        }
    }


    /**
     * Footer whose buttons report the user's choice through one consumer: Cancel passes false and
     * Trust passes true.
     */
    public static class TrustCertificateFooter extends Footer {
        public TrustCertificateFooter(Consumer<Boolean> trustConsumer) {
            Button cancel = new Button(BaseLauncher.bundleGet("Cancel"));
            // The ids let other code find these buttons with an id lookup. Both buttons are at
            // least 125 px wide.
            cancel.setId("Action.Cancel");
            cancel.setOnAction(event -> trustConsumer.accept(false));
            cancel.setMinWidth(125);
            cancel.getStyleClass().add("white-button");

            Button trust = new Button(BaseLauncher.bundleGet("Certificate.Button.Trust"));
            trust.setId("Action.Trust");
            trust.setOnAction(event -> trustConsumer.accept(true));
            trust.getStyleClass().add("blue-button");
            trust.setMinWidth(125);

            Region spacer = new Region();

            getChildren().addAll(
                    cancel,
                    spacer,
                    trust
            );

            // The growing spacer pushes Cancel to the left edge and Trust to the right edge.
            HBox.setHgrow(spacer, Priority.ALWAYS);
        }
    }
}
