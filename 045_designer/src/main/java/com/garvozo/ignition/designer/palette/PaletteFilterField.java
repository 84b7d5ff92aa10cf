/*
 * A search box that filters the palette's category panes. A non-empty query passes the field's
 * wildcard-enabled filter to each FilterableCategoryPane and shows or hides that pane according to
 * its answer. An empty query clears every filter and makes all such panes visible again.
 */
package com.garvozo.ignition.designer.palette;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.pane.CollapsiblePanes;

public class PaletteFilterField extends QuickFilterField {

    private final CollapsiblePanes panes;

    public PaletteFilterField(CollapsiblePanes panes) {
        setWildcardEnabled(true);
        setHintText(BundleUtil.i18n("words.search"));
        this.panes = panes;
    }

    public void applyFilter(String filterString) {
        // A null or empty search clears every category's filter. Panes hidden by an earlier search
        // are made visible again here.
        if (TypeUtilities.isNullOrEmpty(filterString)) {
            for (int i = 0; i < panes.getComponentCount(); i++) {
                if (panes.getComponent(i) instanceof FilterableCategoryPane) {
                    FilterableCategoryPane pane = (FilterableCategoryPane) panes.getComponent(i);
                    pane.clearFilter();
                    pane.setVisible(true);
                }
            }
        } else {
            for (int i = 0; i < panes.getComponentCount(); i++) {
                boolean showCategory = true;

                if (panes.getComponent(i) instanceof FilterableCategoryPane) {

                    FilterableCategoryPane pane = (FilterableCategoryPane) panes.getComponent(i);
                    // Only filterString's emptiness is checked here; the filter itself comes from
                    // the field's own getFilter().
                    Filter<String> f = getFilter();
                    showCategory = pane.filter(f);

                    // Components that are not FilterableCategoryPane are never touched, so they
                    // keep whatever visibility they already had.
                    panes.getComponent(i).setVisible(showCategory);
                }
            }
        }
    }
}
