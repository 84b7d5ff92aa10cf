/*
 * Renders a titled panel that shows a LicenseDetails model: a header label, a version label and
 * one row per license restriction. The panel's CompoundPropertyModel lets child components whose
 * ids match property names read those properties, so "licenseDetails", "restrictionName" and
 * "restrictionValue" resolve against the model without explicit models.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.gateway.web.models.AlteringModel;

import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;

public class LicenseDetailsTable extends Panel {

    public LicenseDetailsTable(String id, IModel<? extends LicenseDetails> model, final IModel<String> title) {
        super(id, CompoundPropertyModel.of(model));

        add(new Label("header", title));

        // Binds the "version" property explicitly because the label needs a derived string rather
        // than the raw value; the cast is needed since bind on a wildcard-typed model cannot yield
        // IModel<Integer> directly.
        @SuppressWarnings("unchecked")
        IModel<Integer> vModel =
            (IModel<Integer>) ((CompoundPropertyModel<? extends LicenseDetails>) getDefaultModel()).<Integer>bind("version");

        add(new Label(
            "version",
            new AlteringModel<Integer, String>(vModel) {
                @Override
                protected String alter(Integer modelObject) {
                    // For version 8 this yields "v&nbsp;8" followed by a small grey ".x.x" span,
                    // which is why escaping is turned off below.
                    return "v&nbsp;" + modelObject + "<span style=\"color:#777;font-size:x-small;\">.x.x</span>";
                }
            }
        ).setEscapeModelStrings(false));

        add(new ListView<LicenseRestriction>("licenseDetails") {
            @Override
            protected void populateItem(ListItem<LicenseRestriction> item) {
                item.add(new Label("restrictionName"));
                item.add(new Label("restrictionValue"));
            }

            // Wraps each item's model so that the two labels in populateItem read their text from
            // the matching properties of that LicenseRestriction.
            @Override
            protected IModel<LicenseRestriction> getListItemModel(IModel<? extends List<LicenseRestriction>> listViewModel, int index) {
                return new CompoundPropertyModel<LicenseRestriction>(super.getListItemModel(listViewModel, index));
            }
        });
    }
}
