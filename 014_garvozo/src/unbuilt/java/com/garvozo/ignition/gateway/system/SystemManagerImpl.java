/*
 * Holds the gateway's directory locations as plain File fields and hands them back through
 * getters, with getDataDir returning the home directory. The fields are filled either all at once
 * by the six-argument constructor or one by one through setters. Only getTempDir acts on the file
 * system, creating the temp directory if it is missing, and the lifecycle methods do nothing.
 */
package com.garvozo.ignition.gateway.system;

import com.garvozo.ignition.gateway.IgnitionGateway;

import java.io.File;

public class SystemManagerImpl implements SystemManager {
    private File home;
    private File lib;
    private File userLib;
    private File logs;
    private File temp;
    private File etc;

    /**
     * Leaves every directory null until the setters are called; getTempDir throws
     * NullPointerException if temp is still null.
     */
    public SystemManagerImpl() {
    }

    public SystemManagerImpl(File homeDir, File libDir, File userLibDir, File logsDir, File tempDir, File etcDir) {
        home = homeDir;
        lib = libDir;
        userLib = userLibDir;
        logs = logsDir;
        temp = tempDir;
        etc = etcDir;
    }

    public void setHome(File home) {
        this.home = home;
    }

    public void setLib(File lib) {
        this.lib = lib;
    }

    public void setUserLib(File userLib) {
        this.userLib = userLib;
    }

    public void setLogs(File logs) {
        this.logs = logs;
    }

    public void setTemp(File temp) {
        this.temp = temp;
    }

    public void setEtcDir(File etcDir) {
        etc = etcDir;
    }

    public File getDataDir() {
        return home;
    }

    public File getLibDir() {
        return lib;
    }

    public File getUserLibDir() {
        return userLib;
    }

    public File getLogsDir() {
        return logs;
    }

    public File getTempDir() {
        if (!temp.exists()) {
            temp.mkdirs();
        }
        return temp;
    }

    public File getEtcDir() {
        return etc;
    }

    public void setup(IgnitionGateway context) {
    }

    public void startup() {
    }

    public void shutdown() {
    }
}
