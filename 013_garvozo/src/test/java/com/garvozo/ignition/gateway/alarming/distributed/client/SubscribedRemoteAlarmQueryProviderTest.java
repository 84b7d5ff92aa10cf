/*
 * Checks that a ProviderSubscription rejects an AlarmSubscriptionUpdate whose subscription id
 * differs from its current one. ExecutionManager and GatewayContext are dynamic proxies that
 * answer almost every call with null. That is enough to construct a RemoteAlarmQueryManager and
 * the provider.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmSubscriptionUpdate;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class SubscribedRemoteAlarmQueryProviderTest {

    @Test
    void updateForOldSubscriptionIdIsRejected() throws Exception {
        ExecutionManager exec = (ExecutionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ExecutionManager.class}, (p, m, a) -> null);
        // Returns the executor proxy for getExecutionManager and 0 for hashCode. A null from
        // hashCode would fail to unbox to int and throw, so that method needs a real value.
        GatewayContext context = (GatewayContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {GatewayContext.class},
            (p, m, a) -> m.getName().equals("getExecutionManager") ? exec : m.getName().equals("hashCode") ? 0 : null);
        LoggerEx logger = LoggerEx.newBuilder().build("test.RemoteAlarms");
        SubscribedRemoteAlarmQueryProvider provider = new SubscribedRemoteAlarmQueryProvider(
            new RemoteAlarmQueryManager(context, new ServerId("remote"), logger), logger);
        SubscribedRemoteAlarmQueryProvider.ProviderSubscription sub = provider.new ProviderSubscription("default");
        // Sets currentSubId by reflection to a random UUID, which will not match the separate
        // random UUID in the update below.
        Field current = sub.getClass().getDeclaredField("currentSubId");
        current.setAccessible(true);
        current.set(sub, UUID.randomUUID());

        assertFalse(sub.receive(new ServerId("remote"), new AlarmSubscriptionUpdate(UUID.randomUUID(), List.of())));
    }
}
