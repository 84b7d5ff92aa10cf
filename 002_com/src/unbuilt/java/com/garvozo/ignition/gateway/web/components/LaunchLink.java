/*
 * Builds links that start a JNLP application from the gateway. The href model points at a
 * system/launchType/handler/appName.jnlp address under the context root. With the Direct policy
 * the link goes straight there; with other policies the address is wrapped in a deployJava.launch
 * call. For the JavaScript policy that call runs as the popup script while the href is "#", and
 * the deployment toolkit script is added to the page head. The policy is read from system
 * properties, falling back to Direct.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.LaunchScriptPolicy;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.WicketUtils;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class LaunchLink extends ExternalLink {

    protected LaunchLink(String id, IModel<String> href, final LaunchScriptPolicy policy) {
        super(id, policy == LaunchScriptPolicy.JavaScript ? Model.of("#") : href);
        if (policy == LaunchScriptPolicy.JavaScript) {
            // With the JavaScript policy, the deployment toolkit script is rendered into the page...
            add(new Behavior() {
                @Override
                public void renderHead(Component component, IHeaderResponse response) {
                    response.render(JavaScriptHeaderItem.forReference(GatewayContext.DEPLOYMENT_TK));
                }
            });

            // ...and the href model's launch script is run as the popup script, while the link's href is "#".
            setPopupSettings(new PopupSettings() {
                @Override
                public String getPopupJavaScript() {
                    // The model is read on each render, so the script holds the current absolute
                    // context-root URL; for a JSLink this is, for example,
                    // deployJava.launch('<root>system/launch/designer/designer.jnlp').
                    return (String)href.getObject();
                }
            });
        }
    }

    private static class DirectLink extends AbstractReadOnlyModel<String> {
        String launchType;
        String handler;
        String appName;
        String suffix;
        public DirectLink(String launchType, String handler, String appName, String suffix) {
            this.launchType = launchType;
            this.handler = handler;
            this.appName = appName;
            this.suffix = suffix;
        }

        @Override
        public String getObject() {
            // The context-root prefix is fetched anew on each getObject call rather than stored.
            return WicketUtils.getAbsoluteUrlToContextRoot() + getAddress();
        }

        protected String getAddress() {
            // Example: launchType launch, handler designer, appName designer and suffix .jnlp give
            // system/launch/designer/designer.jnlp, with the parts joined exactly as given.
            return "system/" + launchType + "/" + handler + "/" + appName + suffix;
        }
    }

    private static class JSLink extends DirectLink {
        public JSLink(String launchType, String handler, String appName, String suffix) {
            super(launchType, handler, appName, suffix);
        }

        @Override
        public String getObject() {
            String jnlp = WicketUtils.getAbsoluteUrlToContextRoot() + getAddress();
            return "deployJava.launch('" + jnlp + "')";
        }
    }

    private static IModel<String> href(String type, String handler, String appName, LaunchScriptPolicy policy) {
        // Only Direct gets the plain URL model; every other policy, including a null one, gets the
        // script-wrapped JSLink.
        if (policy == LaunchScriptPolicy.Direct) {
            return new DirectLink(type, handler, appName, ".jnlp");
        }
        return new JSLink(type, handler, appName, ".jnlp");
    }

    /**
     * A link that launches a windowed (not fullscreen) instance of a jnlp launched application.
     */
    public static class Windowed extends LaunchLink {
        public Windowed(String id, String handler, String appName, LaunchScriptPolicy policy) {
            super(id, href("launch", handler, appName, policy), policy);
        }
    }

    /**
     * A link that launches a fullscreen instance of a jnlp launched application.
     */
    public static class FullScreen extends LaunchLink {
        public FullScreen(String id, String handler, String appName, LaunchScriptPolicy policy) {
            super(id, href("launchfs", handler, appName, policy), policy);
        }
    }

    public static class Applet extends BookmarkablePageLink {
        public Applet(String id, String handler, String appName) {
            // The page class comes from the application, which must be a GatewayContext or the
            // cast fails.
            super(id, ((GatewayContext) Application.get()).getAppletPage(), createParams(handler, appName));
        }

        private static PageParameters createParams(String handler, String appName) {
            PageParameters pp = new PageParameters();
            pp.add("handler", handler);
            pp.add("appName", appName);
            return pp;
        }
    }

    public static LaunchLink newDesignerLink(String id) {
        // Uses designer as both handler and app name, so the address is
        // system/launch/designer/designer.jnlp, and the policy is read fresh from system
        // properties for each new link.
        Windowed w = new Windowed(id, "designer", "designer", getPolicy());
        w.add(new CSSAttributeAppender("external"));
        return w;
    }

    private static LaunchScriptPolicy getPolicy() {
        // Any failure while reading the setting yields Direct, including no application bound to
        // the thread or an application that is not a GatewayContext. A null context or a null
        // property record also yields Direct.
        try {
            GatewayContext context = (GatewayContext) Application.get();
            if (context != null) {
                SystemPropertiesRecord props = context.getSystemProperties();
                if (props != null) {
                    return props.getEnum(SystemPropertiesRecord.LaunchScriptingPolicy);
                }
            }
        } catch (Exception ignored) {}
        return LaunchScriptPolicy.Direct;
    }
}
