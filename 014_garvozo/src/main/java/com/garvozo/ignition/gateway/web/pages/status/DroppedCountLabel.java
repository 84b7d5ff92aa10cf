/*
 * Label for the dropped record count that stays hidden when the count is null, zero or negative,
 * and renders its message through DroppedCountConverter.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.util.convert.IConverter;

class DroppedCountLabel extends Label {
    public boolean isVisible() {
        return getDefaultModelObject() != null && ((Integer)getDefaultModelObject()).intValue() > 0;
    }
    public IConverter getConverter(Class type) {
        return new DroppedCountConverter(this);
    }
    DroppedCountLabel(java.lang.String id, org.apache.wicket.model.IModel model) {
        super(id, model);
    }
}
