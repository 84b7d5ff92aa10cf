/*
 * Shows a row of small icon badges with tooltips that mark an application as fullscreen, favorite,
 * multi-screen or default. Callers pass Decorators made by the factory methods and use null for
 * badges that do not apply. The constructor drops the nulls and adds the styling class only when
 * at least one badge remains.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;

import java.util.List;

import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class OptionalDecorator extends HBox {

    public OptionalDecorator(Decorator ...decorators) {
        for (Decorator decorator: decorators) {
            if (decorator != null) {
                getChildren().add(decorator);
            }
        }

        if (!getChildren().isEmpty()) {
            getStyleClass().add("optional-decorator");
        }
    }

    public static Decorator fullscreen() {
        return new Decorator(BaseLauncher.bundleGet("Decorator.Fullscreen"), "fullscreen-decorator");
    }

    public static Decorator favorite() {
        return new Decorator(BaseLauncher.bundleGet("Decorator.Favorite"), "favorite-decorator");
    }

    public static Decorator multiScreen() {
        return new Decorator(BaseLauncher.bundleGet("Decorator.MultiScreen"), "multi-screen-decorator");
    }

    public static Decorator defaultApp() {
        // The default badge uses the list constructor, so it is made of two child regions with one
        // style class each.
        return new Decorator(BaseLauncher.bundleGet("Decorator.Default"), List.of("default-decorator-1", "default-decorator-2"));
    }

    /**
     * Compares the application's name with the global default application name from the launcher
     * config; the application name must be non-null, or equals cannot be called.
     */
    protected static boolean isDefaultApplication(BaseApplicationConfig applicationBean) {
        return applicationBean.getName().equals(BaseLauncherApplication.getLauncherConfig()
                .getGlobalLaunchConfigBean().getDefaultApplication());
    }


    public static class Decorator extends Region {

        public Decorator(String tooltipText, String iconClass) {
            Tooltip tip = new Tooltip(tooltipText);
            Tooltip.install(this, tip);
            getStyleClass().add(iconClass);
        }

        /**
         * Adds one child Region per class instead of styling this node itself, so an empty list
         * gives a badge that has a tooltip but no content.
         */
        public Decorator(String tooltipText, List<String> iconClasses) {
            Tooltip tip = new Tooltip(tooltipText);
            Tooltip.install(this, tip);

            for (String icon: iconClasses) {
                Region r = new Region();
                r.getStyleClass().add(icon);
                getChildren().add(r);
            }
        }
    }
}
