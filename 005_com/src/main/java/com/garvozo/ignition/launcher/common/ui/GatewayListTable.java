/*
 * Shows the gateways of an observable map as a filterable table and reports which one the user
 * picked. The constructor copies the map's values into a list and wraps it in a FilteredList
 * driven by the filter text field. Each later map change re-copies all the values. Cell factories
 * for the OS, System and Status columns turn strings into icons and enable or disable whole rows.
 * The System column records rows showing backup gateways in backupRows, so the Status column does
 * not re-enable them. Row clicks write the gateway into the property given to bindSelected, and a
 * double click runs the runnable given to onAccept.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.ui.base.AddApplicationPane;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class GatewayListTable extends AddApplicationPane {
    /**
     * Backing list for the table, always replaced wholesale from the map's values rather than
     * edited item by item.
     */
    private final ObservableList<GatewayInfoBean> gatewayList;
    private final ObservableMap<String, GatewayInfoBean> gatewayMap;
    /**
     * Rows currently showing a backup gateway, shared between the System and Status cell
     * factories.
     */
    private final List<TableRow<GatewayInfoBean>> backupRows;

    private TableView<GatewayInfoBean> table;
    /**
     * Both fields are null until bindSelected and onAccept run; row clicks and onTabFocused assume
     * they were set first.
     */
    private ObjectProperty<GatewayInfoBean> selectedGateway;
    private Runnable onDoubleClick;

    public GatewayListTable(ObservableMap<String, GatewayInfoBean> gatewayMap) {
        this.gatewayList = FXCollections.observableArrayList();
        this.gatewayMap = gatewayMap;
        backupRows = new ArrayList<>();

        this.gatewayList.setAll(this.gatewayMap.values());

        setSpacing(16);
        setPadding(new Insets(16));

        // Starts empty, so the first predicate lets every gateway through.
        StringProperty filterStringProperty = new SimpleStringProperty("");

        FilterTextField filterTextField = new FilterTextField(
            "Filter Gateways", filterStringProperty::set
        );

        Supplier<Predicate<GatewayInfoBean>> filter = () ->
            appInfo -> {
                String filterString = filterStringProperty.get();
                return (filterString == null || filterString.isEmpty()
                    || appInfo.getGatewayAddress().contains(filterString)
                    || appInfo.getPlatformName().toLowerCase().contains(filterString.toLowerCase())
                );
            };

        FilteredList<GatewayInfoBean> filteredList = new FilteredList<>(
            gatewayList, filter.get()
        );
        // Each keystroke installs a fresh predicate, which makes the FilteredList re-evaluate
        // every gateway against the new text.
        filterStringProperty.addListener((observable, oldValue, newValue) -> {
            filteredList.setPredicate(filter.get());
        });

        // Any put or remove on the map replaces the whole list; the FilteredList then re-applies
        // the current predicate to the new contents.
        gatewayMap.addListener((MapChangeListener<Object, Object>) change -> gatewayList.setAll(this.gatewayMap.values()));

        HBox filterBox = new HBox();
        Region spacer = new Region();
        filterBox.getChildren().addAll(filterTextField, spacer);
        // The spacer takes the spare width, so the filter field keeps its preferred size at the
        // left.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        add(filterBox);
        addTable(filteredList);
    }

    private void addTable(FilteredList<GatewayInfoBean> filteredList) {
        table = new TableView<>();
        table.setPlaceholder(new Label("No Gateways"));
        table.getStyleClass().add("table-view");

        // The table sees only the items the current filter lets through.
        table.setItems(filteredList);

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<GatewayInfoBean, String> gatewayNameCol = new TableColumn<>("Name");
        gatewayNameCol.setMinWidth(200);
        // PropertyValueFactory finds the value reflectively through a platformNameProperty()
        // method or a getPlatformName() getter on the bean.
        gatewayNameCol.setCellValueFactory(
            new PropertyValueFactory<>("platformName")
        );

        TableColumn<GatewayInfoBean, String> gatewayAddressCol = new TableColumn<>("URL");
        gatewayAddressCol.setMinWidth(170);
        gatewayAddressCol.setCellValueFactory(
            new PropertyValueFactory<>("gatewayAddress")
        );

        TableColumn<GatewayInfoBean, String> gatewayVersionCol = new TableColumn<>("Version");
        gatewayVersionCol.setMinWidth(100);
        gatewayVersionCol.setCellValueFactory(
            new PropertyValueFactory<>("platformVersion")
        );

        TableColumn<GatewayInfoBean, String> gatewayOsCol = new TableColumn<>("OS");
        gatewayOsCol.setMinWidth(80);
        gatewayOsCol.setCellValueFactory(
            new PropertyValueFactory<>("operatingSystem")
        );
        gatewayOsCol.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The empty case is tested first because empty cells carry a null item, and the
                // later branches call toLowerCase on it.
                if (empty) {
                    setText("");
                    setGraphic(null);
                } else if (item.toLowerCase().startsWith("checking")) {
                    setText(item);
                    setGraphic(null);
                } else {
                    setText("");
                    setAlignment(Pos.CENTER);
                    HBox image = getOsImage(item);
                    // Binding the icon box to the cell width keeps the icon centered as the column
                    // resizes.
                    image.prefWidthProperty().bind(widthProperty());
                    setGraphic(image);
                }
            }
        });

        TableColumn<GatewayInfoBean, String> gatewaySystemCol = new TableColumn<>("System");
        gatewaySystemCol.setMinWidth(80);
        gatewaySystemCol.setCellValueFactory(
                new PropertyValueFactory<>("redundantStatus")
        );
        gatewaySystemCol.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // A cell can be updated before it is attached to a row; there is nothing to enable
                // or disable then.
                if (getTableRow() == null) {
                    return;
                }

                if (empty) {
                    setText("");
                    setGraphic(null);
                    // Recycled rows that become empty are re-enabled, so a row that earlier held a
                    // backup or failed gateway does not stay disabled.
                    getTableRow().setDisable(false);
                    getTableRow().setFocusTraversable(false);
                } else if (item.equalsIgnoreCase("backup")) {
                    setText(item);
                    getTableRow().setDisable(true);
                    getTableRow().setFocusTraversable(false);
                    // Rows are reused by the table, so this list can hold the same row more than
                    // once. A row is dropped from this list once it shows a non-backup gateway.
                    backupRows.add(getTableRow());
                } else {
                    setText(item);
                    setAlignment(Pos.CENTER);
                    // removeAll drops every occurrence of the row, including the duplicates that
                    // repeated backup updates can add.
                    backupRows.removeAll(List.of(getTableRow()));
                    getTableRow().setDisable(false);
                    getTableRow().setFocusTraversable(true);
                }
            }
        });

        TableColumn<GatewayInfoBean, String> gatewayStatusCol = new TableColumn<>("Status");
        gatewayStatusCol.setMinWidth(100);
        gatewayStatusCol.setCellValueFactory(
            new PropertyValueFactory<>("contextStatus")
        );
        gatewayStatusCol.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (getTableRow() == null) {
                    return;
                }

                if (empty) {
                    setText("");
                    setGraphic(null);
                    getTableRow().setDisable(false);
                    getTableRow().setFocusTraversable(false);
                } else if (item.toLowerCase().startsWith("checking")) {
                    setText(item);
                    setGraphic(null);
                    getTableRow().setDisable(true);
                    getTableRow().setFocusTraversable(false);
                } else if (
                    item.toLowerCase().startsWith("incompatible")
                    || item.toLowerCase().startsWith("faulted")
                    || item.toLowerCase().startsWith("NEEDS_COMMISSIONING".toLowerCase())
                ) {
                    setText(item);
                    HBox image = getRunningStatus(item);
                    // The status box is bound to the cell width minus 5.
                    image.prefWidthProperty().bind(widthProperty().subtract(5));
                    setGraphic(image);
                    // So these items do not hinder keyboard navigation in the table
                    getTableRow().setDisable(true);
                    getTableRow().setFocusTraversable(false);
                } else if (!TrustStoreContext.allowCertificateManagement() &&
                        item.equalsIgnoreCase(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString())) {
                    setText("");
                    setAlignment(Pos.CENTER);
                    HBox image = getRunningStatus(item);
                    image.prefWidthProperty().bind(widthProperty());
                    setGraphic(image);

                    // So these items do not hinder keyboard navigation in the table
                    getTableRow().setDisable(true);
                    getTableRow().setFocusTraversable(false);
                } else {
                    setText("");
                    setAlignment(Pos.CENTER);
                    HBox image = getRunningStatus(item);
                    image.prefWidthProperty().bind(widthProperty());
                    setGraphic(image);
                    // Backup rows stay disabled
                    if (!backupRows.contains(getTableRow())) {
                        getTableRow().setDisable(false);
                        getTableRow().setFocusTraversable(true);
                    }
                }
            }
        });

        //noinspection unchecked
        table.getColumns().addAll(
            gatewayNameCol,
            gatewayAddressCol,
            gatewayVersionCol,
            gatewayOsCol,
            gatewaySystemCol,
            gatewayStatusCol
        );

        // Each new row gets a click handler that selects the row's gateway on a primary click.
        table.setRowFactory(tv -> {
            TableRow<GatewayInfoBean> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty() && event.getButton() == MouseButton.PRIMARY) {
                    GatewayInfoBean bean = row.getItem();

                    // Selects by index so the table's own highlight matches the gateway written to
                    // the shared property.
                    table.getSelectionModel().select(row.getIndex());

                    selectedGateway.set(bean);

                    if (event.getClickCount() == 2) {
                        // A double click also accepts the gateway through the runnable given to
                        // onAccept.
                        onDoubleClick.run();
                    }
                }
            });
            return row;
        });

        // The table's preferred height follows the pane, so it fills the space below the filter
        // box.
        table.prefHeightProperty().bind(heightProperty());

        add(table);
    }

    /**
     * Picks an icon by case-insensitive substring, checking "mac" before "windows"; anything else
     * gets the generic icon. For example, "Mac OS X" maps to image-view-mac, "Windows 10" to
     * image-view-win, and "Linux" to image-view-nix. The tooltip shows the full OS string.
     */
    private HBox getOsImage(String os) {
        String style;

        if (os.toLowerCase().contains("mac")) {
            style = "image-view-mac";
        } else if (os.toLowerCase().contains("windows")) {
            style = "image-view-win";
        } else { // else for everything else
            style = "image-view-nix";
        }

        HBox hBox = new HBox();
        Label image = new Label();
        image.getStyleClass().add(style);

        Tooltip tooltip = new Tooltip(os.toString());
        Tooltip.install(image, tooltip);

        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(image);
        HBox.setHgrow(image, Priority.ALWAYS);

        return hBox;
    }

    /**
     * Maps a context-state string, compared case-insensitively, to a style class and label text;
     * any unmatched value gets the error style. The label is the status uppercased with
     * Locale.ROOT, so locale casing rules do not change it. Some states get new text, e.g.
     * "commissioning" becomes "COMMISSION", and a missing certificate becomes "MISSING CERT" or
     * "INVALID CERT" depending on whether certificate management is allowed.
     */
    static HBox getRunningStatus(String status) {
        String style;

        if (status.equalsIgnoreCase(GatewayCommUtil.ContextState.RUNNING.toString())) {
            style = "gateway-connect-running";
        } else if (status.equalsIgnoreCase(GatewayCommUtil.ContextState.STARTING.toString())) {
            style = "gateway-connect-starting";
        } else if (
            status.equalsIgnoreCase(GatewayCommUtil.ContextState.STOPPED.toString())
            || status.equalsIgnoreCase(GatewayCommUtil.ContextState.STOPPING.toString())
        ) {
            style = "gateway-connect-stopped";
        } else if (status.equalsIgnoreCase(GatewayCommUtil.ContextState.INCOMPATIBLE.toString())) {
            style = "gateway-connect-incompatible";
        } else if (status.equalsIgnoreCase(GatewayCommUtil.ContextState.COMMISSIONING.toString())) {
            style = "gateway-connect-commissioning";
            status = "commission";
        } else if (status.equalsIgnoreCase(GatewayCommUtil.ContextState.UNKNOWN.toString())) {
            style = "gateway-connect-unknown";
        } else if (status.equalsIgnoreCase(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString())) {
            if (TrustStoreContext.allowCertificateManagement()) {
                style = "gateway-connect-missing-cert";
                status = "MISSING CERT";
            } else {
                style = "gateway-connect-error";
                status = "INVALID CERT";
            }
        } else { // everything that isn't handled above means we can't connect to the gateway
            style = "gateway-connect-error";
        }

        HBox hBox = new HBox();
        Label statusLabel = new Label(status.toUpperCase(Locale.ROOT));
        statusLabel.getStyleClass().add(style);

        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(statusLabel);

        return hBox;
    }

    /**
     * Reads the property supplied by bindSelected, so it fails if that has not run; it holds null
     * when nothing has been picked.
     */
    public GatewayInfoBean getSelected() {
        return selectedGateway.get();
    }

    @Override
    protected void bindSelected(ObjectProperty<GatewayInfoBean> selected) {
        this.selectedGateway = selected;
    }

    @Override
    protected void onAccept(Runnable onAccept) {
        onDoubleClick = onAccept;
    }

    @Override
    protected void onTabFocused() {
        // Copies the table's current selection into the shared property when the tab gains focus;
        // this writes null when no row is selected.
        selectedGateway.set(table.getSelectionModel().getSelectedItem());
    }
}
