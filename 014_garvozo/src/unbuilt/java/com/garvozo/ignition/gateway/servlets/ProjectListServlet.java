/*
 * Answers a launcher's GET with an XML `config` document that lists launchable client projects and
 * the Designer. It builds the XML by printing fixed tag strings straight to the response writer.
 * `doGet` first parses two optional query parameters and refuses with 503 unless the gateway
 * context is RUNNING. It then asks the "client" launch handler for a descriptor per eligible
 * project, followed by one descriptor from the "designer" handler. `addCommonParams` writes the
 * elements shared by both kinds of entry, and `addClientOnlyParams` appends the client-only ones.
 * Their call order fixes the order of child elements.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.launch.ApplicationNotFoundException;
import com.garvozo.ignition.gateway.launch.LaunchDescriptor;
import com.garvozo.ignition.gateway.launch.LaunchHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ProjectListServlet extends HttpServlet {
    private static final long serialVersionUID = 0x2L;

    public static final String MOUNT_PATH = "projectlist";
    /**
     * Declares utf-8, which matches the character encoding set on the response before the writer
     * is obtained.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    private static final Logger logger = Logger.getLogger(ProjectListServlet.class);

    private static final String CONFIG_BEGIN = "<config>";
    private static final String CONFIG_END = "</config>";

    private static final String DESIGNER_BEGIN = "<designer>";
    private static final String DESIGNER_END = "</designer>";

    /**
     * The client opening tag is split around the project name so the escaped name can be printed
     * between the two parts as the `name` attribute.
     */
    private static final String CLIENT_BEGIN_1 = "<client name=\"";
    private static final String CLIENT_BEGIN_2 = "\">";
    private static final String CLIENT_END = "</client>";

    private static final String HIDDEN_BEGIN = "<hidden>";
    private static final String HIDDEN_END = "</hidden>";

    private static final String MAIN_CLASS_BEGIN = "<main-class>";
    private static final String MAIN_CLASS_END = "</main-class>";

    private static final String TITLE_BEGIN = "<title>";
    private static final String TITLE_END = "</title>";

    private static final String DESCR_BEGIN = "<descr>";
    private static final String DESCR_END = "</descr>";

    private static final String DEFAULT_LAUNCHMODE_BEGIN = "<default-launchmode>";
    private static final String DEFAULT_LAUNCHMODE_END = "</default-launchmode>";

    private static final String WINDOWED_MODE_BEGIN = "<windowed-mode>";
    private static final String WINDOWED_MODE_END = "</windowed-mode>";

    private static final String FULLSCREEN_MODE_BEGIN = "<fullscreen-mode>";
    private static final String FULLSCREEN_MODE_END = "</fullscreen-mode>";

    private static final String INIT_HEAP_BEGIN = "<init-heap>";
    private static final String INIT_HEAP_END = "</init-heap>";

    private static final String MAX_HEAP_BEGIN = "<max-heap>";
    private static final String MAX_HEAP_END = "</max-heap>";

    private static final String JVM_ARGS_BEGIN = "<jvm-args>";
    private static final String JVM_ARGS_END = "</jvm-args>";

    private static final String SCREEN_BEGIN = "<screen>";
    private static final String SCREEN_END = "</screen>";

    private static final String IMAGEPATH_BEGIN = "<imagepath>";
    private static final String IMAGEPATH_END = "</imagepath>";

    private static final String SCOPE_BEGIN = "<scope>";
    private static final String SCOPE_END = "</scope>";

    private static final String LAUNCH_TS_BEGIN = "<launch-ts>";
    private static final String LAUNCH_TS_END = "</launch-ts>";

    private static final String SUN_JAVA2D_D3D_BEGIN = "<sun.java2d.d3d>";
    private static final String SUN_JAVA2D_D3D_END = "</sun.java2d.d3d>";

    private static final String SUN_JAVA2D_NODDRAW_BEGIN = "<sun.java2d.noddraw>";
    private static final String SUN_JAVA2D_NODDRAW_END = "</sun.java2d.noddraw>";

    /**
     * Set in `init`, so the container must initialize the servlet before `doGet` runs.
     */
    private IgnitionGateway context;

    @Override
    public void init() {
        context = IgnitionGateway.get();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // `Boolean.valueOf` yields true only for "true" in any letter case; any other value, or an
        // absent parameter, leaves empty projects out.
        String allowEmptyParam = request.getParameter("allowEmptyProjects");
        boolean allowEmptyProjects = allowEmptyParam != null ? Boolean.valueOf(allowEmptyParam) : false;

        // An absent parameter leaves the version null, which later marks an older launcher. A
        // value that `Integer.valueOf` cannot parse throws `NumberFormatException` out of `doGet`
        // before any XML is written.
        String launcherApiVersionStr = request.getParameter("launcherAPIVersion");
        Integer launcherApiVersion = null;
        if(launcherApiVersionStr != null){
            launcherApiVersion = Integer.valueOf(launcherApiVersionStr);
        }

        // The encoding has to be set before `getWriter` is called for it to apply to the written
        // XML.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        ContextState state = context.getState();
        if (state != ContextState.RUNNING) {
            response.sendError(503, "Context state is: " + state);
            return;
        }

        response.setContentType("text/xml");
        PrintWriter out = response.getWriter();
        out.print(XML_HEADER);
        out.print(CONFIG_BEGIN);

        Map<String, ProjectManifest> manifests = context.getProjectManager().getProjectManifests();

        LaunchHandler clientLauncher = IgnitionGateway.get().getLaunchManager().getLaunchHandler("client");

        if(clientLauncher == null) {
            logger.debug("No client projects can be loaded! Check that the Vision module is installed.");
        } else {
            for (String projectName : manifests.keySet()) {
                // Only projects that are enabled and not inheritable are considered for a client
                // entry.
                if (manifests.get(projectName).isEnabled() && !manifests.get(projectName).isInheritable()) {
                    try{
                        LaunchDescriptor cdesc = clientLauncher.getLaunchDescriptor(projectName);

                        //If the window count is 0 then there are no applications that can be launched in this project
                        if(launcherApiVersion == null && cdesc.isHideFromLaunch()){
                            // A launcher that sent no version gets no entry at all for a hidden
                            // project. A launcher that did send a version gets hidden projects
                            // listed with `<hidden>true</hidden>`, subject to the window-count
                            // check. For example, a hidden project with 2 windows is omitted when
                            // `launcherAPIVersion` is absent, but listed when it is 1.
                            logger.debug(String.format("Client launcher did not send version, meaning that "
                                                + "it is earlier than 7.6.5. Info for project %s will not be sent"
                                                + ", as this launcher does not have the functionality to hide the project.",
                                        projectName));
                        } else if(cdesc.getWindowCount() > 0 || allowEmptyProjects) {
                            // Only projects with at least one window are written, unless
                            // `allowEmptyProjects` was true. With 0 windows and the default false,
                            // nothing is printed for the project.
                            out.print(CLIENT_BEGIN_1);
                            out.print(StringEscapeUtils.escapeXml10(projectName));
                            out.print(CLIENT_BEGIN_2);

                            addCommonParams(out, cdesc);
                            addClientOnlyParams(out, cdesc);

                            out.print(CLIENT_END);
                        }
                    } catch (ApplicationNotFoundException e) {
                        // The descriptor is fetched before anything is printed for the project, so
                        // a failure there leaves no partial element; it is logged and the loop
                        // moves on to the next project.
                        logger.error(String.format("ApplicationNotException thrown in ProjectListServlet for client %s", projectName), e);
                    }
                }
            }
        }

        LaunchHandler designerLauncher = IgnitionGateway.get().getLaunchManager().getLaunchHandler("designer");

        //Add the Designer
        try {
            // The Designer descriptor is always looked up under the fixed name "Designer". The
            // `designer` element is written only once that lookup succeeds, so on failure the
            // document simply has no designer entry.
            LaunchDescriptor ddesc = designerLauncher.getLaunchDescriptor("Designer");
            out.print(DESIGNER_BEGIN);
            addCommonParams(out, ddesc);
            out.print(DESIGNER_END);
        } catch (ApplicationNotFoundException e) {
            logger.error("ApplicationNotException thrown in ProjectListServlet for Designer", e);
        }


        out.print(CONFIG_END);
        // Closing the writer finishes the response body after the closing `config` tag.
        out.close();
    }

    /**
     * Values from the descriptor are printed unescaped, so the launch hook, scope code and heap
     * sizes appear exactly as their string forms. `launch-ts` is the server's clock in
     * milliseconds at the time of the response, not a descriptor value. The two Java2D elements
     * appear only when their disable flag is set. The flags are written with opposite values: the
     * Direct3D property is set to false, while noddraw is set to true.
     */
    private void addCommonParams(PrintWriter out, LaunchDescriptor descriptor) {
        out.print(MAIN_CLASS_BEGIN);
        out.print(descriptor.getLaunchHook());
        out.print(MAIN_CLASS_END);

        out.print(SCOPE_BEGIN);
        out.print(descriptor.getScopeCode());
        out.print(SCOPE_END);

        out.print(INIT_HEAP_BEGIN);
        out.print(descriptor.getInitHeapSize());
        out.print(INIT_HEAP_END);

        out.print(MAX_HEAP_BEGIN);
        out.print(descriptor.getMaxHeapSize());
        out.print(MAX_HEAP_END);

        out.print(JVM_ARGS_BEGIN);
        // Note: not currently reading this field
        out.print(JVM_ARGS_END);

        out.print(LAUNCH_TS_BEGIN);
        out.print(System.currentTimeMillis());
        out.print(LAUNCH_TS_END);


        if (descriptor.isDisableDirect3D()) {
            out.print(SUN_JAVA2D_D3D_BEGIN);
            out.print("false");
            out.print(SUN_JAVA2D_D3D_END);
        }

        if (descriptor.isDisableDirectDraw()) {
            out.print(SUN_JAVA2D_NODDRAW_BEGIN);
            out.print("true");
            out.print(SUN_JAVA2D_NODDRAW_END);
        }
    }

    /**
     * Only the title and description are XML-escaped here; the other values are printed as they
     * are. Booleans go through `PrintWriter.print(boolean)` and come out as "true" or "false".
     */
    private void addClientOnlyParams(PrintWriter out, LaunchDescriptor cdesc) {

        out.print(HIDDEN_BEGIN);
        out.print(cdesc.isHideFromLaunch());
        out.print(HIDDEN_END);

        out.print(SCREEN_BEGIN);
        out.print(cdesc.getScreen());
        out.print(SCREEN_END);

        out.print(IMAGEPATH_BEGIN);
        out.print(cdesc.getImagePath());
        out.print(IMAGEPATH_END);

        out.print(TITLE_BEGIN);
        out.print(StringEscapeUtils.escapeXml10(cdesc.getTitle()));
        out.print(TITLE_END);

        out.print(DESCR_BEGIN);
        out.print(StringEscapeUtils.escapeXml10(cdesc.getDescription()));
        out.print(DESCR_END);

        out.print(DEFAULT_LAUNCHMODE_BEGIN);
        out.print(cdesc.getDefaultLaunchMode());
        out.print(DEFAULT_LAUNCHMODE_END);

        out.print(WINDOWED_MODE_BEGIN);
        out.print(cdesc.isShowWindowedButton());
        out.print(WINDOWED_MODE_END);

        out.print(FULLSCREEN_MODE_BEGIN);
        out.print(cdesc.isShowFullscreenButton());
        out.print(FULLSCREEN_MODE_END);
    }
}
