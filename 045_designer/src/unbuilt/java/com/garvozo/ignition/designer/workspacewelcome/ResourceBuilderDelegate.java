/*
 * Describes one resource choice: its tile icon and text, a method that creates the resource at a
 * path and returns that path if it succeeds, and an optional extra settings panel. The static
 * build methods make a DefaultResourceBuilderDelegate whose configureResource hook forwards the
 * builder to the given consumer.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface ResourceBuilderDelegate {

    Icon getIcon();

    String getText();

    Optional<ResourcePath> createResource(DesignerContext context, ResourcePath path);

    default Optional<JComponent> createExtraSettingsPanel() {
        return Optional.empty();
    }

    static ResourceBuilderDelegate build(String textKey, Icon icon, Consumer<ProjectResourceBuilder> builderConsumer) {
        return new DefaultResourceBuilderDelegate(textKey, icon) {
            @Override
            protected void configureResource(ProjectResourceBuilder builder) {
                builderConsumer.accept(builder);
            }
        };
    }

    /**
     * Passes null for text key and icon; ResourceBuilderPanel shows tiles only when it has more
     * than one template.
     */
    static ResourceBuilderDelegate build(Consumer<ProjectResourceBuilder> builderConsumer) {
        return new DefaultResourceBuilderDelegate(null, null) {
            @Override
            protected void configureResource(ProjectResourceBuilder builder) {
                builderConsumer.accept(builder);
            }
        };
    }
}
