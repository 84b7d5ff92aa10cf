/*
 * Shows the in-flight work of one pipeline, one row per leaf tracking context. The pipeline path
 * is stored as the panel's default model. TrackingContextModel reads that path each request and
 * flattens the manager's tracking trees into rows. Each row reads its fields through a
 * CompoundPropertyModel, shows the time elapsed since the context's timestamp, and offers admins a
 * cancel link. The "empty" container is shown only when the list has no rows.
 */
package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class PipelineStatusView extends Panel {
    public PipelineStatusView(String id, IModel<QualifiedPath> pipelinePath) {
        super(id);
        // TrackingContextModel.load reads this default model, so the path set here decides which
        // pipeline's contexts are listed.
        setDefaultModel(pipelinePath);

        ListView<TrackingContext> list = new ListView<TrackingContext>("list", new TrackingContextModel()) {
            @Override
            protected void populateItem(ListItem<TrackingContext> item) {
                // These ids are property expressions resolved against the row's TrackingContext
                // through the compound model; for example, "alarmEvent.source" reads
                // getAlarmEvent().getSource().
                item.add(new Label("alarmEvent.source"));
                item.add(new Label("alarmEvent.displayPath"));
                item.add(new Label("blockName"));
                item.add(new Label("status"));
                // The duration is computed in getObject, so every render, including live
                // refreshes, shows the current elapsed time.
                item.add(new Label("elapsedTime", new AbstractReadOnlyModel<String>() {
                    @Override
                    public String getObject() {
                        return FormatUtil.formatDurationSince(item.getModelObject().getTimestamp());
                    }
                }));
                item.add(new AjaxLink<Void>("cancel-link") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // Marks the event as cancelled. Re-adding the link to the Ajax target
                        // re-renders it, so isEnabled then returns false.
                        item.getModelObject().getAlarmEvent().set(CommonAlarmProperties.EventCanceled, true);
                        target.add(this);
                    }

                    @Override
                    public boolean isEnabled() {
                        // getNonNull with a default of false treats an event without the flag as
                        // not cancelled.
                        return !item.getModelObject().getAlarmEvent().getNonNull(CommonAlarmProperties.EventCanceled, false);
                    }

                    @Override
                    public boolean isVisible() {
                        // Non-admin sessions never see the link.
                        return IgnitionSession.get().isAdmin();
                    }
                });
            }

            @Override
            protected IModel<TrackingContext> getListItemModel(
                IModel<? extends List<TrackingContext>> listViewModel,
                int index) {
                //Lets the row's labels resolve their ids as properties of the tracking context
                return new CompoundPropertyModel<>(super.getListItemModel(listViewModel, index));
            }
        };

        add(list);

        WebMarkupContainer empty = new WebMarkupContainer("empty") {
            @Override
            public boolean isVisible() {
                // Evaluated on each render, so the placeholder appears or disappears as rows come
                // and go.
                return list.getList().isEmpty();
            }
        };

        empty.setOutputMarkupId(true);
        // A hidden component still writes a placeholder tag, which lets an Ajax update show it
        // again later.
        empty.setOutputMarkupPlaceholderTag(true);

        add(empty);
    }

    public class TrackingContextModel extends LoadableDetachableModel<List<TrackingContext>> {

        @Override
        protected List<TrackingContext> load() {
            // A null path yields an empty row list, not a lookup in the manager.
            QualifiedPath pipelinePath = (QualifiedPath) getDefaultModelObject();

            Collection<TrackingContext> rootList;
            if (pipelinePath != null) {
                rootList = AlarmNotificationGatewayHook.get()
                    .getAlarmPipelineManager().getTrackingContexts().get(pipelinePath);
            } else {
                rootList = Collections.emptyList();
            }

            List<TrackingContext> contexts = new ArrayList<>();

            // Each root only seeds the walk and is never a row itself. For example, root R with
            // children A (no children) and B (children C, D) gives rows A, C, D.
            for (TrackingContext root : rootList) {
                for (TrackingContext child : root.getChildren()) {
                    addLeafs(contexts, child);
                }
            }

            return contexts;
        }

        /**
         * Adds the leaf contexts below the given parent tracking context, or the parent itself if it has
         * no children.
         * @param contexts - which we add this element's leaf contexts to.
         * @param parent - being examined for leafs.
         */
        private void addLeafs(List<TrackingContext> contexts, TrackingContext parent) {
            List<TrackingContext> children = parent.getChildren();
            // A childless node is a row; any other node is walked recursively, in child order.
            if (children.isEmpty()) {
                contexts.add(parent);
            } else {
                for (TrackingContext child : children) {
                    addLeafs(contexts, child);
                }
            }
        }
    }
}
