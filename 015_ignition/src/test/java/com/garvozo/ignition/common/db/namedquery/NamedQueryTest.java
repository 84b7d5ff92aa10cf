/*
 * Checks that a named query's description is written into a resource and read back from it.
 */
package com.garvozo.ignition.common.db.namedquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import org.junit.jupiter.api.Test;

class NamedQueryTest {

    @Test
    void descriptionSurvivesSaveAndLoad() throws Exception {
        NamedQuery query = new NamedQuery();
        query.setType(NamedQuery.Type.Query);
        query.setQuery("SELECT 1");
        query.setDescription("Tank levels");
        ResourceBuilder builder = Resource.newBuilder().setResourcePath(NamedQuery.RESOURCE_TYPE.childPath("q"));
        // toResource returns a consumer that fills the builder, which already carries the path, so
        // build below yields the finished resource.
        NamedQuery.toResource(query).accept(builder);

        assertEquals("Tank levels", NamedQuery.fromResource(builder.build(), null).getDescription());
    }
}
