/*
 * An entity that accepts children; the name-and-configurer overload builds the child with a new
 * EntityBuilder and then adds it.
 */
package com.garvozo.ignition.gateway.model.entity;

import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

public interface MutableEntity extends Entity {

    void addChild(Entity child);

    default void addChild(@NonNull String name, Consumer<EntityBuilder> builder) {
        var b = new EntityBuilder(name);
        builder.accept(b);
        addChild(b.build());
    }

}
