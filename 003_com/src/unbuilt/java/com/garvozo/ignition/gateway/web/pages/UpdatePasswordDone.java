/*
 * Confirmation page shown after a password change, with a logo link to the configured home page.
 * The "next" parameter, which defaults to "gateway", picks the outcome. For "gateway" it shows a
 * fixed message and adds a meta refresh header that sends the browser to the configure page after
 * 3 seconds. Any other value is passed into the PasswordReset.DoneClient message.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.StringHeaderItem;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.string.StringValue;

public class UpdatePasswordDone extends WebPage {
    /**
     * Package-private; in this code it is built by UpdatePasswordPage after a successful change.
     */
    UpdatePasswordDone(PageParameters params) {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        Class<? extends WebPage> logoLinkPage = context.getWebResourceManager().getHomePage();
        BookmarkablePageLink headerLogoLink = new BookmarkablePageLink("logo-home", logoLinkPage);
        add(headerLogoLink);

        StringValue sv = params.get("next");

        // toString with a default returns "gateway" when the parameter is absent.
        String next = sv.toString("gateway");

        if ("gateway".equals(next)) {
            add(new Label("label", new LenientResourceModel("PasswordReset.DoneGateway")));

            add(new Behavior() {
                @Override
                public void renderHead(Component component, IHeaderResponse response) {
                    GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

                    // Example output: <meta http-equiv='refresh' content='3;URL=...' />, where the
                    // URL is the one Wicket generates for the configure page class.
                    String script = String.format("<meta http-equiv='refresh' content='%d;URL=%s' />",
                        3, RequestCycle.get().urlFor(context.getWebResourceManager().getConfigurePage(), null));
                    HeaderItem item = StringHeaderItem.forString(script);
                    response.render(item);
                }
            });
        } else {
            add(new Label("label", Model.of(BundleUtil.i18n("PasswordReset.DoneClient", next))));
        }
    }
}
