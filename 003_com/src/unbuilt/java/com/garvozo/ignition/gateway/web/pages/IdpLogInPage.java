package com.garvozo.ignition.gateway.web.pages;

import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Allows the user to enter username and password credentials
 */
public class IdpLogInPage extends InterstitialPage {

    /**
     * Also used as the script file name, so the page loads /res/sys/js/idp_log_in_page.js and this
     * must match the bundle's library name.
     */
    private static final String JS_LIB_NAME = "idp_log_in_page";

    public IdpLogInPage(final PageParameters pageParameters) {
        super(pageParameters);
    }

    @Override
    protected String getJsLibName() {
        return JS_LIB_NAME;
    }
}
