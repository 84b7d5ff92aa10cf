package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

/**
 * Config page for managing projects, rendered by the "projects" React library.
 */
public class ProjectsPage extends AbstractReactConfigPage {

    /**
     * Name of the React library that renders this page; it has to match the library the front end
     * registers.
     */
    private static final String JS_LIB_NAME = "projects";

    public static final IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SYSTEM)
            .name("projects")
            .i18n("Config.Project.Manage.MenuTitle")
            .page(ProjectsPage.class)
            .terms(new String[]{"projects", "upload projects", "export projects"})
            .build();

    /**
     * The menu path (category, name) of this page, for the panels that return to it.
     */
    public static final String[] PATH = {"system", "projects"};

    /**
     * Together with getMenuEntry, this is all the base class needs to mount the React page.
     */
    @Override
    protected String getJsLibName() {
        return JS_LIB_NAME;
    }

    @Override
    protected IConfigTab getMenuEntry() {
        return MENU_ENTRY;
    }
}
