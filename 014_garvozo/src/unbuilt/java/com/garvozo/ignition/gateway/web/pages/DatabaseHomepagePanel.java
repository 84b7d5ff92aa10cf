/*
 * Builds a homepage panel that lists every datasource whose status is not DISABLED, one row per
 * name, showing its driver vendor, a status icon and localized status text. DatasourceListModel
 * loads the sorted names from the gateway's datasource manager. The ListView turns each name back
 * into a Datasource to read its current statuses. A "noconnections" block appears only when that
 * list comes back empty. getDescriptor exposes the panel to the homepage through a descriptor
 * factory.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.JDBCDriver;
import com.garvozo.ignition.gateway.model.AbstractHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.resource.PackageResourceReference;

/**
 * Shows the statuses of each of the configured databases.
 */
public class DatabaseHomepagePanel extends Panel {
    /**
     * The anonymous descriptor builds a new panel for each requested id and points help at the
     * "DBStatusHomePage.Help" bundle key.
     */
    public static IHomepagePanelDescriptor getDescriptor() {
        return new AbstractHomepagePanelDescriptor("system-dbhomepage", "DBStatusHomePage.PanelTitle", 15000) {
            public Panel newPanel(String id) {
                return new DatabaseHomepagePanel(id);
            }

            @Override
            public String getHelpResourceKey() {
                return "DBStatusHomePage.Help";
            }
        };
    }

    public DatabaseHomepagePanel(String id) {
        super(id);

        // The list model is also the panel's default model, so it is detached with the panel and
        // its names are reloaded on the next request.
        final DatasourceListModel model = new DatasourceListModel();
        setDefaultModel(model);

        ListView<String> view = new ListView<String>("connections", model) {
            protected void populateItem(ListItem<String> item) {
                String dsName = item.getModelObject();
                item.add(new Label("connectionName", item.getModel()));

                // Each row stores only the name, so the Datasource is looked up again here at
                // render time and its statuses are current.
                Datasource ds = context().getDatasourceManager().getDatasource(dsName);

                DatasourceStatus baseStatus = ds.getStatus();
                DatasourceStatus extendedStatus = ds.getExtendedStatus();

                // Each branch below appends a suffix to this prefix; for example, FAULTED with a
                // VALID extended status gives
                // "DBStatusHomePage.ConnState.FaultedButFailoverValid".
                String stateKey = "DBStatusHomePage.ConnState.";

                JDBCDriver driver = ds.getDriver();
                // capitalizeFully lowercases the vendor enum name and capitalizes each word, so
                // "VENDOR" becomes "Vendor"; a missing driver shows the fixed fallback text.
                String driverName = driver != null ? WordUtils.capitalizeFully(driver.getVendor().name()) : "Driver Not Loaded.";

                item.add(new Label("driverName", driverName));

                if (baseStatus == DatasourceStatus.VALID) {
                    item.add(new Image("statusIcon", new PackageResourceReference(DatabaseHomepagePanel.class, "res/ok_16.png")));
                    stateKey = stateKey + "Connected";
                } else if (baseStatus == DatasourceStatus.UNKNOWN) {
                    stateKey = stateKey + "Unknown";
                    item.add(new Image("statusIcon", new PackageResourceReference(DatabaseHomepagePanel.class, "res/hourglass_16.png")));
                } else if (baseStatus == DatasourceStatus.FAULTED) {
                    // A faulted connection is split by its extended status: a valid failover gets
                    // the warning icon, and anything else gets the error icon.
                    if (extendedStatus == DatasourceStatus.VALID) {
                        stateKey = stateKey + "FaultedButFailoverValid";
                        item.add(new Image("statusIcon", new PackageResourceReference(DatabaseHomepagePanel.class, "res/sign_warning_16.png")));
                    } else {
                        stateKey = stateKey + "FaultedNoFailover";
                        item.add(new Image("statusIcon", new PackageResourceReference(DatabaseHomepagePanel.class, "res/error_16.png")));
                    }
                }

                // The status text is looked up with the panel's locale using the key built above.
                item.add(new Label("statusText", BundleUtil.get().getStringLenient(getLocale(), stateKey)));
            }
        };

        // Rows are rebuilt on every render rather than reused, so icons and texts always reflect
        // the latest statuses.
        view.setReuseItems(false);
        add(view);

        WebMarkupContainer nodevices = new WebMarkupContainer("noconnections") {
            @Override
            public boolean isVisible() {
                // This is also true after a failed load, because load returns an empty list on any
                // exception.
                return view.getList().isEmpty();
            }
        };

        // Escaping is off, so markup in the bundle string is rendered; the config path is passed
        // as its single format argument.
        nodevices.add(new Label("noconnections-desc", new AbstractReadOnlyModel() {
            @Override
            public Object getObject() {
                return BundleUtil.get().getString(getLocale(), "DBStatusHomePage.NoConnectionsDesc", new Object[]{"config/database.connections"});
            }
        }).setEscapeModelStrings(false));

        add(nodevices);
    }

    /**
     * Its result is cached by Wicket until detach, so one request sees one consistent list.
     */
    private static class DatasourceListModel extends LoadableDetachableModel<List<String>> {
        protected List<String> load() {
            try {
                Collection<Datasource> raw = context().getDatasourceManager().getDatasources();
                // Collections2.filter returns a live view that drops DISABLED datasources.
                Collection<Datasource> filtered = Collections2.filter(raw, new Predicate<Datasource>() {
                    public boolean apply(Datasource input) {
                        return input.getStatus() != DatasourceStatus.DISABLED;
                    }
                });

                // Copying the transformed view into an ArrayList gives a mutable list that can be
                // sorted.
                List<String> connections = new ArrayList<String>(Collections2.transform(filtered, new Function<Datasource, String>() {
                    public String apply(Datasource from) {
                        return from.getName();
                    }
                }));

                // Sorting ignores case, so "alpha", "Beta", "gamma" keep that order.
                Collections.sort(connections, String.CASE_INSENSITIVE_ORDER);

                return connections;
            } catch (Exception e) {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Assumes the running Wicket Application implements GatewayContext; otherwise the cast throws
     * ClassCastException.
     */
    private static GatewayContext context() {
        return (GatewayContext) Application.get();
    }
}
