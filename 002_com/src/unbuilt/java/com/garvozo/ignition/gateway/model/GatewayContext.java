package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ExecutionManagerFactory;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManager;
import com.garvozo.ignition.gateway.alert.notification.AlertNotificationManager;
import com.garvozo.ignition.gateway.alert.storage.AlertStorageManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.images.ImageManager;
import com.garvozo.ignition.gateway.launch.LaunchManager;
import com.garvozo.ignition.gateway.launch.NativeLaunchManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.opc.OPCManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.sqltags.SQLTagsManager;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.ConfigMenuModel;
import com.garvozo.ignition.gateway.web.models.SystemMap;
import com.garvozo.ignition.gateway.web.pages.BasePage;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.apache.wicket.request.resource.PackageResourceReference;

/**
 * Gateway-wide service access. It has one accessor per manager, plus directories, ports, servlet
 * registration, web page classes and shutdown hooks.
 */
public interface GatewayContext extends BaseContext, ExecutionManagerFactory {
    /**
     * Resolved relative to BasePage's package, so the script must sit at js/deployJava.js beside
     * that class.
     */
    JavaScriptResourceReference DEPLOYMENT_TK = new JavaScriptResourceReference(BasePage.class, "js/deployJava.js");
    String PLATFORM_LOGO = "platform_logo.png";
  /**
   * Key equal to this interface's fully qualified name,
   * "com.garvozo.ignition.gateway.model.GatewayContext".
   */
  String SERVLET_CONTEXT_KEY = GatewayContext.class.getName();

    DatasourceManager getDatasourceManager();
    UserSourceManager getUserSourceManager();
    ScheduleManager   getScheduleManager();
    AuditManager      getAuditManager();
    /**
     * AlarmManager is the replacement named by the two deprecated alert accessors below.
     */
    AlarmManager getAlarmManager();

    PackageResourceReference getJQueryUICSSReference();

    /**
     * @deprecated Use AlarmManager
     */
    @Deprecated
    AlertStorageManager getAlertStorageManager();

    /**
     * @deprecated Use AlarmManager
     */
    @Deprecated
    AlertNotificationManager getAlertNotificationManager();

    /**
     * No replacement is named. Elsewhere in this package, bundle strings are read through
     * BundleUtil.get() instead.
     */
    @Deprecated
    BundleUtil getBundle();
    UUID getInstanceToken();

    /**
     * Three database handles are exposed. BaseExtensionPointType looks up settings records through
     * getPersistenceInterface, not the local one.
     */
    DBInterface getLocalDBInterface();
    PersistenceInterface getPersistenceInterface();
    PersistenceInterface getLocalPersistenceInterface();

    /**
     * @return the name of the context
     */
    String getContextName();

    /**
     * Create a data source from the provided connection properties.
     *
     * @param props the connection properties. Won't work without a JDBC URL.
     * @return a data source
     * @throws Exception a useful explanation of the problem.
     */
    DataSource createDataSource(Properties props) throws Exception;

    /**
     * Returns the shared schema updater instance.
     * @return schema updater
     */
    SchemaUpdater getSchemaUpdater();

    /**
     * Grab the execution manager for use in scheduling tasks throughout the gateway.
     * Adds async and repeating tasks of any kind.
     * 
     * @return The execution manager.
     */
    ExecutionManager getExecutionManager();

    /**
     * Redundancy, session and module services managers, each a single shared instance reached
     * through the context.
     */
    RedundancyManager getRedundancyManager();
    GatewaySessionManager getGatewaySessionManager();
    ModuleServicesManager getModuleServicesManager();

    SystemPropertiesRecord getSystemProperties();

    SystemMap getSystemMap();

    OPCManager getOPCManager();

    SQLTagsManager getTagManager();

    HistoryManager getHistoryManager();

    ImageManager getImageManager();

    ContextState getState();

    /** Some kind of message about the current state */

    String getStateMessage();

    ConfigMenuModel getConfigMenuModel();

    ProjectManager getProjectManager();

    /**
     * Gateway directories returned as File objects: home, lib, user lib and logs.
     */
    File getHome();

    File getLibDir();

    File getUserlibDir();

    File getLogsDir();

    /**
     * The tempDir is a place to put temporary files.
     */
    File getTempDir();

    ModuleManager getModuleManager();

    LicenseManager getLicenseManager();

    /**
     * Gets the gateway's launch manager service.
     */
    LaunchManager getLaunchManager();

    /**
     * Gets the gateway's performance monitor utility.
     */
    PerformanceMonitor getPerformanceMonitor();

    /**
     * HTTP and HTTPS ports are separate values; read the one that matches the scheme a link uses.
     */
    int getHttpPort();

    int getHttpsPort();

    /**
     * Servlets are registered by name, and removeServlet must be given the same name.
     */
    void addServlet(String name, Class<? extends HttpServlet> servletClass);

    void removeServlet(String name);

    ServletContext getServletContext();

    int getFrameworkVersion();
    /**
     * Pages are returned as classes rather than instances, so callers can pass them wherever
     * Wicket accepts a page class.
     */
    Class<? extends WebPage> getHomePage();
    Class<? extends WebPage> getStatusPage();
    Class<? extends WebPage> getConfigurePage();
    Class<? extends WebPage> getAppletPage();

    void startActivation();

    void setResponseConfigPanel(ConfigPanel panel);

    GatewayProgressManager getProgressManager();

    /**
     * Returns the underlying WebApplication.
     */
    WebApplication getWebApplication();

    /**
     * Loads native libraries from streams; see NativeLibraryManager.
     */
    NativeLibraryManager getNativeLibraryManager();

    /**
     * Establish a hook that will be executed on gateway shutdown, for tasks such as releasing
     * native resources that must be performed at system shutdown.
     *
     * @param hook the thread to run at shutdown.
     */

    void addShutdownHook(Thread hook);

    NativeLaunchManager getNativeLaunchManager();
}
