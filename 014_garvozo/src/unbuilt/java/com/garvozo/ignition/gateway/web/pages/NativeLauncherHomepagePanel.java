/*
 * Renders a homepage panel listing the native client launchers and workstation installers that the
 * gateway's launch manager reports as available. getDescriptor gives the homepage a factory for
 * the panel. The constructor binds a detachable model to a ListView. The model's load builds one
 * NativeLaunchInfo per available entry in a fixed order: Windows, Linux and OSX launchers, then
 * Windows, Linux and OSX workstations. Each row shows an icon from the panel's package resources,
 * a name, an optional description, and a download link built from the entry's type and os values.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.launch.NativeLaunchManager;
import com.garvozo.ignition.gateway.model.AbstractHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.resource.PackageResourceReference;

/**
 * The homepage panel to allow downloading of a native desktop client launcher
 */
public class NativeLauncherHomepagePanel extends Panel {
    private static final long serialVersionUID = 1L;
    
    /**
     * Descriptor registering this panel on the homepage; 14500 is its default order, which saved
     * panel settings can override.
     */
    public static IHomepagePanelDescriptor getDescriptor() {
        // The first argument is the panel's id and the second is the bundle key for its title.
        // newPanel builds a new panel each time, under the component id the homepage passes in.
        return new AbstractHomepagePanelDescriptor(
                "system-nativelaunch-homepage",
                "NativeLauncherHomePage.PanelTitle",
                14500) {
            @Override
            public Panel newPanel(String panelId) {
                return new NativeLauncherHomepagePanel(panelId);
            }
            
            @Override
            public String getHelpResourceKey() {
                // Bundle key for the panel's help text, looked up separately from the title key.
                return "NativeLauncherHomePage.Help";
            }
        };
    }
    
    /**
     * The id is the Wicket component id under which the homepage places this panel in its markup.
     */
    public NativeLauncherHomepagePanel(String id) {
        super(id);
        NativeLauncherModel model = new NativeLauncherModel();
        // Because the model is the panel's default model, it is detached along with the panel at
        // the end of the request, which discards the loaded list.
        setDefaultModel(model);
        // The list view and the panel share one detachable model, so the launcher list is rebuilt
        // on each request.
        ListView<NativeLaunchInfo> view = new ListView<NativeLaunchInfo>("launchers", model) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void populateItem(ListItem<NativeLaunchInfo> item) {
                // The item's model object is the NativeLaunchInfo that the model produced for this
                // row.
                NativeLaunchInfo launchInfo = (NativeLaunchInfo) item.getDefaultModelObject();
                // The icon path resolves against this class's package. For example,
                // "res/windows_logo_32x32.png" is looked up in a res folder beside
                // NativeLauncherHomepagePanel.
                item.add(new Image("os-icon", new PackageResourceReference(NativeLauncherHomepagePanel.class, launchInfo.getIconPath())));
                item.add(new Label("launcher-name", launchInfo.getName()));
                // A missing description is shown as an empty label instead of failing on null.
                item.add(new Label("launcher-descr", launchInfo.getDescr() == null ? "" : launchInfo.getDescr()));
                // The link is relative to the current page and asks for the row's launcher type
                // and os.
                ExternalLink downloadLink = new ExternalLink("downloadBtn", "../system/nativelaunch?type="+launchInfo.getType()+"&os="+launchInfo.getOSParam());
                item.add(downloadLink);
                
            }
            
        
        };
        add(view);
    }
    
    private GatewayContext context() {
        return ((IgnitionWebApp) Application.get()).getContext();
    }
    
    /**
     * Lists only the launchers the manager reports as available; if none are available the list is
     * empty and no rows render.
     */
    private class NativeLauncherModel extends LoadableDetachableModel<List<NativeLaunchInfo>> {
        private static final long serialVersionUID = 1L;

        @Override
        protected List<NativeLaunchInfo> load() {
            // A fresh list is built on every load. The order entries are added here is the order
            // the rows appear.
            List<NativeLaunchInfo> launchers = new ArrayList<>();
            // The manager is asked on each load, so a launcher that becomes available or
            // unavailable shows up on the next request.
            NativeLaunchManager manager = IgnitionGateway.get().getNativeLaunchManager();
            // Launcher entries never call setType, so they keep the default "vision_client" type
            // in their download link.
            if(manager.hasWindowsLauncher()) {
                NativeLaunchInfo launchInfo = new NativeLaunchInfo();
                // Name and description come from bundle keys per OS, e.g.
                // "NativeLauncherHomePage.Windows.name" and ".descr".
                launchInfo.setName(BundleUtil.get().getString("NativeLauncherHomePage.Windows.name"));
                launchInfo.setOSParam("windows");
                launchInfo.setDescr(BundleUtil.get().getString("NativeLauncherHomePage.Windows.descr"));
                launchInfo.setIconPath("res/windows_logo_32x32.png");
                launchers.add(launchInfo);
            }
            if(manager.hasLinuxLauncher()) {
                NativeLaunchInfo launchInfo = new NativeLaunchInfo();
                launchInfo.setName(BundleUtil.get().getString("NativeLauncherHomePage.Linux.name"));
                launchInfo.setOSParam("linux");
                launchInfo.setDescr(BundleUtil.get().getString("NativeLauncherHomePage.Linux.descr"));
                launchInfo.setIconPath("res/linux_logo_32x32.png");
                launchers.add(launchInfo);
            }
            if(manager.hasOSXLauncher()) {
                NativeLaunchInfo launchInfo = new NativeLaunchInfo();
                launchInfo.setName(BundleUtil.get().getString("NativeLauncherHomePage.OSX.name"));
                launchInfo.setOSParam("osx");
                launchInfo.setDescr(BundleUtil.get().getString("NativeLauncherHomePage.OSX.descr"));
                launchInfo.setIconPath("res/apple_logo_32x32.png");
                launchers.add(launchInfo);
            }
            // Workstation entries reuse the same os values and icons as the launchers, but their
            // download link asks for the workstation type.
            if (manager.hasWindowsWorkstation()) {
                NativeLaunchInfo launchInfo = new NativeLaunchInfo();
                launchInfo.setName(BundleUtil.get().getString("WorkstationHomePage.Windows.name"));
                // This overrides the "vision_client" default, so the link asks for the workstation
                // download for the same os value.
                launchInfo.setType("workstation");
                launchInfo.setOSParam("windows");
                launchInfo.setDescr(BundleUtil.get().getString("WorkstationHomePage.Windows.descr"));
                launchInfo.setIconPath("res/windows_logo_32x32.png");
                launchers.add(launchInfo);
            }
            if (manager.hasLinuxWorkstation()) {
                NativeLaunchInfo launchInfo = new NativeLaunchInfo();
                launchInfo.setName(BundleUtil.get().getString("WorkstationHomePage.Linux.name"));
                launchInfo.setType("workstation");
                launchInfo.setOSParam("linux");
                launchInfo.setDescr(BundleUtil.get().getString("WorkstationHomePage.Linux.descr"));
                launchInfo.setIconPath("res/linux_logo_32x32.png");
                launchers.add(launchInfo);
            }
            if (manager.hasOSXWorkstation()) {
                NativeLaunchInfo launchInfo = new NativeLaunchInfo();
                launchInfo.setName(BundleUtil.get().getString("WorkstationHomePage.OSX.name"));
                launchInfo.setType("workstation");
                launchInfo.setOSParam("osx");
                launchInfo.setDescr(BundleUtil.get().getString("WorkstationHomePage.OSX.descr"));
                launchInfo.setIconPath("res/apple_logo_32x32.png");
                launchers.add(launchInfo);
            }

            
            // Empty when the manager reports no launchers and no workstations; the ListView then
            // renders no rows.
            return launchers;
        }
        
    }
    
    /**
     * Mutable holder for one row's display and link values, filled by the setters in load. As a
     * non-static inner class, each instance keeps a reference to the enclosing panel.
     */
    private class NativeLaunchInfo {
        private String name;
        private String osParam;
        /**
         * Default link type for every entry unless setType changes it; only the workstation
         * entries do.
         */
        private String type = "vision_client";
        /**
         * Can be null; populateItem shows an empty label in that case.
         */
        private String descr;
        /**
         * Path relative to this class's package, used by the row's PackageResourceReference.
         */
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
        
        public String getType() {
            return type;
        }
        
        public void setType(String type) {
            this.type = type;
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
