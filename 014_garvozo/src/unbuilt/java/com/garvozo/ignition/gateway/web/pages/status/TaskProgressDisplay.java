/*
 * Lists the tasks currently tracked by the gateway's progress manager, with each task's UID and a
 * 240 by 12 progress bar. The list model reloads the task states on each request. Each row's model
 * is wrapped in a CompoundPropertyModel, and PBarModel reads that row model to turn progress and
 * maximum into a single bar section.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.gui.progress.TaskProgressState;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.web.components.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class TaskProgressDisplay extends Panel {
    public TaskProgressDisplay(String id) {
        super(id);


        IModel<List<TaskProgressState>> model = new LoadableDetachableModel<List<TaskProgressState>>() {
            @Override
            protected List<TaskProgressState> load() {
            	return SRContext.get().getProgressManager().getState();
            }
        };

        add(new ListView<TaskProgressState>("states", model) {
            @Override
            protected void populateItem(ListItem<TaskProgressState> item) {
                TaskProgressState state = item.getModelObject();
                // This cast holds only because getListItemModel below always returns a
                // CompoundPropertyModel.
                CompoundPropertyModel<TaskProgressState> model = (CompoundPropertyModel)item.getModel();

                item.add(new Label("desc", state.getTaskUID()));
                item.add(new ProgressBar("pbar", 240, 12, new PBarModel(model)));
            }

            @Override
            protected IModel<TaskProgressState> getListItemModel(IModel<? extends List<TaskProgressState>> listViewModel,
                                                          int index) {
                // Wraps the default index-based item model, so the row's state is still read from
                // the reloaded list.
                return new CompoundPropertyModel<TaskProgressState>(super.getListItemModel(listViewModel, index));
            }
        });
    }

    /**
     * Gets the task state from the row model at load time rather than holding on to a copy. This
     * way the bar follows whatever state the row model holds for the current request.
     */
    private static class PBarModel extends LoadableDetachableModel<List<ProgressBar.IProgressBarSection>> {
        IModel base;

        public PBarModel(IModel base) {
            this.base    = base;
        }

        @SuppressWarnings({"ConstantConditions"})
        @Override
        protected List<ProgressBar.IProgressBarSection> load() {
            TaskProgressState info = (TaskProgressState)base.getObject();
            List<ProgressBar.IProgressBarSection> sections = new ArrayList<ProgressBar.IProgressBarSection>(2);

            // A full WARN section stands in for progress that cannot be measured: either the task
            // reports no known end, or the maximum is zero and would be a divisor.
            if (info.isIndeterminant() || info.getProgressMax() == 0) {
                sections.add(new ProgressBar.ProgressBarSection(100f, ProgressBar.SectionStyle.WARN));
            } else {
                // The section value is progress as a fraction of max, the scale ProgressBar draws.
                // Example: progress 30 of max 120 gives 0.25.
                sections.add(new ProgressBar.ProgressBarSection((float) info.getProgress() / info.getProgressMax(), ProgressBar.SectionStyle.GOOD));
            }

            return sections;
        }
    }
}
