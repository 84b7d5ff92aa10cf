/*
 * Shows a CertificateTable sized to the pane's content area and registers the table's
 * handleSaveEvent as its node callback, so the pane's save step is handed to the table; the
 * callback ignores the string value it receives.
 */
package com.garvozo.ignition.launcher.common.ui.base.config;

import com.garvozo.ignition.launcher.common.ui.certificate.CertificateTable;

import java.util.function.Consumer;

import javafx.stage.Stage;

public class CertificateConfigPane extends ConfigPane {

    public CertificateConfigPane(Stage stage) {
        super(0.0);

        CertificateTable certificateTable = new CertificateTable(stage);
        certificateTable.prefWidthProperty().bind(getContentWidthProperty());
        certificateTable.bindHeight(getContentHeightProperty());

        addToConfigBase(certificateTable);

        getNodes().put(certificateTable, (Consumer<String>) val -> certificateTable.handleSaveEvent());
    }
}
