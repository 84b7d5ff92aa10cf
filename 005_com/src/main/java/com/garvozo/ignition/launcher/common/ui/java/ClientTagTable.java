/*
 * Builds an editable two-column table of tag name/value rows, with add and delete buttons beside
 * it, seeded from a map of overrides. All rows live in one observable list. The TableView displays
 * that list and getTags hands it out, so additions, deletions and cell edits are visible to
 * whoever holds it. Each Tag keeps its raw text in string properties that the cells edit, while
 * its getters return the text with spaces turned into plus signs. The config panes read the list
 * when saving and rebuild a map from it.
 */
package com.garvozo.ignition.launcher.common.ui.java;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.AutoCommitTextFieldTableCell;

import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

public class ClientTagTable extends GridPane {

    /**
     * Backing list for the table; the same instance is returned by getTags and is never replaced.
     */
    private final ObservableList<Tag> tags = FXCollections.observableArrayList();


    //keeps the client tags label up top
    public ClientTagTable (Map<String, String> override) {
        this(override, true);
    }

    @SuppressWarnings("unchecked")
    public ClientTagTable (Map<String, String> overrides, boolean includeHeaderLabel) {
        TableView<Tag> clientTagTable = new TableView<>();
        // Placeholder shown when the overrides map was empty and no rows have been added.
        clientTagTable.setPlaceholder(new Label(BaseLauncher.bundleGet("Config.ClientTagOverrides.Empty.Table")));
        clientTagTable.setEditable((true));
        clientTagTable.setMinHeight(150);
        // Multiple selection lets one press of the delete button remove several rows.
        clientTagTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        Tooltip configTooltip = new Tooltip(BaseLauncher.bundleGet("Config.ClientTagOverrides.Tooltip"));
        Label tableHeader = null;

        // With the header, grid rows 0 and 1 hold the label and an 8-pixel spacer; without it
        // those rows stay empty and the table still goes in row 2.
        if (includeHeaderLabel) {
            tableHeader = new Label(BaseLauncher.bundleGet("Config.ClientTagOverrides"));
            tableHeader.getStyleClass().addAll("table-header", "config-name");
            Tooltip.install(tableHeader, configTooltip);

            add(tableHeader, 0, 0);

            Region spacer = new Region();
            spacer.setMinHeight(8);
            add(spacer, 0, 1);
        }

        Tooltip.install(clientTagTable, configTooltip);

        clientTagTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        clientTagTable.setItems(tags);

        // Copies each entry into a row in the map's iteration order; later changes to the map do
        // not reach the table.
        overrides.forEach((tag, val) -> {
            tags.add(new Tag(tag, val));
        });

        TableColumn<Tag, String> keyColumn = new TableColumn<>(BaseLauncher.bundleGet("Config.ClientTagOverrides.Tag.Name"));
        // Each column is bound to half the table's width so the two split it evenly.
        keyColumn.prefWidthProperty().bind(clientTagTable.widthProperty().divide(2));

        TableColumn<Tag, String> valueColumn = new TableColumn<>(BaseLauncher.bundleGet("Config.ClientTagOverrides.Tag.Value"));
        valueColumn.prefWidthProperty().bind(clientTagTable.widthProperty().divide(2));

        keyColumn.setCellFactory(AutoCommitTextFieldTableCell.forTableColumn());
        // PropertyValueFactory finds nameProperty() on Tag, so the cell edits the row's property
        // directly and shows the raw text with its spaces.
        keyColumn.setCellValueFactory(new PropertyValueFactory<Tag, String>("name"));

        valueColumn.setCellFactory(AutoCommitTextFieldTableCell.forTableColumn());
        valueColumn.setCellValueFactory(new PropertyValueFactory<Tag, String>("value"));

        clientTagTable.getColumns().add(keyColumn);
        clientTagTable.getColumns().add(valueColumn);

        GridPane buttonGrid = new GridPane();

        Button addButton = new Button();
        addButton.getStyleClass().addAll("table-button");
        Region addGraphic = new Region();
        addGraphic.getStyleClass().add("add-icon");
        addButton.setGraphic(addGraphic);
        // New rows start as the literal "tag"/"value" pair at the end of the list.
        addButton.setOnAction(evt -> tags.add(new ClientTagTable.Tag("tag", "value")));

        Button delete = new Button();
        // Disabled while nothing is selected, so the handler below runs only with at least one
        // selected row.
        delete.disableProperty().bind(clientTagTable.getSelectionModel().selectedItemProperty().isNull());
        delete.getStyleClass().add("table-button");
        Region deleteGraphic = new Region();
        deleteGraphic.getStyleClass().addAll("delete-icon");

        delete.setGraphic(deleteGraphic);
        // Ties the delete button's width to the add button's so the two stacked buttons match.
        delete.prefWidthProperty().bind(addButton.widthProperty());
        // Removes every selected row from the backing list, which also drops them from the table.
        delete.setOnAction(evt -> tags.removeAll(clientTagTable.getSelectionModel().getSelectedItems()));

        buttonGrid.setVgap(8.0);
        buttonGrid.setPadding(new Insets(8));
        buttonGrid.setAlignment(Pos.TOP_CENTER);
        buttonGrid.add(addButton, 0, 0);
        buttonGrid.add(delete, 0, 1);

        clientTagTable.setFocusTraversable(true);

        setAlignment(Pos.TOP_CENTER);
        add(clientTagTable, 0, 2);
        add(buttonGrid, 1, 2);

        // Table width is the pane's width minus the button column, so column 0 and column 1
        // together fit the pane.
        clientTagTable.prefWidthProperty().bind(this.widthProperty().subtract(buttonGrid.widthProperty()));

        // The header label's height is subtracted only when the label was created.
        if (tableHeader != null) {
            clientTagTable.prefHeightProperty().bind(this.heightProperty().subtract(tableHeader.heightProperty()));
        } else {
            clientTagTable.prefHeightProperty().bind(this.heightProperty());
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it show up in the table.
     */
    public ObservableList<Tag> getTags() {
        return tags;
    }

    /**
     * One table row; the cells bind to and edit its name and value properties.
     */
    public static class Tag {
        javafx.beans.property.SimpleStringProperty name;
        javafx.beans.property.SimpleStringProperty value;

        public Tag(String name, String val) {
            this.name = new SimpleStringProperty(name);
            this.value = new SimpleStringProperty(val);
        }

        public javafx.beans.property.SimpleStringProperty nameProperty() {
            return name;
        }

        public javafx.beans.property.SimpleStringProperty valueProperty() {
            return value;
        }

        public String getName() {
            return name.get().replace(" ", "+");
        }

        /**
         * Same space-to-plus encoding as getName, applied to the value.
         */
        public String getValue() {
            return value.get().replace(" ", "+");
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public void setValue(String val) {
            this.value.set(val);
        }
    }
}
