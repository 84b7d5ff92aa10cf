/*
 * Builds a configuration panel that lists projects with their runtime lock state and offers lock,
 * unlock and delete links on each row. Every visibility check and model reads the OEM lock from
 * the license manager again on each request, so the panel shows the current lock rather than a
 * cached one. The rows come from a detachable model that sorts the projects by name; staging
 * projects are included only when the OEM lock supports editing, and unlicensed projects are
 * always added. Choosing lock or unlock swaps in a RuntimeLockProgressPage, which does the work.
 * The panel hides itself when there is neither an editable lock nor any unlicensed project.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.licensing.runtimelock.RuntimeLock;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.project.records.ProjectRecord;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

import fenmevik.dataset.SQuery;

public class RuntimeLockPanel extends Panel {
    /**
     * Page the progress page returns to; it also supplies the inner class used for the delete
     * action.
     */
    ProjectsPage parentPage;
    /**
     * Host whose config panel is replaced when lock or unlock is chosen.
     */
    IConfigPage  configPage;


    public RuntimeLockPanel(String id, ProjectsPage parentPage, IConfigPage configPage) {
        super(id);
        this.parentPage = parentPage;
        this.configPage = configPage;
        initComponents();
    }

    /**
     * Hands the project's id to a progress page in lock mode (true), which asks for confirmation
     * before locking.
     */
    final void lockAction(final Project p) {
        configPage.setConfigPanel(new RuntimeLockProgressPage(configPage, parentPage, p.getId(), true));
    }

    /**
     * Same hand-off as lockAction, but false puts the progress page in unlock mode.
     */
    final void unlockAction(final Project p) {
        configPage.setConfigPanel(new RuntimeLockProgressPage(configPage, parentPage, p.getId(), false));
    }

    protected void initComponents() {
        // Shown only when the license manager reports no OEM lock.
        add(new WebMarkupContainer("no-lock") {
            @Override
            public boolean isVisible() {
                RuntimeLock lock = SRContext.get().getLicenseManager().getOEMLock();
                return lock == null;
            }
        });

        // Computed once per request and dropped on detach. An editable lock gets " (master)"
        // appended, so id ABC shows as "ABC (master)"; with no lock the model yields "n/a".
        IModel<String> lockIdModel = new LoadableDetachableModel<String>() {
            @Override
            protected String load() {
                RuntimeLock lock = SRContext.get().getLicenseManager().getOEMLock();
                if( lock != null ) {
                    String id = lock.getLockId();
                    if (lock.supportsEditing())
                        id += " (master)";
                    return id;
                }
                else
                    return "n/a";
            }
        };

        // Hidden when there is no lock, so the model's "n/a" text is not rendered.
        add(new Label("lock-id", lockIdModel) {
            @Override
            public boolean isVisible() {
                RuntimeLock lock = SRContext.get().getLicenseManager().getOEMLock();
                return lock != null;
            }
        });

        // Staging projects are added only for an editable lock, and unlicensed projects are added
        // in every case. A project present in both lists appears twice, because nothing removes
        // duplicates.
        IModel<List<Project>> projectModel = new LoadableDetachableModel<List<Project>>() {
            @Override
            protected List<Project> load() {
                List<Project> ret = new ArrayList<Project>();
                RuntimeLock lock = SRContext.get().getLicenseManager().getOEMLock();
                if( lock != null && lock.supportsEditing() )
                    ret.addAll(SRContext.get().getProjectManager().getProjectsLite(ProjectVersion.Staging));
                ret.addAll(SRContext.get().getProjectManager().getUnlicensedProjects());

                // String.compareTo makes the order case-sensitive, so upper-case names sort before
                // lower-case ones.
                Collections.sort(ret, new Comparator<Project>() {
                    @Override
                    public int compare(Project o1, Project o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });

                return ret;
            }
        };

        add(new ListView<Project>("projects", projectModel) {
            @Override
            protected void populateItem(ListItem<Project> listItem) {
                final Project project = listItem.getModelObject();

                // No model is given here; the compound property model from getListItemModel
                // resolves the id "name" against the project.
                listItem.add(new Label("name"));

                // Read through the captured project at render time, so the text follows the
                // project's current lock flag.
                listItem.add(new Label("lock-status", new AbstractReadOnlyModel<String>() {
                    public String getObject() {
                        return project.isRuntimeLocked()?"Locked":"Unlocked";
                    }
                }));

                listItem.add(new Label("lock-id", new AbstractReadOnlyModel<String>(){
                    @Override
                    public String getObject() {
                        // Unlocked projects show "-" in place of a lock id.
                        return !project.isRuntimeLocked()?"-":project.getRuntimeLockId();
                    }
                }));

                WebMarkupContainer lockAction = new WebMarkupContainer("lock-action") {
                    @Override
                    public boolean isVisible() {
                        RuntimeLock lock = SRContext.get().getLicenseManager().getOEMLock();
                        // The lock link appears only for an unlocked project on a gateway that
                        // holds an editable OEM lock.
                        return lock != null && lock.supportsEditing() && !project.isRuntimeLocked();
                    }
                };

                lockAction.add(new Link("lock") {
                    @Override
                    public void onClick() {
                        lockAction(project);
                    }
                });

                listItem.add(lockAction);

                WebMarkupContainer unlockAction = new WebMarkupContainer("unlock-action") {
                    @Override
                    public boolean isVisible() {
                        RuntimeLock lock = SRContext.get().getLicenseManager().getOEMLock();
                        // Unlock is offered only when the project's lock id equals this gateway's
                        // editable lock id, so a project locked under a different lock cannot be
                        // unlocked here.
                        return lock != null && lock.supportsEditing() && project.isRuntimeLocked() && project.getRuntimeLockId() != null && project.getRuntimeLockId().equals(lock.getLockId());
                    }
                };

                unlockAction.add(new Link("unlock") {
                    @Override
                    public void onClick() {
                        unlockAction(project);
                    }
                });

                listItem.add(unlockAction);

                WebMarkupContainer deleteAction = new WebMarkupContainer("delete-action") {
                    @Override
                    public boolean isVisible() {
                        RuntimeLock lock = SRContext.get().getLicenseManager().getOEMLock();
                        // Delete is offered for a locked project that this gateway cannot unlock:
                        // there is no OEM lock, the project has no lock id, or its id differs from
                        // the gateway's lock.
                        return project.isRuntimeLocked() && (lock == null || project.getRuntimeLockId() == null || !project.getRuntimeLockId().equals(lock.getLockId()));
                    }
                };

                // Loads the persisted record by project id for the delete action; this query runs
                // for each row whenever the row is built.
                SQuery<ProjectRecord> query = new SQuery<ProjectRecord>(ProjectRecord.META).eq(ProjectRecord.Id, project.getId());
                ProjectRecord record = SRContext.get().getPersistenceInterface().queryOne(query);

                // RecordActionTableDelete is an inner class of ProjectsPage, so it is created
                // through the parentPage instance.
                deleteAction.add(parentPage.new RecordActionTableDelete("delete", configPage, parentPage, record));

                listItem.add(deleteAction);
            }

            @Override
            protected IModel<Project> getListItemModel(IModel<? extends List<Project>> listViewModel, int index) {
                // Wraps each row's model so that child components resolve their ids as properties
                // of the Project.
                return new CompoundPropertyModel<Project>(super.getListItemModel(listViewModel, index));
            }
        });

    }

    @Override
    public boolean isVisible() {
        // Visible when the gateway has an editable lock; otherwise visible only if at least one
        // unlicensed project exists, and a null list counts as empty.
        RuntimeLock lock = SRContext.get().getLicenseManager().getOEMLock();
        if( lock != null && lock.supportsEditing() )
            return true;

        List<Project> unlicensedProjects = SRContext.get().getProjectManager().getUnlicensedProjects();

        return unlicensedProjects != null && !unlicensedProjects.isEmpty();
    }
}
