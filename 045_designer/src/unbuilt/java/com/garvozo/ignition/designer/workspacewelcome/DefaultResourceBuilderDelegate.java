/*
 * Base for welcome-screen actions that create a new project resource, holding an icon and an i18n
 * key for display. createResource starts a fresh builder and lets the subclass fill it in through
 * configureResource. It then sets the project name and target folder and hands the built resource
 * to the open project. Errors are shown through ErrorUtil and reported as an empty result.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourceNamingException;
import com.garvozo.ignition.common.project.resource.ResourcePath;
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
        // A null key yields an empty label instead of a bundle lookup.
        if (textKey == null) {
            return "";
        } else {
            return BundleUtil.i18n(textKey);
        }
    }

    @Override
    public Optional<ResourcePath> createResource(DesignerContext context, ResourcePath folderPath) {
        DesignableProject project = context.getProject();

        assert (project != null);
        ProjectResourceBuilder bldr = ProjectResource.newBuilder();
        try {
            // Any Throwable from the subclass is shown and stops creation before the project is
            // touched.
            configureResource(bldr);
        } catch (Throwable t) {
            ErrorUtil.showError(t);
            return Optional.empty();
        }

        // These are set after configureResource, so they override anything the subclass put into
        // the same fields.
        bldr.setProjectName(project.getName())
            .setResourcePath(folderPath);

        try {
            project.createResource(bldr.build());
            // On success, the folder path passed in is what callers receive as the location of the
            // new resource.
            return Optional.of(folderPath);
        } catch (ResourceNamingException e) {
            ErrorUtil.showError(e);
        }
        return Optional.empty();
    }


    protected abstract void configureResource(ProjectResourceBuilder b);

}
