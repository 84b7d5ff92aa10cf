/*
 * Database script library mounted at system.db for one project. A null or empty datasource name
 * falls back to the project's default datasource, and the project's name is reported as the
 * default project.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.script.GatewayDBUtilities;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@SystemLibrary(
    mountPath = "system.db"
)
public class ProjectDBUtilities extends GatewayDBUtilities {

    private final String defaultDatasource;
    private final String projectName;

    public ProjectDBUtilities(GatewayContext context, String defaultDatasource, String projectName) {
        super(context);
        this.defaultDatasource = defaultDatasource;
        this.projectName = projectName;
    }

    @Override
    protected String wrap(String datasource) {
        // StringUtils.isEmpty is true for both null and "", but not for whitespace such as " ".
        if (StringUtils.isEmpty(datasource)) {
            return defaultDatasource;
        } else {
            return datasource;
        }
    }

    @Override
    protected Optional<String> getDefaultProject() {
        return Optional.of(projectName);
    }
}
