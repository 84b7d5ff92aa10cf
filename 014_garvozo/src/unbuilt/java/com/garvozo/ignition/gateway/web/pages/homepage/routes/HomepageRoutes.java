/*
 * Serves the gateway homepage's JSON data: launch panels, learn-more resource links, per-panel
 * display settings, search terms and the banner. mount registers six paths on a RouteGroup, each
 * bound to a private handler that takes the request and response and returns a JSONArray or
 * JSONObject. Most content depends on PlatformEdition flags, which are read on every call rather
 * than cached. Only the settings handler touches storage: it gathers panel descriptors from module
 * hooks and keeps one HomepagePanelSettingsRecord per panel name through the PersistenceInterface.
 */
package com.garvozo.ignition.gateway.web.pages.homepage.routes;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.HomepagePanelSettingsRecord;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.pages.GatewaySearchData;
import com.garvozo.ignition.gateway.web.pages.NavLocation;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.wicket.ThreadContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenmevik.dataset.SQuery;

public class HomepageRoutes {

    /**
     * Set at construction; only getSearchTerms reads it, while the other handlers take the gateway
     * context from each request instead.
     */
    private final GatewayContext context;

    private LoggerEx log() {
        return LogUtil.getSystemLogger("wicket.SignIn");
    }

    public HomepageRoutes(GatewayContext context) {
        this.context = context;
    }

    /**
     * Call once with the group these paths attach under. /settings/get and /settings/update share
     * one handler, which tells them apart by request.getMethod(); only the update route declares
     * POST explicitly.
     */
    public void mount(RouteGroup routes) {

        routes.newRoute("/settings/get")
            .handler(this::homepageSettings)
            .mount();

        routes.newRoute("/settings/update")
            .method(HttpMethod.POST)
            .handler(this::homepageSettings)
            .mount();

        routes.newRoute("/launch-panels")
            .handler(this::getLaunchPanels)
            .mount();

        routes.newRoute("/learn-more-panels")
            .handler(this::getLearnMorePanels)
            .mount();

        routes.newRoute("/search-terms")
            .handler(this::getSearchTerms)
            .mount();

        routes.newRoute("/homepage-banner")
            .handler(this::getBannerContent)
            .mount();
    }

    /**
     * Builds the launch cards in display order, numbering each card's "order" from the array
     * length at the time it is added, so the numbers stay consecutive from 1 whatever cards are
     * skipped.
     */
    private JSONArray getLaunchPanels(RequestContext request, HttpServletResponse response) throws JSONException {
        // Grab a refrence to the Gateway Context. Used to access the ModuleManager.
        GatewayContext context = request.getGatewayContext();
        ModuleManager moduleManager = context.getModuleManager();
        boolean isMaker = PlatformEdition.isMaker();
        // Create a JSONArray, which is returned to the route
        JSONArray panels = new JSONArray();
        String perspectiveModuleId = "com.garvozo.perspective";
        String visionModuleId = "com.garvozo.vision";
        String resPathPrefix = "/res/sys/img/homepage/";
        // Selects the bundle key family, so on the maker edition the title key becomes
        // "Homepage.MakerEdition.DesignerPanel.Title" instead of "Homepage.DesignerPanel.Title".
        String designerPrefix = (isMaker ? "Homepage.MakerEdition" : "Homepage") + ".DesignerPanel";
        // First Item is always Designer
        JSONObject designer = new JSONObject();
        designer.put(
            "order",
            1
        );

        designer.put(
            "iconPath",
            resPathPrefix + (isMaker ? "Icon-Designer-Maker.png" : "buildDesigner.png")
        );
        designer.put(
            "title",
            BundleUtil
                .get()
                .getStringLenient(
                    designerPrefix +
                    ".Title"
                )
        );
        designer.put("description", BundleUtil.get().getStringLenient(designerPrefix + ".Description"));
        designer.put("launchUrl", "/web/designer-launchers");
        designer.put("buttonCssClass", "");
        designer.put("buttonText", BundleUtil.get().getStringLenient(designerPrefix + ".ButtonText"));
        // The maker edition marks its cards with "enumerate"; the key is left out entirely
        // otherwise rather than set to false.
        if (isMaker) {
            designer.put("enumerate", true);
        }
        panels.put(designer);
        // The vision card needs the module to be loaded and the edition not to be maker; since
        // only the designer card precedes it, it always gets order 2.
        if (moduleManager.getModule(visionModuleId) != null && !isMaker) {
            // Add Vision, if present, to the array
            JSONObject vision = new JSONObject();
            vision.put("order", panels.length() + 1);
            vision.put("iconPath", "/res/sys/img/homepage/runVisionLauncher.png");
            vision.put("title", BundleUtil.get().getStringLenient("Homepage.VisionPanel.Title"));
            vision.put("description", BundleUtil.get().getStringLenient("Homepage.VisionPanel.Description"));
            vision.put("launchUrl", "/web/client-launchers");
            vision.put("buttonCssClass", "");
            vision.put("buttonText", BundleUtil.get().getStringLenient("Homepage.VisionPanel.ButtonText"));
            panels.put(vision);
        }
        GatewayModule pMod = moduleManager.getModule(perspectiveModuleId);
        // The perspective module must be present; on the edge edition it must also be RUNNING,
        // while on other editions any state is enough.
        if ( (pMod != null) && (!PlatformEdition.isEdge() || pMod.getState().equals(ModuleState.RUNNING)) ) {
            // The workstation card is added before the perspective card so that the perspective
            // card takes the last order number.
            if (!isMaker) {
                // If Perspective is available, add Workstation to the array
                String prefix = "Homepage.Workstation";
                JSONObject workstation = new JSONObject();
                workstation.put("order", panels.length() + 1);
                workstation.put("iconPath", resPathPrefix + "runWorkstation.png");
                workstation.put("title", BundleUtil.get().getStringLenient(prefix + ".Title"));
                workstation.put("description", BundleUtil.get().getStringLenient(prefix + ".Description"));
                workstation.put("launchUrl", "/web/perspective-workstation");
                workstation.put("buttonCssClass", "ion-exit");
                workstation.put("buttonText", BundleUtil.get().getStringLenient(prefix + ".ButtonText"));
                panels.put(workstation);
            }

            // If Perspective is available, add Perspective to the array
            String prefix = (isMaker ? "Homepage.MakerEdition" : "Homepage") + ".PerspectivePanel";
            JSONObject perspective = new JSONObject();
            // Worked example: a standard gateway with both modules gives designer 1, vision 2,
            // workstation 3, perspective 4; the maker edition skips vision and workstation, giving
            // designer 1, perspective 2.
            perspective.put("order", panels.length() + 1);
            perspective.put("iconPath", resPathPrefix + (isMaker ? "Icon-Perspective-Maker.png" : "runSessionLauncher.png"));
            perspective.put("title", BundleUtil.get().getStringLenient(prefix + ".Title"));
            perspective.put("description", BundleUtil.get().getStringLenient(prefix + ".Description"));
            perspective.put("launchUrl", "/web/perspective-launcher");
            perspective.put("buttonCssClass", "ion-exit");
            perspective.put("buttonText", BundleUtil.get().getStringLenient(prefix + ".ButtonText"));
            if (isMaker) {
                perspective.put("enumerate", true);
            }
            panels.put(perspective);
        }
        // Return the array
        return panels;
    }

    /**
     * Builds the resource link cards in a fixed sequence; array position is the display order, as
     * no order field is set here.
     */
    private JSONArray getLearnMorePanels(RequestContext request, HttpServletResponse response) throws JSONException {
        JSONArray panels = new JSONArray();
        boolean isEdge = PlatformEdition.isEdge();
        boolean isMakerEdition = PlatformEdition.isMaker();

        //Inductive University Panel
        String universityResPath = isMakerEdition
            ? "/res/sys/img/homepage/Community Resources_Inductive University.png"
            : "/res/sys/img/homepage/resourceUniversity.png";
        JSONObject iu = learnMoreObject(
            universityResPath,
            BundleUtil.get().getStringLenient("Homepage.InductiveUniversityPanel.Title"),
            BundleUtil.get().getStringLenient("Homepage.InductiveUniversityPanel.Description"),
            "https://links.vendor.example/university",
            BundleUtil.get().getStringLenient("Homepage.InductiveUniversityPanel.LinkDescription")
        );
        panels.put(iu);

        //Exchange Panel
        String exchangeResPath = isMakerEdition
            ? "/res/sys/img/homepage/Community Resources_Ignition Exchange.png"
            : "/res/sys/img/homepage/resourceExchange.png";
        // Maker and non-maker editions point to different exchange links, and the image path is
        // switched the same way.
        String exchangeUrl = isMakerEdition
            ? "https://links.vendor.example/maker-exchange"
            : "https://links.vendor.example/exchange";

        JSONObject exchange = learnMoreObject(
            exchangeResPath,
            BundleUtil.get().getStringLenient("Homepage.ExchangePanel.Title"),
            BundleUtil.get().getStringLenient("Homepage.ExchangePanel.Description"),
            exchangeUrl,
            BundleUtil.get().getStringLenient("Homepage.ExchangePanel.LinkDescription")
        );
        panels.put(exchange);

        // The documentation card is non-maker only, so the maker edition ends with three cards and
        // other editions with six.
        if (!isMakerEdition) {
            JSONObject userManual = learnMoreObject(
                "/res/sys/img/homepage/resourceDocs.png",
                BundleUtil.get().getStringLenient("Homepage.ProductDocumentationPanel.Title"),
                BundleUtil.get().getStringLenient("Homepage.ProductDocumentationPanel.Description"),
                "https://links.vendor.example/81-docs-home",
                BundleUtil.get().getStringLenient("Homepage.ProductDocumentationPanel.LinkDescription")
            );
            panels.put(userManual);
        }


        String forumResPath = isMakerEdition
            ? "/res/sys/img/homepage/Community Resources_Ignition Forums.png"
            : "/res/sys/img/homepage/resourceForum.png";

        String forumUrl = isMakerEdition
            ? "https://links.vendor.example/maker-forums"
            : "https://links.vendor.example/forum-home";

        JSONObject forums = learnMoreObject(
            forumResPath,
            BundleUtil.get().getStringLenient("Homepage.ForumPanel.Title"),
            BundleUtil.get().getStringLenient("Homepage.ForumPanel.Description"),
            forumUrl,
            BundleUtil.get().getStringLenient("Homepage.ForumPanel.LinkDescription")
        );
        panels.put(forums);

        // Non-maker only panels
        if (!isMakerEdition) {
            JSONObject maker = learnMoreObject(
                "/res/sys/img/homepage/resourceMaker.png",
                BundleUtil.get().getStringLenient("Homepage.MakerPanel.Title"),
                BundleUtil.get().getStringLenient("Homepage.MakerPanel.Description"),
                "https://links.vendor.example/user-account",
                BundleUtil.get().getStringLenient("Homepage.MakerPanel.LinkDescription")
            );

            JSONObject appendix = learnMoreObject(
                "/res/sys/img/homepage/resourceAppendix.png",
                BundleUtil.get().getStringLenient("Homepage.AppendixPanel.Title"),
                BundleUtil.get().getStringLenient("Homepage.AppendixPanel.Description"),
                "https://links.vendor.example/81-docs-appendix",
                BundleUtil.get().getStringLenient("Homepage.AppendixPanel.LinkDescription")
            );

            // Appended after the forum card, so these two always come last on non-maker editions.
            panels.put(maker);
            panels.put(appendix);

        }

        if (PlatformEdition.isEdge()) {
        }
        return panels;
    }

    /**
     * Chains the puts, relying on org.json's put returning the same object; these five keys are
     * the fields each learn-more card carries.
     */
    private JSONObject learnMoreObject(String imageUrl, String title, String description, String linkUrl, String linkDesc) throws JSONException {
        return new JSONObject()
            .put("imageUrl", imageUrl)
            .put("title", title)
            .put("description", description)
            .put("linkUrl", linkUrl)
            .put("linkDesc", linkDesc);
    }

    /**
     * Reads and optionally updates stored visibility for every panel that a loaded module offers,
     * returning one entry per panel with name, order, init_expanded and visible.
     */
    private JSONArray homepageSettings(RequestContext request, HttpServletResponse response) throws JSONException {
        Logger log = Logger.getLogger(HomepageRoutes.class);
        GatewayContext gatewayContext = request.getGatewayContext();
        PersistenceInterface pi = gatewayContext.getPersistenceInterface();
        JSONArray array = new JSONArray();
        List<IHomepagePanelDescriptor> panels = new LinkedList<>();
        // Descriptors from all modules are merged into one list, so two modules offering the same
        // panel name would share one stored record.
        for (GatewayModule module : gatewayContext.getModuleManager().getModules()) {
            // A module being removed may already have lost its hook.
            if (module.getHook() != null) {
                List<? extends IHomepagePanelDescriptor> list = module.getHook().getHomepagePanels();
                if (list != null) {
                    panels.addAll(list);
                }
            }
        }

        try {

            for (IHomepagePanelDescriptor panel : panels) {
                // Get the record from the database if present, and create it if it doesn't exist already
                SQuery<HomepagePanelSettingsRecord> query = new SQuery(HomepagePanelSettingsRecord.META).eq(
                    HomepagePanelSettingsRecord.Name,
                    panel.getPanelName()
                );
                List<HomepagePanelSettingsRecord> records = pi.query(query);

                String name;
                Integer order;
                Boolean visible;
                Boolean initExpanded;
                HomepagePanelSettingsRecord record;

                // First sight of a panel, even on a plain GET, creates and saves a record seeded
                // from the descriptor's defaults; later calls read the stored values and ignore
                // changes to the descriptor.
                if (records.isEmpty()) {
                    name = panel.getPanelName();
                    order = panel.getOrder();
                    visible = panel.isVisible();
                    initExpanded = panel.isInitiallyExpanded();
                    record = pi.createNew(HomepagePanelSettingsRecord.META);

                    record.setString(HomepagePanelSettingsRecord.Name, name);
                    record.setInt(HomepagePanelSettingsRecord.Order, order);
                    record.setBoolean(HomepagePanelSettingsRecord.Visible, visible);
                    record.setBoolean(HomepagePanelSettingsRecord.InitExpanded, initExpanded);
                    pi.save(record);
                    pi.notifyRecordAdded(record);
                } else {
                    // When several records share the name, only the first returned is read or
                    // updated.
                    record = records.get(0);

                    name = record.getString(HomepagePanelSettingsRecord.Name);
                    order = record.getInt(HomepagePanelSettingsRecord.Order);
                    initExpanded = record.getBoolean(HomepagePanelSettingsRecord.InitExpanded);
                    visible = record.getBoolean(HomepagePanelSettingsRecord.Visible);
                }

                if (request.getMethod().equals(HttpMethod.POST)) {
                    // Boolean.valueOf yields true only for "true" in any letter case, so an absent
                    // or misspelled showPanel parameter hides the panel.
                    boolean showPanel = Boolean.valueOf(request.getParameter("showPanel"));
                    String panelName = request.getParameter("panelName");
                    // Only the descriptor whose name equals the panelName parameter is changed and
                    // saved; every other panel is reported unchanged.
                    if (panel.getPanelName().equals(panelName)) {
                        if (record.getString(HomepagePanelSettingsRecord.Name).equals(panelName)) {
                            record.setBoolean(HomepagePanelSettingsRecord.Visible, showPanel);
                        }
                        pi.save(record);
                        pi.notifyRecordUpdated(record);

                        // Re-read after saving so the returned entry reflects the new visibility
                        // rather than the value loaded earlier.
                        visible = record.getBoolean(HomepagePanelSettingsRecord.Visible);
                    }
                }
                array.put(
                    new JSONObject()
                        .put("name", name)
                        .put("order", order)
                        .put("init_expanded", initExpanded)
                        .put("visible", visible)
                );
            }

        } catch (Exception e) {
            // Any failure ends the loop; the entries built before it are still returned and only
            // the message text is logged.
            log.error("Error with homepage panel settings record.");
            log.error(e.getMessage());
        }


        return array;
    }

    private JSONArray getSearchTerms(RequestContext request, HttpServletResponse response) {
        // Binds the gateway's web application to this thread through Wicket's ThreadContext before
        // GatewaySearchData is built, so that Application.get() calls made while building it
        // resolve.
        ThreadContext.setApplication(context.getWebResourceManager().getWebApplication());
        return new GatewaySearchData().toJson();
    }

    /**
     * Returns the welcome text, heading, alt text and image path for the banner, chosen by
     * edition.
     */
    private JSONObject getBannerContent(RequestContext request, HttpServletResponse response) throws JSONException {
        JSONObject object = new JSONObject();
        // The maker check comes first, so if both maker and edge flags were true the maker banner
        // would win; anything that is neither gets the standard banner.
        if (PlatformEdition.isMaker()) {
            object
                .put("welcome", "WELCOME TO IGNITION MAKER EDITION")
                .put("title", "Automate... Anything!")
                .put("alt", "Maker Edition Logo")
                .put("imageSrc", "/res/sys/img/banner/maker.png");
        } else if (PlatformEdition.isEdge()) {
            object
                .put("welcome", "WELCOME")
                .put("title", "Meet Ignition Edge")
                .put("alt", "Edge Edition Logo")
                .put("imageSrc", "/res/sys/img/banner/edge.png");
        } else {
            object
                .put("welcome", "WELCOME")
                .put("title", "Meet Ignition")
                .put("alt", "Standard Edition Logo")
                .put("imageSrc", "/res/sys/img/banner/standard.png");
        }
        return object;
    }

    private void error(String string) {
        log().error(string);
    }

    private Locale getLocale() {
        return null;
    }

    private NavLocation getNavLocation() {
        NavLocation location = IgnitionSession.get().getCurrentLocation();

        // If there's no stored location, default to config
        return (location != null) ? location : NavLocation.Config;
    }
}
