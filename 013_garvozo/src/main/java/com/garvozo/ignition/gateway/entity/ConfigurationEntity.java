/*
 * Top-level entity named configuration whose children combine any explicitly added children with
 * one entity from each registered resource type that supplies one. Resource-type entities are not
 * cached: every count or listing asks each type's entity delegate again, so the result follows the
 * registry as it is at that moment.
 */
package com.garvozo.ignition.gateway.entity;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.ChildrenComponent;
import com.garvozo.ignition.gateway.model.entity.Entity;

import java.util.Optional;
import java.util.stream.Stream;

class ConfigurationEntity extends DefaultMutableEntity {
    private final GatewayContext context;

    private final ChildrenComponent configChildren = new ChildrenComponent() {
        @Override
        public int getTotal() {
            // The total is computed apart from getChildren by calling every delegate again. It
            // matches the listing only if the delegates answer the same way both times, and types
            // whose delegate returns empty are not counted.
            return children.size() + (int) context.getConfigurationManager()
                    .getResourceTypeMetaRegistry()
                    .getAllTypes()
                    .stream()
                    .filter(meta -> meta.getEntityDelegate()
                            .getEntity(context, meta)
                            .isPresent())
                    .count();
        }

        @Override
        public Stream<Entity> getChildren() {
            // Explicitly added children come first, followed by resource-type entities in the
            // order getAllTypes returns them.
            return Stream.concat(children.stream(), getResourceMetaEntities());
        }

        private Stream<Entity> getResourceMetaEntities() {
            return context.getConfigurationManager()
                    .getResourceTypeMetaRegistry()
                    .getAllTypes()
                    .stream()
                    .map(meta -> meta.getEntityDelegate().getEntity(context, meta))
                    .flatMap(Optional::stream);
        }
    };

    ConfigurationEntity(GatewayContext context) {
        super("configuration");
        this.context = context;
    }

    @Override
    public Optional<ChildrenComponent> getChildren() {
        return Optional.of(configChildren);
    }
}
