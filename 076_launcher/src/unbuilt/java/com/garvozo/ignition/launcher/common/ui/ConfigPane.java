/*
 * Settings screen that lists labelled inputs in a scrolling column and saves them on demand. Each
 * add method builds a label, an input and a spacer, appends them to the column, and records the
 * input in a map from node to callback. Save walks that map, reads each node's current value as
 * text and hands it to its callback, then can return to the previous screen; cancel returns
 * without saving. Helpers cover strings, integers, JVM arguments and an editable table of client
 * tag overrides.
 */
package com.garvozo.ignition.launcher.common.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public class ConfigPane extends BasePane {

    /**
     * Labels, tooltips and button captions come from the launchercommon resource bundle; a missing
     * key throws at the call that needs it.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("launchercommon");
    /**
     * Maps each value input to the callback that receives its value on save; inputs not put here
     * are never read back.
     */
    private Map<Node, Consumer<String>> nodes;
    private VBox vBox;

    protected ConfigPane() {
        GridPane mainPane = new GridPane();
        mainPane.getStyleClass().add("off-white-background");
        vBox = new VBox();
        vBox.setOpaqueInsets(new Insets(10));
        vBox.setPadding(new Insets(10));
        mainPane.add(vBox, 0, 0);
        // Horizontal scrolling is off, so content must fit the width and only scrolls vertically.
        ScrollPane pane = new ScrollPane(mainPane);
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        vBox.prefWidthProperty().bind(pane.widthProperty().subtract(10));
        nodes = new HashMap<>();
        mainPane.prefHeightProperty().bind(heightProperty());
        // The content is kept 240 pixels narrower than this pane; at 1000 wide its preferred width
        // is 760.
        mainPane.prefWidthProperty().bind(widthProperty().subtract(240));
        // Calls the base add directly: this class overrides add to append into the column, and
        // using it here would put the scroll pane inside its own content.
        super.add(pane);
    }

    public Node addStringConfigOption(String optionName, String optionValue, boolean longInputRequired, String tooltip, Consumer<String> callback) {
        // Index 1 is always the input, which is both registered and returned so callers can adjust
        // it.
        Node[] stringNodes = getStringConfigOption(optionName, optionValue, longInputRequired, tooltip);
        add(stringNodes);
        nodes.put(stringNodes[1], callback);
        return stringNodes[1];
    }

    protected Node[] getStringConfigOption(String optionName, String optionValue, boolean longInputRequired, String tooltip) {
        Label config = new Label(optionName);
        config.getStyleClass().add("config-name");
        Tooltip configTooltip = new Tooltip(tooltip);
        Tooltip.install(config, configTooltip);
        Node valueField;
        // Long values get a wrapping two-row text area; short ones a single-line field about 70
        // pixels wide.
        if (longInputRequired) {
            valueField = new TextArea(optionValue);
            ((TextArea)valueField).setWrapText(true);
            ((TextArea)valueField).setPrefRowCount(2);
        }
        else {
            valueField = new TextField(optionValue);
            ((TextField)valueField).setPrefWidth(70);
        }
        // The same tooltip is installed on the label and the input, so hovering either shows it.
        Tooltip.install(valueField, configTooltip);
        valueField.getStyleClass().add("config-value");
        // Empty region at least 10 pixels tall keeps a gap before the next option.
        Region region = new Region();
        region.setMinHeight(10);
        return new Node[] {config, valueField, region};
    }

    public void addIntegerConfigOption(String optionName, Integer optionValue, String tooltip, Consumer<Integer> callback) {
        Node[] intNodes = getIntegerConfiguration(optionName, optionValue, tooltip);
        add(intNodes);
        // The callback ignores the string save passes and parses the field text itself, turning
        // "42" into 42 for the caller.
        nodes.put(intNodes[1], val -> callback.accept(Integer.valueOf(((TextField)intNodes[1]).getText())));
    }

    protected Node[] getIntegerConfiguration(String optionName, Integer optionValue, String tooltip) {
        // only accepts edits made of an optional minus sign followed by digits
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String text = change.getText();
            // Only the inserted text of each change is checked, not the whole field: typing "7"
            // passes, pasting "1a" is refused whole, and deletions carry empty text, which
            // matches.
            if (text.matches("-?[0-9]*")) {
                return change;
            }
            return null;
        };
        Label config = new Label(optionName);
        config.getStyleClass().add("config-name");
        Tooltip configTooltip = new Tooltip(tooltip);
        Tooltip.install(config, configTooltip);
        TextField valueField = new TextField(String.valueOf(optionValue));
        Tooltip.install(valueField, configTooltip);
        valueField.setPrefWidth(50);
        valueField.setTextFormatter(new TextFormatter<>(filter));
        valueField.getStyleClass().add("config-value");
        Region region = new Region();
        region.setMinHeight(10);
        return new Node[] {config, valueField, region};
    }

    /**
     * Builds the same three-node layout around a check box but registers nothing; a caller that
     * wants its value saved must add it through getNodes.
     */
    protected Node[] getBooleanConfiguration(String optionName, Boolean optionValue, String tooltip) {
        Label config = new Label(optionName);
        config.getStyleClass().add("config-name");
        Tooltip configTooltip = new Tooltip(tooltip);
        Tooltip.install(config, configTooltip);
        CheckBox valueField = new CheckBox();
        valueField.setSelected(optionValue);
        Tooltip.install(valueField, configTooltip);
        valueField.setPrefWidth(50);
        valueField.getStyleClass().add("config-value");
        Region region = new Region();
        region.setMinHeight(10);
        return new Node[] {config, valueField, region};
    }

    public void addJavaExecutableWarning(String javaExecPath) {
        // The icon is loaded from the classpath images folder through ApplicationCard's class and
        // drawn at 70% scale.
        ImageView graphic = new ImageView((new Image(ApplicationCard.class.getResource("/images/info.png").toExternalForm())));
        graphic.setScaleY(0.7);
        graphic.setScaleX(0.7);
        TextFlow exec = new TextFlow();
        // Width follows this pane's width less 20 pixels, so the path can wrap inside the pane.
        exec.prefWidthProperty().bind(widthProperty().subtract(20));
        Label prefix = new Label("Custom Java executable path set to  ");
        prefix.setGraphic(graphic);
        prefix.setGraphicTextGap(2);
        prefix.getStyleClass().add("config-label-info");
        Label path = new Label(javaExecPath);
        path.getStyleClass().add("config-label-info-highlight");
        exec.getChildren().addAll(prefix, path);
        Region region = new Region();
        region.setMinHeight(10);
        // Display-only: nothing is put into the map, so save does not touch it.
        add(exec, region);
    }


    public void addJvmArgConfigOption(List<String> args, Consumer<List<String>> consumer) {
        Label config = new Label(bundle.getString("Config.JvmArgs"));
        config.getStyleClass().add("config-name");
        Tooltip configTooltip = new Tooltip(bundle.getString("Config.JvmArgs.Tooltip"));
        Tooltip.install(config, configTooltip);
        // Arguments are shown joined by semicolons, e.g. [-Xmx1g, -Dmode=x] becomes
        // "-Xmx1g;-Dmode=x".
        TextArea valueArea = new TextArea(String.join(";", args));
        valueArea.setTextFormatter(new TextFormatter<>(change -> {
            // Any edit whose inserted text contains a space is refused whole, including a paste;
            // deletions always pass.
            if (change.getText().contains(" ")) {
                return null;
            }
            else {
                return change;
            }
        }));
        Tooltip.install(valueArea, configTooltip);
        valueArea.setWrapText(true);
        valueArea.setPrefRowCount(2);
        valueArea.getStyleClass().add("config-value");
        Region region = new Region();
        region.setMinHeight(10);
        add(config, valueArea, region);
        // On save the text is split on a semicolon with one optional following space, so
        // "-Xmx1g;-Dmode=x" yields [-Xmx1g, -Dmode=x]; empty text yields a one-element list
        // holding an empty string.
        nodes.put(valueArea, vals -> consumer.accept(Arrays.asList(valueArea.getText().split("; ?"))));
    }

    public void addClientTagOverrideOption(Map<String, String> overrides, Consumer<Map<String, String>> consumer) {
        GridPane tablePane = new GridPane();
        TableView<Tag> clientTagTable = new TableView<>();
        clientTagTable.setPlaceholder(new Label(bundle.getString("Config.ClientTagOverrides.Empty.Table")));
        clientTagTable.setEditable(true);
        clientTagTable.setMinHeight(150);
        clientTagTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        Label tableHeader = new Label(bundle.getString("Config.ClientTagOverrides"));
        tableHeader.getStyleClass().add("table-header");
        Tooltip configTooltip = new Tooltip(bundle.getString("Config.ClientTagOverrides.Tooltip"));
        Tooltip.install(tableHeader, configTooltip);
        Tooltip.install(clientTagTable, configTooltip);
        clientTagTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        ObservableList<Tag> tags = FXCollections.observableArrayList();
        clientTagTable.setItems(tags);
        // Rows are seeded from the map's entries in its iteration order.
        overrides.forEach((tag, value) -> tags.add(new Tag(tag, value)));
        TableColumn<Tag, String> keyColumn = new TableColumn<>(bundle.getString("Config.ClientTagOverrides.Tag.Name"));
        keyColumn.prefWidthProperty().bind(clientTagTable.widthProperty().divide(2));
        TableColumn<Tag, String> valueColumn = new TableColumn<>(bundle.getString("Config.ClientTagOverrides.Tag.Value"));
        valueColumn.prefWidthProperty().bind(clientTagTable.widthProperty().divide(2));

        // PropertyValueFactory resolves "name" and "value" to each Tag's nameProperty and
        // valueProperty, so cells read and write the row's own properties.
        keyColumn.setCellFactory(AutoCommitTextFieldTableCell.forTableColumn());
        keyColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        valueColumn.setCellFactory(AutoCommitTextFieldTableCell.forTableColumn());
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        clientTagTable.getColumns().add(keyColumn);
        clientTagTable.getColumns().add(valueColumn);
        GridPane buttonGrid = new GridPane();
        Button addButton = new Button();
        addButton.getStyleClass().addAll("table-button");
        Region addGraphic = new Region();
        addGraphic.getStyleClass().add("add-icon");
        addButton.setGraphic(addGraphic);
        // New rows start with the text "tag" and "value" and are saved as they are unless the name
        // is cleared.
        addButton.setOnAction(evt -> tags.add(new Tag("tag", "value")));
        Button delete = new Button();
        // Delete is enabled only while a row is selected and removes every selected row, as the
        // table allows multiple selection.
        delete.disableProperty().bind(clientTagTable.getSelectionModel().selectedItemProperty().isNull());
        delete.getStyleClass().add("table-button");
        Region deleteGraphic = new Region();
        deleteGraphic.getStyleClass().addAll("delete-icon");
        delete.setGraphic(deleteGraphic);
        delete.prefWidthProperty().bind(addButton.widthProperty());
        delete.setOnAction(evt -> tags.removeAll(clientTagTable.getSelectionModel().getSelectedItems()));
        buttonGrid.setVgap(8.0);
        buttonGrid.setPadding(new Insets(8));
        buttonGrid.setAlignment(Pos.TOP_CENTER);
        buttonGrid.add(addButton, 0, 0);
        buttonGrid.add(delete, 0, 1);
        clientTagTable.setFocusTraversable(true);
        tablePane.setAlignment(Pos.TOP_CENTER);
        tablePane.add(tableHeader, 0, 0);
        tablePane.add(clientTagTable, 0, 1);
        tablePane.add(buttonGrid, 1, 1);
        tablePane.prefWidthProperty().bind(vBox.widthProperty());
        // The table takes the pane width minus the button column, so both fit side by side.
        clientTagTable.prefWidthProperty().bind(tablePane.widthProperty().subtract(buttonGrid.widthProperty()));
        add(tablePane);
        // Each save builds a fresh map, so names removed from the table leave the overrides.
        nodes.put(clientTagTable, val -> {
            Map<String, String> tagMap = new HashMap<>();
            // Rows with an empty name are skipped; names and values pass through Tag's getters, so
            // spaces become "+", and when two rows share a name the later row's value wins.
            tags.stream().filter(tag -> !tag.getName().isEmpty()).forEach(tag -> tagMap.put(tag.getName(), tag.getValue()));
            consumer.accept(tagMap);
        });
    }

    protected void addActionPane(Node actionPane) {
        // The action pane goes in the border pane's right region, outside the scrolling content.
        setRight(actionPane);
    }

    protected ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * Returns the live map, so entries a caller adds are read on the next save.
     */
    protected Map<Node, Consumer<String>> getNodes() {
        return nodes;
    }

    @Override
    protected void add(Node... nodes) {
        vBox.getChildren().addAll(nodes);
    }

    @Override
    public NavBar getNavBar() {
        Button cancel = new Button(bundle.getString("Cancel"));
        // Cancel leaves without invoking any callback, so unsaved edits are dropped.
        cancel.setOnAction(evt -> LauncherApplication.returnToLastBasePane());
        cancel.getStyleClass().add("white-button");
        Button save = new Button(bundle.getString("Save"));
        save.setOnAction(evt -> save(true));
        save.getStyleClass().add("blue-button");
        return new NavBar (bundle.getString("Launcher.Config.Settings"), cancel, save, true);
    }

    public void save(boolean returnToLastPage) {
        // HashMap order means callbacks run in no fixed order, so none should rely on another
        // having run first.
        nodes.forEach((node, consumer) -> {
            if (node instanceof TextArea) {
                consumer.accept(((TextArea) node).getText());
            }
            else if (node instanceof TextField) {
                consumer.accept(((TextField) node).getText());
            }
            else if (node instanceof CheckBox) {
                boolean value = ((CheckBox)node).isSelected();
                consumer.accept(String.valueOf(value));
            }
            else {
                // Other nodes, such as the tag table, get null; the table's callback ignores it
                // and reads its rows instead.
                consumer.accept(null);
            }
        });
        if (returnToLastPage) {
            LauncherApplication.returnToLastBasePane();
        }
    }

    /**
     * Exposes the column's width so callers can size their content to it.
     */
    public ReadOnlyDoubleProperty getContentWidthProperty() {
        return vBox.widthProperty();
    }

    /**
     * One table row: a tag name and an override value held in observable properties that the table
     * cells bind to.
     */
    public static class Tag {
        SimpleStringProperty name;
        SimpleStringProperty value;

        public Tag(String name, String value) {
            this.name = new SimpleStringProperty(name);
            this.value = new SimpleStringProperty(value);
        }

        public SimpleStringProperty nameProperty() {
            return name;
        }

        public SimpleStringProperty valueProperty() {
            return value;
        }

        public String getName() {
            // Spaces become "+" only when read, so the table still shows the typed text while "my
            // tag" is saved as "my+tag".
            return name.get().replace(" ", "+");
        }

        public String getValue() {
            return value.get().replace(" ", "+");
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public void setValue(String value) {
            this.value.set(value);
        }
    }
}
