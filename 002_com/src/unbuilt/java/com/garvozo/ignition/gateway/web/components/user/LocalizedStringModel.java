/*
 * Read-only model that renders the wrapped LocalizedString in the current session's locale on
 * every getObject, so the text follows later locale changes.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.web.SRSession;

import org.apache.wicket.model.AbstractReadOnlyModel;

public class LocalizedStringModel extends AbstractReadOnlyModel<String> {
    
    LocalizedString string;
    
    LocalizedStringModel(LocalizedString string) {
        this.string = string;
    }
    
    @Override
    public String getObject() {
        return string.toString(SRSession.get().getLocale());
    }

}
