/*
 * Chooses the decorations for one Vision application. The default marker appears when
 * isDefaultApplication holds, and the favourite marker when the bean is a favourite. The
 * fullscreen marker appears for any window mode other than "window", compared case-insensitively
 * and including null. A null is passed for each decoration not shown.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;

public class VisionClientOptionalDecorator extends OptionalDecorator {

    public VisionClientOptionalDecorator(VisionClientApplicationBean applicationBean) {
        super(
                isDefaultApplication(applicationBean) ? defaultApp() : null,
                applicationBean.isFavorite() ? favorite() : null,
                !"window".equalsIgnoreCase(applicationBean.getWindowMode()) ? fullscreen() : null
        );
    }
}
