/*
 * Builds a QuickClientSubscriptionManager on a proxy GatewayContext whose OPC manager throws from
 * createSubscription. It then checks that addNode throws an exception whose cause is that same
 * failure object.
 */
package com.garvozo.ignition.gateway.web.components.quickclient;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class QuickClientSubscriptionManagerTest {

    @Test
    void failedSubscriptionCreationIsThrownWithItsCause() {
        Exception failure = new Exception("subscription already exists: sub");
        // Every OpcConnectionManager method other than createSubscription returns null.
        OpcConnectionManager opc = (OpcConnectionManager) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {OpcConnectionManager.class}, (proxy, method, args) -> {
                if (method.getName().equals("createSubscription")) {
                    // If createSubscription does not declare Exception, the proxy wraps failure in
                    // UndeclaredThrowableException, whose cause is still failure.
                    throw failure;
                }
                return null;
            });
        // Returns null from every method.
        ExecutionManager execution = (ExecutionManager) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {ExecutionManager.class}, (proxy, method, args) -> null);
        // Only getOpcManager and getExecutionManager return a stub, and every other method returns
        // null.
        GatewayContext context = (GatewayContext) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {GatewayContext.class}, (proxy, method, args) -> switch (method.getName()) {
                case "getOpcManager" -> opc;
                case "getExecutionManager" -> execution;
                default -> null;
            });
        QuickClientSubscriptionManager manager = new QuickClientSubscriptionManager(context);

        // Any Exception subtype satisfies assertThrows, so the cause check below does the real
        // work.
        Exception thrown = assertThrows(Exception.class,
            () -> manager.addNode("srv", "sub", 1000, new ServerNodeId("srv", "ns=1;s=Tag")));

        // assertSame compares identity, so a new exception carrying the same message would fail.
        assertSame(failure, thrown.getCause());
    }
}
