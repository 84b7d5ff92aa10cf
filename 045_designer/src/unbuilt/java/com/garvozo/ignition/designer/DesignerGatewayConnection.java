/*
 * Connects the Designer to the gateway. Both login calls send the platform build number and the
 * local time zone, plus the challenge for a password login. Once a user comes back, any open
 * project is announced in a connection event and selected again on the gateway. The designer
 * arrives through setDesigner and is read through getProject, which stays null until the designer
 * and its context both exist. A version mismatch and an unrenewable identity-provider session
 * share one flag, so only the first of them runs: it queues a prompt offering to export the
 * project, then closes the Designer and either restarts or exits.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.import_export.ProjectExporter;

import java.awt.EventQueue;
import java.io.Serializable;
import java.net.URI;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.swing.JOptionPane;

/**
 * Gateway connection used by the Designer: logs in with designer credentials and, when the
 * session can't continue, offers to export the open project before closing.
 */
public class DesignerGatewayConnection extends AbstractGatewayConnection {
    /**
     * Null until setDesigner is called. Every reader checks it, either directly or through
     * getProject.
     */
    IgnitionDesigner designer;

    public DesignerGatewayConnection(LaunchContext launchContext) {
        super(launchContext);
    }

    @Override
    protected int getScope() {
        // designer scope
        return 2;
    }

    @Override
    protected AuthenticatedUser doLogin(GatewayInterface gatewayInterface, String projectName, AuthChallenge challenge)
            throws GatewayException {
        // projectName is not sent. After the login, the project is selected again from the open
        // designer instead.
        return loginDesigner(gatewayInterface, challenge);
    }

    @Nullable
    @Override
    public URI idpLoginStart(String projectName) throws GatewayException {
        GatewayInterface gatewayInterface = getGatewayInterface();
        // Only the build number goes to the start call, and the returned URI may be null, as the
        // annotation allows.
        int buildNumber = BundleUtil.get().getPlatformVersion().getBuildNumber();
        return (URI) gatewayInterface.invoke(
            "Login.designerIdpStart",
            new Serializable[]{buildNumber}
        );
    }

    @Override
    public AuthenticatedUser doIdpLoginFinish(String projectName) throws GatewayException {
        GatewayInterface gatewayInterface = getGatewayInterface();
        int buildNumber = BundleUtil.get().getPlatformVersion().getBuildNumber();
        // The JVM's default zone id, for example "UTC", is sent together with the build number.
        String timezone = TimeZone.getDefault().getID();

        AuthenticatedUser user =
            (AuthenticatedUser) gatewayInterface.invoke(
                "Login.designerIdpFinish",
                new Serializable[]{buildNumber, timezone}
            );
        // This repeats the project reselection done after a password login: with a project open,
        // listeners get a re-login event naming it, and the gateway is told to set that project
        // again.
        Project project = getProject();
        if (project != null) {
            fireConnectionEvent(BundleUtil.get().getString("DesignerGatewayConnection.ReLogin", new Object[]{project.getName()}));
            gatewayInterface.invoke("Projects.setProject", new Serializable[]{project.getName(), true});
        }
        return user;
    }

    /**
     * Set by whichever handler runs first and never cleared here, so any later version-mismatch or
     * unrecoverable-session call does nothing. Both handlers are synchronized, which makes the
     * check and the set atomic.
     */
    private boolean restartRequiredHit = false;


    @Override
    protected synchronized void onVersionMismatch() {
        if (!restartRequiredHit) {
            restartRequiredHit = true;
            // Runs either directly from maybeExport or later as the exporter's close callback. It
            // shuts the designer down first, then hands the restart decision to a new thread.
            Runnable closeAndRestart = () -> {
                boolean designerOpen = designer != null;
                if (designerOpen) {
                    designer.closeFrames();
                    designer.shutdown();
                }
                new Thread(() -> {
                    // There are three outcomes. Without a launch parent, a warning is logged and
                    // nothing restarts. If no designer was set, a version-mismatch message is
                    // shown. Otherwise the parent restarts with all known gateway addresses.
                    if (launchContext.getParent() == null) {
                            log.warn("No launch parent. Unable to restart.");
                    } else if (!designerOpen) {
                        JOptionPane.showMessageDialog(null, BundleUtil.i18n("Designer.StartupError.VersionMismatch", new Object[0]));
                    } else {
                        launchContext.getParent().restart(
                          GatewayConnectionManager.toGatewayAddressList(getAllAddresses()), null, "D", null
                        );
                    }
                }).start();
            };

            Runnable maybeExport = () -> {
                // Closing happens at once when no project is open or when the confirm dialog
                // returns anything but TRUE, including null. Only an explicit yes leads to the
                // export.
                if (getProject() == null || !Boolean.TRUE.equals(ErrorUtil.showConfirm("<html><p style=\"width:350pt;\">" +
                                BundleUtil.get().getStringLenient("Designer.StartupError.UpdatesRequired.SavePrompt"),
                        BundleUtil.get().getStringLenient("Designer.StartupError.UpdatesRequired.Title")))) {
                    closeAndRestart.run();
                } else {
                    // A non-null project guarantees the designer is set here. Closing is deferred
                    // until the exporter closes and runs its callback.
                    ProjectExporter exporter = designer.export();
                    if (exporter != null) {
                        exporter.addOnCloseCallback(closeAndRestart);
                    }
                }
            };
            // The prompt is queued on the Swing event thread, where dialogs and frame work belong,
            // and this synchronized method returns without waiting for it.
            EventQueue.invokeLater(maybeExport);
        }
    }

    @Override
    protected synchronized void onUnrecoverableIdpAuthSession() {
        if (!restartRequiredHit) {
            restartRequiredHit = true;
            Runnable closeAndExit = () -> {
                boolean designerOpen = designer != null;
                if (designerOpen) {
                    designer.closeFrames();
                    designer.shutdown();
                }
                // Unlike the version-mismatch path, there is no restart: the JVM exits with status
                // 0 once the designer is shut down.
                System.exit(0);
            };

            Runnable maybeExport = () -> {
                if (getProject() == null || !Boolean.TRUE.equals(ErrorUtil.showConfirm("<html><p style=\"width:350pt;\">" +
                                BundleUtil.get().getStringLenient("Designer.StartupError.UnrecoverableIdpAuthSession.SavePrompt"),
                        BundleUtil.get().getStringLenient("Designer.StartupError.UnrecoverableIdpAuthSession.Title")))) {
                    closeAndExit.run();
                } else {
                    ProjectExporter exporter = designer.export();
                    if (exporter != null) {
                        exporter.addOnCloseCallback(closeAndExit);
                    }
                }
            };
            EventQueue.invokeLater(maybeExport);
        }
    }

    @Nullable
    private Project getProject() {
        // Null when the designer hasn't been set or its context is not yet available.
        if (designer != null && designer.getContext() != null) {
            return designer.getContext().getProject();
        }
        else {
            return null;
        }
    }

    private AuthenticatedUser loginDesigner(GatewayInterface gatewayInterface, AuthChallenge challenge)
            throws GatewayException {
        int buildNumber = BundleUtil.get().getPlatformVersion().getBuildNumber();
        String timezone = TimeZone.getDefault().getID();

        // The challenge travels as JSON, alongside the build number and the time zone.
        AuthenticatedUser user = (AuthenticatedUser) gatewayInterface.invoke(
                "Login.designer",
                new Serializable[]{challenge.toJSON(), buildNumber, timezone}
        );
        Project project = getProject();
        if (project != null) {
            fireConnectionEvent(BundleUtil.get().getString("DesignerGatewayConnection.ReLogin", new Object[]{project.getName()}));
            gatewayInterface.invoke("Projects.setProject", new Serializable[]{project.getName(), true});
        }
        return user;
    }

    public void setDesigner(IgnitionDesigner designer) {
        this.designer = designer;
    }

    @Override
    protected boolean tryToLogin() throws UnrecoverableIdpAuthSessionException {
        AuthenticationStrategy authenticationStrategy;
        try {
            authenticationStrategy =
                 DTGatewayInterface
                     .getInstance()
                     .getAuthenticationStrategy();
        } catch (GatewayException e) {
            log.error("Unable to get designer auth strategy", e);
            // If the strategy can't be fetched, the error is logged and the base class's login
            // attempt is used, as if no identity provider applied.
            return super.tryToLogin();
        }

        if (AuthenticationStrategy.IDENTITY_PROVIDER.equals(authenticationStrategy)) {
            // User is unable to re-login at the moment, so throw exception so designer can show prompt to save work and close
            throw new UnrecoverableIdpAuthSessionException();
        }
        else {
            return super.tryToLogin();
        }
    }
}
