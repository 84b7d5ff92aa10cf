package com.garvozo.ignition.designer.gui.validation.validators;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.gui.validation.ValidationResult;
import com.garvozo.ignition.designer.gui.validation.Validator;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.Collections;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * This validator validates a string as a resource name using a number of rules.
 * <p>
 * The validation has a number of ways of being configured, allowing one to validate a standard string or validate the
 * string as an {@link StringPath}.
 * <p>
 * The validation checks that each name is legal according to Ignition's resource naming rules and that the name is
 * not already in use below the {@link ResourcePath} root folder.
 */
public class StringPathValidator implements Validator<String> {

    private final boolean allowDirectory;
    private final DesignerContext context;
    private final ResourcePath rootFolder;
    private final Function<StringPath, String> namePredicate;

    /**
     * Creates a validator that ensures the supplied text adheres to Ignition's path rules.
     *
     * @param context DesignerContext used for gaining access to the current project.
     * @param rootFolder ResourcePath used to start all validation. Any additional paths will be added to this.
     * @param namePredicate Function that allows validating the full string name path according to domain specific
     *                      rules. Any error should be returned as the string error message. An empty or null string
     *                      is considered valid.
     * @param allowDirectory Controls whether this validator should accept directory paths or not.
     */
    public StringPathValidator(DesignerContext context,
                               ResourcePath rootFolder,
                               Function<StringPath, String> namePredicate,
                               boolean allowDirectory) {
        this.context = context;
        this.rootFolder = rootFolder;
        this.namePredicate = namePredicate;
        this.allowDirectory = allowDirectory;
    }

    @Override
    public ValidationResult validate(String textValue) {
        // The project is assumed present; with assertions off, a null project fails at the first
        // use below.
        DesignableProject project = context.getProject();
        // TODO - replace with a validation check.
        assert project != null;

        // In directory mode, the text is trimmed and parsed as a path, and each component is
        // checked on its own.
        if (allowDirectory) {
            StringPath path = StringPath.parse(textValue.trim());

            for (int i = 0; i < path.getPathLength(); i++) {
                if (nameIsLegal(path.getPathComponent(i)) instanceof ValidationResult.Invalid invalid) {
                    return invalid;
                }

                // Every component before the last must be a folder if it already exists.
                // Components that don't exist yet are accepted. For "a/b/c", "a" and "a/b" are
                // looked up as folders under the root.
                if (i < path.getPathLength() - 1) {
                    // For anything above the terminal entry, it must be a folder.
                    ResourcePath folderPath = rootFolder.getChild(path.subPath(0, i + 1).getParts());
                    Optional<Resource> folder = project.getResource(folderPath);
                    // If the subpath exists and it isn't a folder, we have an invalid path
                    if (folder.isPresent() && !folder.get().isFolder()) {
                        return new ValidationResult.Invalid(String.format("%s is not a folder", folderPath));
                    }
                }
            }

            // The name-in-use check covers only the final name inside its parent folder, not the
            // intermediate folders.
            ResourcePath resourcePath = rootFolder.getChild(path.getParts());

            if (nameIsInUse(project, resourcePath.getParent(), resourcePath.getName()) instanceof ValidationResult.Invalid invalid) {
                return invalid;
            }

            // The caller's rule runs last, after the built-in checks pass; a null or blank message
            // means valid.
            String errorMessage = namePredicate.apply(path);
            if (!StringUtils.isBlank(errorMessage)) {
                return new ValidationResult.Invalid(errorMessage);
            }
        } else { //flat names
            if (nameIsLegal(textValue) instanceof ValidationResult.Invalid invalid) {
                return invalid;
            }

            if (nameIsInUse(project, rootFolder, textValue) instanceof ValidationResult.Invalid invalid) {
                return invalid;
            }

            String errorMessage = namePredicate.apply(StringPath.parse(textValue));
            if (!StringUtils.isBlank(errorMessage)) {
                return new ValidationResult.Invalid(errorMessage);
            }
        }

        return new ValidationResult.Valid();
    }

    /**
     * Names are compared without regard to case, so "Foo" clashes with an existing "foo". A
     * missing search folder counts as empty, so any name is free there.
     */
    private static ValidationResult nameIsInUse(DesignableProject project, ResourcePath searchPath, String name) {
        if (project.browse(searchPath).orElse(Collections.emptyList())
                .stream()
                .anyMatch(r -> name.equalsIgnoreCase(r.getResourceName()))) {

            return new ValidationResult.Invalid(String.format("Name in use: %s", name));
        } else {
            return new ValidationResult.Valid();
        }
    }

    private static ValidationResult nameIsLegal(String name) {
        if (!ResourceUtil.isLegalName(name)) {
            return new ValidationResult.Invalid(String.format("Invalid name: %s", name));
        } else {
            return new ValidationResult.Valid();
        }
    }
}
