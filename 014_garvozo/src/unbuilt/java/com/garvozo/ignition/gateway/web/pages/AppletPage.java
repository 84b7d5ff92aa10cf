/*
 * A stateless Wicket page that takes handler and appName request parameters and renders a title
 * plus an unescaped inline script calling deployJava.runApplet with applet attributes and launch
 * parameters. Both models look up the LaunchHandler through the launch manager each time they are
 * read and fall back to short fixed messages when the handler or the application is not found.
 * Before each render, a gateway context that is not RUNNING invalidates any session and redirects
 * to ContextNotRunningPage.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.launch.ApplicationNotFoundException;
import com.garvozo.ignition.gateway.launch.LaunchDescriptor;
import com.garvozo.ignition.gateway.launch.LaunchHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.AbstractJNLPServlet;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.Application;
import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.Session;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Renders the browser's java plugin into a window using deployJava.js.
 *
 */

public class AppletPage extends WebPage
{

    public AppletPage(PageParameters params)
    {
        setStatelessHint(true);

        String handler = params.get("handler").toString();
        String appName = params.get("appName").toString();

        // A parameter absent from the request gives a null string here, so a missing handler or
        // appName restarts the response at FlowstyleMain.
        if (handler == null || appName == null)
        {
            throw new RestartResponseAtInterceptPageException(FlowstyleMain.class);
        }

        add(new Label("title", new ProjectNameModel(handler, appName)));
        
        Label applet = new Label("applet", new ScriptModel(handler, appName));
        // Escaping is off because the model output is script text placed as is; the values inside
        // it are escaped by json instead.
        applet.setEscapeModelStrings(false);
        add(applet);
    }

    @Override
    public void renderHead(IHeaderResponse response)
    {
        // Puts the script reference GatewayContext.DEPLOYMENT_TK in the head, so deployJava is
        // loaded for the inline runApplet call.
        response.render(JavaScriptHeaderItem.forReference(GatewayContext.DEPLOYMENT_TK));
    }

    private class ProjectNameModel extends AbstractReadOnlyModel<String>
    {
        String handler;
        String appName;

        ProjectNameModel(String handler, String appName)
        {
            this.handler = handler;
            this.appName = appName;
        }

        @Override
        public String getObject()
        {
            SRContext context = SRContext.get();
            LaunchHandler lh = context.getLaunchManager().getLaunchHandler(handler);
            if (lh == null)
                return "No Handler";

            try {
                LaunchDescriptor desc = lh.getLaunchDescriptor(appName);
                String projectName = desc.getProjectName();
                if (projectName != null)
                    return projectName;
                // A descriptor without a project name falls back to the localized designer name
                // for this page's locale.
                return BundleUtil.get().getString(AppletPage.this.getLocale(), "designer.name");
            } catch (ApplicationNotFoundException e) {
                return "No App";
            }
        }
    }

    private class ScriptModel extends AbstractReadOnlyModel<String>
    {
        String handler;
        String appName;

        ScriptModel(String handler, String appName)
        {
            this.handler = handler;
            this.appName = appName;
        }

        @Override
        public String getObject()
        {
            SRContext context = SRContext.get();
            LaunchHandler lh = context.getLaunchManager().getLaunchHandler(handler);
            if (lh == null)
                return "document.write('No handler.');";

            try {
                LaunchDescriptor desc = lh.getLaunchDescriptor(appName);

                StringBuilder sb = new StringBuilder();
                // The raw servlet request is needed because AbstractJNLPServlet derives both the
                // codebase URL and the gateway address group from it.
                HttpServletRequest request = (HttpServletRequest)((ServletWebRequest)AppletPage.this.getRequest()).getContainerRequest();
                String codeBase = AbstractJNLPServlet.getCodebaseURL(request);

                sb.append("\n");
                sb.append("	var attributes = {\n");
                json(sb, "codebase", codeBase + "system/launchbin/");
                json(sb, "archive", "launchclient.jar");
                json(sb, "code", "com.garvozo.ignition.client.launch.BootstrapApplet");
                json(sb, "width", "" + desc.getAppletWidth());
                // Passing true makes this the last entry, closing the attributes object with a
                // brace and semicolon instead of a comma.
                json(sb, "height", "" + desc.getAppletHeight(), true);

                sb.append("	var parameters = {");
                json(sb, "classloader_cache", "false");

                GatewayAddressGroup addrs = AbstractJNLPServlet.getGatewayAddressGroup(request);
                // Masters take indices 0 to n-1 and backups continue from n, so two masters and
                // one backup give addr.0 and addr.1 for the masters and addr.2 for the backup.
                for (int i = 0; i < addrs.getMasterAddresses().size(); i++)
                {
                    json(sb, "javaws.sr.gateway.addr." + i, addrs.getMasterAddresses().get(i).toStringFull());
                }
                int offset = addrs.getMasterAddresses().size();
                for (int i = 0; i < addrs.getBackupAddresses().size(); i++)
                {
                    json(sb, "javaws.sr.gateway.addr." + (offset + i), addrs.getBackupAddresses().get(i).toStringFull());
                }
                json(sb, "javaws.sr.scope", desc.getScopeCode());
                if (desc.getProjectName() != null)
                    json(sb, "javaws.sr.project", desc.getProjectName());
                json(sb, "javaws.sr.launchts", Long.toString(System.currentTimeMillis()));
                // The launch hook is the last parameter entry, so it closes the parameters object.
                json(sb, "javaws.sr.main", desc.getLaunchHook(), true);


                // The JRE version defaults to 1.6 and becomes 1.7 only when the allowed list lacks
                // 1.6 but contains 1.7: "1.7,1.8" gives 1.7, "1.6,1.7" gives 1.6, and "1.8" stays
                // 1.6.
                String jres = desc.getAllowedJREs();
                String version = "1.6";
                if (false == jres.contains("1.6"))
                {
                    if (jres.contains("1.7"))
                        version = "1.7";
                }

                sb.append("	deployJava.runApplet(attributes,parameters,'" + version + "');\n");

                return sb.toString();
            } catch (ApplicationNotFoundException e) {
                return "document.write('App not found.');";
            }
        }

        private void json(StringBuilder sb, String name, String value)
        {
            json(sb, name, value, false);
        }

        /**
         * Writes one "name":"value" entry. Backslashes are doubled before the other replacements,
         * so the backslashes those replacements add are not doubled again. String.valueOf turns a
         * null value into the text null.
         */
        private void json(StringBuilder sb, String name, String value, boolean last)
        {
            // escape the value so it can't break out of the script string
            String safeValue = String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c");
            sb.append("		\"").append(name).append("\"");
            sb.append(":");
            sb.append("\"").append(safeValue).append("\"");
            // Every entry but the last ends with a comma and newline; the last closes the object
            // literal with "};".
            if (!last)
                sb.append(",\n");
            else
                sb.append("};\n");
        }
    }

    @Override
    protected void onBeforeRender()
    {
        GatewayContext context = (GatewayContext)Application.get();
        // The check runs before every render, so a page built while the gateway was running still
        // redirects if the context has since left RUNNING.
        if (context.getState() != ContextState.RUNNING)
        {
            if (Session.exists())
                Session.get().invalidateNow();

            throw new RestartResponseAtInterceptPageException(ContextNotRunningPage.class);
        }

        super.onBeforeRender();
    }
}
