/*
 * Adds Java-specific rows to an application's config pane. When a custom executable is in use, an
 * info line shows its path. A text area holds the JVM arguments: it displays the list joined by
 * semicolons, and on save its registered consumer splits the text back into a list and hands it to
 * the caller's consumer.
 */
package com.garvozo.ignition.launcher.common.ui.java.config;

import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.config.BaseApplicationConfigPane;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPane;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;

public abstract class ApplicationConfigPane<T extends ApplicationLaunchConfigBean> extends BaseApplicationConfigPane<T> {

    public ApplicationConfigPane(T applicationConfig, StringProperty name) {
        super(applicationConfig, name);

        // The warning is added only when the application is set to use a custom JRE, and it shows
        // that JRE's configured path.
        if (applicationConfig.isUseCustomJre()) {
            addJavaExecutableWarning(applicationConfig.getCustomJrePath());
        }
    }

    public void addJavaExecutableWarning(String javaExecPath) {
        // Loads the info icon from the classpath relative to ConfigPane and shrinks it to 70% in
        // both directions.
        ImageView graphic = new ImageView(new Image(ConfigPane.class.getResource("/images/info.png").toExternalForm()));
        graphic.setScaleY(.7);
        graphic.setScaleX(.7);

        TextFlow exec = new TextFlow();
        // Width follows the pane's width less 20 pixels so the prefix and path wrap inside it.
        exec.prefWidthProperty().bind(this.widthProperty().subtract(20));
        Label prefix = new Label("Custom Java executable path set to  ");

        prefix.setGraphic(graphic);
        prefix.setGraphicTextGap(2);
        prefix.getStyleClass().add("config-label-info");

        Label path = new Label(javaExecPath);
        path.getStyleClass().add("config-label-info-highlight");

        exec.getChildren().addAll(prefix, path);
        Region region = new Region();
        region.setMinHeight(10);
        add(exec, 0);
    }

    public void addJvmArgConfigOption(List<String> args, Consumer<List<String>> consumer) {
        Label config = new Label(BaseLauncher.bundleGet("Config.JvmArgs"));
        config.getStyleClass().add("config-name");

        Tooltip configTooltip = new Tooltip(BaseLauncher.bundleGet("Config.JvmArgs.Tooltip"));
        Tooltip.install(config, configTooltip);

        // Shows the arguments as one string, e.g. ["-Xmx1g", "-Dx=1"] becomes "-Xmx1g;-Dx=1".
        TextArea valueArea = new TextArea(String.join(";", args));
        // Returning null vetoes any edit whose inserted text contains a space, whether typed or
        // pasted, so arguments are separated by semicolons only.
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
        // Splits on a semicolon followed by any number of spaces, so "-Xmx1g; -Dx=1" gives two
        // entries; empty text gives a one-element list holding an empty string.
        getNodes().put(valueArea,
                (Consumer<String>) vals -> consumer.accept(Arrays.asList(valueArea.getText().split("; *"))));
    }
}
