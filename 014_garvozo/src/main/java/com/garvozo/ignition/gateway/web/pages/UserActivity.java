/*
 * Returns an empty JSON object in UTF-8 for this page's request by scheduling a text request
 * handler to run after the current handler.
 */
package com.garvozo.ignition.gateway.web.pages;

import java.nio.charset.StandardCharsets;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.handler.TextRequestHandler;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class UserActivity extends WebPage {

    public UserActivity(PageParameters pageParameters) {
        super(pageParameters);
        getRequestCycle().scheduleRequestHandlerAfterCurrent(new TextRequestHandler(
            "application/json",
            StandardCharsets.UTF_8.toString(),
            "{}"
        ));
    }
}
