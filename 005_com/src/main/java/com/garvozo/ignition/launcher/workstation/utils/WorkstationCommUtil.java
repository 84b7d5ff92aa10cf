/*
 * Fetches Perspective project lists from a gateway over its JSON routes and converts each record
 * into a `WorkstationApplicationBean`. `updateProject` loads all projects, finds one by name and
 * attaches gateway-side defaults to an existing bean. `getProjectInfo` loads the runnable projects
 * and builds one bean per project, each backed by its gateway defaults and given a single primary
 * root display. Both log SSL and I/O failures instead of throwing. In that case `getProjectInfo`
 * yields an empty list and `updateProject` leaves the bean unchanged. `toApplication` also starts
 * a background thumbnail download for each project that has one.
 */
package com.garvozo.ignition.launcher.workstation.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;
import com.garvozo.ignition.launcher.workstation.model.PerspectiveProjectData;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

public class WorkstationCommUtil {

    private static final String CONTENT_TYPE = "application/json;charset=utf-8";
    private static final String RUNNABLE_ROUTE = "/data/perspective/runnable-projects/";
    private static final String ALL_PROJECTS_ROUTE = "/data/perspective/projects/";

    /**
     * Throws `ProjectNotFoundException` only when the list was fetched and parsed but no name
     * matches. Network failures are logged and return normally.
     */
    public static void updateProject(WorkstationApplicationBean applicationBean, int timeoutSecs) throws ProjectNotFoundException {
        try {
            List<PerspectiveProjectData> data = JsonUtils.fromJson(GatewayCommUtil.getGatewayRawResponse(
                    applicationBean.getGatewayAddress(),
                    ALL_PROJECTS_ROUTE,
                    timeoutSecs,
                    CONTENT_TYPE), PerspectiveProjectData.TYPE_TOKEN);

            // The name match is exact and case-sensitive; if several projects share the name, the
            // first one in the response wins.
            PerspectiveProjectData found = data.stream().filter(it -> it.getName().equals(applicationBean.getProject())).findFirst().orElse(null);

            if (found == null) {
                throw new ProjectNotFoundException();
            }

            // The same timeout is reused for the background thumbnail download started inside
            // `toApplication`.
            applicationBean.setGatewayProjectInfo(toApplication(found, applicationBean.getGatewayAddress(), timeoutSecs));

        } catch (SSLException e) {
            WorkstationLauncher.LOGGER.errorf("SSL Certificate for gateway %s was not found in keystore." +
                    "Import the certificate to allow communication", applicationBean.getGatewayAddress());
        } catch (IOException e) {
            WorkstationLauncher.LOGGER.warnf("Unable to retrieve project information from the gateway %s",
                    applicationBean.getGatewayAddress());
        }
    }

    /**
     * Uses the runnable-projects route, unlike `updateProject`, which searches all projects.
     */
    public static List<WorkstationApplicationBean> getProjectInfo(GatewayInfoBean gatewayInfoBean, int timeoutSecs) {

        try {

            return toApplicationList(
                    gatewayInfoBean,
                    JsonUtils.fromJson(GatewayCommUtil.getGatewayRawResponse(gatewayInfoBean.getGatewayAddress(),
                            RUNNABLE_ROUTE,
                            timeoutSecs,
                            CONTENT_TYPE), PerspectiveProjectData.TYPE_TOKEN),
                    timeoutSecs);

        } catch (SSLException e) {
            WorkstationLauncher.LOGGER.errorf("SSL Certificate for gateway %s was not found in keystore." +
                    "Import the certificate to allow communication", gatewayInfoBean.getGatewayAddress());
        } catch (IOException e) {
            WorkstationLauncher.LOGGER.warnf("Unable to retrieve project information from the gateway %s",
                    gatewayInfoBean.getGatewayAddress());
        }

        // Reached only after one of the failures above was logged.
        return Collections.emptyList();
    }

    private static List<WorkstationApplicationBean> toApplicationList(GatewayInfoBean gatewayInfoBean,
                                                                      List<PerspectiveProjectData> data,
                                                                      int timeoutSecs) {
        // A null parsed response is treated the same as a failed request: a warning and an empty
        // list.
        if (data == null) {
            WorkstationLauncher.LOGGER.warnf("Unable to retrieve project information from the gateway %s",
                    gatewayInfoBean.getGatewayAddress());
            return Collections.emptyList();
        }

        List<WorkstationApplicationBean> applications = new ArrayList<>(data.size());

        for (PerspectiveProjectData projectData : data) {
            // Null entries are skipped so one bad record does not drop the rest of the list.
            if (projectData == null) {
                WorkstationLauncher.LOGGER.warnf("Project Data retrieval error",
                        gatewayInfoBean.getGatewayAddress());
                continue;
            }
            // `gwDefaults` keeps the values as the gateway reported them, and the bean built below
            // wraps them together with the gateway info.
            WorkstationApplicationBean gwDefaults = toApplication(projectData, gatewayInfoBean.getGatewayAddress(), timeoutSecs);

            WorkstationApplicationBean app = new WorkstationApplicationBean(projectData.getTitle(),
                    gatewayInfoBean,
                    gwDefaults);
            app.setProject(projectData.getName());
            app.setLaunchUrl(projectData.getLaunchUrl());
            // Every listed project starts with exactly one primary display at index 0 showing the
            // root view.
            app.getDisplayList().add(new WorkstationApplicationBean.Display(0, "/", true));
            applications.add(app);
        }

        return applications;
    }

    /**
     * Returns null for null input. Otherwise it copies name, title, launch URL and description
     * into a new bean, and the image path loses any leading `/system/images/`.
     */
    private static WorkstationApplicationBean toApplication(PerspectiveProjectData projectData, String gwAddress, int timeout) {
        if (projectData == null) {
            return null;
        }

        WorkstationApplicationBean gwDefaults = new WorkstationApplicationBean(projectData.getTitle());
        gwDefaults.setProject(projectData.getName());
        gwDefaults.setLaunchUrl(projectData.getLaunchUrl());
        gwDefaults.setDescription(projectData.getDescription());
        // exclude /system/images/ prefix when downloading the icons
        if (projectData.getThumbnailUrl() != null)
            gwDefaults.setImagePath(projectData.getThumbnailUrl().replaceFirst("^/system/images/", ""));

        // fetch the thumbnail in the background
        if(null != projectData.getThumbnailUrl() && ! "".equals(projectData.getThumbnailUrl()))
            new SimpleService<>(() -> getImage(projectData.getThumbnailUrl(), gwAddress, timeout)).start();

        // The bean is returned at once; the thumbnail download may still be running.
        return gwDefaults;
    }

    /**
     * Returns `Void` so it can be the result of the supplier handed to `SimpleService`. Paths that
     * are empty or the literal text "null" are skipped.
     */
    private static Void getImage(String path, String gatewayAddress, int timeout){
            if(! "null".equals(path) && ! "".equals(path))
                    try {
                        // `toApplication` passes the raw thumbnail URL, so the prefix is stripped
                        // again here before downloading.
                        if(path.startsWith("/system/images/"))
                            path = path.replaceFirst("^/system/images/","");

                        GatewayCommUtil.downloadImage(path, gatewayAddress, timeout);
                    }catch(IOException ignore){
                        // A failed download is logged at info level only and never reaches the
                        // caller.
                        WorkstationLauncher.LOGGER.infof("Unable to download image at path %s", path);
                    }

                return null;
        };

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private WorkstationCommUtil() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated!");
    }

    /**
     * The private constructor means only this class can create the exception, always with the same
     * message.
     */
    public static final class ProjectNotFoundException extends Exception {
        private ProjectNotFoundException() {
            super("Requested project was not found!");
        }
    }
}
