/*
 * Builds a Wicket panel that manages the contacts of a distribution email profile. The panel shows
 * one fragment at a time in the "panel" slot: either the contact list or an add/edit form. swapTo
 * exchanges one fragment for the other. The list fragment is built once and reused each time the
 * view returns to it. Every action reaches the profile through the panel's default model, and
 * results appear as session info or error messages in the feedback panel.
 */
package com.garvozo.ignition.gateway.alert.notification.web;

import com.garvozo.ignition.gateway.alert.notification.DistributionEmailAlertNotificationProfile;
import com.garvozo.ignition.gateway.alert.notification.distrogroups.DistroContact;
import com.garvozo.ignition.gateway.alert.notification.distrogroups.DistroGroup;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;
import com.garvozo.ignition.gateway.web.util.EvenOddCssAttributeAppender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBoxMultipleChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.validation.validator.EmailAddressValidator;

public class ContactsPanel extends Panel {
    /**
     * Both fragments use this component id, which lets one replace the other in the same slot.
     */
    private static final String PANEL_ID = "panel";

    WebMarkupContainer panel;
    /**
     * Kept so that every return to the list reuses this instance instead of building a new one.
     */
    ListFragment listFrag;

    public ContactsPanel(String id, IModel<DistributionEmailAlertNotificationProfile> profileModel) {
        super(id);
        setDefaultModel(profileModel);

        add(new MultiLineFeedbackPanel("feedback"));

        this.listFrag = new ListFragment();
        this.panel = this.listFrag;

        add(panel);
    }

    /**
     * The field must be updated after replaceWith so the next swap replaces the component that is
     * now in the hierarchy.
     */
    private void swapTo(WebMarkupContainer swapTo) {
        panel.replaceWith(swapTo);
        panel = swapTo;
    }

    public DistributionEmailAlertNotificationProfile getProfile() {
        return (DistributionEmailAlertNotificationProfile) getDefaultModelObject();
    }

    public class ListFragment extends Fragment {

        public ListFragment() {
            super(PANEL_ID, "list-fragment", ContactsPanel.this);

            // Reads the profile's "contacts" property on each render, so additions and deletions
            // show up without rebuilding the view.
            IModel<List<DistroContact>> contactsModel = new PropertyModel<List<DistroContact>>(ContactsPanel.this.getDefaultModel(), "contacts");
            ListView<DistroContact> rows = new ListView<DistroContact>("rows", contactsModel) {
                protected void populateItem(final ListItem<DistroContact> item) {
                    // These labels have no model of their own. They resolve "name" and "email" on
                    // the contact through the compound model set in getListItemModel.
                    item.add(new Label("name").add(new EvenOddCssAttributeAppender(item)));
                    item.add(new Label("email").add(new EvenOddCssAttributeAppender(item)));
                    item.add(new Label("groups", new ContactMembershipModel(item.getModel())).add(new EvenOddCssAttributeAppender(item)));

                    item.add(new Link("edit") {
                        public void onClick() {
                            doEdit(item.getModelObject());
                        }
                    });

                    Link delete = new Link("delete") {
                        public void onClick() {
                            // The name is captured before deletion so the info message can still
                            // show it.
                            String name = item.getModelObject().getName();
                            doDelete(item.getModelObject());
                            IgnitionSession.get().info("Contact \"" + name + "\" deleted.");
                        }
                    };
                    // escapeEcmaScript keeps quotes in the name from breaking the JavaScript
                    // string. If the user declines, confirm returns false and onClick never runs.
                    delete.add(new AttributeModifier("onclick", "return confirm('Really delete contact " + StringEscapeUtils.escapeEcmaScript(item.getModelObject().getName()) + "?');"));
                    item.add(delete);
                }

                @Override
                protected IModel<DistroContact> getListItemModel(final IModel<? extends List<DistroContact>> listViewModel, final int index) {
                    // Wrapping each item model makes child components without a model bind to the
                    // contact property named by their id.
                    return new CompoundPropertyModel<DistroContact>(super.getListItemModel(listViewModel, index));
                }
            };
            add(rows);

            add(new Link("add") {
                public void onClick() {
                    doAdd();
                }
            });

            add(new WebMarkupContainer("no-rows") {
                // Evaluated on each render, so the placeholder shows only while the contacts list
                // is empty.
                public boolean isVisible() {
                    return rows.getList().isEmpty();
                }
            });
        }

        void doAdd() {
            DistroContact newContact = new DistroContact();
            // A new contact starts with id -1 and empty strings. edit is false, so submitting
            // calls insertContact.
            newContact.setId(-1);
            newContact.setName("");
            newContact.setEmail("");
            swapTo(new AddEditFragment(newContact, false));
        }

        void doEdit(DistroContact contact) {
            swapTo(new AddEditFragment(contact, true));
        }

        void doDelete(DistroContact contact) {
            try {
                // A failed delete is reported but does not stop the return to the list.
                getProfile().deleteContact(contact);
            } catch (Exception ex) {
                IgnitionSession.get().error("Error deleting contact.", ex);
            }
            swapTo(listFrag);
        }
    }

    public class AddEditFragment extends Fragment {

        DistroContact contact;
        List<DistroGroup> memberGroups;

        public AddEditFragment(DistroContact contact, final boolean edit) {
            super(PANEL_ID, "add-edit-fragment", ContactsPanel.this);
            this.contact = contact;

            // Groups are loaded only when editing. If loading fails, the error is reported and
            // editing continues with an empty selection.
            if (edit) {
                try {
                    memberGroups = getProfile().getMemberGroups(this.contact);
                } catch (Exception ex) {
                    IgnitionSession.get().error("Error listing member groups.", ex);
                }
            }
            if (memberGroups == null) {
                memberGroups = new ArrayList<>();
            }

            // The form's compound model writes the name and email fields straight into this
            // contact object. On edit, that object is the one taken from the list row.
            Form<DistroContact> form = new CsrfPreventingForm<DistroContact>("form", new CompoundPropertyModel<>(this.contact)) {
                protected void onSubmitInternal() {
                    if (edit) {
                        try {
                            // memberGroups holds the checkbox selection, because
                            // groupsSelectionModel writes into this fragment's field.
                            getProfile().alterContact(AddEditFragment.this.contact, memberGroups);
                            IgnitionSession.get().info("Contact \"" + AddEditFragment.this.contact.getName() + "\" updated.");
                        } catch (Exception ex) {
                            IgnitionSession.get().error("Error updating contact.", ex);
                        }
                    } else {
                        try {
                            getProfile().insertContact(AddEditFragment.this.contact, memberGroups);
                            IgnitionSession.get().info("Contact \"" + AddEditFragment.this.contact.getName() + "\" added.");
                        } catch (Exception ex) {
                            IgnitionSession.get().error("Error inserting new contact.", ex);
                        }
                    }
                    swapTo(listFrag);
                }
            };

            add(form);

            form.add(new TextField<String>("name").setRequired(true));
            form.add(new TextField<String>("email").setRequired(true).add(EmailAddressValidator.getInstance()));

            // Binds by the field name "memberGroups", so renaming that field breaks the checkbox
            // selection.
            IModel<Collection<DistroGroup>> groupsSelectionModel = new PropertyModel<Collection<DistroGroup>>(this, "memberGroups");
            // The full group list is reloaded on each request and dropped on detach. Checkbox
            // labels come from each group's toString, which is its name.
            IModel<List<DistroGroup>> allGroupsmodel = new LoadableDetachableModel<List<DistroGroup>>() {
                protected List<DistroGroup> load() {
                    return getProfile().getGroups();
                }
            };
            CheckBoxMultipleChoice<DistroGroup> groups = new CheckBoxMultipleChoice<>("groups", groupsSelectionModel, allGroupsmodel);
            form.add(groups);

            // The label reads "Edit" or "Add" depending on the mode.
            form.add(new Button("submit", Model.of((edit ? "Edit" : "Add"))));

            // A plain link rather than a submit, so the form's values are not processed before
            // returning to the list.
            form.add(new Link("cancel") {
                public void onClick() {
                    swapTo(listFrag);
                }
            });
        }
    }

    /**
     * Lists a contact's groups as a comma-separated string of their names. It is loaded once per
     * request.
     */
    private class ContactMembershipModel extends LoadableDetachableModel<String> {

        IModel<DistroContact> contact;

        ContactMembershipModel(IModel<DistroContact> contact) {
            this.contact = contact;
        }

        protected String load() {
            try {
                List<DistroGroup> groups = getProfile().getMemberGroups(contact.getObject());
                return StringUtils.join(groups, ", ");
            } catch (Exception ex) {
                // On failure the exception text is shown in the cell rather than breaking the
                // whole table.
                return ex.toString();
            }
        }
    }
}
