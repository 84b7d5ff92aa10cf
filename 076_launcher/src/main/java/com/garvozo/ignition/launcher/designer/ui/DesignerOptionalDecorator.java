/*
 * Picks the markers for an application card: a default marker when the bean is the default
 * application, a favorite marker when it is favorited, and a fullscreen marker for any window mode
 * other than "window", compared case-insensitively. A null slot means no marker.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;

public class DesignerOptionalDecorator extends OptionalDecorator {

    public DesignerOptionalDecorator(DesignerApplicationBean applicationBean) {
        super(isDefaultApplication(applicationBean) ? defaultApp() : null,
            applicationBean.isFavorite() ? favorite() : null,
            !"window".equalsIgnoreCase(applicationBean.getWindowMode()) ? fullscreen() : null);
    }
}
