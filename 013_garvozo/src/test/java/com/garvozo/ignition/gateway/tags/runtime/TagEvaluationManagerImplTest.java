/*
 * Checks that moving a tag to a new name while also changing one of its properties fails when the
 * edit rights cover only the rename. It also checks that the tag is never reconfigured. The
 * provider context, the parent folder and the tag are proxies built by the stub helper, which
 * answers by method name. The tag records in a flag whether configureTag was called.
 */
package com.garvozo.ignition.gateway.tags.runtime;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.storage.NoOpStorageManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class TagEvaluationManagerImplTest {

    /** An interface stand-in that answers by method name; unanswered methods give null, false or 0. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            Object r = answer.apply(m.getName(), args);
            // A non-null answer, or any answer for a method with an object return type, is
            // returned unchanged; a dynamic proxy returning null for a primitive return type
            // throws a NullPointerException.
            if (r != null || !m.getReturnType().isPrimitive()) {
                return r;
            }
            // The replacement is false for a boolean return type and 0 for any other primitive
            // one.
            return m.getReturnType() == boolean.class ? false : 0;
        });
    }

    @Test
    void renameWithPropertyChangesNeedsModifyRights() {
        // The provider context answers only its name, its properties and a no-op storage manager;
        // every other call gets the stub defaults.
        GatewayProviderContext context = stub(GatewayProviderContext.class, (name, args) -> switch (name) {
            case "getName" -> "default";
            case "getProperties" -> TagProviderProps.newBuilder().name("default").build();
            case "getStorageManager" -> new NoOpStorageManager();
            default -> null;
        });
        TagEvaluationManagerImpl manager = new TagEvaluationManagerImpl(context, false);

        // The folder answers nothing itself and is both the tag's owner and the destination, so
        // the node stays in the same folder and only its name changes.
        StructureNode folder = stub(StructureNode.class, (name, args) -> null);
        AtomicBoolean configured = new AtomicBoolean();
        TagNode tag = stub(TagNode.class, (name, args) -> switch (name) {
            case "getOwner" -> folder;
            case "getName" -> "Motor";
            // getAndSet returns the previous value, false on the first call, and leaves the flag
            // true to show that configureTag ran.
            case "configureTag" -> configured.getAndSet(true);
            default -> null;
        });
        // One changed Documentation property turns the rename into a rename plus a property edit.
        BasicBoundPropertySet config = new BasicBoundPropertySet();
        config.set(WellKnownTagProps.Documentation, "changed");

        // rename rights only: the rename may pass, the property change may not
        var result = manager.moveOrEditNode(tag, "Motor2", folder, CollisionPolicy.Abort, config,
            EditRights.create(false, false, true, false), SecurityContext.emptyContext(), true);

        // The result must be bad, and the flag must show that configureTag was never reached.
        assertFalse(result.getResult().isGood());
        assertFalse(configured.get());
    }
}
