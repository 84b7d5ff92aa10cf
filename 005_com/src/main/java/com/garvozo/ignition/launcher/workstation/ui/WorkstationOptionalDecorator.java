/*
 * Chooses the status icons for a workstation application from its bean: default app, favorite,
 * fullscreen (shown for both FULLSCREEN and KIOSK launch modes) and multi-screen.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;

public class WorkstationOptionalDecorator extends OptionalDecorator {
    public WorkstationOptionalDecorator(WorkstationApplicationBean applicationBean) {
        // A null argument leaves that icon out. Multi-screen needs more than one display with a
        // page; for example, two of three displays with pages is enough, but one is not.
        super(
            isDefaultApplication(applicationBean) ? defaultApp() : null,
            applicationBean.isFavorite() ? favorite() : null,
            WorkstationApplicationBean.LaunchMode.FULLSCREEN.equals(applicationBean.getLaunchMode()) ? fullscreen() : null,
            WorkstationApplicationBean.LaunchMode.KIOSK.equals(applicationBean.getLaunchMode()) ? fullscreen() : null,
            applicationBean.getDisplayList().stream().filter(WorkstationOptionalDecorator::hasPageConfigured).count() > 1 ? multiScreen() : null
        );
    }

    /**
     * A null page and an empty page both count as not configured.
     */
    private static boolean hasPageConfigured(WorkstationApplicationBean.Display display) {
        return !(display.getPage() == null || "".equals(display.getPage()));
    }
}
