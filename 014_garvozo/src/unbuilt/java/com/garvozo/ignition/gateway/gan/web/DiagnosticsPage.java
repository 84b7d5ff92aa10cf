/*
 * Builds a gateway network diagnostics panel with two parts: a form that times one call to a
 * connected remote server, and labels describing the local certificate read from a keystore file.
 * The dropdown writes the chosen server into the remoteServer field through a property model.
 * Submitting swaps the hidden "results" placeholder for a lazy-load panel, which shows a waiting
 * fragment first and then makes the call and renders a results fragment with the elapsed
 * milliseconds and any error text. The certificate labels share one detachable model that calls
 * getLocalCert, which falls back to "Self" or "UNKNOWN" text when the keystore or its entry cannot
 * be read.
 */
package com.garvozo.ignition.gateway.gan.web;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayCertificate;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.impl.services.RedundancyService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.ajax.markup.html.AjaxLazyLoadPanel;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.resource.PackageResourceReference;

public class DiagnosticsPage extends ConfigPanel {
    private static final String FORMATTED_RESULT = "%d ms";
    private static final LoggerEx logger = new LoggerEx(LogManager.getLogger("GatewayAreaNetwork.DiagnosticsPage"));
    private IConfigPage configPage;
    private ConfigPanel parent;
    /**
     * The dropdown's PropertyModel binds to this field by the name "remoteServer", so renaming it
     * breaks the binding; the lazy-load call reads it after the form has been processed.
     */
    private ServerId remoteServer;

    public String[] getMenuPath() {
        return new String[0];
    }

    public DiagnosticsPage(IConfigPage configPage, ConfigPanel parent) {
        super(null);
        this.configPage = configPage;
        this.parent = parent;
        Form<?> form = new Form<>("form");
        // Ajax can only re-render a component that writes its markup id, and onSubmit re-renders
        // this whole form.
        form.setOutputMarkupId(true);
        this.add(form);
        // Wicket runs load() again in each request after the model detaches, so the list follows
        // connection changes. It keeps only servers in the Connected state and sorts them by
        // lower-cased name, so "beta" and "Alpha" list as Alpha, beta. It returns an empty list
        // when none are connected.
        LoadableDetachableModel<List<ServerId>> remoteServersModel = new LoadableDetachableModel<List<ServerId>>() {
            protected List<ServerId> load() {
                List<ServerStatus> allServers = IgnitionGateway.get().getGatewayAreaNetworkManager().getServerStatus();
                List<ServerId> runningServers = allServers.stream().filter((server) -> {
                    return ServerState.Connected.equals(server.getState());
                }).map((server) -> {
                    return server.getServerId();
                }).collect(Collectors.toList());
                Collections.sort(runningServers, (serverA, serverB) -> {
                    return serverA.getServerName().toLowerCase().compareTo(serverB.getServerName().toLowerCase());
                });
                return runningServers;
            }
        };
        // The descriptive string is both the label and the id, and Wicket maps the submitted value
        // back to a server by matching this id against the current choices.
        IChoiceRenderer<ServerId> renderer = new IChoiceRenderer<ServerId>() {
            public Object getDisplayValue(ServerId o) {
                return o.toDescriptiveString();
            }

            public String getIdValue(ServerId o, int i) {
                return o.toDescriptiveString();
            }
        };
        DropDownChoice<ServerId> dropdown = new DropDownChoice<>("remoteServers",
                new PropertyModel<>(this, "remoteServer"), remoteServersModel, renderer);
        // An empty selection fails validation and goes to onError, so the lazy panel never runs
        // with no server chosen.
        dropdown.setRequired(true);
        form.add(dropdown);
        AjaxSubmitLink submitBtn = new AjaxSubmitLink("submitBtn") {
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                target.add(DiagnosticsPage.this.feedback);
                // addOrReplace is used because the first submit replaces the invisible placeholder
                // and later submits replace the previous lazy panel, each under the id "results".
                form.addOrReplace(new Component[]{DiagnosticsPage.this.getLoadPanel(form)});
                target.add(form);
            }

            // On validation failure only the feedback is refreshed, and any earlier results stay
            // on screen.
            protected void onError(AjaxRequestTarget target, Form<?> form) {
                super.onError(target, form);
                target.add(DiagnosticsPage.this.feedback);
            }
        };
        form.add(submitBtn);
        // The placeholder keeps the "results" id present in the markup until the first submit.
        WebMarkupContainer placeholder = new WebMarkupContainer("results");
        placeholder.setVisible(false);
        form.add(placeholder);
        // Wicket's detachable model caches its value for one request, so the three labels below
        // share a single keystore read per render.
        LoadableDetachableModel<LocalCert> localCertModel = this.getLocalCertModel();
        Label localNameLbl = new Label("localCommonName", new PropertyModel<>(localCertModel, "commonName"));
        add(localNameLbl);
        Label localSerialLbl = new Label("localSerial", new PropertyModel<>(localCertModel, "serial"));
        add(localSerialLbl);
        Label localIssuerLbl = new Label("localIssuer", new PropertyModel<>(localCertModel, "issuer"));
        add(localIssuerLbl);
        // The port is read once, when the panel is built, and is passed as a fixed string.
        String metroSslPort = String.valueOf(IgnitionGateway.get().getWebResourceManager().getMetroSslPort());
        Label metroSslPortLabel = new Label("metroSSLPortLabel", metroSslPort);
        add(metroSslPortLabel);
    }

    private AjaxLazyLoadPanel getLoadPanel(Form<?> form) {
        AjaxLazyLoadPanel loadPanel = new AjaxLazyLoadPanel("results") {
            public Component getLoadingComponent(String markupId) {
                // The waiting fragment shows until the lazy panel's Ajax callback runs
                // getLazyLoadComponent.
                return DiagnosticsPage.this.new WaitingPanel(markupId, form);
            }

            public Component getLazyLoadComponent(String markupId) {
                ServiceManager sm = IgnitionGateway.get().getGatewayAreaNetworkManager().getServiceManager();
                // The timed interval covers both the service lookup and the call itself, so a slow
                // lookup counts toward the reported response time.
                Instant start = Instant.now();
                Instant end = null;
                String remoteError = null;
                ServerId.ActivityLevel level = null;

                try {
                    level = sm.getService(DiagnosticsPage.this.remoteServer, RedundancyService.class).get().getActivityLevel();
                    end = Instant.now();
                } catch (Exception e) {
                    // A dynamic proxy wraps checked exceptions in UndeclaredThrowableException, so
                    // the wrapped cause is shown instead. Otherwise a blank message falls back to
                    // toString: an exception with a null message shows just its class name.
                    if (e instanceof UndeclaredThrowableException) {
                        remoteError = ((UndeclaredThrowableException) e).getUndeclaredThrowable().toString();
                    } else if (StringUtils.isBlank(e.getMessage())) {
                        remoteError = e.toString();
                    } else {
                        remoteError = e.getMessage();
                    }

                    DiagnosticsPage.logger.error("Exception when calling remote service from diagnostics page.", e);
                    // end is set on both the success and the failure path, so the until call below
                    // never receives null.
                    end = Instant.now();
                }

                long millis = start.until(end, ChronoUnit.MILLIS);
                return DiagnosticsPage.this.new ResultsPanel(markupId, form, millis, remoteError);
            }
        };
        return loadPanel;
    }

    /**
     * The keystore path is built from the parent of the lib directory: a lib dir of /opt/gw/lib
     * gives /opt/gw/webserver/metro-keystore. The password and alias come from system properties,
     * with built-in defaults.
     */
    public static LocalCert getLocalCert() {
        X509Certificate theCert = null;
        String issuer = "Self";
        Path path = FileSystems.getDefault().getPath(IgnitionGateway.get().getSystemManager().getLibDir().getAbsolutePath());
        String parentPath = path.getParent().toFile().getAbsolutePath();
        File keystoreFile = new File(parentPath + File.separator + "webserver" + File.separator + "metro-keystore");
        KeyStore outStore;
        // If the file is missing, theCert stays null and LocalCert fills every field with
        // "UNKNOWN".
        if (keystoreFile.exists()) {
            String metroKeystorePW = System.getProperty("metro.keystore.password", "metro");
            String metroKeystoreAlias = System.getProperty("metro.keystore.alias", "metro-key");
            outStore = null;
            FileInputStream storeFis = null;

            try {
                storeFis = new FileInputStream(keystoreFile);
                outStore = KeyStore.getInstance(KeyStore.getDefaultType());
                outStore.load(storeFis, metroKeystorePW.toCharArray());
            } catch (Exception e) {
                logger.errorf("Could not load certificate chain store from %s: %s", new Object[]{keystoreFile.getAbsolutePath(), e.getMessage()});
            } finally {
                IOUtils.closeQuietly(storeFis);
            }

            // A failed load leaves outStore null, and that also leads to the all-"UNKNOWN" result.
            if (outStore != null) {
                try {
                    // getCertificate returns null for an unknown alias, which gives the same
                    // "UNKNOWN" result.
                    theCert = (X509Certificate) outStore.getCertificate(metroKeystoreAlias);
                    Certificate[] chain = outStore.getCertificateChain(metroKeystoreAlias);
                    StringBuffer buffer = new StringBuffer();
                    // The issuer text is built only for chains of more than one certificate, in
                    // chain order, using CN, else OU, else "UNKNOWN". For example, a chain with
                    // CN=gw then CN=Root gives "gw -> Root". A single self-signed certificate
                    // leaves issuer as "Self".
                    if (chain != null && chain.length > 1) {
                        for (Certificate aCert : chain) {
                            X509Certificate chainCert = (X509Certificate) aCert;
                            HashMap<String, String> map = GatewayCertificate.getSubjectMap(chainCert.getSubjectDN().getName());
                            String name = (String) map.getOrDefault("CN", "UNKNOWN");
                            String org = (String) map.getOrDefault("OU", "UNKNOWN");
                            if (buffer.length() > 0) {
                                buffer.append(" -> ");
                            }

                            if ("UNKNOWN".equals(name)) {
                                buffer.append(org);
                            } else {
                                buffer.append(name);
                            }
                        }
                    }

                    if (buffer.length() > 0) {
                        issuer = buffer.toString();
                    }
                } catch (Exception e) {
                    logger.error("Could not local local certificate from metro-keystore", e);
                }
            }
        }

        return new LocalCert(issuer, theCert);
    }

    private LoadableDetachableModel<LocalCert> getLocalCertModel() {
        return new LoadableDetachableModel<LocalCert>() {
            protected LocalCert load() {
                return DiagnosticsPage.getLocalCert();
            }
        };
    }

    /**
     * A blank error counts as success: the error column shows "None" and the result is a bold
     * green SUCCESS. Any other error text gives a bold red FAIL with that text.
     */
    private class ResultsPanel extends Fragment {
        public ResultsPanel(String markupId, Form<?> form, long totalMillis, String remoteError) {
            super(markupId, "finished", form);
            String result;
            String resultStyle;
            if (StringUtils.isBlank(remoteError)) {
                remoteError = "None";
                result = "SUCCESS";
                resultStyle = "color: green; font-weight: bold;";
            } else {
                result = "FAIL";
                resultStyle = "color: red; font-weight: bold;";
            }

            WebMarkupContainer resultTable = new WebMarkupContainer("resultTable");
            this.add(resultTable);
            Label theResult = new Label("theResult", result);
            theResult.add(new Behavior[]{new AttributeModifier("style", resultStyle)});
            resultTable.add(theResult);
            Label responseTime = new Label("responseTime", String.format("%d ms", totalMillis));
            resultTable.add(responseTime);
            Label error = new Label("error", remoteError);
            resultTable.add(error);
        }
    }

    private class WaitingPanel extends Fragment {
        public WaitingPanel(String markupId, Form<?> form) {
            super(markupId, "processing", form);
            // The image path resolves relative to this class's package, so moving the class breaks
            // the image reference.
            Image waitingImg = new Image("waitingIcon", new PackageResourceReference(this.getClass(), "../../web/pages/res/loading.gif"));
            add(waitingImg);
        }
    }

    /**
     * Labels read these public fields through PropertyModel by their names commonName, serial and
     * issuer.
     */
    public static class LocalCert {
        public final String commonName;
        public final String serial;
        public final String issuer;
        public final String thumbprint;

        public LocalCert(String issuer, @Nullable X509Certificate certificate) {
            String certThumbprint = null;
            // A null certificate sets issuer to "UNKNOWN" as well, discarding the passed issuer;
            // thumbprint stays null.
            if (certificate == null) {
                this.commonName = "UNKNOWN";
                this.issuer = "UNKNOWN";
                this.serial = "UNKNOWN";
            } else {
                this.issuer = issuer;
                this.serial = certificate.getSerialNumber().toString();

                // If computing the thumbprint throws, thumbprint is left null and the other fields
                // are still filled.
                try {
                    certThumbprint = SecurityUtils.getCertificateThumbprint(certificate);
                } catch (Exception e) {
                }

                Map<String, String> subjectMap = GatewayCertificate.getSubjectMap(certificate.getSubjectDN().getName());
                this.commonName = GatewayCertificate.extractField((String) subjectMap.get("CN"));
            }

            this.thumbprint = certThumbprint;
        }
    }
}
