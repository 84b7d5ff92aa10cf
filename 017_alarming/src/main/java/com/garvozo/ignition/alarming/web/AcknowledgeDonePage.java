/*
 * Shows the read-only list of events once acknowledgement is complete, with the gateway name,
 * "name @ path" for each row and the event time rendered through
 * AcknowledgeAlarmPage.TimeFormatModel.
 */
package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.gateway.web.models.GatewayNameModel;

import java.util.Date;
import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;

/**
 * Page to show that we are done acknowledging alarms.
 *
 */
public class AcknowledgeDonePage extends WebPage {

    private List<AlarmEvent> alarmEvents;
    /**
     * Receives the list from AcknowledgeAlarmPage after every event was acknowledged and uses it
     * directly as the ListView's data.
     */
    public AcknowledgeDonePage(final List<AlarmEvent> events) {
        alarmEvents = events;

        add(new Label("gateway-name", new GatewayNameModel()));

        WebMarkupContainer eventTable = new WebMarkupContainer("event-table");

        ListView<AlarmEvent> alarmEventList = new ListView<AlarmEvent>("rows", alarmEvents) {
            protected void populateItem(ListItem<AlarmEvent> item) {
                final AlarmEvent alarmEvent = item.getModelObject();
                item.add(new Label("alarm-path",
                        Model.of(String.format("%s @ %s", // name @ path
                                alarmEvent.getName(),
                                alarmEvent.getDisplayPathOrSource()))));

                // A missing event time is shown as "--" by TimeFormatModel.
                Date time = alarmEvent.getActiveData().get(CommonAlarmProperties.EventTime);
                item.add(new Label("alarm-time",
                        new AcknowledgeAlarmPage.TimeFormatModel(time)));

            }
        };

        eventTable.add(alarmEventList);
        add(eventTable);
    }
}
