/*
 * Builds the configuration dialog for one Designer application, with a general pane holding
 * timeout, retries, initial and maximum heap, JVM arguments and advanced settings. Each editable
 * field is paired in getNodes() with a lambda that writes the field's text back into the
 * DesignerApplicationBean. The heap fields also register their validation state through require().
 * save() runs the base save and then calls DesignerLauncherApplication.save().
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.ApplicationUiContext;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedTextField;
import com.garvozo.ignition.launcher.common.ui.java.config.ApplicationConfigPane;
import com.garvozo.ignition.launcher.designer.DesignerLauncher;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;

import javafx.beans.property.StringProperty;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Shows the {@link ConfigPaneWindow} with a {@link DesignerApplicationConfigPane}
 * added to it for configuring Designer specific configurations.
 */
public class DesignerAppConfigWindow extends ConfigPaneWindow {

    public DesignerAppConfigWindow(ApplicationUiContext<DesignerApplicationBean> context) {
        // The title is built once from the name at construction and does not follow later renames.
        super("Configure " + context.getApplicationConfig().getName());

        addConfigPane(BaseLauncher.bundleGet("Config.General"),
                new DesignerApplicationConfigPane(
                        context.getApplicationConfig(),
                        context.getNameProperty()));
    }

    @Override
    public void save() {
        // The launcher-wide save runs only after super.save() returns, so if the base save throws,
        // nothing is persisted here.
        super.save();
        DesignerLauncherApplication.save();
    }


    public static class DesignerApplicationConfigPane extends ApplicationConfigPane<DesignerApplicationBean> {

        public DesignerApplicationConfigPane(DesignerApplicationBean applicationConfig, StringProperty name) {
            super(applicationConfig, name);

            var timeout = getIntegerConfiguration(
                    BaseLauncher.bundleGet("Config.Timeout"),
                    applicationConfig.getTimeout(),
                    BaseLauncher.bundleGet("Config.Timeout.Tooltip"),
                    false);
            timeout.getField().setMinWidth(75D);
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text, so the
            // value reaching this setter must already be a plain integer.
            getNodes().put(timeout.getField(), val -> applicationConfig.setTimeout(Integer.parseInt(val)));

            var retries = getIntegerConfiguration(
                    BaseLauncher.bundleGet("Config.Retries"),
                    applicationConfig.getRetries(),
                    BaseLauncher.bundleGet("Config.Retries.Tooltip"));
            // Timeout and retries keep a fixed minimum width of 75, while the heap fields below
            // are the ones allowed to grow.
            retries.getField().setMinWidth(75D);
            getNodes().put(retries.getField(), val -> applicationConfig.setRetries(Integer.parseInt(val)));



            // The validator accepts null, empty, or one or more Unicode number characters followed
            // by a single m, M, g or G. For example, "512m" and "2G" pass, while "512" and "1.5g"
            // fail.
            var initHeap = new ValidatedTextField(
                    BaseLauncher.bundleGet("Config.InitHeap"),
                    BaseLauncher.bundleGet("Config.InitHeap.Tooltip"),
                    applicationConfig.getInitHeapDirect(),
                    BaseLauncher.bundleGet("Config.Invalid"),
                    value -> value == null || "".equals(value) || value.matches("[\\p{N}]+[mMgG]"));
            // The prompt is a placeholder shown while the field is empty. Without gateway project
            // info it is a localized default; otherwise it is the heap value the gateway project
            // reports.
            String initHeapPrompt;
            if (applicationConfig.getGatewayProjectInfo() == null) {
                initHeapPrompt = BaseLauncher.bundleGet("Config.InitHeap.Default");
            } else {
                initHeapPrompt = applicationConfig.getGatewayProjectInfo().getInitHeap();
            }
            initHeap.getField().setPromptText(initHeapPrompt);
            // The bean gets the raw field text; an empty field stays empty here rather than taking
            // the prompt value.
            getNodes().put(initHeap.getField(), applicationConfig::setInitHeap);
            require(initHeap.stateProperty());

            var maxHeap = new ValidatedTextField(
                    BaseLauncher.bundleGet("Config.MaxHeap"),
                    BaseLauncher.bundleGet("Config.MaxHeap.Tooltip"),
                    applicationConfig.getMaxHeapDirect(),
                    BaseLauncher.bundleGet("Config.Invalid"),
                    value -> value == null || "".equals(value) || value.matches("[\\p{N}]+[mMgG]"));
            String maxHeapPrompt;
            if (applicationConfig.getGatewayProjectInfo() == null) {
                maxHeapPrompt = BaseLauncher.bundleGet("Config.InitHeap.Default");
            } else {
                maxHeapPrompt = applicationConfig.getGatewayProjectInfo().getMaxHeap();
            }
            maxHeap.getField().setPromptText(maxHeapPrompt);
            getNodes().put(maxHeap.getField(), applicationConfig::setMaxHeap);
            require(maxHeap.stateProperty());

            // Refreshes both heap prompts when the bean's display properties change, so newly
            // arrived gateway info shows up. If the info is null, the early return keeps the
            // prompts that were already there.
            applicationConfig.addDisplayPropsChangeListener(evt -> {
                if (applicationConfig.getGatewayProjectInfo() == null) {
                    return;
                }
                initHeap.getField().setPromptText(applicationConfig.getGatewayProjectInfo().getInitHeap());
                maxHeap.getField().setPromptText(applicationConfig.getGatewayProjectInfo().getMaxHeap());
            });


            // Lays the four fields in one row with 8 pixels of spacing.
            var heapGroup = new HBox(8D);
            heapGroup.getChildren()
                    .addAll(
                            timeout,
                            retries,
                            initHeap,
                            maxHeap);

            // Only the heap fields take up extra horizontal space when the row widens.
            HBox.setHgrow(initHeap, Priority.ALWAYS);
            HBox.setHgrow(maxHeap, Priority.ALWAYS);

            add(heapGroup);
            add(getSpacer(0));

            // JVM arguments are edited as a list and written back through setJvmArguments.
            addJvmArgConfigOption(applicationConfig.getJvmArguments(),
                    applicationConfig::setJvmArguments);

           addAdvancedSettings(applicationConfig);
        }

        @Override
        protected void sendToDesktop(DesignerApplicationBean applicationConfig) {
            // Routes the pane's desktop-shortcut action to the same helper the card and box use.
            DesignerLauncher.sendToDesktop(applicationConfig);
        }
    }
}
