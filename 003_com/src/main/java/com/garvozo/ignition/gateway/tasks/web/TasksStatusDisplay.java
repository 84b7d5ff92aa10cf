/*
 * Shows a live Wicket table of gateway task statuses for one owner id. A LoadableDetachableModel
 * reads the task manager's statuses and keeps those whose task type owner id equals taskType. A
 * ListView turns each status into a row of seven cells, each holding a text label and a progress
 * bar. Only the progress column shows its bar. When a config page is given, rows get action panels
 * and an empty-schedule label can appear. A one-second Ajax timer then re-renders both containers
 * so they follow the current task list. The two-argument constructor passes nulls, giving a table
 * with no actions and no refresh.
 */
package com.garvozo.ignition.gateway.tasks.web;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.tasks.TaskState;
import com.garvozo.ignition.gateway.tasks.TaskStatus;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.NbspLabel;
import com.garvozo.ignition.gateway.web.components.ProgressBar;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.time.Duration;

public class TasksStatusDisplay extends Panel {
    /**
     * Must match the length of HEADERS and the seven branches in populateItem; the header loop
     * indexes HEADERS[i], so a larger value throws ArrayIndexOutOfBoundsException.
     */
    private static final int TOTAL_COLUMNS = 7;
    private static final String[] HEADERS = new String[]{"Name", "Type", "State", "Repeats?", "Runtime", "Progress", "Message"};
    /**
     * These ids must match the wicket:id attributes in the panel's markup, or rendering fails.
     */
    private static final String TABLE = "table";
    private static final String TABLE_HEADER_CELL = "table-header-cell";
    private static final String TABLE_ROW = "table-row";
    private static final String TABLE_CELL = "table-cell";
    private static final String ITEM_LABEL = "item-label";
    private static final String PROGRESS_BAR = "progress-bar";

    public TasksStatusDisplay(String id, String taskType) {
        this(id, taskType, null, null);
    }

    public TasksStatusDisplay(String id, String taskType, IConfigPage configPage, ConfigPanel parentPage) {
        super(id);

        // The loaded list is cached until the model detaches at the end of the request. The
        // visibility checks and the ListView in one render therefore see the same list, and the
        // task manager is read once per request. Example: owners "a", "b", "a" with taskType "a"
        // give two rows.
        IModel<List<TaskStatus>> taskStatusModel = new LoadableDetachableModel<List<TaskStatus>>() {
            @Override
            protected List<TaskStatus> load() {
                return ((IgnitionWebApp) Application.get()).getContext().getTaskManager().getTaskStatus().stream().
                        filter(v -> v.getTaskType().ownerId().equals(taskType)).
                        collect(Collectors.toList());
            }
        };

        //this allows the table to be hidden if its empty while the behavior still re-renders?
        WebMarkupContainer tableContainer = new WebMarkupContainer("tableContainer");
        // The timer targets this always-rendered container rather than the table, because a hidden
        // component writes no markup for Ajax to replace.
        tableContainer.setOutputMarkupId(true);
        add(tableContainer);

        WebMarkupContainer table = new WebMarkupContainer(TABLE) {
            @Override
            public boolean isVisible() {
                // Evaluated on every render, so the table drops out as soon as no task matches and
                // returns when one does.
                return !taskStatusModel.getObject().isEmpty();
            }
        };
        table.setOutputMarkupId(true);

        RepeatingView headers = new RepeatingView(TABLE_HEADER_CELL);

        for (int i = 0; i < TOTAL_COLUMNS; i++) {
            Component headerLabel = new Label(headers.newChildId(), HEADERS[i]);
            // Index 0 and index 6, the last of seven, get edge-column classes; the same rule is
            // applied to body cells below.
            if (i == 0 || i == 6) {
                headerLabel.add(new CSSAttributeAppender(i == 0 ? "first" : "last"));
            }
            headers.add(headerLabel);
        }

        // ListView rebuilds its items on each render unless item reuse is turned on, so
        // populateItem runs again on every timer tick with fresh statuses.
        ListView<TaskStatus> rows = new ListView<TaskStatus>(TABLE_ROW, taskStatusModel) {
            @Override
            protected void populateItem(ListItem<TaskStatus> item) {
                TaskStatus taskStatus = item.getModelObject();

                RepeatingView cells = new RepeatingView(TABLE_CELL);

                for (int i = 0; i < TOTAL_COLUMNS; i++) {
                    WebMarkupContainer cell = new WebMarkupContainer(cells.newChildId());
                    if (i == 0 || i == 6) {
                        cell.add(new CSSAttributeAppender(i == 0 ? "first" : "last"));
                    }
                    // getIndex is zero-based, so the second, fourth and later even-numbered rows
                    // get the "odd" class on every cell for striping.
                    if (item.getIndex() % 2 == 1) {
                        cell.add(new CSSAttributeAppender("odd"));
                    }

                    String labelText;
                    if (i == 0) {
                        labelText = taskStatus.getName();
                    } else if (i == 1) {
                        labelText = taskStatus.getTaskType().getTypeName().toString();
                    } else if (i == 2) {
                        labelText = taskStatus.getState().toString();
                    } else if (i == 3) {
                        // The "Repeats?" column inverts isOneShot, so a one-shot task shows
                        // "false".
                        labelText = Boolean.toString(!taskStatus.isOneShot());
                    } else if (i == 4) {
                        labelText = getRuntime(taskStatus);
                    } else if (i == 5) {
                        // Completion is a fraction: 0.4567 becomes "45.7%"; String.format uses the
                        // default locale, so the decimal mark may be a comma.
                        labelText = String.format("%.1f", taskStatus.getCurrentCompletionPercent() * 100) + "%";
                    } else {
                        labelText = taskStatus.getCurrentMessage();
                    }

                    // The anonymous class below can only capture an effectively final local, and i
                    // changes each pass.
                    int finalI = i;
                    // Every cell gets the same label-plus-bar pair; visibility leaves the bar only
                    // in column 5. PBarModel wraps the row's model so the bar reads the same
                    // TaskStatus as the text.
                    ProgressBar progressBar = new ProgressBar(PROGRESS_BAR, 120, 12, new PBarModel(item.getModel())) {
                        @Override
                        public boolean isVisible() {
                            return finalI == 5;
                        }
                    };

                    cell.add(new NbspLabel(ITEM_LABEL, labelText));
                    cell.add(progressBar);

                    cells.add(cell);
                }

                if (configPage != null) {
                    item.add(new TaskActions("actions-container", configPage, parentPage, taskStatus));
                } else {
                    item.add(new WebMarkupContainer("actions-container")); // Placeholder to satisfy wicket markup structure
                }

                item.add(cells);
            }
        };

        table.add(headers);
        table.add(rows);
        tableContainer.add(table);

        // Empty-table label:
        WebMarkupContainer emptyItemsContainer = new WebMarkupContainer("emptyItemsContainer");
        emptyItemsContainer.setOutputMarkupId(true);
        add(emptyItemsContainer);

        // Shown only on config pages with no matching task, so the two-argument form renders
        // nothing at all when empty.
        Label emptyItems = new Label("empty-items", new LenientResourceModel("eam.EAMTaskPage.emptySchedule")) {
            @Override
            public boolean isVisible() {
                return configPage != null && taskStatusModel.getObject().isEmpty();
            }
        };
        emptyItems.setOutputMarkupId(true);
        emptyItemsContainer.add(emptyItems);

        if (configPage != null) {
            // Each tick adds both containers to the Ajax response; since the model detached after
            // the last request, the re-render loads current statuses.
            AbstractAjaxTimerBehavior timer = new AbstractAjaxTimerBehavior(Duration.ONE_SECOND) {
                @Override
                protected void onTimer(AjaxRequestTarget ajaxRequestTarget) {
                    ajaxRequestTarget.add(tableContainer);
                    ajaxRequestTarget.add(emptyItemsContainer);
                }
            };
            add(timer);
        }
    }

    /**
     * Suspended shows "N/A". A start time in the past gives empty for terminal states, else
     * "Running, time: " plus the elapsed duration. A future start time is shown as a date via
     * DateFormat's default instance.
     */
    private String getRuntime(TaskStatus taskStatus) {
        TaskState taskState = taskStatus.getState();
        if (taskState == TaskState.Suspended) {
            return "N/A";
        } else {
            Date start = taskStatus.getStartTime();
            if (start != null && start.before(new Date())) {
                return taskState.isTerminal() ? "" : String.format("Running, time: %s", FormatUtil.formatDurationSince(start.getTime()));
            } else {
                // Also reached when start is null, which shows an empty cell.
                return start == null ? "" : DateFormat.getInstance().format(start);
            }
        }
    }

    /**
     * Builds the single-section list a ProgressBar draws, re-reading the wrapped row model on each
     * load so the bar follows the current completion.
     */
    private static class PBarModel extends LoadableDetachableModel<List<ProgressBar.IProgressBarSection>> {
        IModel base;

        public PBarModel(IModel base) {
            this.base = base;
        }

        @Override
        protected List<ProgressBar.IProgressBarSection> load() {
            TaskStatus taskStatus = (TaskStatus) base.getObject();
            List<ProgressBar.IProgressBarSection> sections = new ArrayList<>(1);
            sections.add(new ProgressBar.ProgressBarSection((float) taskStatus.getCurrentCompletionPercent() * 100 / 100, ProgressBar.SectionStyle.GOOD));
            return sections;
        }
    }
}
