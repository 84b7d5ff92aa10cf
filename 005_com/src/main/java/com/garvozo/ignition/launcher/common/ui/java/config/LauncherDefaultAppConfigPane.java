/*
 * Edits the launcher-wide client defaults: timeout, retries, initial and maximum heap, JVM
 * arguments and, when asked, client tag overrides. Each input is paired in getNodes with a
 * consumer that writes its text back into the ClientDefaults object taken from the global config.
 * Each validated field's state is passed to require. The heap fields accept either nothing or a
 * number followed by a unit letter. The tag option wraps a ClientTagTable and turns its rows into
 * a fresh map on every save.
 */
package com.garvozo.ignition.launcher.common.ui.java.config;

import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPane;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedTextField;
import com.garvozo.ignition.launcher.common.ui.java.ClientTagTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Default Application Properties Pane
 * This sets the client defaults, such as timeout, retries, memory settings,
 * JVM arguments and optionally client tag overrides.
 */
public class LauncherDefaultAppConfigPane<T extends ApplicationLaunchConfigBean, U extends LauncherConfigBean<T>> extends ConfigPane {

    public LauncherDefaultAppConfigPane(U launcherConfig, boolean showClientTagSettings) {
        // Every consumer below writes into this one ClientDefaults instance, so saving changes the
        // global config in place.
        GlobalLaunchConfigBean.ClientDefaults clientDefaults = launcherConfig.getGlobalLaunchConfigBean().getClientDefaults();

        ValidatedTextField timeout = getIntegerConfiguration(BaseLauncher.bundleGet("Config.Timeout"), clientDefaults.getTimeout(), BaseLauncher.bundleGet("Config.Timeout.Tooltip"), false);
        timeout.getField().setMinWidth(75);
        // Converts the saved text with Integer.parseInt, e.g. "30" becomes 30.
        getNodes().put(timeout.getField(), (Consumer<String>) val -> clientDefaults.setTimeout(Integer.parseInt(val)));
        // Passes the field's validation state to require, as is done for each validated field in
        // this pane.
        require(timeout.stateProperty());
        VBox timeoutBox = new VBox(timeout);
        timeoutBox.setSpacing(4);

        ValidatedTextField retries = getIntegerConfiguration(BaseLauncher.bundleGet("Config.Retries"), clientDefaults.getRetries(), BaseLauncher.bundleGet("Config.Retries.Tooltip"));
        retries.getField().setMinWidth(75);
        getNodes().put(retries.getField(), (Consumer<String>) val -> clientDefaults.setRetries(Integer.parseInt(val)));
        require(retries.stateProperty());
        VBox retriesBox = new VBox(retries);
        retriesBox.setSpacing(4);

        // Accepts null or empty; otherwise one or more digits then m, M, g or G, so "512m" and
        // "2G" pass while "512" and "2GB" fail.
        ValidatedTextField initHeap = new ValidatedTextField(
                BaseLauncher.bundleGet("Config.InitHeap"),
                BaseLauncher.bundleGet("Config.InitHeap.Tooltip"),
                clientDefaults.getInitHeap(),
                BaseLauncher.bundleGet("Config.Invalid"),
                value -> value == null || "".equals(value) || value.matches("[\\p{N}]+[mMgG]")
        );
        // The prompt text appears while the field is empty, which the validator allows.
        initHeap.getField().setPromptText(BaseLauncher.bundleGet("Config.InitHeap.Default"));
        // The raw text, empty included, is stored unparsed as the initial heap.
        getNodes().put(initHeap.getField(), (Consumer<String>) clientDefaults::setInitHeap);
        require(initHeap.stateProperty());

        ValidatedTextField maxHeap = new ValidatedTextField(
                BaseLauncher.bundleGet("Config.MaxHeap"), BaseLauncher.bundleGet("Config.MaxHeap.Tooltip"),
                clientDefaults.getMaxHeap(),
                BaseLauncher.bundleGet("Config.Invalid"),
                value -> value == null || "".equals(value) || value.matches("[\\p{N}]+[mMgG]")
        );
        maxHeap.getField().setPromptText(BaseLauncher.bundleGet("Config.MaxHeap.Default"));
        getNodes().put(maxHeap.getField(), (Consumer<String>) clientDefaults::setMaxHeap);
        require(maxHeap.stateProperty());

        // Row order is timeout, retries, initial heap, max heap, 8 pixels apart; only the two heap
        // fields grow into leftover width.
        HBox smallGroup = new HBox(8);
        smallGroup.getChildren().addAll(timeoutBox, retriesBox, initHeap, maxHeap);
        HBox.setHgrow(initHeap, Priority.ALWAYS);
        HBox.setHgrow(maxHeap, Priority.ALWAYS);

        add(smallGroup);

        add(getSpacer(8));

        addJvmArgConfigOption(clientDefaults.getJvmArguments(), clientDefaults::setJvmArguments);
        // The divider and tag table are added only when the caller asks for client tag settings.
        if (showClientTagSettings) {
            add(getDivider());
            add(getClientTagOverrideOption(clientDefaults.getClientTagOverrides(), clientDefaults::setClientTagOverrides));
        }
    }

    /**
     * Same layout as the application pane's JVM argument option, but the saved text is split on a
     * semicolon followed by at most one space: "-Xmx1g; -Dx=1" gives two entries, while "-Xmx1g;
     * -Dx=1" keeps a leading space on the second.
     */
    public void addJvmArgConfigOption(List<String> args, Consumer<List<String>> consumer) {
        Label config = new Label(BaseLauncher.bundleGet("Config.JvmArgs"));
        config.getStyleClass().add("config-name");

        Tooltip configTooltip = new Tooltip(BaseLauncher.bundleGet("Config.JvmArgs.Tooltip"));
        Tooltip.install(config, configTooltip);

        TextArea valueArea = new TextArea(String.join(";", args));
        // A null return rejects any edit whose inserted text contains a space.
        valueArea.setTextFormatter(new TextFormatter<String>((change) -> {
            if(change.getText().contains(" ")) {
                return null;
            }

            return change;
        }));
        Tooltip.install(valueArea, configTooltip);

        valueArea.setWrapText(true);
        valueArea.setPrefRowCount(2);
        valueArea.getStyleClass().add("config-value");

        add(config, valueArea);
        getNodes().put(valueArea,
                (Consumer<String>) vals -> consumer.accept(Arrays.asList(valueArea.getText().split("; ?"))));
    }

    /**
     * This adds the table for setting up client tag overrides. Tags with
     * non-empty names are passed to the consumer when the values are saved.
     *
     * @param overrides the initial tag overrides
     * @param consumer this is what is used to save the table's contents
     * @return the key value table
     */
    @SuppressWarnings("unchecked")
    protected GridPane getClientTagOverrideOption(Map<String, String> overrides, Consumer<Map<String, String>> consumer) {
        // Uses the one-argument constructor, so this table carries its own header label.
        ClientTagTable table = new ClientTagTable(overrides);

        // The table takes 70% of vBox's width and half its height.
        table.prefWidthProperty().bind(vBox.widthProperty().multiply(0.7));
        table.prefHeightProperty().bind(vBox.heightProperty().multiply(0.5));

        // Each save builds a fresh map, so removed or renamed rows leave the overrides.
        getNodes().put(table, (Consumer<String>) val -> {
            // A tag whose encoded name is empty is skipped; duplicate names keep the value of the
            // last matching row.
            Map<String, String> tagMap = new HashMap<>();
            table.getTags()
                    .stream()
                    .filter(tag -> !tag.getName().isEmpty())
                    .forEach(tag -> tagMap.put(tag.getName(), tag.getValue()));
            consumer.accept(tagMap);
        });
        return table;
    }
}
