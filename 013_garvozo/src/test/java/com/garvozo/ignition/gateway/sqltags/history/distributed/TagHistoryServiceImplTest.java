/*
 * Checks that browsing historical tags inside a history provider whose remote access is NoAccess
 * throws a SecurityException. The history manager proxy answers browseHistoricalTags with one tag
 * below that provider. The service subclass allows the edition and returns the test's security
 * config, which leaves the per-provider access level as the setting under test.
 */
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceAccessLevel;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import java.lang.reflect.Proxy;
import java.util.List;
import org.junit.jupiter.api.Test;

class TagHistoryServiceImplTest {

    @Test
    void browseInsideADeniedProviderIsRefused() {
        // A path with one histprov component named Secret, the same name that the security config
        // denies below.
        QualifiedPath root = new QualifiedPath().extend("histprov", "Secret");
        Results<Result> tags = new Results<>(List.<Result>of(new BasicResult(root.extend("tag", "Level"), false)));
        TagHistoryManager manager = (TagHistoryManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {TagHistoryManager.class},
            (p, m, a) -> m.getName().equals("browseHistoricalTags") ? tags : null);
        GatewayContext context = (GatewayContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {GatewayContext.class},
            (p, m, a) -> m.getName().equals("getTagHistoryManager") ? manager : null);
        RemoteServiceSecurityConfig config = new RemoteServiceSecurityConfig();
        config.setAccess("Secret", RemoteServiceAccessLevel.NoAccess);
        // The edition check is forced to pass, so it cannot be the source of the exception.
        TagHistoryServiceImpl service = new TagHistoryServiceImpl(context) {
            @Override
            protected boolean isEditionAllowed() {
                return true;
            }

            @Override
            public RemoteServiceSecurityConfig getClassSecurityConfig() {
                return config;
            }
        };

        // The browse filter is passed as null, and the call must end in a SecurityException rather
        // than return the tag below.
        assertThrows(SecurityException.class, () -> service.browseHistoricalTags(root, null));
    }
}
