/*
 * Builds a mock Wicket application that is also an IgnitionWebApp carrying a proxied gateway
 * context, and binds it and a session to the current thread. It then checks that a new system
 * properties page's model holds the very record returned by the context's persistence interface.
 * Each proxy answers by method name from a map and returns null for any method not listed.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.apache.wicket.ThreadContext;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.mock.MockWebRequest;
import org.apache.wicket.protocol.http.WebSession;
import org.apache.wicket.protocol.http.mock.MockServletContext;
import org.apache.wicket.request.Url;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

class SystemPropertiesPageTest {

    @Test
    void thePageEditsTheRecordOfTheWebApplicationsGateway() {
        SystemPropertiesRecord record = new SystemPropertiesRecord();
        record.installDefaultValues();
        GatewayContext context = proxy(GatewayContext.class, Map.of(
            "getPersistenceInterface", proxy(PersistenceInterface.class, Map.of("find", record)),
            "getSchemaUpdater", proxy(SchemaUpdater.class, Map.of("findRecordMeta", SystemPropertiesRecord.META))));
        WebApp app = new WebApp(context);
        app.setName("config");
        app.setServletContext(new MockServletContext(app, null));
        // The application and session are bound to the thread so that the page constructor can
        // find them. The detach in finally clears them, so later tests on this thread do not see
        // them.
        ThreadContext.setApplication(app);
        try {
            app.initApplication();
            ThreadContext.setSession(new WebSession(new MockWebRequest(Url.parse("/"))));
            SystemPropertiesPage page = new SystemPropertiesPage(proxy(IConfigPage.class, Map.of()));
            // assertSame, not assertEquals, shows that the page uses the exact record obtained
            // through this context rather than an equal copy.
            assertSame(record, ((List<?>) page.getDefaultModelObject()).get(0));
        } finally {
            ThreadContext.detach();
        }
    }

    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(SystemPropertiesPageTest.class.getClassLoader(), new Class<?>[]{type},
            (p, method, args) -> answers.get(method.getName())));
    }

    /**
     * Lets the page reach the gateway context through the running application.
     */
    static class WebApp extends MockApplication implements IgnitionWebApp {
        private final GatewayContext context;

        WebApp(GatewayContext context) {
            this.context = context;
        }

        @Override
        public GatewayContext getContext() {
            return context;
        }
    }
}
