/*
 * Moves legacy component templates to the "templates" type. They go under
 * templates/SharedTemplates when the project name is exactly [global], and under templates
 * otherwise.
 */
package com.garvozo.ignition.common.project.resource.adapter;

import java.nio.file.Path;
import java.nio.file.Paths;

public class VisionTemplateAdapter extends DefaultResourceTypeAdapter {

    public VisionTemplateAdapter() {
        super("templates");
    }

    @Override
    public Path getResourceDir(String projectName) {
        if ("[global]".equals(projectName)) {
            return Paths.get("templates/SharedTemplates");
        }
        return Paths.get("templates");
    }
}
