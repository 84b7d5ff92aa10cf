/*
 * Lets a user view, add and remove the email recipients stored for one alert notification profile.
 * A detachable model queries the address records for the profile id, sorted by address. That model
 * feeds a list view whose rows each carry an Ajax delete link. A form with a required,
 * email-validated field saves new addresses. The delete link re-renders the list container and the
 * submit button re-renders the whole panel, and either way the model reloads and the empty-state
 * marker updates.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.alert.notification.AlertNotificationProfileRecord;
import com.garvozo.ignition.gateway.alert.notification.BasicEmailAlertNotificationProfileAddressesProperties;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordModel;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.validation.validator.EmailAddressValidator;

import fenmevik.dataset.SQuery;

public class ManageBasicRecipientsPage extends ConfigPanel {
    /**
     * Bound to the text field through a PropertyModel by the name email, so this field and
     * getEmail/setEmail must keep that name.
     */
    private String email;
    /**
     * Copied from the record at construction and used by every query and insert. The record itself
     * stays as the default model, which the title formats against.
     */
    private Long profileId;

    public ManageBasicRecipientsPage(final AlertNotificationProfileRecord alertProfileRecord) {
        setDefaultModel(new RecordModel<>(alertProfileRecord));

        profileId = alertProfileRecord.getId();
        // Needed so the submit handler can add this whole panel to the Ajax target.
        setOutputMarkupId(true);


        final WebMarkupContainer emailTableContainer = new WebMarkupContainer("emailTableContainer");
        // The markup id lets a delete link re-render just this container by Ajax.
        emailTableContainer.setOutputMarkupId(true);

        //Set model for list that will update when we add address
        IModel<List<BasicEmailAlertNotificationProfileAddressesProperties>> tableModel =
            new LoadableDetachableModel<List<BasicEmailAlertNotificationProfileAddressesProperties>>() {
                @Override
                protected List<BasicEmailAlertNotificationProfileAddressesProperties> load() {
                    GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

                    SQuery<BasicEmailAlertNotificationProfileAddressesProperties> query =
                        new SQuery<>(BasicEmailAlertNotificationProfileAddressesProperties.META)
                            .eq(BasicEmailAlertNotificationProfileAddressesProperties.ProfileId, profileId)
                            .ascending(BasicEmailAlertNotificationProfileAddressesProperties.EmailAddress);

                    // A LoadableDetachableModel loads at most once per request and drops its list
                    // on detach, so the next render sees any rows added or deleted meanwhile.
                    return context.getPersistenceInterface().query(query);
                }
            };

        ListView<BasicEmailAlertNotificationProfileAddressesProperties> listView = new ListView<BasicEmailAlertNotificationProfileAddressesProperties>(
            "addresses", tableModel) {
            @Override
            protected void populateItem(ListItem<BasicEmailAlertNotificationProfileAddressesProperties> item) {
                BasicEmailAlertNotificationProfileAddressesProperties address = item.getModelObject();

                item.add(new Label("address", address.getEmailAddress()));

                // Only the id is captured, so the click handler loads the row again in its own
                // session at click time.
                final Long addressId = address.getId();
                item.add(new AjaxLink("delete") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
                        PersistenceSession session = context.getPersistenceInterface().getSession();

                        BasicEmailAlertNotificationProfileAddressesProperties record =
                            session.find(BasicEmailAlertNotificationProfileAddressesProperties.META, addressId);

                        // Delete row
                        record.deleteRecord();
                        session.close();

                        // Re-rendering the container reloads the list and re-evaluates the no-rows
                        // marker.
                        target.add(emailTableContainer);
                    }
                });
            }
        };

        emailTableContainer.add(listView);
        // Empty-state marker, shown only when the query returned no rows.
        emailTableContainer.add(new WebMarkupContainer("no-rows") {
            @Override
            public boolean isVisible() {
                return listView.getList().isEmpty();
            }
        });
        add(emailTableContainer);

        final FeedbackPanel feedbackPanel = new FeedbackPanel("feedback");
        feedbackPanel.setOutputMarkupId(true);
        add(feedbackPanel);

        Form form = new Form("form");
        // The field is both required and email-validated. If either check fails, the request goes
        // to onError instead of onSubmit and the email is not saved.
        form.add(new TextField("email", new PropertyModel(this, "email")).setRequired(true).add(
            EmailAddressValidator.getInstance()));
        form.add(new AjaxButton("submit", new LenientResourceModel(
            "Config.Alerting.NotificationProfiles.ManageBasic.SubmitButton")) {
            @Override
            protected void onSubmit(AjaxRequestTarget ajaxRequestTarget, Form form) {
                // Adds the whole panel so the list, the feedback and the cleared field all
                // re-render together.
                ajaxRequestTarget.add(ManageBasicRecipientsPage.this);

                maybeAddEmailAddress();
                // Clears the bound property after saving so the field renders empty.
                setEmail("");
            }

            @Override
            protected void onError(AjaxRequestTarget ajaxRequestTarget, Form form) {
                super.onError(ajaxRequestTarget, form);

                // Only the feedback panel is refreshed, so validation messages appear without
                // redrawing the list.
                ajaxRequestTarget.add(feedbackPanel);
            }
        });
        add(form);
    }

    /**
     * Creates and saves one address row for the current profile from the bound email.
     */
    private void maybeAddEmailAddress() {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        BasicEmailAlertNotificationProfileAddressesProperties address =
            context.getPersistenceInterface().createNew(BasicEmailAlertNotificationProfileAddressesProperties.META);

        address.setString(BasicEmailAlertNotificationProfileAddressesProperties.EmailAddress, email);
        address.setLong(BasicEmailAlertNotificationProfileAddressesProperties.ProfileId, profileId);
        context.getPersistenceInterface().save(address);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return AlertNotificationPage.MENU_LOCATION;
    }

    @Override
    public IModel<String> getTitleModel() {
        // Title text is formatted against the profile record model.
        return new StringResourceModel("Config.Alerting.NotificationProfiles.ManageBasic.Title", this,
            getDefaultModel());
    }
}
