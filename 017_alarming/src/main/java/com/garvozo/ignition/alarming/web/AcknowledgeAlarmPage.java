/*
 * Renders the page a user reaches from an emailed acknowledgement link and lets them acknowledge
 * the alarm events stored under the link's id. The constructor loads the events from
 * EmailAckManager, builds a row with a checkbox for each event, and wires Ajax callbacks. Those
 * callbacks keep selectedIds and requiredCounter current and re-render the submit button, whose
 * enabled state is computed from that shared state. On submit, notes are checked, the manager
 * acknowledges the selection, acknowledged ids accumulate, and once every event is acknowledged
 * the page moves on to AcknowledgeDonePage.
 */
package com.garvozo.ignition.alarming.web;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.ignition.alarming.notification.email.EmailAckManager;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.models.GatewayNameModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * The acknowledgement page that appears when you click an acknowledgement link in an email.
 */
public class AcknowledgeAlarmPage extends WebPage {
    /**
     * Read from the "id" request parameter, or "" when absent; the same id is passed to the
     * manager both to load events and to acknowledge them.
     */
    private String ackId;
    /**
     * Never null once the constructor has run: a null result from the manager becomes an empty
     * list, which onConfigure turns into the "nothing" message.
     */
    private List<AlarmEvent> alarmEvents;

    /**
     * Ids chosen for the next submit; emptied by clear() after a successful acknowledgement.
     */
    private Set<UUID> selectedIds = new HashSet<UUID>();
    /**
     * Grows across submits and never shrinks; comparing its size with alarmEvents decides when
     * everything is acknowledged.
     */
    private Set<UUID> ackedIds = new HashSet<UUID>();

    /**
     * Filled by populateItem so the Select All handler can tick every row's checkbox.
     */
    private List<CheckBox> buttons = new ArrayList<CheckBox>();
    private Button submitButton;
    private boolean failure = false;
    /**
     * Number of selected events that require notes; while above zero the submit button stays
     * disabled until the notes are non-blank.
     */
    private int requiredCounter = 0;
    /**
     * Count from the last successful submit, shown by the success label; zero hides that label.
     */
    private int ackCounter = 0;
    private TextArea<String> notes;
    private WebMarkupContainer noAlarmsMessage;
    private Form form;
    /**
     * Set on a failed submit when required notes were missing, so the notes-specific failure
     * message can be told apart from a rejection by the manager.
     */
    private boolean notesFailure;

    /**
     * True when any loaded event requires acknowledgement notes; computed once in the constructor.
     */
    private boolean hasRequired;

	/**
	 * Delegates with empty parameters, so ackId becomes "" and the event lookup uses that id.
	 */
	public AcknowledgeAlarmPage() {
		this(new PageParameters());
	}

	public AcknowledgeAlarmPage(PageParameters parameters) {
		ackId = parameters.get("id").toString("");
		alarmEvents = EmailAckManager.get().getEvents(ackId);

        if (alarmEvents == null) {
            alarmEvents = Collections.emptyList();
        }

        // Must run after alarmEvents is loaded and non-null, because isHasRequired iterates it.
        hasRequired = isHasRequired();

        // With a single event the checkbox is hidden (it needs more than one event), so that event
        // is preselected; here hasRequired is true only if that one event needs notes, giving
        // requiredCounter 1.
        if (alarmEvents.size() == 1) {
            selectedIds.add(alarmEvents.get(0).getId());
            requiredCounter = hasRequired ? 1 : 0;
        }

        //Build our Wicket UI
        add(new Label("gateway-name", new GatewayNameModel()));

        // Banner shown whenever any listed event requires notes, before anything is selected.
        add(new WebMarkupContainer("notes-required-message") {
            @Override
            public boolean isVisible() {
                return hasRequired;
            }
        });

        noAlarmsMessage = new WebMarkupContainer("nothing");
        add(noAlarmsMessage);

        form = new Form("form") {
            @Override
            protected void onSubmit() {
                // A submit with nothing selected changes no state and shows no message.
                if (!selectedIds.isEmpty()) {

                    boolean requiredNotesPresent = verifyNotes();

                    // Short-circuits, so the manager is never asked to acknowledge when required
                    // notes are missing.
                    boolean successfullyAcked = requiredNotesPresent &&
                            EmailAckManager.get().acknowledgeEvents(ackId, selectedIds, notes.getValue());

                    Logger.getLogger(getClass()).debug(String.format("Acked %d AlarmEvents, success=%s",
                            alarmEvents.size(), successfullyAcked));

                    // ackCounter reports only this batch; for example, acknowledging 2 of 5 shows
                    // 2, and a later batch of 3 shows 3.
                    if (successfullyAcked) {
                        ackCounter = selectedIds.size();
                        failure = false;
                        notesFailure = false;
                        ackedIds.addAll(selectedIds);
                        // Resets selection, counter and notes so the remaining rows start
                        // unselected for the next batch.
                        clear();

                        // For example, with 3 events acknowledged as 2 and then 1, ackedIds
                        // reaches 3 and the done page replaces this one.
                        if (ackedIds.size() == alarmEvents.size()) {
                            setResponsePage(new AcknowledgeDonePage(alarmEvents));
                        }
                    } else {
                        // notesFailure separates missing notes from any other failed
                        // acknowledgement; both set failure.
                        ackCounter = 0;
                        failure = true;
                        notesFailure = !requiredNotesPresent;
                    }
                }
            }

            // Keeps only the selected events and returns false at the first one that requires
            // notes while the notes text is blank; notes of "   " count as blank, so the result is
            // false.
            private boolean verifyNotes() {
                // check that any Ack Notes required are filled out with something. Whitespace alone doesn't count.
                List<AlarmEvent> selectedEvents = new ArrayList<AlarmEvent>(
                        Collections2.filter(alarmEvents, new Predicate<AlarmEvent>() {
                            public boolean apply(AlarmEvent in) {
                                return selectedIds.contains(in.getId());
                            }
                        }));

                boolean hasNotes = true;
                for (AlarmEvent event : selectedEvents) {
                    boolean needNotes = event.getNonNull(CommonAlarmProperties.AckNotesReqd, false);
                    hasNotes &= !needNotes || (needNotes && StringUtils.isNotBlank(notes.getValue()));
                    if (!hasNotes) {
                        break;
                    }
                }
                return hasNotes;
            }
        };
        add(form);

        // Recomputed at each render, so the success text always carries the current ackCounter.
        final IModel<String> model = new Model<String>() {
            @Override
            public String getObject() {
                return String.format(getString("alarm.AckPage.Success"), ackCounter);
            }
        };

        form.add(new Label("success", model) {
            @Override
            public boolean isVisible() {
                return ackCounter > 0;
            }
        });

        form.add(new WebMarkupContainer("failure") {
            @Override
            public boolean isVisible() {
                return failure;
            }
        });

        // Shown only together with the general failure message, never on its own.
        form.add(new WebMarkupContainer("notes-required-failure") {
            @Override
            public boolean isVisible() {
                return failure && notesFailure;
            }
        });

        // The 'Select All' Button
        final LenientResourceModel toggleModel = new LenientResourceModel("phrase.SelectAll");
        // Hidden when there are fewer than two events, since a lone event is already preselected.
        final Button selectAllButton = new Button("select-all", toggleModel) {
            @Override
            public boolean isVisible() {
                return alarmEvents.size() > 1;
            }
        };
        // The button's visible text comes from its value attribute, so the same resource model
        // fills it.
        selectAllButton.add(new AttributeModifier("value", toggleModel));
        // Selects every event not yet acknowledged, server-side first, then ticks the checkboxes
        // and re-renders them with the submit button so its enabled state follows.
        selectAllButton.add(new AjaxEventBehavior("click") {
            @Override
            protected void onEvent(AjaxRequestTarget target) {
                for (AlarmEvent event : alarmEvents) {
                    if (!ackedIds.contains(event.getId())) {
                        // requiredCounter grows only when add returns true, so events that were
                        // already selected are not counted twice.
                        boolean added = selectedIds.add(event.getId());
                        boolean needNotes = event.getNonNull(CommonAlarmProperties.AckNotesReqd, false);
                        if (added && needNotes) {
                            requiredCounter++;
                        }
                    }
                }

                for (CheckBox checkbox : buttons) {
                    // The checkbox models are set directly so a later untick goes through onUpdate
                    // with the correct prior state; re-rendering relies on setOutputMarkupId.
                    checkbox.getModel().setObject(true);
                    target.add(checkbox);
                }

                target.add(selectAllButton);
                target.add(submitButton);
            }
        });
        form.add(selectAllButton);

        // Table header classes change once any alarm has been acknowledged
        WebMarkupContainer tableHeader = new WebMarkupContainer("table-header");

        // By having one ListView for all the rows, we have to make sure the ones that don't need
        // notes have their formatting (highlighting notes required), but can still have the
        // List item render as a normal table row.
        ListView<AlarmEvent> alarmEventList = new ListView<AlarmEvent>("rows", alarmEvents) {
            @Override
            protected ListItem<AlarmEvent> newItem(int i, final IModel<AlarmEvent> itemModel) {
                // Wraps each row so its class attribute is computed per render: "row
                // notes-required-highlight" for events needing notes, plain "row" otherwise.
                ListItem<AlarmEvent> listItem = new ListItem<AlarmEvent>(i, itemModel);
                listItem.add(new AttributeModifier("class", new Model() {
                    @Override
                    public Serializable getObject() {
                        AlarmEvent event = itemModel.getObject();
                        boolean needNotes = event.getNonNull(CommonAlarmProperties.AckNotesReqd, false);
                        return (needNotes ? "row notes-required-highlight" : "row");
                    }
                }));
                return listItem;
            }

            protected void populateItem(ListItem<AlarmEvent> item) {
                final AlarmEvent alarmEvent = item.getModelObject();
                final UUID id = alarmEvent.getId();
                item.add(new Label("alarm-path",
                        Model.of(String.format("%s @ %s", // name @ path
                                alarmEvent.getName(),
                                alarmEvent.getDisplayPathOrSource()))));

                // May be null, in which case TimeFormatModel renders "--".
                Date time = alarmEvent.getActiveData().get(CommonAlarmProperties.EventTime);
                item.add(new Label("alarm-time",
                        new TimeFormatModel(time)));

                // The ack checkbox
                WebMarkupContainer alarmAction = new WebMarkupContainer("alarm-action") {
                    @Override
                    public boolean isVisible() {
                        return alarmEvents.size() > 1;
                    }
                };

                // Captured as final so the checkbox callback knows whether toggling this row
                // changes requiredCounter.
                final boolean needNotes = alarmEvent.getNonNull(CommonAlarmProperties.AckNotesReqd, false);

                final AjaxCheckBox checkbox = new AjaxCheckBox("ack-button", Model.of(Boolean.FALSE)) {
                    @Override
                    protected void onUpdate(AjaxRequestTarget ajaxRequestTarget) {
                        // Unticking removes the id and, for a notes-required event, decrements the
                        // counter; ticking does the reverse. The submit button is then re-rendered
                        // so isEnabled is re-evaluated.
                        if (!getModelObject()) {
                            selectedIds.remove(id);
                            if (needNotes) {
                                requiredCounter--;
                            }
                        } else {
                            selectedIds.add(id);
                            if (needNotes) {
                                requiredCounter++;
                            }
                        }
                        ajaxRequestTarget.add(submitButton);
                    }

                    @Override
                    public boolean isVisible() {
                        // Once the row is acknowledged the checkbox disappears and the "acked"
                        // marker shows instead.
                        return alarmEvents.size() > 1 && !ackedIds.contains(id);
                    }
                };

                WebMarkupContainer ackLabel = new WebMarkupContainer("acked") {
                    @Override
                    public boolean isVisible() {
                        return ackedIds.contains(id) && alarmEvents.size() > 1;
                    }
                };

                // Required so the Select All handler can add this checkbox to an Ajax target.
                checkbox.setOutputMarkupId(true);

                alarmAction.add(ackLabel);
                alarmAction.add(checkbox);

                item.add(alarmAction);

                // Runs once per row because items are reused, so each checkbox appears in the list
                // a single time.
                buttons.add(checkbox);
            }
        };

        // Item reuse keeps the row components, their checkbox models and the buttons list as first
        // built instead of rebuilding them on each render.
        alarmEventList.setReuseItems(true);

        WebMarkupContainer eventTable = new WebMarkupContainer("event-table");
        eventTable.add(alarmEventList);

        WebMarkupContainer actionHeader = new WebMarkupContainer("alarm-action-header") {
            @Override
            public boolean isVisible() {
                return alarmEvents.size() > 1;
            }
        };

        // Once anything has been acknowledged, an extra "-acked" class is appended to each header,
        // separated by a space.
        actionHeader.add(new AttributeAppender("class", new Model<String>() {
            @Override
            public String getObject() {
                return (!ackedIds.isEmpty() ? "alarm-action-header-acked" : "");
            }
        }, " "));

        WebMarkupContainer nameHeader = new WebMarkupContainer("alarm-name-header");
        nameHeader.add(new AttributeAppender("class", new Model<String>() {
            @Override
            public String getObject() {
                return (!ackedIds.isEmpty() ? "alarm-name-header-acked" : "");
            }
        }, " "));

        tableHeader.add(actionHeader);
        tableHeader.add(nameHeader);

        form.add(tableHeader);
        form.add(eventTable);

        notes = new TextArea<String>("ack-notes", Model.of(""));
        // Each "input" event updates the notes model and re-renders the submit button, so it
        // becomes enabled as soon as required notes are typed.
        notes.add(new AjaxFormComponentUpdatingBehavior("input") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                target.add(submitButton);
            }
        });
        form.add(notes);

        submitButton = new Button("submit-button") {
            @Override
            public boolean isEnabled() {
                // For example, with two events selected and one needing notes, requiredCounter is
                // 1, so the button is disabled until the notes hold non-blank text; with nothing
                // selected it is always disabled.
                return (!selectedIds.isEmpty()) && ((requiredCounter <= 0) || !StringUtils.isBlank(notes.getValue()));
            }
        };
        // Needed because the checkbox, notes and Select All callbacks all re-render this button
        // through Ajax.
        submitButton.setOutputMarkupId(true);
        submitButton.add(new AttributeModifier("value", new LenientResourceModel("alarm.AckPage.SendAck")));

        form.add(submitButton);
	}

    @Override
    protected void onConfigure() {
        super.onConfigure();

        // Evaluated on every render, so an empty event list hides the form and shows the "nothing"
        // container.
        boolean show = alarmEvents.isEmpty();
        form.setVisible(!show);
        noAlarmsMessage.setVisible(show);
    }

    /**
     * Resets the selection state after a successful acknowledgement; ackedIds is kept.
     */
    private void clear() {
        requiredCounter = 0;
        selectedIds.clear();
        notes.getModel().setObject("");
    }

    /**
     * Returns true at the first event flagged as requiring notes; false for an empty list.
     */
    private boolean isHasRequired() {
        for (AlarmEvent event : alarmEvents) {
            boolean needsNotes = event.getNonNull(CommonAlarmProperties.AckNotesReqd, false);
            if (needsNotes) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats an event time in the session's locale: a time on today's date shows SHORT time only,
     * any other day shows SHORT date and time, and null shows "--". As a detachable model, it
     * recomputes the text after each detach, so "today" is judged at render time.
     */
    static class TimeFormatModel extends LoadableDetachableModel<String> {
        Date date;

        public TimeFormatModel(Date date) {
            this.date = date;
        }

        @Override
        protected String load() {
            String timeFormatted;
            if (date != null) {
                Locale locale = IgnitionSession.get().getLocale();

                // Both midnights are taken in the JVM default time zone, so the today check
                // compares calendar dates in that zone.
                DateMidnight today = new DateTime().toDateMidnight();

                DateTime time = new DateTime(date);
                if (time.toDateMidnight().equals(today)) {
                    DateFormat justTime = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                    timeFormatted = justTime.format(date);
                } else {
                    DateFormat full = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                    timeFormatted = full.format(date);
                }
            } else {
                timeFormatted = "--";
            }
            return timeFormatted;
        }
    }
}
