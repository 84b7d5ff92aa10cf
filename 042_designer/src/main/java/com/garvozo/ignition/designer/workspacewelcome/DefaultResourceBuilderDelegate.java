/*
 * Builds a new project resource from a template that a subclass supplies. createResource starts a
 * fresh builder and lets configureResource fill it in. It then adds the current project's name and
 * the given path and passes the result to the project. A failure in either step is shown to the
 * user through ErrorUtil and returned as an empty Optional instead of being thrown.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.Optional;

import javax.swing.Icon;

public abstract class DefaultResourceBuilderDelegate implements ResourceBuilderDelegate {

    private final Icon icon;

    private final String textKey;

    public DefaultResourceBuilderDelegate(String textKey, Icon icon) {
        this.icon = icon;
        this.textKey = textKey;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public String getText() {
        // A null key, as passed by the one-argument factory in ResourceBuilderDelegate, gives
        // empty text instead of a bundle lookup.
        if (textKey == null) {
            return "";
        }
        return BundleUtil.i18n(textKey);
    }

    @Override
    public Optional<ResourcePath> createResource(DesignerContext context, ResourcePath path) {

        DesignableProject project = context.getProject();
        assert project != null;

        var builder = Resource.newBuilder();
        // Catching Throwable means a broken template shows an error dialog and returns empty
        // instead of throwing out of the designer action.
        try {
            configureResource(builder);
        } catch (Throwable t) {
            ErrorUtil.showError(t);
            return Optional.empty();
        }

        // These two values are set after the subclass step, so configureResource does not need to
        // set them.
        builder.setResourceCollectionName(project.getName())
            .setResourcePath(path);

        try {
            project.createResource(builder.build());
            return Optional.of(path);
        } catch (ResourceNamingException e) {
            ErrorUtil.showError(e);
            return Optional.empty();
        }
    }

    /**
     * This is where your subclass will do its work,
     * putting the core logic of the resource template into the builder.
     *
     * @param builder the builder to use to describe the new resource
     */
    protected abstract void configureResource(ResourceBuilder builder);
}
