/*
 * Builds the task status view from two StatusPanels. The first lists one entry per distinct owner
 * id among the task manager's current task types, and shows a TasksStatusDisplay for each entry
 * under the owner's name. The second has a single "History" entry that shows the
 * TaskHistoryDisplay.
 */
package com.garvozo.ignition.gateway.tasks.web;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.tasks.TaskStatus;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class TasksStatus extends Panel {

    public TasksStatus(String id) {
        super(id);

        add(new StatusPanel<String>(
            "currentstatus",
            "Status.Tasks.Status",
            new LoadableDetachableModel<List<String>>()
            {
                @Override
                protected List<String> load()
                {
                    // The set keeps each owner id once, and the list built from it follows HashSet
                    // order, so the order of entries is not fixed; the model reloads this list on
                    // each request after it is detached.
                    Set<String> taskTypes = new HashSet<>();
                    for (TaskStatus ts : ((IgnitionWebApp)Application.get()).getContext().getTaskManager().getTaskStatus())
                        taskTypes.add(ts.getTaskType().ownerId());
                    
                    return new ArrayList<>(taskTypes);
                }
            }
        )
        {
            protected Component newItemComponent(String s, String list) {
                return new TasksStatusDisplay(s,list);
            }
            
            // Uses the owner name of the first status whose type has this owner id; if none
            // matches, for example when the tasks are gone since the list was loaded, the label is
            // empty.
            protected Component newItemNameLabel(String s, int itemIndex, String modelObject) {
            	String title = "";
            	for (TaskStatus ts : ((IgnitionWebApp)Application.get()).getContext().getTaskManager().getTaskStatus()) {
            		if (ts.getTaskType().ownerId().equals(modelObject)) {
            			title = ts.getTaskType().getOwnerName().toString();
            			break;
            		}
            	}
            	return new Label(s,title);
			}
        });

        
        // A one-element list makes the second panel render exactly one item; the cast satisfies
        // Model's constructor, and the list returned by Arrays.asList is Serializable.
        List<String> fauxList = Arrays.asList(new String[] { "History" });
        add(new StatusPanel<String>(
            "taskevents",
            "Status.Tasks.History",
            new Model((Serializable) fauxList)
        )
        {
            protected Component newItemComponent(String s, String list) {
                return new TaskHistoryDisplay(s);
            }
        });
    }
}
