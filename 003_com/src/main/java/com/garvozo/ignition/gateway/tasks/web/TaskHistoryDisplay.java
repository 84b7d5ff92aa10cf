/*
 * Shows the gateway's task events as a table of ten rows per page, with an Ajax pager under it.
 * TaskHistoryDataProvider reads the event list from the task manager on every call. Each pager
 * click re-renders the whole data section, so the table and the pager update together.
 */
package com.garvozo.ignition.gateway.tasks.web;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.tasks.TaskManager;
import com.garvozo.ignition.gateway.tasks.TaskStatusEvent;

import java.util.Iterator;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.navigation.paging.AjaxPagingNavigator;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.markup.repeater.data.IDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

@SuppressWarnings("serial")
public class TaskHistoryDisplay extends Panel {

    public TaskHistoryDisplay(String id)
    {
        super(id);
        
        final WebMarkupContainer dataSection = new WebMarkupContainer("datasection");
        // Required so the pager's Ajax response can find this container in the browser and replace
        // it.
        dataSection.setOutputMarkupId(true);

        DataView<TaskStatusEvent> dataView = new DataView<TaskStatusEvent>("datatable", new TaskHistoryDataProvider())
        {
            protected void populateItem(Item<TaskStatusEvent> item)
            {              
                // Each PropertyModel reads the named property from the event at render time; the
                // names must match the event's properties and the wicket:ids in the markup.
                item.add(new Label("timestamp", new PropertyModel(item.getModelObject(), "timestamp")));
                item.add(new Label("taskName", new PropertyModel(item.getModelObject(),"taskName")));
                item.add(new Label("target", new PropertyModel(item.getModelObject(), "target")));
                // The "message" column shows the event's message property.
                item.add(new Label("message", new PropertyModel(item.getModelObject(), "message")));
                item.add(new Label("detail", new PropertyModel(item.getModelObject(),"detail")));
            }
        };

        // Wicket then asks the provider for at most ten events at a time; with 23 events, page
        // three asks for first 20 and count 3.
        dataView.setItemsPerPage(10);
        dataSection.add(dataView);
        
        AjaxPagingNavigator pager = new AjaxPagingNavigator("pager", dataView)
        {
            protected void onAjaxEvent(AjaxRequestTarget target)
            {
                // Adds the container rather than just the table, so the pager's own page links are
                // refreshed as well.
                target.add(dataSection);
            }
        };
        dataSection.add(pager);

        add(dataSection);
    }

    /**
     * Caches nothing, which is why detach is empty; size and iterator both call getTaskEvents
     * again, so the rows come straight from the manager's list.
     */
    public class TaskHistoryDataProvider implements IDataProvider<TaskStatusEvent> {

        public TaskManager mgr() {
            return ((IgnitionWebApp) Application.get()).getContext().getTaskManager();
        }

        @Override
        public Iterator<TaskStatusEvent> iterator(long first, long count) {
            // Slices the list by the offset and count that Wicket passes, narrowed to int; for
            // example, first 20 and count 3 give subList(20, 23).
            return mgr().getTaskEvents().subList((int)first, (int)first + (int)count).iterator();
        }

        @Override
        public long size() {
            return mgr().getTaskEvents().size();
        }

        @Override
        public IModel<TaskStatusEvent> model(TaskStatusEvent object) {
            // Wraps each event in a plain Model, so the row holds the event object itself instead
            // of loading it again.
            return new Model<TaskStatusEvent>(object);
        }

        @Override
        public void detach() {
        }
    }
}
