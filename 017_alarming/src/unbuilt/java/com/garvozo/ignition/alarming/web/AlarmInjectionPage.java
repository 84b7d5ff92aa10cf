/*
 * Provides a configuration panel that pushes a test alarm event through a chosen alarm pipeline.
 * Form fields bind by name to this panel's fields through PropertyModel. On submit, an existing
 * pipeline receives a new active BasicAlarmEvent with a fixed test source, and submittedPipeline
 * records it. That value shows the status container, which a one-second Ajax timer keeps
 * re-rendering, and the return link restores the previous panel.
 */
package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManager;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.TipLabel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Arrays;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.time.Duration;

public class AlarmInjectionPage extends ConfigPanel {

    /**
     * Default display path given to every injected event unless the user edits it.
     */
    private String displayPath = "TestPage/TEST_ALARM";

    private AlarmPriority priority = AlarmPriority.Diagnostic;

    private String project = "";

    private String pipeline = "";

    /**
     * Null until the first successful injection, which keeps the status container hidden.
     */
    private QualifiedPath submittedPipeline;

    public AlarmInjectionPage(final IConfigPage configPage, final ConfigPanel returnPanel) {
        super("alarm.InjectionPage.Title");


        Form form = new CsrfPreventingForm("form") {
            @Override
            protected void onSubmitInternal() {
                AlarmPipelineManager mgr = AlarmNotificationGatewayHook.get().getAlarmPipelineManager();
                // The selected name is parsed, then must appear among the manager's pipeline
                // names; otherwise a form error is shown and nothing is evaluated.
                QualifiedPath pipelinePath = QualifiedPath.parseSafe(pipeline);
                if (mgr.getPipelineNames().contains(pipelinePath)) {
                    // Every injected event gets the same source: a "sys" segment "configpage"
                    // followed by an "alm" segment "**TEST".
                    QualifiedPath source = new QualifiedPath().extend("sys", "configpage").extend("alm", "**TEST");
                    AlarmEvent ev = new BasicAlarmEvent(source, displayPath, priority);
                    // The event is made active with empty event data before the pipeline evaluates
                    // it.
                    ev.active(new EventData());
                    mgr.evaluate(pipelinePath, ev);
                    // Set only after evaluation, so the status view refers to a pipeline that
                    // really received the event.
                    submittedPipeline = pipelinePath;
                } else {
                    error("Pipeline not defined");
                }
            }
        };
        add(form);
        form.add(new TipLabel("tip", new LenientResourceModel("alarm.InjectionPage.Tip")));
        // PropertyModel resolves the expression "project" on this panel by name, so renaming a
        // bound field without its expression breaks the binding.
        form.add(new TextField<String>("project", new PropertyModel<String>(this, "project")));
        form.add(new DropDownChoice("pipeline",
                new PropertyModel<String>(this, "pipeline"),
                new PipelineNameModel()));
        form.add(new TextField<String>("displayPath",
                new PropertyModel<String>(this, "displayPath")));
        form.add(new DropDownChoice<AlarmPriority>("priority",
                new PropertyModel<AlarmPriority>(this, "priority"),
                Model.ofList(Arrays.asList(AlarmPriority.values()))));

        // The placeholder tag lets the container, hidden until a submit, be shown later by an Ajax
        // update.
        final WebMarkupContainer statusHolder = new WebMarkupContainer("status-holder") {
            {
                setOutputMarkupId(true);
                setOutputMarkupPlaceholderTag(true);
            }

            @Override
            public boolean isVisible() {
                return submittedPipeline != null;
            }
        };

        PropertyModel<QualifiedPath> submittedPipelineModel = new PropertyModel<QualifiedPath>(this, "submittedPipeline");
        PipelineStatusView pipelineStatusView = new PipelineStatusView("status", submittedPipelineModel);
        statusHolder.add(new Label("status-title", submittedPipelineModel));
        statusHolder.add(pipelineStatusView);
        add(statusHolder);

        // Every second the status container is re-rendered, so it appears after a submit and its
        // status view refreshes without a page reload.
        add(new AbstractAjaxTimerBehavior(Duration.ONE_SECOND) {
            @Override
            protected void onTimer(AjaxRequestTarget target) {
                target.add(statusHolder);
            }
        });
        add(new Link("return") {
            @Override
            public void onClick() {
                // Swaps the enclosing config page back to the panel this one was opened from.
                configPage.setConfigPanel(returnPanel);
            }
        });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Shares the notification page's menu location, so the menu stays on that entry while this
        // panel is shown.
        return AlarmNotificationPage.MENU_LOCATION;
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(String displayPath) {
        this.displayPath = displayPath;
    }

    public AlarmPriority getPriority() {
        return priority;
    }

    public void setPriority(AlarmPriority priority) {
        this.priority = priority;
    }

    public String getPipeline() {
        return pipeline;
    }

    public void setPipeline(String pipeline) {
        this.pipeline = pipeline;
    }

}
