/*
 * A serializable callback that maps a servlet request to a Wicket request handler, and it may
 * throw any exception.
 */
package com.garvozo.ignition.gateway.web.components.react;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.request.IRequestHandler;

public interface AjaxCallbackHandler extends Serializable {

    IRequestHandler respond(HttpServletRequest req) throws Exception;

}
