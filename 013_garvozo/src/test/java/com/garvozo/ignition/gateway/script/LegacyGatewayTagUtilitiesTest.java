/*
 * Checks that editing a tag through the legacy gateway tag utilities with an empty argument map
 * keeps its Read_Only access rights. The tag provider is a dynamic proxy that answers only
 * getTagConfigsAsync, returning the prepared configuration model. The utilities subclass returns
 * that provider for any name. So the edit works on the same model object that the assertion reads
 * afterwards.
 */
package com.garvozo.ignition.gateway.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class LegacyGatewayTagUtilitiesTest {

    @Test
    void editTagWithoutAccessRightsKeepsAReadOnlyTagReadOnly() throws Exception {
        TagPath path = TagPathParser.parse("[default]Tank/Level");
        BasicTagConfigurationModel model = BasicTagConfigurationModel.newTag(path);
        // Marked as not new, so the model stands for an existing atomic tag with local access
        // rights set.
        model.setNew(false);
        model.setType(TagObjectType.AtomicTag);
        model.set(WellKnownTagProps.AccessRights, AccessRightsType.Read_Only);
        TagProvider provider = (TagProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {TagProvider.class},
            (p, m, a) -> m.getName().equals("getTagConfigsAsync")
                ? CompletableFuture.completedFuture(List.<TagConfigurationModel>of(model)) : null);
        // Every context method returns null here, so the provider can only come from the
        // overridden lookup below.
        GatewayContext context = (GatewayContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {GatewayContext.class}, (p, m, a) -> null);
        LegacyGatewayTagUtilities utilities = new LegacyGatewayTagUtilities(context) {
            @Override
            protected TagProvider getTagProvider(String name, boolean throwError) {
                return provider;
            }
        };

        // No arguments are passed, so access rights are not among the values the edit supplies.
        utilities.getTagEdit(path, PyArgumentMap.empty());

        assertEquals(AccessRightsType.Read_Only, model.getLocalConfiguration().get(WellKnownTagProps.AccessRights));
    }
}
