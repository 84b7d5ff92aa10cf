/*
 * Base for pages that host a React bundle under a breadcrumb bar, a trial bar and a feedback
 * panel. A subclass supplies only the bundle name, which sets both the script URL
 * /res/sys/js/<name>.js and the library name. The return target comes from a "token" page
 * parameter holding a JWT with a "returnTo" string claim. Any missing or unreadable piece falls
 * back to /web/home and logs at debug level at most once a minute. The nav location comes from the
 * session and defaults to Status.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.TrialBar;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumbModel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;

import java.net.URI;

import org.apache.log4j.Level;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.string.StringValue;
import org.jose4j.jwt.JwtClaims;

public abstract class InterstitialPage extends BasePage {

    private static final URI DEFAULT_RETURN_TO_URI = URI.create("/web/home");

    protected InterstitialPage(final PageParameters pageParameters) {
        super(pageParameters);

        // Runs from the base constructor, so getJsLibName and getNavLocation are called before any
        // subclass fields are assigned; overrides must not rely on subclass instance state.
        initComponents();
    }

    protected void initComponents() {

        GatewayBreadCrumbModel breadCrumbModel = new GatewayBreadCrumbModel();
        GatewayBreadCrumb breadCrumbBar = new GatewayBreadCrumb(getNavLocation(), breadCrumbModel);
        add(breadCrumbBar);

        add(new TrialBar("demo", null));

        add(new FeedbackPanel("feedback") {
            @Override
            public boolean isVisible() {
                // Hidden unless there are messages, so no empty feedback box is rendered.
                return anyMessage();
            }
        });

        String jsLibName = getJsLibName();
        // Example: the name "idp_log_in_page" gives the URL "/res/sys/js/idp_log_in_page.js".
        add(new ReactComponent("react-container", String.format("/res/sys/js/%s.js", jsLibName), jsLibName));
    }

    protected abstract String getJsLibName();

    @Override
    protected URI getReturnTo() {

        PageParameters pageParameters = getPageParameters();
        if (pageParameters == null) {
            return DEFAULT_RETURN_TO_URI;
        }

        StringValue token = pageParameters.get("token");
        if (token == null || token.isEmpty()) {
            return DEFAULT_RETURN_TO_URI;
        }

        String jwt = token.toString();
        JwtClaims jwtClaims;
        try {
            jwtClaims = AuthUtil.deserializeJwt(jwt);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(log(), Level.DEBUG, "Unable to deserialize returnTo JWT", e);
            return DEFAULT_RETURN_TO_URI;
        }

        String returnToClaim;
        try {
            returnToClaim = jwtClaims.getStringClaimValue("returnTo");
        } catch (Exception e) {
            LogUtil.logOncePerMinute(log(), Level.DEBUG, "Unable to get returnTo JWT claim", e);
            return DEFAULT_RETURN_TO_URI;
        }

        // When the claim is absent its value is null, URI.create throws, and this also falls back
        // to the default.
        try {
            return URI.create(returnToClaim);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(log(), Level.DEBUG, String.format("Unable to parse returnTo claim '%s' as URI", returnToClaim), e);
            return DEFAULT_RETURN_TO_URI;
        }
    }

    @Override
    protected NavLocation getNavLocation() {
        final NavLocation location = IgnitionSession.get()
            .getCurrentLocation();

        return location != null ? location : NavLocation.Status;
    }
}
