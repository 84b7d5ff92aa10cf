/*
 * Config page for user source profiles, built on the generic extension-point page for
 * `UserSourceProfileRecord` and the gateway's user source manager. Besides the base page-level
 * actions, it adds a link to an authentication test panel. Each profile row gets edit, any custom
 * actions, a manage-users link and delete, in that order. `EditUsersAction` opens the user editing
 * panel for one profile record.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.components.user.UserSourceEditPage;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

public class UserManagementPage extends ExtensionPointPage<UserSourceProfileRecord> {
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SECURITY)
            .name("auth")
            .i18n("Config.Authentication.Profiles.MenuTitle")
            .page(UserManagementPage.class)
            .terms("user management", "user sources", "users", "roles", "contact info")
            .build();

    public UserManagementPage(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected RecordMeta<UserSourceProfileRecord> getRecordMeta() {
        return UserSourceProfileRecord.META;
    }

    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    @Override
    protected UserSourceManager getExtensionPointManager() {
        // Resolved from the running application on each call, so the page holds no manager
        // reference between requests.
        return ((IgnitionWebApp) Application.get()).getContext().getUserSourceManager();
    }

    @Override
    protected void addRecordActions(RepeatingView view) {
        // Base actions come first, so the test link appears after them.
        super.addRecordActions(view);

        //Add the authentication test link
        view.add(new AbstractLinkAction(view.newChildId(), configPage, this) {
            protected String getCssClass() {
                return "pagelink";
            }

            public IModel getLabel() {
                return new LenientResourceModel("Config.Authentication.Manage.TestLink");
            }

            public ConfigPanel getPanel() {
                // A new test panel is created each time the link is followed.
                return new AuthenticationTestPage(configPage);
            }
        });


    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, final UserSourceProfileRecord record) {
        // The base factories may return null when an action does not apply, so each result is
        // checked before being added.
        WebMarkupContainer edit = newEditRecordAction(view.newChildId(), record);
        if (edit != null) {
            view.add(edit);
        }
        addCustomRecordInstanceActions(view, record);

        // Always added, so every profile row offers user management.
        view.add(new EditUsersAction(view.newChildId(), configPage, this, record));


        // Delete is added last and, like edit, only when the base factory returns a component.
        WebMarkupContainer delete = newDeleteRecordAction(view.newChildId(), record);
        if (delete != null) {
            view.add(delete);
        }

    }

    /**
     * Row action that swaps in the user editing panel for the record it was built with.
     */
    private static class EditUsersAction extends AbstractRecordInstanceAction<UserSourceProfileRecord> {

        public EditUsersAction(String id, IConfigPage configPage, ConfigPanel parentPanel, UserSourceProfileRecord record) {
            super(id, configPage, parentPanel, record);
        }

        @Override
        protected ConfigPanel createPanel(UserSourceProfileRecord record) {
            return new UserSourceEditPage(record);
        }

        @Override
        protected String getCssClass() {
            return "manage-users";
        }

        public IModel getLabel() {
            return new LenientResourceModel("Config.Authentication.Profiles.ManageLink");
        }

        @Override
        protected boolean isEscapeMarkup() {
            // The label text is emitted without escaping, so markup in the resource string renders
            // as HTML.
            return false;
        }
    }
}
