/*
 * Builds one list row per certificate category on the module page. Each row shows the category
 * name, an optional note in parentheses for self-signed or expired certificates, and a trust icon.
 * If the category has a certificate chain, the row also gets a link that opens a certificate modal
 * window. Every row ends with a nested list of the category's modules. The modulePage field
 * supplies the icons, and the inner components are given this list as their owner.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.web.components.GatewayModalWindow;
import com.garvozo.ignition.gateway.web.components.ModuleCertCategory;

import javax.annotation.Nonnull;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;

class ModulePageClosure extends ListView<ModuleCertCategory> {

    final ModulePage modulePage;

    ModulePageClosure(ModulePage modulePage, String id, IModel model) {
        super(id, (IModel)model);
        this.modulePage = modulePage;
    }

    protected void populateItem(@Nonnull ListItem<ModuleCertCategory> item) {
        ModuleCertCategory category = item.getModelObject();
        String dn = category.commonName;
        // One fixed common name is replaced by the company name from the bundle, so that row shows
        // the bundle's company name instead of the certificate text.
        if ("Inductive Automation, LLC".equals(dn)) {
            dn = BundleUtil.get().getCompanyName();
        }

        String desc = null;
        if (category.getTrustLevel() == 1) {
            desc = BundleUtil.i18n("Config.Modules.Category.SelfSigned", new Object[0]);
        }

        // Example: trust level 1 with an invalid date gives the self-signed text, then ", ", then
        // the expired text. With only an invalid date, desc starts as "" so there is no leading
        // comma.
        if (category.hasInvalidDate()) {
            if (desc != null) {
                desc = desc + ", ";
            } else {
                desc = "";
            }

            desc = desc + BundleUtil.i18n("Config.Modules.Category.Expired", new Object[0]);
        }

        // Any note becomes " (note)". With no note, the description label gets an empty string,
        // never null.
        if (desc != null) {
            desc = String.format(" (%s)", new Object[]{desc});
        } else {
            desc = "";
        }

        Label theCategory = new Label("theCategory", dn);
        item.add(new Component[]{theCategory});
        item.add(new Component[]{new Label("theDescription", desc)});
        // Trust level 4 selects the ok image; every other trust level selects the other image
        // resource.
        Image trustImg = new ModulePageClosure1x1(this, "trustImg",
                category.getTrustLevel() == 4 ? modulePage.okImage : modulePage.iaResource, category);
        item.add(new Component[]{trustImg});
        WebMarkupContainer viewCertItems = new WebMarkupContainer("viewCertItems");
        item.add(new Component[]{viewCertItems});
        // With an empty chain the whole container is hidden, and neither the modal window nor the
        // link is created.
        if (category.certChain.isEmpty()) {
            viewCertItems.setVisible(false);
        } else {
            GatewayModalWindow window = new ModulePageClosure1x2(this, "modalWindow",
                    BundleUtil.i18n("Config.Modules.CertModalWindow.Title", new Object[0]), 700, 200, category);
            viewCertItems.add(new Component[]{window});
            AjaxLink<?> viewCertLink = new ModulePageClosure1x3(this, "viewCert", window);
            viewCertItems.add(new Component[]{viewCertLink});
        }

        ListView<GatewayModule> view = new ModulePageClosure1x4(this, "modules", new ModulePage.ModuleModel(category));
        item.add(new Component[]{view});
    }
}
