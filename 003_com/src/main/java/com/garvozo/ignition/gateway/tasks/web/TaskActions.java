/*
 * Builds the pause, resume and cancel links for one task's row. Each link is paired with a
 * ConfirmationPanel that wraps an IConfirmedTask, and that task calls the gateway task manager
 * with the task's id when it runs. The links decide their visibility from the type, state, id and
 * one-shot flag, which are read from the TaskStatus once in the constructor. A new TaskActions
 * must therefore be built before the links can follow a later change in the task's state.
 */
package com.garvozo.ignition.gateway.tasks.web;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.tasks.TaskState;
import com.garvozo.ignition.gateway.tasks.TaskStatus;
import com.garvozo.ignition.gateway.tasks.TaskType;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class TaskActions extends Panel {

    /**
     * Resource keys for the link captions, resolved through LenientResourceModel.
     */
    private static final String CANCEL_LINK_LABEL_KEY = "Config.Tasks.Status.Cancel";
    private static final String RESUME_LINK_LABEL_KEY = "Config.Tasks.Status.Resume";
    private static final String PAUSE_LINK_LABEL_KEY = "Config.Tasks.Status.Pause";

    /**
     * Wicket component ids; each must match a wicket:id in this panel's markup.
     */
    private static final String PAUSE_LINK = "pause-link";
    private static final String RESUME_LINK = "resume-link";
    private static final String CANCEL_LINK = "cancel-link";

    public TaskActions(String id, final IConfigPage configPage, final ConfigPanel parentPanel, final TaskStatus taskStatus) {
        super(id);

        // These four values are final locals so the anonymous actions and links below can capture
        // them; they are snapshots taken here and do not track the live task.
        final TaskType taskType = taskStatus.getTaskType();
        final TaskState taskState = taskStatus.getState();
        final Long taskId = taskStatus.getId();
        final boolean isOneShot = taskStatus.isOneShot();

        // suspend
        IConfirmedTask pauseAction = new IConfirmedTask()
        {
            @Override
            public Class<? extends Page> execute(Component component) throws Exception
            {
                ((IgnitionWebApp)Application.get()).getContext().getTaskManager().suspendTask(taskId);

                return null;
            }
        };

        // Built once per TaskActions, together with its title and message models, even when the
        // pause link ends up hidden.
        ConfirmationPanel pauseConfirm = new ConfirmationPanel(configPage, parentPanel, pauseAction,
            new LenientResourceModel("eam.EAMTaskPage.action.pause.title"),
            new LenientResourceModel("eam.EAMTaskPage.action.pause.message"));

        AbstractLinkAction pauseLink = new AbstractLinkAction(PAUSE_LINK,configPage, parentPanel)
        {
            @Override
            public boolean isVisible()
            {
                // Shown only for types that can suspend and for tasks in any state other than
                // Suspended; a Suspended task shows Resume in its place.
                return taskState != TaskState.Suspended && taskType.canSuspend();
            }

            @Override
            public IModel getLabel()
            {
                return new LenientResourceModel(PAUSE_LINK_LABEL_KEY);
            }

            @Override
            protected String getCssClass() { return null; }

            @Override
            public ConfigPanel getPanel()
            {
                // Hands AbstractLinkAction the confirmation panel built above, which carries
                // pauseAction and its suspendTask call.
                return pauseConfirm;
            }
        };
        pauseLink.setVisible(taskType.canSuspend());
        add(pauseLink);

        // resume
        IConfirmedTask resumeAction = new IConfirmedTask()
        {
            @Override
            public Class<? extends Page> execute(Component component) throws Exception
            {
                ((IgnitionWebApp) Application.get()).getContext().getTaskManager().resumeTask(taskId);

                return null;
            }
        };

        ConfirmationPanel resumeConfirm = new ConfirmationPanel(configPage, parentPanel, resumeAction,
            new LenientResourceModel("eam.EAMTaskPage.action.resume.title"),
            new LenientResourceModel("eam.EAMTaskPage.action.resume.message"));

        AbstractLinkAction resumeLink = new AbstractLinkAction(RESUME_LINK,configPage, parentPanel)
        {
            @Override
            public boolean isVisible()
            {
                // Resume depends only on the state, not on the task type, so every Suspended task
                // shows it; because pause requires a state other than Suspended, at most one of
                // the two links is visible.
                return taskState == TaskState.Suspended;
            }

            @Override
            public IModel getLabel()
            {
                return new LenientResourceModel(RESUME_LINK_LABEL_KEY);
            }

            @Override
            protected String getCssClass() { return null; }

            @Override
            public ConfigPanel getPanel()
            {
                return resumeConfirm;
            }
        };
        add(resumeLink);

        // cancel
        
        IConfirmedTask cancelAction = new IConfirmedTask()
        {
            @Override
            public Class<? extends Page> execute(Component component) throws Exception
            {
                // One-shot tasks are removed through deleteTask, and all other tasks go through
                // cancelTask.
                if (isOneShot)
                    ((IgnitionWebApp) Application.get()).getContext().getTaskManager().deleteTask(taskId);
                else
                    ((IgnitionWebApp) Application.get()).getContext().getTaskManager().cancelTask(taskId);

                return null;
            }
        };

        ConfirmationPanel cancelConfirm = new ConfirmationPanel(configPage, parentPanel, cancelAction,
            new LenientResourceModel("eam.EAMTaskPage.action.cancel.title"),
            new LenientResourceModel("eam.EAMTaskPage.action.cancel.message"));

        AbstractLinkAction cancelLink = new AbstractLinkAction(CANCEL_LINK, configPage, parentPanel)
        {

            @Override
            public boolean isVisible()
            {
                // Cancel is offered only when the type allows cancelling and the task is one-shot.
                return taskType.canCancel() && isOneShot;
            }

            @Override
            public IModel getLabel()
            {
                return new LenientResourceModel(CANCEL_LINK_LABEL_KEY);
            }

            @Override
            protected String getCssClass() { return null; }

            @Override
            public ConfigPanel getPanel()
            {
                return cancelConfirm;
            }
        };
        add(cancelLink);
    }

}
