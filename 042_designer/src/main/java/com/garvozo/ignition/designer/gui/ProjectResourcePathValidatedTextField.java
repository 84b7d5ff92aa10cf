/*
 * Validates a text field by requiring its text to equal the sub-path of some project resource of
 * the configured type. The project is read once in the constructor, and `validate` scans that
 * type's resources on every call. It returns null when the text matches, and otherwise the
 * localized message for `notFoundKey`.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Collection;

import javax.swing.JTextField;

public class ProjectResourcePathValidatedTextField extends ValidatedTextField {
    private final ResourceCollection project;
    private final ResourceType resourceType;
    private final String notFoundKey;

    public ProjectResourcePathValidatedTextField(
        DesignerContext context,
        JTextField field,
        ResourceType resourceType,
        String notFoundKey
    ) {
        super(field);
        this.project = context.getProject();
        this.resourceType = resourceType;
        this.notFoundKey = notFoundKey;
    }

    @Override
    protected String validate(String textValue) {
        // Without a project, every value is accepted.
        if (project == null) {
            return null;
        }

        Collection<Resource> resources = project.getResourcesOfType(resourceType);
        for (Resource resource : resources) {
            if (ResourceUtil.subPath(resource).equals(textValue)) {
                // found it! no errors.
                return null;
            }
        }

        // Also reached when the type has no resources at all, so every value fails then.
        return BundleUtil.i18n(notFoundKey);
    }
}
