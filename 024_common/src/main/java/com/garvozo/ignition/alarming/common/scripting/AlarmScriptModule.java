/*
 * Declares the roster and pipeline operations that alarm script modules must provide.
 */
package com.garvozo.ignition.alarming.common.scripting;

import java.util.List;
import java.util.Map;

public interface AlarmScriptModule {

    public Map getRosters();

    public void createRoster(String name, String description);

    public List<String> listPipelines();

    public List<String> listPipelines(String projectName);
}
