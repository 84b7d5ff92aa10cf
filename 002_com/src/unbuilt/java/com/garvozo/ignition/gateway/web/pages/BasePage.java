/*
 * Builds the shared frame of the gateway web pages: header and footer logos, a title that joins
 * the platform name with the configured system name, a locale chooser, the Home, Status and Config
 * navigation links, and the designer, license, developer and demo components. Subclasses report
 * their section through getNavLocation, and that choice picks the highlighted nav link. Before
 * every render the page checks that the gateway context is RUNNING and otherwise sends the browser
 * to ContextNotRunningPage. AuthenticatedPage calls this check first and runs its own
 * authorization check after it.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.components.DemoPanel;
import com.garvozo.ignition.gateway.web.components.DeveloperPanel;
import com.garvozo.ignition.gateway.web.components.LaunchLink;
import com.garvozo.ignition.gateway.web.components.LightweightDropdownChoice;
import com.garvozo.ignition.gateway.web.pages.license.LicensePage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.Calendar;
import java.util.Locale;

import org.apache.wicket.Application;
import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.Session;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.protocol.https.RequireHttps;
import org.apache.wicket.request.resource.PackageResourceReference;

@RequireHttps
public abstract class BasePage extends WebPage {
    public static enum NavLocation {
        Home,
        Status,
        Config
    }

    public BasePage() {
        add(new Image("headerlogo", new PackageResourceReference(BasePage.class, "res/headerlogo.gif")));
        add(new Image("footerlogo", new PackageResourceReference(BasePage.class, "res/footer.png")));

        // Add new label with model that loads string from gateway context and system properties.
        add(new Label("pagetitle", new LoadableDetachableModel<String>() {
            // Resolved once when the model is created, so it stays fixed for this page instance;
            // only the system name part is fetched again when the model reloads after a detach.
            String platformName = new ResourceModel("platform.name").getObject();

            @Override
            protected String load() {
                GatewayContext context = (GatewayContext) Application.get();
                String headerString = platformName;
                SystemPropertiesRecord systemPropertiesRecord;
                // Without a context or system properties the title is the platform name alone;
                // with them and a SystemName of Plant A, it becomes the platform name followed by
                // " : Plant A".
                if (context != null && (systemPropertiesRecord = context.getSystemProperties()) != null) {
                    headerString += " : " + systemPropertiesRecord.getString(SystemPropertiesRecord.SystemName);
                }
                return headerString;
            }
        }));

        GatewayContext context = (GatewayContext) Application.get();

        // Bound to this page's "locale" property, so a selection is written back through setLocale
        // below.
        LightweightDropdownChoice<Locale> lwChoice = new LightweightDropdownChoice<Locale>(
                "localechooser", new PropertyModel<Locale>(this, "locale"),
                Model.ofList(BundleUtil.get().getSupportedLocales())) {
            @Override
            protected String choiceToString(Locale choice) {
                // Each option shows the bundle string for its lowercase language code, so a German
                // locale shows the text under language.de.
                return BundleUtil.get().getStringLenient("language." + choice.getLanguage().toLowerCase());
            }

            @Override
            public boolean isVisible() {
                return BundleUtil.get().getSupportedLocales().size() > 1;
            }
        };
        add(lwChoice);

        add(new DeveloperPanel("developer"));

        addNavLink("home", context.getHomePage(), NavLocation.Home);
        addNavLink("status", context.getStatusPage(), NavLocation.Status);
        addNavLink("configure", context.getConfigurePage(), NavLocation.Config);


        add(LaunchLink.newDesignerLink("designerlink"));

        // Footer
        add(new Label("footertext", new StringResourceModel("BasePage.FooterText",
                null, Calendar.getInstance().get(Calendar.YEAR))));

        add(new BookmarkablePageLink("licenselink", LicensePage.class));

        add(new DemoPanel("demo"));
    }

    private void addNavLink(String id, Class<? extends WebPage> pageClass, NavLocation location) {
        BookmarkablePageLink<WebPage> link = new BookmarkablePageLink<WebPage>(id, pageClass);
        // Compared with the subclass's current section, so at most one of the three links is
        // marked; a page returning Status marks only the "status" link.
        if (getNavLocation() == location) {
            link.add(new CSSAttributeAppender("selected"));
        }
        add(link);
    }

    public void setLocale(Locale value) {
        /*
            This function is being used by wicket to set the 'locale' property. In this case,
            when the lightweight dropdown changes, we will take the new locale and stuff it into the session,
            and then reload the page. This will allow our session locale setting to take precedence.
         */

        Session.get().setLocale(value);
        // Responding with this same page makes it render again, now under the session locale just
        // set.
        setResponsePage(getPage());
    }

    /**
     * Called from the BasePage constructor through addNavLink, so implementations run before
     * subclass fields are initialised and must not depend on them.
     */
    protected abstract NavLocation getNavLocation();


    @Override
    protected void onBeforeRender() {
        // Check to see if the context is in the running state, and if not,
        // go to the context not running page.
        GatewayContext context = (GatewayContext) Application.get();
        // Checked before super.onBeforeRender so that no child component is prepared for a gateway
        // that is not running.
        if (context.getState() != ContextState.RUNNING) {
            // Invalidate the session right away.
            if (Session.exists())
                Session.get().invalidateNow();
            // Throwing aborts this render; the session is discarded first, so a signed-in user
            // must sign in again.
            throw new RestartResponseAtInterceptPageException(ContextNotRunningPage.class);
        }

        super.onBeforeRender();
    }
}
