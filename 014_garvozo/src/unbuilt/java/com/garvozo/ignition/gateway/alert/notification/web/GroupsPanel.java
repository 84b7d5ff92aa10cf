/*
 * Shows, adds, edits and deletes the distribution groups of an email alert notification profile
 * held in the panel's default model. A single slot with id "panel" holds either a ListFragment or
 * an AddEditFragment, and swapTo replaces whichever is attached and records the new one. The
 * ListFragment is built once and kept in listFrag, so every return to the list reuses it, while
 * each add or edit builds a fresh AddEditFragment around one group. Changes go through the
 * profile's insertGroup, alterGroup and deleteGroup, and each outcome is posted to the session as
 * an info or error message for the feedback panel.
 */
package com.garvozo.ignition.gateway.alert.notification.web;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.alert.notification.DistributionEmailAlertNotificationProfile;
import com.garvozo.ignition.gateway.alert.notification.distrogroups.DistroGroup;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;
import com.garvozo.ignition.gateway.web.util.EvenOddCssAttributeAppender;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class GroupsPanel extends Panel {
    /**
     * Both fragments use this component id, so either one can take the other's place in the same
     * markup slot.
     */
    private static final String PANEL_ID = "panel";
    /**
     * Tracks the component now attached in the slot, because replaceWith must be called on the
     * attached component.
     */
    WebMarkupContainer panel;
    ListFragment listFrag;

    public GroupsPanel(String id, final IModel<DistributionEmailAlertNotificationProfile> profileModel) {
        super(id);
        setDefaultModel(profileModel);

        add(new MultiLineFeedbackPanel("feedback"));
        // The list is shown first, and the same instance is kept in listFrag for every later swap
        // back.
        panel = listFrag = new ListFragment();
        add(panel);
    }

    /**
     * Order matters: replaceWith runs on the still-attached component before the field moves on,
     * otherwise the next swap would act on a detached component.
     */
    private void swapTo(WebMarkupContainer swapTo) {
        panel.replaceWith(swapTo);
        panel = swapTo;
    }

    public DistributionEmailAlertNotificationProfile getProfile() {
        return (DistributionEmailAlertNotificationProfile) getDefaultModelObject();
    }

    /**
     * Handles add and edit functions.
     */
    public class AddEditFragment extends Fragment {
        /**
         * The form's CompoundPropertyModel binds fields by their ids to this object's properties,
         * so a submit writes name and alertExpressionSource straight into it.
         */
        DistroGroup group;

        public AddEditFragment(DistroGroup group, final boolean edit) {
            super(PANEL_ID, "add-edit-fragment", GroupsPanel.this);
            this.group = group;
            Form<DistroGroup> form = new Form<DistroGroup>("form", new CompoundPropertyModel<DistroGroup>(this.group)) {
                @Override
                protected void onSubmit() {
                    // The edit flag picks alterGroup or insertGroup; a thrown exception becomes a
                    // session error, and either way the view returns to the list.
                    if (edit) {
                        try {
                            getProfile().alterGroup(AddEditFragment.this.group);
                            IgnitionSession.get().info("Group \"" + AddEditFragment.this.group.getName() + "\" updated.");
                        } catch (Exception e) {
                            IgnitionSession.get().error("Error updating group.", e);
                        }
                    } else {
                        try {
                            getProfile().insertGroup(AddEditFragment.this.group);
                            IgnitionSession.get().info("Group \"" + AddEditFragment.this.group.getName() + "\" added.");
                        } catch (Exception e) {
                            IgnitionSession.get().error("Error inserting new group.", e);
                        }
                    }
                    swapTo(listFrag);
                }
            };
            add(form);

            // Required fields fail validation when empty, so onSubmit is skipped and the form
            // stays shown with its feedback.
            form.add(new TextField<String>("name").setRequired(true));

            form.add(new TextArea<String>("alertExpressionSource").setRequired(true));

            // The button caption is "Edit" when editing an existing group and "Add" otherwise.
            form.add(new Button("submit", Model.of(edit ? "Edit" : "Add")));
            // A plain Link does not submit the form, so cancelling leaves the group's properties
            // untouched.
            form.add(new Link("cancel") {
                @Override
                public void onClick() {
                    swapTo(listFrag);
                }
            });
        }
    }

    public class ListFragment extends Fragment {

        public ListFragment() {
            super(PANEL_ID, "list-fragment", GroupsPanel.this);

            // The PropertyModel reads the profile's groups on each render, so inserts and deletes
            // appear when the list is shown again.
            IModel<List<DistroGroup>> groupsModel = new PropertyModel<List<DistroGroup>>(GroupsPanel.this.getDefaultModel(), "groups");
            ListView<DistroGroup> rows = new ListView<DistroGroup>("rows", groupsModel) {
                @Override
                protected void populateItem(final ListItem<DistroGroup> item) {
                    item.add(new Label("name").add(new EvenOddCssAttributeAppender(item)));
                    item.add(new MultiLineLabel("alertExpressionSource")
                        .add(new EvenOddCssAttributeAppender(item))
                        .add(new AttributeModifier("style", "font-family:monospace;")));

                    // Computed on every render from the item's current group, with the text looked
                    // up for the component's locale.
                    IModel<String> validModel = new AbstractReadOnlyModel<String>() {
                        @Override
                        public String getObject() {
                            if (item.getModelObject().isExpressionValid()) {
                                return BundleUtil.get().getString(getLocale(), "words.yes");
                            }
                            else {
                                return BundleUtil.get().getString(getLocale(), "Config.Alerting.DistroGroup.Groups.NotValid");
                            }
                        }
                    };

                    WebMarkupContainer validCnt = new WebMarkupContainer("validCnt");
                    validCnt.add(new EvenOddCssAttributeAppender(item));
                    validCnt.add(new Label("valid", validModel));
                    // The parse error message is only shown while the expression is invalid.
                    validCnt.add(new Label("errorMessage", new AbstractReadOnlyModel<String>() {
                        @Override
                        public String getObject() {
                            return item.getModelObject().getExpressionParseExceptionMessage(); }
                    }) {
                        @Override
                        public boolean isVisible() {
                            return !item.getModelObject().isExpressionValid();
                        }
                    });
                    item.add(validCnt);

                    item.add(new Link("edit") {
                        @Override
                        public void onClick() { doEdit(item.getModelObject()); }
                    });
                    Link deleteLink = new Link("delete") {
                        @Override
                        public void onClick() {
                            // The name is read before deletion so the info message can still use
                            // it.
                            String name = item.getModelObject().getName();
                            doDelete(item.getModelObject());
                            IgnitionSession.get().info("Group \"" + name + "\" deleted.");
                        }
                    };
                    // escape the name for use inside a single-quoted JavaScript string
                    String jsName = String.valueOf(item.getModelObject().getName())
                        .replace("\\", "\\\\").replace("'", "\\'");
                    // If the confirm dialog is cancelled the handler returns false and the link's
                    // navigation is stopped, so onClick never runs.
                    deleteLink.add(new AttributeModifier("onclick",
                        "return confirm('Really delete group " + jsName + "?');"));
                    item.add(deleteLink);
                }

                @Override protected IModel<DistroGroup> getListItemModel(
                        IModel<? extends List<DistroGroup>> listViewModel, int index) {
                    // Wrapping each row's model in a CompoundPropertyModel lets the "name" and
                    // "alertExpressionSource" labels find their values by component id.
                    return new CompoundPropertyModel<DistroGroup>(super.getListItemModel(listViewModel, index));
                }
            };
            add(rows);
            add(new Link("add") {
                @Override public void onClick() { doAdd(); }
            });
            // Stands in for the table only while the groups list is empty.
            add(new WebMarkupContainer("no-rows") {
                @Override public boolean isVisible() { return rows.getList().isEmpty(); }
            });
        }

        void doAdd() {
            DistroGroup newGroup = new DistroGroup();
            // A new group starts with id -1 and empty strings, so the required fields open blank.
            newGroup.setId(-1);
            newGroup.setName("");
            newGroup.setAlertExpressionSource("");
            swapTo(new AddEditFragment(newGroup, false));
        }
        void doEdit(DistroGroup group) {
            // The existing group object is passed in, so a successful submit changes it in place
            // before alterGroup is called.
            swapTo(new AddEditFragment(group, true));
        }
        void doDelete(DistroGroup group) {
            // Failures are caught and reported on the session; the delete link still adds its
            // deleted message afterwards.
            try {
                getProfile().deleteGroup(group);
            } catch (Exception e) {
                IgnitionSession.get().error("Error deleting group.", e);
            }
            // Points the slot back at the shared list fragment after a delete.
            swapTo(listFrag);
        }
    }
}
