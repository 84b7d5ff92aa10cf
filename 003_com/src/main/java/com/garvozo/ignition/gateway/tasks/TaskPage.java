/*
 * Provides the configuration page and menu tab for scheduling tasks, both placed at "tasks" under
 * the system category.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;

public class TaskPage extends AbstractTaskPage {

    /**
     * The page and its tab share this value, so both use one menu location.
     */
    static final Pair<String, String> MENU_LOCATION = Pair.of(ConfigCategory.SYSTEM.getName(), "tasks");

    public TaskPage(IConfigPage configPage) {
        super(configPage, MENU_LOCATION);
    }

    @Override
    protected boolean includeTypeInModel(ExtensionPointType extensionPointType) {
        // Private task types are left out of this page; the cast expects every offered extension
        // point type to be a TaskExtensionPointType.
        return !((TaskExtensionPointType) extensionPointType).getTaskType().isPrivate();
    }


    public static class TaskPageTab extends DefaultConfigTab {
        public TaskPageTab() {
            super(MENU_LOCATION // location
                  , "Config.Tasks.MenuTitle" // titleKey
                  , TaskPage.class // pageClass
            );
        }

        @Override
        public boolean isVisible() {
            // The tab shows only when getRegisteredTypes, called with includePrivate set to false,
            // returns a non-empty list.
            return !((IgnitionWebApp) Application.get()).getContext().getTaskManager().getRegisteredTypes(false).isEmpty();
        }
    }
}
