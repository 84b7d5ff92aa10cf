/*
 * Shows a confirmation for locking or unlocking one project, then runs that operation on a
 * background thread and shows its progress. Confirm calls execute, which starts a Runner thread
 * and registers it as the session's progress listener. A 500 ms Ajax timer copies progress,
 * finished and error from that Runner into this page and repaints the progress label and the
 * return link. The lock flag chooses both the resource keys (LockPage or UnlockPage) and whether
 * the Runner locks or unlocks. The return link passes any error to the session and restores the
 * projects page.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.time.Duration;

public class RuntimeLockProgressPage extends ConfigPanel {
    Long      projectId;
    boolean   lock;
    /**
     * UI copies of the runner's state, updated by the timer. running is set in execute and not
     * reset, so confirm stays disabled and cancel stays hidden once the work starts.
     */
    boolean   running  = false;
    boolean   finished = false;
    float     progress;
    Exception error;


    public RuntimeLockProgressPage(final IConfigPage configPage, final ProjectsPage returnPage, Long projectId, boolean lock) {
        // The Header key serves as both the panel title and the confirm button's value attribute.
        super(res(lock,"Header"));
        this.projectId = projectId;
        this.lock = lock;

        add(new Label("message", new LenientResourceModel(res(lock,"Confirm"))));

        Link confirm = new Link("confirm") {
            @Override
            public void onClick() {
                execute();
            }

            @Override
            public boolean isEnabled() {
                // Disabled while running, so a second click cannot start another thread.
                return !running;
            }
        };
        confirm.add(new AttributeModifier("value", new LenientResourceModel(res(lock,"Header"))));

        Link cancel = new Link("cancel") {
            @Override
            public void onClick() {
                configPage.setConfigPanel(returnPage);
            }

            @Override
            public boolean isVisible() {
                return !running;
            }
        };

        add(confirm);
        add(cancel);

        Label progressLabel = new Label("progress", new AbstractReadOnlyModel<String>() {
            @Override
            public String getObject() {
                if( finished ) {
                    if( error != null )
                        return "Finished with errors.";
                    else
                        return "Finished.";
                }
                else {
                    // Shows the fraction as a whole percent; for example, 0.456 becomes "Working
                    // (46%)...".
                    return String.format("Working (%.0f%%)...",progress*100);
                }
            }
        }) {
            @Override
            public boolean isVisible() {
                return running || finished;
            }
        };

        // A markup id and placeholder tag let the Ajax refresh replace this label even while it is
        // hidden, because a hidden component would otherwise leave no element to update.
        progressLabel.setOutputMarkupId(true);
        progressLabel.setOutputMarkupPlaceholderTag(true);

        add(progressLabel);

        Link returnLink = new Link("return") {
            @Override
            public void onClick() {
                // The stored error is sent to session feedback before returning, so the projects
                // page can display it.
                if( error != null )
                    SRSession.get().error(error);
                configPage.setConfigPanel(returnPage);
            }

            @Override
            public boolean isVisible() {
                return finished;
            }
        };
        returnLink.setOutputMarkupId(true);
        returnLink.setOutputMarkupPlaceholderTag(true);

        add(returnLink);

        add(new AbstractAjaxTimerBehavior(Duration.milliseconds(500)) {
            @Override
            protected void onTimer(AjaxRequestTarget target) {
                // Polls only after confirm; before that, ticks do nothing.
                if( running ) {
                    ProgressListener pl = SRSession.get().getProgressListener();
                    // If the session listener is missing or is not a Runner, the run is treated as
                    // finished, and progress and error keep their last values.
                    if( pl != null && pl instanceof Runner ) {
                        Runner runner = (Runner)pl;
                        progress = runner.getProgress();
                        finished = runner.isFinished();
                        error = runner.getError();
                        // Clears the session listener once the run is done, so the session no
                        // longer holds this runner.
                        if( finished )
                            SRSession.get().setProgressListener(null);
                    }
                    else
                        finished = true;

                    target.add(progressLabel);
                    target.add(returnLink);

                }
            }
        });
    }


    private void execute() {
        // Set before the thread starts, so the next render disables confirm.
        running = true;

        Runner runner = new Runner(lock, projectId);
        new Thread(runner,"Runtime-locker").start();
        // Stored in the session so the timer, which runs in later requests, can find the runner.
        SRSession.get().setProgressListener(runner);
    }

    /**
     * Performs the lock or unlock call and receives its progress callbacks. The state fields are
     * volatile because the worker thread writes them and request threads read them.
     */
    private static class Runner implements Runnable, ProgressListener {
        boolean   lock;
        Long      projectId;
        volatile float     max;
        volatile float     progress = 0.0f;
        volatile boolean   finished = false;
        volatile Exception error;

        public Runner(boolean lock, Long projectId) {
            this.lock = lock;
            this.projectId = projectId;
        }

        @Override
        public void run() {
            try {
                if (lock) {
                    // Passes this runner as the listener, so the project manager reports progress
                    // back to it.
                    SRContext.get().getProjectManager().lockProject(projectId, this);
                } else {
                    SRContext.get().getProjectManager().unlockProject(projectId, this);
                }
                finished = true;
            } catch (Exception ex) {
                error = ex;
                finished = true;
            }
        }

        @Override
        public void setProgressMax(int i) {
            max = i;
        }

        @Override
        public void setProgress(int i) {
            // Progress is a fraction of the last max; for example, 30 out of a max of 120 gives
            // 0.25.
            progress = ((float)i) / max;
        }

        @Override
        public void setNote(String s) {
            //ignore
        }

        public void setIndeterminate(boolean b) {
            //ignore
        }

        public float getProgress() {
            return progress;
        }

        public boolean isFinished() {
            return finished;
        }

        public Exception getError() {
            return error;
        }
    }

    private static String res(boolean lock, String sub) {
        // For example, lock true with "Confirm" gives Config.Project.RuntimeLock.LockPage.Confirm.
        return "Config.Project.RuntimeLock."+(lock?"LockPage":"UnlockPage")+"."+sub;
    }

    @Override
    public String[] getMenuPath() {
        return ProjectsPage.PATH;
    }
}
