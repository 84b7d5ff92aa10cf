/*
 * Shows the stored certificate list in a two-column table, with side buttons to add, remove, view
 * and export entries. It keeps two lists: the shared list from CertificateUtilities, and a table
 * copy that the buttons change at once. Adds and removes made through the buttons are queued as
 * runnables and reach the shared list only when handleSaveEvent runs them, so unsaved edits show
 * in the table but not in the store. Files dropped onto the table skip that queue and go into both
 * lists right away.
 */
package com.garvozo.ignition.launcher.common.ui.certificate;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.CoherentCertificate;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.utils.CertificateUtilities;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Dragboard;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Renders a TableView with a list of certificates and GUI Controls to edit the List.
 * Deletion can be confirmed through a supplied callback.
 */
public class CertificateTable extends BorderPane {

    /**
     * Deferred edits to certificates, run in queue order by handleSaveEvent; an add queued before
     * a remove of the same certificate therefore ends with it removed from the store.
     */
    private final List<Runnable> certChangesOnSave = new ArrayList<>();
    /**
     * Decides whether a delete goes ahead; it falls back to the built-in Delete modal when the
     * constructor receives null.
     */
    private final Function<X509Certificate, Boolean> confirmDelete;
    private final TableView<X509Certificate> certTable;
    /**
     * List returned by CertificateUtilities.getObservableCertificates; button edits reach it only
     * through the save queue, while dropped files reach it directly.
     */
    private final ObservableList<X509Certificate> certificates;
    /**
     * Copy that backs the table, changed as soon as an import is confirmed or a delete approved,
     * so the table can differ from certificates until save.
     */
    private final ObservableList<X509Certificate> tableCertificates;
    /**
     * May be null, as from the no-argument constructor; export then uses the scene's window as the
     * chooser owner.
     */
    private final Stage stage;

    public CertificateTable() {
        this(null);
    }

    /**
     * Creates a CertificateTable that maybe used in dialog pane.
     * @param stage provides the dialog pane on which the CertificateTable is applied.
     */
    public CertificateTable(Stage stage) {
        this(null , stage);
    }

    /**
     * Creates a CertificateTable with a specific method for confirmation using delete modal.
     *
     * @param  confirmDelete a lambda function for confirming whether a certificate should be deleted or not.
     * @param  stage provides the dialog pane on which the CertificateTable is applied.
     */
    public CertificateTable(Function<X509Certificate, Boolean> confirmDelete, Stage stage) {
        this.stage = stage;
        this.confirmDelete = confirmDelete == null ? this::confirmDeleteAlert : confirmDelete;
        GridPane tablePane = new GridPane();
        GridPane buttonGridTop = new GridPane();
        GridPane buttonGridBottom = new GridPane();
        certificates = CertificateUtilities.getObservableCertificates();
        // A separate list, so removing a row here leaves the stored entry in place until save.
        tableCertificates = FXCollections.observableArrayList(certificates);
        certTable = new TableView<>(tableCertificates);
        Tooltip certTooltip = new Tooltip(BaseLauncher.bundleGet("Launcher.Config.Certificate.Settings.Tooltip"));
        Tooltip.install(certTable, certTooltip);
        certTable.setPlaceholder(new Label(BaseLauncher.bundleGet("Launcher.Config.Certificate.Table.Placeholder")));
        certTable.setEditable(false);
        certTable.setMinHeight(150);
        certTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // The table takes the pane width minus the width of the top button column, leaving room
        // for the button box in the second grid column.
        certTable.prefWidthProperty().bind(tablePane.widthProperty().subtract(buttonGridTop.widthProperty()));
        TableColumn<X509Certificate, String> nameColumn = new TableColumn<>(BaseLauncher.bundleGet("Launcher.Config.Certificate.Table.Name"));
        // The columns split the table width 70/30, less 5 and 4 pixels; at a table width of 500
        // that gives 345 and 146.
        nameColumn.prefWidthProperty().bind(certTable.widthProperty().multiply(.7).subtract(5));
        nameColumn.setCellValueFactory(param -> new ObservableValueBase<>() {
            @Override public String getValue() {
                return CoherentCertificate.getCertName(param.getValue());
            }
        });
        DateFormat format = DateFormat.getDateTimeInstance();
        TableColumn<X509Certificate, Date> expiration = new TableColumn<>(BaseLauncher.bundleGet("Launcher.Config.Certificate.Table.Expiration"));
        expiration.prefWidthProperty().bind(certTable.widthProperty().multiply(.3).subtract(4));
        expiration.setCellValueFactory(param -> new ObservableValueBase<>() {
            @Override public Date getValue() {
                return param.getValue().getNotAfter();
            }
        });
        // Formats the expiry with the default locale's date-time style; empty cells, such as
        // filler rows below the data, get blank text.
        expiration.setCellFactory(param -> new TableCell<>() {
            @Override protected void updateItem(Date item, boolean empty) {
                if (empty) {
                    setText("");
                } else {
                    setText(format.format(item));
                }
            }
        });
        certTable.getColumns().addAll(nameColumn, expiration);
        certTable.setRowFactory(certificateRow -> {
            TableRow<X509Certificate> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // The isEmpty check skips filler rows, whose item is null, so a double click opens
                // the viewer only on a real certificate.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    X509Certificate rowCertificate = row.getItem();
                    new CertificateModal.Viewer(rowCertificate, stage);
                }
            });
            return row;
        });
        Button add = getButton(this::handleAdd, BaseLauncher.bundleGet("Launcher.Config.Certificate.Table.Add"), "add-icon", false);
        Button delete = getButton(this::handleDelete, BaseLauncher.bundleGet("Launcher.Config.Certificate.Table.Remove"), "delete-icon", true);
        Button info = getButton(this::handleView, BaseLauncher.bundleGet("Launcher.Config.Certificate.Table.View"), "info-icon", true);
        Button export = getButton(this::handleExport, BaseLauncher.bundleGet("Launcher.Config.Certificate.Table.Export"), "export-icon", true);
        buttonGridTop.setVgap(12);
        buttonGridTop.setAlignment(Pos.TOP_CENTER);
        buttonGridTop.add(add, 0, 0);
        buttonGridTop.add(delete, 0, 1);
        buttonGridBottom.setVgap(12);
        buttonGridBottom.setAlignment(Pos.TOP_CENTER);
        buttonGridBottom.add(info, 0, 0);
        buttonGridBottom.add(export, 0, 1);
        Region divider = new Region();
        divider.getStyleClass().add("cert-button-divider");
        VBox buttonBox = new VBox(12);
        buttonBox.getChildren().addAll(buttonGridTop, divider, buttonGridBottom);
        buttonBox.setPadding(new Insets(8));
        tablePane.setAlignment(Pos.TOP_CENTER);
        tablePane.add(certTable, 0, 0);
        tablePane.add(buttonBox, 1, 0);
        setOnDragDetected(event -> event.setDragDetect(true));
        certTable.setOnDragDropped(event -> {
            Dragboard dragboard = event.getDragboard();
            if (dragboard.hasFiles()) {
                // Records the size before the import so that only the newly appended certificates
                // are copied into the stored list; with 3 rows and two imported certificates the
                // copied range is subList(3, 5), rows 3 and 4.
                int firstDropped = tableCertificates.size();
                tableCertificates.addAll(CertificateUtilities.importFromFiles(dragboard.getFiles()));
                // Unlike handleAdd, dropped certificates go into the stored list immediately
                // rather than through the save queue; the sublist view is copied into a new list
                // first.
                certificates.addAll(new ArrayList<>(tableCertificates.subList(firstDropped, tableCertificates.size())));
            }
            event.setDropCompleted(true);
            event.consume();
        });
        setCenter(tablePane);
    }

    /**
     * Handles Adds and Deletes up to this point, at save we bind the changes to the certificate store
     * This allows for "un-adding" of certificates prior to save
     */
    public void handleSaveEvent() {
        // Runs every queued change in the order it was queued; the queue is not cleared
        // afterwards.
        certChangesOnSave.forEach(Runnable::run);
    }

    /**
     * Binds the table's preferred height to the given height.
     * @param otherHeight reads the height value of the pane it is nested within.
     */
    public void bindHeight(ReadOnlyDoubleProperty otherHeight) {
        certTable.prefHeightProperty().bind(otherHeight);
    }

    /**
     * Builds an icon-only button with a tooltip; when selectionDisable is true the button stays
     * disabled while nothing is selected, which lets the delete, view and export handlers read the
     * selection without a null check.
     */
    private Button getButton(Runnable action, String tooltip, String iconClass, boolean selectionDisable) {
        Button button = new Button();
        button.getStyleClass().add("table-button");
        Region icon = new Region();
        icon.getStyleClass().add(iconClass);
        button.setGraphic(icon);
        if (selectionDisable) {
            button.disableProperty().bind(certTable.getSelectionModel().selectedItemProperty().isNull());
        }
        button.setOnAction(evt -> action.run());
        Tooltip tip = new Tooltip(tooltip);
        Tooltip.install(button, tip);
        return button;
    }

    private void handleAdd() {
        // Certificates parsed from the files picked in the chooser; an empty result does nothing.
        List<X509Certificate> certs = CertificateUtilities.importFileChooser(getScene().getWindow());
        if (!certs.isEmpty()) {
            for (X509Certificate certificate : certs) {
                // The collision check is against the stored list; each duplicate gets its own
                // error modal, and the loop goes on with the remaining certificates.
                if (certificates.contains(certificate)) {
                    new ErrorModal("Certificate Collision", "This certificate already exists!");
                } else {
                    // This callback runs when the import modal confirms. It shows the certificate
                    // in the table at once and queues the store add. The contains check keeps that
                    // add from duplicating an entry already in the store when the queue runs.
                    new CertificateModal.Import(certificate, () -> {
                        tableCertificates.add(certificate);
                        certChangesOnSave.add(() -> {
                            if (!certificates.contains(certificate)) {
                                certificates.add(certificate);
                            }
                        });
                    });
                }
            }
        }
    }

    private void handleExport() {
        // Exports the selected certificate, with the chooser owned by the supplied stage or, when
        // none was given, by this node's window.
        CertificateUtilities.exportFileChooser(certTable.getSelectionModel().getSelectedItem(), stage == null
                ? getScene().getWindow() : stage);
    }

    private void handleDelete() {
        X509Certificate selected = certTable.getSelectionModel().getSelectedItem();
        // The store removal is queued while the table row goes now, so an unsaved delete leaves
        // the stored list unchanged.
        if (confirmDelete.apply(selected)) {
            certChangesOnSave.add(() -> certificates.remove(selected));
            tableCertificates.remove(selected);
        }
    }

    private void handleView() {
        new CertificateModal.Viewer(certTable.getSelectionModel().getSelectedItem(), stage);
    }

    /**
     * Returns the flag as the Delete modal's callbacks have set it by the time the modal's
     * constructor returns; it is false unless the first callback has run.
     */
    private boolean confirmDeleteAlert(X509Certificate certificate){
        AtomicBoolean shouldDelete = new AtomicBoolean(false);
        new CertificateModal.Delete(certificate, () -> shouldDelete.set(true), () -> shouldDelete.set(false), stage);
        return shouldDelete.get();
    }
}
