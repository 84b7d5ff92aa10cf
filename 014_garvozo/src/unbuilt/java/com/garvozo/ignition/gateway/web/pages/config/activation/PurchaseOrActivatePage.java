/*
 * Configuration panel that lets the user either buy a license through an external company link or
 * go on to cd-key entry. Both body labels take their text from resource bundles, with escaping
 * turned off so the bundle markup renders as HTML.
 */
package com.garvozo.ignition.gateway.web.pages.config.activation;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.AlteringModel;
import com.garvozo.ignition.gateway.web.models.LateChainingModel;

import java.util.Locale;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.link.ILinkListener;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class PurchaseOrActivatePage extends ConfigPanel {
    private static final String[] menuPath = {"system", "licensing"};

    /**
     * Kept so getActivateBodyModel can generate this link's URL.
     */
    private Link activateLink;

    public PurchaseOrActivatePage() {
        super("Activation.PurchaseOrActivate.Title");

        add(new ExternalLink("purchase-link", new AlteringModel<String, String>(new ResourceModel("company.url")) {
            @Override
            protected String alter(String modelObject) {
                return "http://" + modelObject;
            }
        }));

        // The property model calls getPurchaseLinkText on each render, so the text follows the
        // current locale.
        add(new Label("purchase-body", new PropertyModel(this, "purchaseLinkText")).setEscapeModelStrings(false));

        activateLink = new Link("activate-link") {
            @Override
            public void onClick() {
                ((GatewayContext) Application.get()).setResponseConfigPanel(new EnterCDKeyPage());
            }
        };

        add(activateLink);

        add(new Label("activate-body", new LateChainingModel(this, "getActivateBodyModel")).setEscapeModelStrings(false));
    }

    public String getPurchaseLinkText() {
        Locale locale = getLocale();

        // The PurchaseBody pattern receives the company URL and the phone number, each looked up
        // in the same locale, as its two arguments.
        return BundleUtil.get().getString(locale, "Activation.PurchaseOrActivate.PurchaseBody", BundleUtil.get().getString(locale, "company.url"), BundleUtil.get().getString(locale, "company.phone"));
    }

    public IModel getActivateBodyModel() {
        // The link's listener URL is passed as the single substitution argument, which lets the
        // bundle text place a clickable activation link.
        IModel model = new StringResourceModel("Activation.PurchaseOrActivate.ActivateBody", this, null, new Object[]{activateLink.urlFor(ILinkListener.INTERFACE, new PageParameters())});

        return model;
    }

    @Override
    public String[] getMenuPath() {
        return menuPath;
    }
}
