/*
 * Supplies the workstation title bar, handing the workstation bean and settings action to the
 * shared base title bar and keeping the bean so its configuration window can be built on demand.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseTitleBar;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationGlobalConfig;

public class WorkstationTitleBar extends BaseTitleBar<WorkstationApplicationBean, WorkstationGlobalConfig, WorkstationBean> {

  private final WorkstationBean workstationBean;

  public WorkstationTitleBar(WorkstationBean workstationBean, Runnable onSettingsRun) {
    super(workstationBean, onSettingsRun);
    this.workstationBean = workstationBean;
  }

  @Override
  public ConfigPaneWindow getConfigWindow() {
    // Each call builds a new window around the bean kept from construction.
    return new WorkstationConfigWindow(workstationBean);
  }
}
