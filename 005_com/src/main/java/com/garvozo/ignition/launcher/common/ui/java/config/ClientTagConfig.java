/*
 * Puts a headerless client tag table in its own config pane and, on save, rebuilds the
 * application's tag overrides from the table's rows. Rows whose encoded name is empty are dropped.
 * If two rows share a name, the later row's value wins because HashMap.put overwrites.
 */
package com.garvozo.ignition.launcher.common.ui.java.config;

import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPane;
import com.garvozo.ignition.launcher.common.ui.java.ClientTagTable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ClientTagConfig<T extends ApplicationLaunchConfigBean> extends ConfigPane  {

    public ClientTagConfig(T applicationConfig) {
        super(0);

        ClientTagTable table = new ClientTagTable(applicationConfig.getClientTagOverrides(), false);
        getNodes().put(table, (Consumer<String>) val -> {
            Map<String, String> tagMap = new HashMap<>();
            table.getTags()
                    .stream()
                    .filter(tag -> !tag.getName().isEmpty())
                    .forEach(tag -> tagMap.put(tag.getName(), tag.getValue()));

            applicationConfig.setClientTagOverrides(tagMap);
        });

        // Binds the table's size to the pane so it fills all of it.
        table.prefWidthProperty().bind(this.widthProperty());
        table.prefHeightProperty().bind(this.heightProperty());
        add(table);
    }
}
