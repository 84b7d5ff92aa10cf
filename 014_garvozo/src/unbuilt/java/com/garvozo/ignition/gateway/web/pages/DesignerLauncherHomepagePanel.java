/*
 * Shows a list of Designer launcher downloads on the gateway homepage, with one row for each
 * operating system whose launcher the NativeLaunchManager reports as present. getDescriptor hands
 * out a descriptor that builds the panel. The panel binds a ListView to a detachable model whose
 * load method builds DesignerLaunchInfo entries. populateItem then turns each entry into an icon,
 * a name, a description and a download link.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.launch.NativeLaunchManager;
import com.garvozo.ignition.gateway.model.AbstractHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.resource.PackageResourceReference;

public class DesignerLauncherHomepagePanel extends Panel {

    private static final long serialVersionUID = 1L;


    /**
     * The anonymous descriptor creates a new panel for each requested id and supplies the bundle
     * key for the help text.
     */
    public static IHomepagePanelDescriptor getDescriptor() {
        return new AbstractHomepagePanelDescriptor("system-designerlaunch-homepage", "DesignerLauncherHomePage.PanelTitle",
                13500) {
            @Override
            public Panel newPanel(String id) {
                return new DesignerLauncherHomepagePanel(id);
            }


            @Override
            public String getHelpResourceKey() {
                return "DesignerLauncherHomePage.Help";
            }
        };
    }


    public DesignerLauncherHomepagePanel(String id) {
        super(id);

        // The same model serves as the panel's default model and as the ListView's list, so the
        // launcher list is loaded lazily from it.
        NativeLauncherModel model = new NativeLauncherModel();
        setDefaultModel(model);

        ListView<DesignerLaunchInfo> view = new ListView<DesignerLaunchInfo>("designerLaunchers", model) {

            private static final long serialVersionUID = 1L;


            @Override
            protected void populateItem(ListItem<DesignerLaunchInfo> item) {
                // Each row's model object is one DesignerLaunchInfo from the loaded list.
                DesignerLaunchInfo launchInfo = (DesignerLaunchInfo) item.getDefaultModelObject();

                item.add(new Image("os-icon",
                        new PackageResourceReference(DesignerLauncherHomepagePanel.class, launchInfo.getIconPath())));

                item.add(new Label("launcher-name", launchInfo.getName()));
                // A null description is rendered as an empty label.
                item.add(new Label("launcher-descr", launchInfo.getDescr() == null ? "" : launchInfo.getDescr()));

                // Relative URL that carries the launcher type and the entry's OS value; for
                // example, the Linux entry links to ../system/nativelaunch?type=designer&os=linux.
                ExternalLink downloadLink = new ExternalLink("downloadBtn", "../system/nativelaunch?type=designer&os=" + launchInfo.getOSParam());
                item.add(downloadLink);
            }

        };

        add(view);
    }

    /**
     * Wicket loads this list on first access within a request and discards it on detach, so
     * launcher availability is checked again on later requests and is not stored with the page.
     */
    private class NativeLauncherModel extends LoadableDetachableModel<List<DesignerLaunchInfo>> {

        private static final long serialVersionUID = 1L;


        @Override
        protected List<DesignerLaunchInfo> load() {
            // Entries are added in the order Windows, Linux, OSX; when no launcher is present the
            // list is empty and the view renders no rows.
            List<DesignerLaunchInfo> launchers = new ArrayList<>();

            NativeLaunchManager manager = IgnitionGateway.get().getNativeLaunchManager();

            if (manager.hasWindowsDesignerLauncher()) {
                DesignerLaunchInfo launchInfo = new DesignerLaunchInfo();
                launchInfo.setName(BundleUtil.get().getString("DesignerLauncherHomePage.Windows.name"));
                launchInfo.setOSParam("windows");
                launchInfo.setDescr(BundleUtil.get().getString("DesignerLauncherHomePage.Windows.descr"));
                // Icon paths are resolved relative to this panel's package by the
                // PackageResourceReference built in populateItem.
                launchInfo.setIconPath("res/windows_logo_32x32.png");

                launchers.add(launchInfo);
            }

            if (manager.hasLinuxDesignerLauncher()) {
                DesignerLaunchInfo launchInfo = new DesignerLaunchInfo();
                launchInfo.setName(BundleUtil.get().getString("DesignerLauncherHomePage.Linux.name"));
                launchInfo.setOSParam("linux");
                launchInfo.setDescr(BundleUtil.get().getString("DesignerLauncherHomePage.Linux.descr"));
                launchInfo.setIconPath("res/linux_logo_32x32.png");

                launchers.add(launchInfo);
            }

            if (manager.hasOSXDesignerLauncher()) {
                DesignerLaunchInfo launchInfo = new DesignerLaunchInfo();
                launchInfo.setName(BundleUtil.get().getString("DesignerLauncherHomePage.OSX.name"));
                launchInfo.setOSParam("osx");
                launchInfo.setDescr(BundleUtil.get().getString("DesignerLauncherHomePage.OSX.descr"));
                launchInfo.setIconPath("res/apple_logo_32x32.png");

                launchers.add(launchInfo);
            }

            return launchers;
        }
    }

    /**
     * Holds one row's display values; load sets all four fields before the entry reaches the
     * ListView.
     */
    private class DesignerLaunchInfo {

        private String name;
        private String osParam;
        private String descr;
        private String iconPath;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOSParam() {
            return osParam;
        }

        public void setOSParam(String os) {
            this.osParam = os;
        }

        public String getDescr() {
            return descr;
        }

        public void setDescr(String descr) {
            this.descr = descr;
        }

        public String getIconPath() {
            return iconPath;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }
    }
}
