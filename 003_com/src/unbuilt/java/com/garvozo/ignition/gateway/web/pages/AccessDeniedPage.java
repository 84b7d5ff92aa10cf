package com.garvozo.ignition.gateway.web.pages;

import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * A page displayed when the user's permissions are not sufficient for the page they requested.
 */
public class AccessDeniedPage extends InterstitialPage {

    private static final String JS_LIB_NAME = "access_denied_page";

    public AccessDeniedPage(PageParameters pageParameters) {
        super(pageParameters);
    }

    /**
     * Selects the client-side script library this interstitial loads; the name must match the
     * bundled library.
     */
    @Override
    protected String getJsLibName() {
        return JS_LIB_NAME;
    }
}
