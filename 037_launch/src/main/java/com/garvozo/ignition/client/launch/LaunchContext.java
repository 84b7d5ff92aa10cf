package com.garvozo.ignition.client.launch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * This interface describes the information and services required by the launch
 * process, including the launch manifest.
 */
public interface LaunchContext {

    /**
     * Attribute keys shared through getAttribute and setAttribute.
     */
    String FRAMEWORK_ATTRIBUTE = "frameworkVersion";
    String CONDENSED_FONT_ATTRIBUTE = "useCondensedFont";

    /**
     * Attribute keys for single-sign-on credentials passed through the attribute map.
     */
    String SSO_USERNAME = "sso-username";
    String SSO_PASSWORD = "sso-password";

    /**
     * Access information about the parent process that started the launch process.
     *
     * @return the parent.
     */
    LaunchParent getParent();

    /**
     * Return the scope code for this launch.
     *
     * @return the scope code.
     */
    String getScopeCode();

    /**
     * Return the cache directory used by the launcher.
     */
    File getCacheDir();

    /**
     * Return the resource directory used by the launcher.
     */
    File getResourceDir();

    /**
     * Write a formatted message to the log.
     */
    void log(String msg, Object... args);

    /**
     * Get the log abstraction for printing log messages.
     */
    PrintWriter getLog();

    /**
     * Access the launch manifest, which is parsed file describing the launch
     * settings obtained from the server.
     */
    LaunchManifest getLaunchManifest();

    /**
     * Get the gateway cache directory.
     */
    File getGwCacheDir();

    /**
     * Retrieve the main class to launch.
     */
    String getMainClass();

    /**
     * Every gateway address known for this launch; getGatewayAddress returns the one to connect
     * to.
     */
    List<GatewayAddress> getGatewayAddresses();

    /**
     * Retrieve the gateway address to connect to.
     */
    GatewayAddress getGatewayAddress();


    /**
     * Retrieve the name of the project that the client should open to on startup
     */
    String getProjectName();

    /**
     * Retrieve The Platform edition that the client should open in.
     */
    String getPlatformEdition();

    /**
     * Retrieve any edge flags required for this session
     */
    List<String> getEdgeFlags();

    /**
     * Retrieve the file that this session should use for the project cache.
     */
    File getProjectCacheFile();

    /**
     * A companion file to the project cache file, named as a check file.
     */
    File getProjectCacheChkFile();

    /**
     * Retrieve the translation DB location.
     */
    File getTranslationDBLocation();

    /**
     * Persist the project list cache.
     *
     * @param writable Writable instance with the project data to persist
     */
    void updateProjectCache(WritableProject writable) throws IOException;

    /**
     * Update the cached gateway address list.
     *
     * @param addresses the new gateway address list.
     */
    void updateGatewayAddressListCache(List<GatewayAddress> addresses);

    /**
     * The user object supplied with this launch.
     */
    byte[] getUserObject();

    /**
     * Interface for persisting project cache.
     */
    interface WritableProject {
        /**
         * Persist project list data to specified {@link OutputStream}
         *
         * @param outputStream Stream to persist data to
         */
        void write(OutputStream outputStream) throws IOException;
    }


    /**
     * An arbitrary attribute system shared between the launch context and the launched app.
     *
     * @param name the name of the attribute to retrieve
     * @param <T>  the type of the expected return
     * @return the value of the specified attribute.
     */
    <T> T getAttribute(String name);

    <T> T getAttribute(String name, T defaultValue);

    /**
     * Store an attribute on this context.
     */
    void setAttribute(String name, Object value);

    /**
     * The full attribute map behind getAttribute and setAttribute.
     */
    Map<String, Object> getAttributes();
}
