/*
 * Builds a read-only certificate display from a CoherentCertificate. A header with an icon and
 * labels for name, issuer, expiry date, time zone and validity sits above a collapsed titled pane
 * holding a scrollable grid of detail sections. The section helpers share detailsRowTracker as the
 * next free grid row, so sections appear in the order getDetailsScrollPane calls them. The
 * one-argument constructor also ties the view's preferred height to the header plus the titled
 * pane, so the view grows when Details is expanded.
 */
package com.garvozo.ignition.launcher.common.ui.certificate;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.CoherentCertificate;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public class CertificateView extends VBox {

    private final TitledPane            certView;
    private final HBox                  certHeader;
    private final CoherentCertificate   coherentCertificate;
    private final DateFormat            format = DateFormat.getDateTimeInstance();
    /**
     * Next free row in the details grid; each helper post-increments it for every row it uses. A
     * section with two entries puts its header at row 0, its entries at rows 1 and 2 and a spacer
     * at row 3, and leaves the tracker at 4.
     */
    private int                         detailsRowTracker = 0;

    public CertificateView(X509Certificate certificate) {
        // 350 is the default minimum viewport height for the details scroll pane.
        this(certificate, 350);
        // Bound after delegation because certView and certHeader are only assigned in the
        // two-argument constructor; calling that constructor directly leaves the preferred height
        // unbound.
        this.prefHeightProperty().bind(certView.heightProperty().add(certHeader.heightProperty()));
    }

    public CertificateView(X509Certificate certificate, int minDetailsHeight) {
        coherentCertificate = new CoherentCertificate(certificate);
        certView = new TitledPane();
        certView.getStyleClass().add("cert-viewer-titled-pane");
        certHeader = new HBox(16);
        certHeader.setPadding(new Insets(16, 10, 10, 10));
        certHeader.getStyleClass().add("cert-viewer-header");
        // Certificate Icon
        Region certIcon = new Region();
        certIcon.getStyleClass().add("ssl-cert-icon");
        // Description Labels
        VBox certBasics = new VBox(4);
        Label name = buildLabel(coherentCertificate.getCertificateName(), "text-bold-14", "transparent-label");
        Label type = buildLabel(coherentCertificate.getIssuedBy());
        Label expires = buildLabel("Expires: " + dateFormat(coherentCertificate.getExpiresBy()));
        Label timezone = buildLabel(timeZone(coherentCertificate.getExpiresBy()));
        // The expiry state's text becomes the label text, and applyValidGraphic chooses the icon
        // by comparing that text.
        Label valid = applyValidGraphic(buildLabel(coherentCertificate.getExpiry().toString()));
        certBasics.getChildren().addAll(name, type, expires, timezone, valid);
        certHeader.getChildren().addAll(certIcon, certBasics);
        HBox.setHgrow(certBasics, Priority.ALWAYS);
        certHeader.setFillHeight(true);
        certView.setGraphic(new Label(BaseLauncher.bundleGet("Details")));
        // Details starts collapsed, so only the header shows at first.
        certView.setExpanded(false);
        certView.setContent(getDetailsScrollPane(minDetailsHeight));
        this.getChildren().addAll(certHeader, certView);
        this.getStyleClass().add("cert-viewer");
    }

    private ScrollPane getDetailsScrollPane(int minHeight) {
        // Grid Pane for all the Details
        GridPane details = new GridPane();
        details.setVgap(4);
        details.setPadding(new Insets(16, 0, 16, 16));
        details.getStyleClass().add("white-background");
        // Key column 140 wide and value column 280 wide, matching the 280 maximum width given to
        // value labels.
        details.getColumnConstraints().setAll(new ColumnConstraints(140), new ColumnConstraints(280));
        // Details Generation
        addSection(BaseLauncher.bundleGet("Certificate.Subject.Name"), coherentCertificate.getSubjectNameDetails(), details);
        addSection(BaseLauncher.bundleGet("Certificate.Subject.Issuer.Name"), coherentCertificate.getIssuerNameDetails(), details);
        // Additional details get an empty header label, which still takes a row.
        addSection("", coherentCertificate.getAdditionalDetails(), details);
        addSection(BaseLauncher.bundleGet("Certificate.Public.Key.Name"), coherentCertificate.getPublicKeyDetails(), details);
        addMultiPartSection(BaseLauncher.bundleGet("Certificate.Extensions"), coherentCertificate.getExtensionDetails(), details);
        addSection(BaseLauncher.bundleGet("Certificate.Fingerprints.Name"), coherentCertificate.getFingerPrintDetails(), details);

        // Details Scroll Pane
        ScrollPane scrollPane = new ScrollPane(details);
        // Only vertical scrolling; fitToWidth makes the grid follow the viewport width.
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.getStyleClass().add("white-background");
        scrollPane.setMinViewportHeight(minHeight);
        scrollPane.setFitToWidth(true);
        return scrollPane;
    }

    private void addSection(String header, Map<String, String> values, GridPane details) {
        Label head = new Label(header);
        head.getStyleClass().add("text-bolder-12");
        details.add(head, 0, detailsRowTracker++);
        values.forEach((key, value) -> addKeyValueLabels(key, value, details));
        details.add(getSpacer(4), 0, detailsRowTracker++);
    }

    /**
     * Outer map keys are not displayed. Each inner map's entries are listed and then a spacer, so
     * two extensions with three and one entries take a header, 3 rows, a spacer, 1 row and a
     * spacer. An empty map gets a single placeholder row and spacer instead.
     */
    private void addMultiPartSection(String header, Map<String, Map<String, String>> values, GridPane details) {
        Label head = new Label(header);
        head.getStyleClass().add("text-bolder-12");
        details.add(head, 0, detailsRowTracker++);
        values.forEach((key, value) -> {
            value.forEach((subKey, subValue) -> addKeyValueLabels(subKey, subValue, details));
            details.add(getSpacer(4), 0, detailsRowTracker++);
        });
        if (values.isEmpty()) {
            addKeyValueLabels("None", "No Extensions Present", details);
            details.add(getSpacer(4), 0, detailsRowTracker++);
        }
    }

    /**
     * Key and value share one row, so the tracker advances once; the key is top aligned to line up
     * with the first line of a value that wraps within 280.
     */
    private void addKeyValueLabels(String key, String value, GridPane details) {
        Label keyLabel = buildLabel(key);
        keyLabel.getStyleClass().add("text-bold-12");
        Label valueLabel = buildLabel(value);
        GridPane.setValignment(keyLabel, VPos.TOP);
        valueLabel.setWrapText(true);
        valueLabel.setMaxWidth(280);
        TextFlow flow = new TextFlow(valueLabel);
        details.add(keyLabel, 0, detailsRowTracker);
        details.add(flow, 1, detailsRowTracker++);
    }

    private Label applyValidGraphic(Label valid) {
        Region graphic1 = new Region();
        Region graphic2 = new Region();
        Region graphic3 = new Region();
        // Only the VALID state gets the two valid layers, and any other state text gets three
        // invalid layers; graphic3 is stacked in both cases but has no style class when valid.
        if (CoherentCertificate.CertificateExpiry.VALID.textEquals(valid.getText())) {
            graphic1.getStyleClass().add("state-valid-1");
            graphic2.getStyleClass().add("state-valid-2");
        } else {
            graphic1.getStyleClass().add("state-invalid-1");
            graphic2.getStyleClass().add("state-invalid-2");
            graphic3.getStyleClass().add("state-invalid-3");
        }
        StackPane graphic = new StackPane();
        graphic.getChildren().addAll(graphic1, graphic2, graphic3);
        valid.setGraphic(graphic);
        return valid;
    }

    private Label buildLabel(String text) {
        // Default styling for plain labels; the call with three arguments resolves to the varargs
        // overload.
        return buildLabel(text, "transparent-label", "text-normal-12");
    }

    private Label buildLabel(String text, String ... styleClasses) {
        Label label = new Label(text);
        label.getStyleClass().addAll(styleClasses);
        return label;
    }

    private Region getSpacer(int spacing) {
        Region region = new Region();
        // Padding is applied on all four sides, so a spacing of 4 gives an empty region 8 pixels
        // tall and wide.
        region.setPadding(new Insets(spacing));
        return region;
    }

    private String dateFormat(Date date) {
        return format.format(date);
    }

    private String timeZone(Date date) {
        // Pattern zzzz gives the full time zone name in the JVM default zone, such as Coordinated
        // Universal Time, shown as its own line under the expiry date.
        return new SimpleDateFormat("zzzz").format(date);
    }

    /**
     * @return a read only height property that can be bound to or listened to.
     */
    public ReadOnlyDoubleProperty getTitlePaneHeightProperty() {
        // The same height that the one-argument constructor adds to the header height for this
        // view's preferred height.
        return certView.heightProperty();
    }

    /**
     * @return the CertificateView's titlePane expanded property.
     */
    public ReadOnlyBooleanProperty titledPaneExpandedProperty() {
        return certView.expandedProperty();
    }
}
