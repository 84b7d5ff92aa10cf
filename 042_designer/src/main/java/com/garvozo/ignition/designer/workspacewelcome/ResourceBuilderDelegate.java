package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

/**
 * Determines the icon, text, base path and initial contents of a new resource.
 *
 * {@link #createExtraSettingsPanel()} may return an extra configuration panel.
 * Alternatively, just consume the {@link ResourceBuilder} with
 * {@link #createResource(DesignerContext, ResourcePath)}.
 */
public interface ResourceBuilderDelegate {

    Icon getIcon();

    String getText();

    /**
     * Optionally treat certain template types as being rooted below a specified base path.
     *
     * @return a specific base path or null to use the current selection
     */
    default @Nullable ResourcePath getBasePath() {
        return null;
    }

    /**
     * Could be just a generator. Could show a dialog to create the resource. Totally free ranging ->
     * just return an {@link Optional empty} instance in case of failure.
     *
     * @param context designer context to use
     * @param path    the resource path calculated from the target selection, the desired name, and this delegate's
     *                basePath needs
     * @return the desired path if successfully created, otherwise empty
     */
    Optional<ResourcePath> createResource(DesignerContext context, ResourcePath path);

    /**
     * Don't populate unless you need to extend the naming and dialog with extra configuration components.
     */
    default Optional<JComponent> createExtraSettingsPanel() {
        return Optional.empty();
    }

    /**
     * Helper for building a delegate out of consumer.
     */
    static ResourceBuilderDelegate build(
        String textKey,
        Icon icon,
        Consumer<ResourceBuilder> builderConsumer
    ) {
        return new DefaultResourceBuilderDelegate(textKey, icon) {
            @Override
            protected void configureResource(ResourceBuilder builder) {
                builderConsumer.accept(builder);
            }
        };
    }

    /**
     * Helper for building a delegate out of consumer.
     */
    static ResourceBuilderDelegate build(
        Consumer<ResourceBuilder> builderConsumer
    ) {
        return new DefaultResourceBuilderDelegate(null, null) {
            @Override
            protected void configureResource(ResourceBuilder builder) {
                builderConsumer.accept(builder);
            }
        };
    }

}
