/*
 * Wicket application for the gateway's web UI. init marks the session cookie HttpOnly, hands the
 * application to the gateway's web resource manager, and wraps the class resolver so module
 * classes and resources can be found. It also registers two per-request listeners and turns off
 * ajax debug mode and resource polling. newSession gives each session a user context derived from
 * the system identity provider and the request's security zones, but only while the gateway is
 * RUNNING. The converter locator supplies custom converters for dates, CD keys, profile status and
 * Localized types, and onDestroy shuts the gateway down.
 */
package com.garvozo.ignition.gateway.web;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.pages.BasePage;
import com.garvozo.ignition.gateway.web.pages.FlowstyleMain;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.ConverterLocator;
import org.apache.wicket.IConverterLocator;
import org.apache.wicket.Session;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.application.IClassResolver;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.cycle.AbstractRequestCycleListener;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.convert.IConverter;
import org.apache.wicket.util.convert.converter.AbstractConverter;
import org.apache.wicket.util.convert.converter.DateConverter;

/**
 * The gateway's Wicket web application.
 *
 */
public class IgnitionWebAppImpl extends WebApplication implements IgnitionWebApp {
    /**
     * Set once at construction by calling getLogger, which subclasses may override to supply a
     * different logger.
     */
    private final LoggerEx log = getLogger();

    @Override
    protected void init() {
        // Prevent web session cookie from accessible to client scripts.
        getServletContext().getSessionCookieConfig().setHttpOnly(true);

        super.init();

        IgnitionGateway.get().getWebResourceManager().initWebApplication(this);

        // The current resolver is wrapped rather than replaced, so Wicket's own lookup still runs
        // first and module lookup is only a fallback.
        IClassResolver originalResolver = getApplicationSettings().getClassResolver();
        getApplicationSettings().setClassResolver(new GatewayClassResolver(originalResolver));

        // Both listeners act at the beginning of every request cycle, one marking the thread and
        // one touching the session.
        getRequestCycleListeners().add(new TpcRequestCycleListener());
        getRequestCycleListeners().add(new UserActivityRequestCycleListener());

        getDebugSettings().setAjaxDebugModeEnabled(false);

        /*
         * Don't let the resources poll for changes over the lifetime of the
         * application.
         */
        getResourceSettings().setResourcePollFrequency(null);
    }

    @Override
    public Class<? extends WebPage> getHomePage() {
        // The double cast through the raw Class satisfies the generic return type.
        return (Class<? extends WebPage>) (Class) FlowstyleMain.class;
    }

    protected LoggerEx getLogger() {
        // Named by this class's simple name, with events routed to the
        // "GatewayContextImpl.systemEvent" system.
        return LoggerEx.newBuilder().eventSystem("GatewayContextImpl.systemEvent").build(IgnitionWebAppImpl.class.getSimpleName());
    }

    @Override
    public IgnitionSession newSession(Request request, Response response) {
        IgnitionGateway gateway = IgnitionGateway.get();

        // Outside the RUNNING state no identity provider is consulted, and the session gets a user
        // built with no idp, zones or security levels.
        if (!ContextState.RUNNING.equals(gateway.getState())) {
            WebAuthUserContext user = WebAuthUserContext.builder().build();
            return new IgnitionSession(request, gateway, user);
        }

        SystemPropertiesRecord systemPropertiesRecord = gateway.getSystemProperties();
        String systemIdentityProvider = systemPropertiesRecord.getString(SystemPropertiesRecord.SystemIdentityProvider);
        IdpAdapterManager idpAdapterManager = gateway.getIdpAdapterManager();

        // Zones are read from the servlet request, so the container request must be an
        // HttpServletRequest or this cast throws ClassCastException.
        HttpServletRequest httpServletRequest = (HttpServletRequest) request.getContainerRequest();
        ImmutableCollection<String> securityZones = BasePage.getSecurityZones(gateway, httpServletRequest);

        // A short-lived auth session is started only to read its context and is then shut down. Of
        // that context, only the security level grants are kept for the user.
        WebAuthSession webAuthSession = idpAdapterManager.createSession(systemIdentityProvider, securityZones);
        webAuthSession.startup();
        WebAuthSessionContext webAuthSessionContext = webAuthSession.getContext();
        webAuthSession.shutdown();

        ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthSessionContext.getSecurityLevelGrants();
        WebAuthUserContext user = WebAuthUserContext.builder()
                .setIdp(systemIdentityProvider)
                .setSecurityZones(securityZones)
                .setSecurityLevels(securityLevels)
                .build();
        return new IgnitionSession(request, gateway, user);
    }

    /**
     * Wicket calls this factory for the application-wide converter locator, so the custom
     * converters below apply to every component.
     */
    protected IConverterLocator newConverterLocator() {
        return new SmartConverterLocator();
    }

    @Override
    protected void onDestroy() {
        // Destroying the web app from the container shuts down the whole gateway, after Wicket's
        // own teardown.
        super.onDestroy();
        log.debug(this + " onDestroy()");
        IgnitionGateway.get().shutdown("Stopped by container.", false);
    }

    /**
     * Return the gateway context
     *
     * @return gateway context
     */
    @Override
    public GatewayContext getContext() {
        // The gateway singleton itself serves as the GatewayContext.
        return IgnitionGateway.get();
    }

    /**
     * Marks TPCs on the request thread as issued by the system for the duration of each request.
     *
     */
    private static class TpcRequestCycleListener extends AbstractRequestCycleListener {
        /**
         * A ThreadLocal is needed because one listener instance serves every request thread, and
         * each thread must keep its own undo handle.
         */
        ThreadLocal<TPC.TPCUnset> unset = new ThreadLocal<TPC.TPCUnset>();

        public void onBeginRequest(RequestCycle cycle) {
            // TPC.setSystem returns the handle that reverses the marking, and it is stored here
            // for onDetach.
            unset.set(TPC.setSystem("Web UI"));
        }

        /**
         * Unsetting and removing the handle at the end of the cycle stops a pooled thread from
         * carrying the marking into a later, unrelated request. The null check covers a detach
         * with no matching begin on this thread.
         */
        public void onDetach(RequestCycle cycle) {
            TPC.TPCUnset tpc = unset.get();
            if (tpc != null) {
                tpc.unset();
                unset.remove();
            }
        }
    }

    /**
     * Touches the session at the start of every request to record user activity.
     *
     */
    private static class UserActivityRequestCycleListener extends AbstractRequestCycleListener {
        public void onBeginRequest(RequestCycle cycle) {
            // lookup only finds an existing session and does not create one. Requests with no
            // session, or with a session of another type, are left untouched.
            Session session = IgnitionWebAppImpl.get().getSessionStore().lookup(cycle.getRequest());
            if (session instanceof IgnitionSession) {
                ((IgnitionSession) session).touch();
            }
        }
    }

    /**
     * Enables us to resolve module classes with wicket.
     *
     */
    private static class GatewayClassResolver implements IClassResolver {
        IClassResolver originalResolver;

        GatewayClassResolver(IClassResolver originalResolver) {
            this.originalResolver = originalResolver;
        }

        /**
         * If the default resolver throws ClassNotFoundException, the module manager is asked. When
         * that returns null, the original exception is rethrown.
         */
        public Class<?> resolveClass(String className) throws ClassNotFoundException {
            Class<?> clazz;
            try {
                clazz = originalResolver.resolveClass(className);
            } catch (ClassNotFoundException e) {
                clazz = IgnitionGateway.get().getModuleManager().resolveClass(className);
                if (clazz == null) {
                    throw e;
                }
            }
            return clazz;
        }

        @Override
        public Iterator<URL> getResources(String name) {
            // Module resources are consulted only when the default resolver found none, and the
            // two results are never merged. A name present in both yields only the default
            // resolver's URLs.
            Iterator<URL> iter = originalResolver.getResources(name);
            if (iter.hasNext()) {
                return iter;
            }

            // The HashSet drops duplicate URLs, and its iteration order is unspecified. The
            // IOException is wrapped because getResources cannot throw checked exceptions.
            Set<URL> collection = new HashSet<URL>();
            try {
                IgnitionGateway.get().getModuleManager().findResources(name, collection);
                return collection.iterator();
            } catch (IOException ex) {
                throw new WicketRuntimeException(ex);
            }
        }

        /**
         * Prefers the current thread's context loader and falls back to the gateway class's loader
         * when the thread has none.
         */
        public ClassLoader getClassLoader() {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = IgnitionGateway.class.getClassLoader();
            return loader;
        }
    }

    /**
     * <p>
     * Smart converter that knows what to return for {@link Date}, {@link CDKey}, {@link ProfileStatus}
     * and {@link Localized} types.
     * </p>
     *
     */
    protected static class SmartConverterLocator implements IConverterLocator {
        private final ConverterLocator converterLocator;

        public SmartConverterLocator() {
            converterLocator = new ConverterLocator();
            // Dates render with a short date and a medium time in the requested locale, or in the
            // JVM default locale when none is given.
            converterLocator.set(Date.class, new DateConverter() {

                public DateFormat getDateFormat(Locale locale) {
                    if (locale == null) locale = Locale.getDefault();
                    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale);
                }
            });

            converterLocator.set(CDKey.class, new AbstractConverter<CDKey>() {
                @Override
                protected Class<CDKey> getTargetType() {
                    return CDKey.class;
                }

                // The CDKey constructor rejects bad text with IllegalArgumentException. That
                // becomes a Wicket ConversionException carrying the same message, so form
                // validation can report it.
                @Override
                public CDKey convertToObject(String value, Locale locale) {
                    try {
                        return new CDKey(value);
                    } catch (IllegalArgumentException ex) {
                        throw newConversionException(ex.getMessage(), value, locale);
                    }
                }
            });

            converterLocator.set(ProfileStatus.class, new AbstractConverter<ProfileStatus>() {

                // The output is HTML: Errored is red, Good is green and every other state is gray.
                // For example, Good with the message "OK" gives <strong style="color:
                // green;">OK</strong>.
                @Override
                public String convertToString(ProfileStatus value, Locale locale) {
                    String color;
                    switch (value.getState()) {
                        case Errored:
                            color = "red";
                            break;
                        case Good:
                            color = "green";
                            break;
                        default:
                            color = "gray";
                            break;
                    }

                    return String.format("<strong style=\"color: %s;\">%s</strong>",
                            color, value.getMessage().toString(locale));
                }

                // Only display is supported, so parsing text back yields null.
                @Override
                public ProfileStatus convertToObject(String value, Locale locale) {
                    return null;
                }

                @Override
                protected Class<ProfileStatus> getTargetType() {
                    return ProfileStatus.class;
                }
            });
        }

        /**
         * The Localized check runs before delegation, so any Localized subtype gets a new
         * LocalizedObjectConverter on each call. Other types fall through to the wrapped locator,
         * with its defaults plus the three converters registered above.
         */
        @SuppressWarnings("unchecked")
        public <C> IConverter<C> getConverter(Class<C> type) {
            if (Localized.class.isAssignableFrom(type)) {
            	return new LocalizedObjectConverter(type);
            }

            return (IConverter<C>) converterLocator.getConverter(type);
        }
    }

    /**
     * Formats values through Localized.toString(locale) and parses text with
     * TypeUtilities.fromString for the remembered target class.
     */
    protected static class LocalizedObjectConverter implements IConverter {
        /**
         * Held weakly so a cached converter does not keep the target class, and the loader that
         * defined it, from being unloaded.
         */
        private final WeakReference<Class<?>> clazz;

        @SuppressWarnings({"unchecked", "rawtypes"})
        public LocalizedObjectConverter(Class<?> c) {
            this.clazz = new WeakReference(c);
        }

        @Override
        @SuppressWarnings({"unchecked"})
        public Object convertToObject(String value, Locale locale) {
        	// Once the class has been collected, the reference is empty and parsing fails with a
        	// RuntimeException.
        	Class<?> targetClass = clazz.get();
			if (targetClass != null) {
				return TypeUtilities.fromString(value, targetClass, locale);
			} else {
				throw new RuntimeException("The target class type has been unloaded and no longer exists in memory.");
			}
		}

        public String convertToString(Object value, Locale locale) {
            // A null value gives null. Any other value must implement Localized, or the cast
            // throws ClassCastException.
            return value == null ? null : ((Localized) value).toString(locale);
        }
    }

}
