/*
 * Shows read-only details of a user returned by a successful authentication test: basic
 * properties, roles, contact entries and extended properties. The user is wrapped in one Model
 * stored as the panel's default model, and every property label reads through a UserPropertyModel
 * over it. The return link hands the config page back the panel that opened this one.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.user.UserEditForm;
import com.garvozo.ignition.gateway.web.components.user.UserPropertyModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class AuthenticationTestSuccess extends ConfigPanel {

    public AuthenticationTestSuccess(User user, final IConfigPage configPage, final ConfigPanel returnPanel) {
        super("Config.Authentication.TestSuccess.PanelTitle");
        
        Model<User> userModel = Model.of(user);
        // The model is stored as the default model so the extended-properties list can fetch the
        // same Model<User> later when it populates its rows.
        setDefaultModel(userModel);
        add(new Label("username", new UserPropertyModel(userModel, User.Username)));
        add(new Label("firstName", new UserPropertyModel(userModel, User.FirstName)));
        add(new Label("lastName", new UserPropertyModel(userModel, User.LastName)));
        add(new Label("schedule", new UserPropertyModel(userModel, User.Schedule)));
        
        // Roles are copied into a new ArrayList when the panel is built, so the list shows them as
        // they were at that moment.
        add(new ListView<String>("user_roles", Model.ofList(new ArrayList<String>(user.getRoles()))) {
            @Override
            protected void populateItem(ListItem<String> item) {
                item.add(new Label("role", item.getModelObject()));
            }
        });
        add(new ListView<ContactInfo>("contact_info", Model.ofList(new ArrayList<ContactInfo>(user.getContactInfo()))) {
            @Override
            protected void populateItem(ListItem<ContactInfo> item) {
                item.add(new Label("contactType"));
                item.add(new Label("value"));
            }

            @Override
            protected IModel<ContactInfo> getListItemModel(final IModel<? extends List<ContactInfo>> listViewModel, int index) {
                // Wrapping each item's model in a CompoundPropertyModel lets the "contactType" and
                // "value" labels, which have no model of their own, read those properties of the
                // ContactInfo.
                return new CompoundPropertyModel<ContactInfo>(super.getListItemModel(listViewModel, index));
            }
        });
        add(new ListView<ConfigurationProperty<?>>("extended_props", new UserEditForm.ExtendedPropertyListModel()) {
            @Override
            protected void populateItem(ListItem<ConfigurationProperty<?>> item) {
                Label displayName = new Label("displayName");
                // This cast works only because getListItemModel below returns a
                // CompoundPropertyModel, and bind("name") yields the property's name, which is
                // appended as the label's title attribute.
                IModel<String> keyModel = ((CompoundPropertyModel) item.getModel()).<String>bind("name");
                displayName.add(new AttributeAppender("title", true, keyModel, ""));
                item.add(displayName);

                // This unchecked cast relies on the constructor having set a Model<User> as the
                // default model.
                Model<User> userModel = (Model<User>) AuthenticationTestSuccess.this.getDefaultModel();
                // Reads the value of this extended property from the tested user.
                item.add(new Label("value", new UserPropertyModel(userModel, item.getModelObject())));
            }
            @Override
            protected IModel<ConfigurationProperty<?>> getListItemModel(final IModel<? extends List<ConfigurationProperty<?>>> listViewModel, int index) {
                return new CompoundPropertyModel<ConfigurationProperty<?>>(super.getListItemModel(listViewModel, index));
            }
        });
        
        
        add(new Link("return") {
            @Override
            public void onClick() {
                configPage.setConfigPanel(returnPanel);
            }
        });
    }
    
    @Override
    public Pair<String, String> getMenuLocation() {
        return UserManagementPage.MENU_ENTRY.getMenuLocation();
    }
}
