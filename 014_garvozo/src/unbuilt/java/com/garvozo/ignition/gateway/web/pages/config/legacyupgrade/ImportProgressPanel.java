/*
 * Serves as the base for panels that watch a background task. Each instance registers a task state
 * under a random id in a cache shared by all instances. A 500 ms Ajax timer repaints the session's
 * console output, and when the task finishes it also repaints the spinner header and Continue
 * link. Subclasses start the work, pass it getPrintWriter for output, have it set the state's
 * flags and handle Continue.
 */
package com.garvozo.ignition.gateway.web.pages.config.legacyupgrade;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.Config;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.BackupRestorePage;

import java.io.PrintWriter;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.util.time.Duration;

public abstract class ImportProgressPanel extends ConfigPanel {

    protected IConfigPage configPage;
    protected final UUID taskId = UUID.randomUUID();

    /**
     * Fields are volatile because a worker thread writes them while request threads read them.
     */
    public static class TaskState {
        public volatile boolean done = false;
        public volatile boolean error = false;
        public volatile Throwable exception = null;
        public volatile Object output = null;
    }
    /**
     * Static, so shared across panels and sessions; an entry expires ten minutes after its last
     * access, and each poll reads it, so polling keeps it alive.
     */
    protected static final Cache<UUID, TaskState> asyncTaskMap = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();

    public ImportProgressPanel(IConfigPage configPage) {
        this.configPage = configPage;

        // Registered in the base constructor so a subclass can look the state up in its own
        // constructor.
        asyncTaskMap.put(taskId, new TaskState());

        WebMarkupContainer cnt = new WebMarkupContainer("progress-panel");
        cnt.setOutputMarkupId(true);
        add(cnt);

        WebMarkupContainer header = new WebMarkupContainer("header") {
            @Override
            public boolean isVisible() {
                TaskState state = asyncTaskMap.getIfPresent(taskId);
                return state != null && !state.done;
            }
        };

        header.setOutputMarkupId(true);
        // The placeholder keeps an element in the page while the header is hidden, so Ajax updates
        // can still target it.
        header.setOutputMarkupPlaceholderTag(true);
        cnt.add(header);

        Image image = new Image("loading", new PackageResourceReference(Config.class, "res/loading.gif"));
        header.add(image);

        // Cleared so the label starts empty for this task instead of showing earlier output.
        SRSession.get().clearConsoleWriter();
        MultiLineLabel label = new MultiLineLabel("output",
                new AbstractReadOnlyModel<String>() {
                    @Override
                    public String getObject() {
                        // Read on every render, so each timer tick shows all text written so far.
                        return SRSession.get().getConsoleWriter().toString();
                    }
                });
        label.setOutputMarkupId(true);
        cnt.add(label);

        Link continueLink = new Link("continue") {
            @Override
            public void onClick() {
                onContinue();
            }

            @Override
            public boolean isEnabled() {
                TaskState state = asyncTaskMap.getIfPresent(taskId);
                // Enabled once the task is done or its entry has expired.
                return state == null || state.done;
            }
        };

        continueLink.setOutputMarkupPlaceholderTag(true);
        continueLink.setOutputMarkupId(true);
        cnt.add(continueLink);

        cnt.add(new AbstractAjaxTimerBehavior(Duration.milliseconds(500)) {
            boolean lastDone = false;
            @Override
            protected void onTimer(AjaxRequestTarget target) {
                boolean done = checkStatus();
                log().trace("Checking status, status="+done);
                // Header and link are repainted only when the status flips, e.g. the first tick
                // that sees done after false; the output label is repainted every tick.
                if(done != lastDone) {
                    lastDone = done;
                    target.add(header);
                    target.add(continueLink);
                }
                target.add(label);
            }
        });
    }

    protected boolean checkStatus() {
        TaskState state = asyncTaskMap.getIfPresent(taskId);
        // An expired entry counts as done, so the page stops waiting once the cache drops it.
        return state == null || state.done;
    }

    protected abstract void onContinue();

    protected PrintWriter getPrintWriter() {
       // Auto-flush is on, so each println reaches the console writer at once and the next tick
       // can show it.
       return new PrintWriter(SRSession.get().getConsoleWriter(), true);
    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    public String[] getMenuPath() {
        return BackupRestorePage.PATH;
    }
}
