/*
 * Lists a sink's messages with one label per LocalizedString, rendered in the component's current
 * locale; each list element must be a LocalizedString or the cast fails.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.i18n.LocalizedString;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListView;

class StoreMessagesView extends ListView {
    protected void populateItem(org.apache.wicket.markup.html.list.ListItem item) {
        LocalizedString message = (LocalizedString)item.getModelObject();
        item.add(new Label("msg", message.toString(getLocale())));
    }
    StoreMessagesView(java.lang.String id, java.util.List list) {
        super(id, list);
    }
}
