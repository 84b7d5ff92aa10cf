/*
 * Checks the text of a wrapped text field against the resources of one type in the designer's
 * current project. Text equal to some resource's sub-path is accepted; anything else gets the
 * localized message for the key given at construction.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Collection;

import javax.swing.JTextField;

/**
 * Subclass that simply provides validation against the paths in a project
 *
 */
public class ProjectResourcePathValidatedTextField extends ValidatedTextField {
    private final Project project;
    private final ResourceType resourceType;
    private final String notFoundKey;
    
    public ProjectResourcePathValidatedTextField(DesignerContext context, JTextField wrappedComp, ResourceType resourceType, String notFoundKey) {
        super(wrappedComp);
        this.project = context.getProject();
        this.resourceType = resourceType;
        this.notFoundKey = notFoundKey;
    }

    @Override
    protected String validate(String textValue) {
        // With no project nothing can be checked, so null (no error) is returned and any text
        // passes.
        if (project == null)
            return null;
        
        Collection<ProjectResource> resources = project.getResourcesOfType(resourceType);
        for (ProjectResource resource : resources) {
            // Exact, case-sensitive match; the first hit ends the loop.
            if (ResourceUtil.subPath(resource).equals(textValue))
                return null;
        }
        
        // Reached when nothing matched, including when the project has no resources of this type.
        return BundleUtil.i18n(notFoundKey);
    }
}
