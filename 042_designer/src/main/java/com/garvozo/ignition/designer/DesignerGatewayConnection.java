/*
 * Supplies the designer's own endpoints to the inherited connection logic. Classic-challenge,
 * token and identity-provider-finish logins all go through loginDesigner, which posts to a
 * "data/designer/login/..." path with the project name as a parameter and then selects that
 * project over RPC. The open project is read through the attached IgnitionDesigner. setDesigner
 * swaps that reference under the inherited write lock, and it stays null until one is attached.
 * When the session cannot be recovered or the versions mismatch, the user is offered an export on
 * the event dispatch thread, and the application then exits or asks its launcher to restart.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.messages.LoginResult;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.messages.HandshakeExchange;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.designer.gui.import_export.ProjectExporter;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.EventQueue;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.jspecify.annotations.Nullable;

public class DesignerGatewayConnection extends AbstractGatewayConnection {

    /**
     * Null until setDesigner attaches one; getProject and the shutdown guards below treat null as
     * no open designer.
     */
    private IgnitionDesigner designer;

    public DesignerGatewayConnection(GatewayConnectionContext context) {
        super(context);
    }

    @Override
    protected int getScope() {
        return 2;
    }

    @Override
    protected Optional<String> getProjectNameInternal() {
        // Empty when no designer is attached or when it has no open project, because getProject
        // maps each missing step to empty.
        return getProject().map(ResourceCollection::getName);
    }

    /**
     * Shared login path. The project_name parameter comes from the projectName argument, falling
     * back to the currently open project (empty when none). That argument is also used afterwards,
     * to select the project over RPC, and only when the login call returned without throwing.
     */
    private LoginResult loginDesigner(
        GatewayInterface gatewayInterface,
        @Nullable String projectName,
        Request.Content body,
        String... pathComponents
    ) throws GatewayException {
        // The customizer runs against the login request that the gateway interface builds for the
        // path formed from pathComponents, adding the project parameter and the caller's body.
        LoginResult result = gatewayInterface.login(request -> {
            request.param("project_name", Objects.toString(projectName != null ? projectName : getProjectName(), ""));
            request.body(body);
        }, pathComponents);

        if (projectName != null) {
            PlatformRpcInstances.PROJECTS_RPC.setProject(projectName, true);
        }

        return result;
    }

    @Override
    protected LoginResult authChallengeLogin(GatewayInterface gatewayInterface, AuthChallenge challenge, @Nullable String projectName) throws GatewayException {
        // Classic login serializes the auth challenge with the shared GSON instance and sends it
        // as a UTF-8 JSON body.
        return loginDesigner(
            gatewayInterface,
            projectName,
            new StringRequestContent("application/json;charset=UTF-8", GSON.toJson(challenge), StandardCharsets.UTF_8),
            "data", "designer", "login", "classic"
        );
    }

    @Override
    protected LoginResult tokenLogin(GatewayInterface gatewayInterface, String encodedAuthToken, @Nullable String projectName) throws GatewayException {
        // Token login sends the already-encoded token verbatim as a UTF-8 string body.
        return loginDesigner(
            gatewayInterface,
            projectName,
            new StringRequestContent(encodedAuthToken, StandardCharsets.UTF_8),
            "data", "designer", "login", "token"
        );
    }

    @Override
    protected @Nullable URI idpLoginStart(GatewayInterface gatewayInterface, String projectName) throws GatewayException {
        // Only starts the identity-provider login and returns the URI the gateway reports, which
        // may be null; unlike idpLoginFinish, it does not go through loginDesigner, so it selects
        // no project over RPC.
        return gatewayInterface.idpStart(projectName, "data", "designer", "login", "idp", "start");
    }

    @Override
    protected void logout(GatewayInterface gatewayInterface) {
        gatewayInterface.logout("data", "designer", "logout");
    }

    @Override
    protected LoginResult idpLoginFinish(GatewayInterface gatewayInterface, @Nullable String projectName) throws GatewayException {
        // Sends an empty UTF-8 body; the project parameter and the RPC project selection still
        // come from loginDesigner.
        return loginDesigner(
            gatewayInterface,
            projectName,
            new StringRequestContent("", StandardCharsets.UTF_8),
            "data", "designer", "login", "idp", "finish"
        );
    }

    @Override
    protected HandshakeExchange handshake(GatewayInterface gatewayInterface) {
        return gatewayInterface.handshake("data", "designer", "handshake");
    }

    @Override
    public AuthenticationStrategy getAuthenticationStrategy() throws Exception {
        // Issues a blocking GET on data/designer/auth-strategy and hands the raw response text to
        // AuthenticationStrategy.parse.
        Request request = getGatewayInterface().newHttpRequest(HttpMethod.GET, "data", "designer", "auth-strategy");

        try {
            String rawResponse = request.send().getContentAsString();
            return AuthenticationStrategy.parse(rawResponse);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new Exception(e);
        }
    }

    private Optional<ResourceCollection> getProject() {
        // Optional.map turns a null at any step (designer, its context, or its project) into an
        // empty result, so callers never dereference a missing designer.
        return Optional.ofNullable(designer).map(IgnitionDesigner::getContext).map(DesignerContext::getProject);
    }

    @Override
    protected void onUnrecoverableIdpAuthSession() {
        Runnable closeAndExit = () -> {
            // Guard against a null designer
            boolean designerOpen = this.designer != null;
            if (designerOpen) {
                this.designer.closeFrames();
                this.designer.shutdown();
            }

            // Ends the JVM with status 0 whether or not a designer was open.
            System.exit(0);
        };

        // Prompt and export asynchronously on the EDT so the caller is not blocked;
        // the application exits once the exporter has been closed.
        Runnable maybeExport = () -> {
            // Export is offered only when a project is open; Boolean.TRUE.equals treats a null or
            // false answer from the confirm dialog like a refusal, and any of these cases falls
            // through to an immediate exit.
            if (this.getProject().isPresent() && Boolean.TRUE.equals(ErrorUtil.showConfirm(
                    "<html><p style=\"width:350pt;\">" +
                        BundleUtil.get().getStringLenient("Designer.StartupError.UnrecoverableIdpAuthSession.SavePrompt"),
                    BundleUtil.get().getStringLenient("Designer.StartupError.UnrecoverableIdpAuthSession.Title"))))
            {
                CompletableFuture<ProjectExporter> future = this.designer.export();
                future.thenAccept(exporter -> {
                    if (exporter != null) {
                        // The exit waits until the user closes the exporter, so the export can
                        // complete before shutdown.
                        exporter.addOnCloseCallback(closeAndExit);
                    }
                });
                return;
            }

            closeAndExit.run();
        };
        EventQueue.invokeLater(maybeExport);
    }

    @Override
    protected void onVersionMismatch() {
        Runnable closeAndRestart = () -> {
            // Guard against a null designer
            boolean designerOpen = this.designer != null;
            if (designerOpen) {
                this.designer.closeFrames();
                this.designer.shutdown();
            }

            // The restart decision runs on a separate thread. With no launch parent it only logs a
            // warning. If no designer was ever attached, it shows the message dialog. Otherwise
            // the parent restarts against every known gateway address.
            new Thread(() -> {
                if (context.launchContext().getParent() == null) {
                    LOG.warn("No launch parent. Unable to restart.");
                }
                else if (!designerOpen) {
                    JOptionPane.showMessageDialog(null, BundleUtil.i18n("Designer.StartupError.VersionMismatch"));
                }
                else {
                    context.launchContext().getParent()
                        .restart(GatewayConnectionManager.toGatewayAddressList(this.getAllAddresses()), null, "D", null);
                }
            }).start();
        };

        // Prompt and export asynchronously on the EDT, as in onUnrecoverableIdpAuthSession()
        Runnable maybeExport = () -> {
            if (this.getProject().isPresent() && Boolean.TRUE.equals(ErrorUtil.showConfirm(
                    "<html><p style=\"width:350pt;\">" +
                        BundleUtil.get().getStringLenient("Designer.StartupError.UpdatesRequired.SavePrompt"),
                    BundleUtil.get().getStringLenient("Designer.StartupError.UpdatesRequired.Title"))))
            {
                CompletableFuture<ProjectExporter> future = this.designer.export();
                future.thenAccept(exporter -> {
                    if (exporter != null) {
                        // As in the identity-provider case, the restart waits until the exporter
                        // has been closed.
                        exporter.addOnCloseCallback(closeAndRestart);
                    }
                });
                return;
            }

            closeAndRestart.run();
        };
        EventQueue.invokeLater(maybeExport);
    }

    public void setDesigner(IgnitionDesigner newDesigner) {
        // The reference is swapped while holding the inherited lock's write side, which excludes
        // any thread holding its read or write side.
        readWriteLock.writeLock().lock();
        try {
            IgnitionDesigner oldDesigner = this.designer;
            this.designer = newDesigner;
            LOG.debugf("IgnitionDesigner changed from %s -> %s", oldDesigner, newDesigner);
        }
        finally {
            readWriteLock.writeLock().unlock();
        }
    }

}
