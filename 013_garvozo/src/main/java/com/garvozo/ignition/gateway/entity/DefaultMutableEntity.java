/*
 * Basic named entity that owns a list of child entities and exposes them through a single children
 * component. Children may be added from one thread while other threads read, because the
 * copy-on-write list lets readers stream a snapshot without locking.
 */
package com.garvozo.ignition.gateway.entity;

import com.garvozo.ignition.gateway.model.entity.ChildrenComponent;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.MutableEntity;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;

/**
 * A mutable entity whose children are held in a thread-safe list.
 */
public class DefaultMutableEntity implements MutableEntity {
    protected final String name;
    /**
     * Subclasses read this list directly, as ConfigurationEntity does, so changing its type also
     * changes their thread-safety.
     */
    protected final List<Entity> children = new CopyOnWriteArrayList<>();

    private final ChildrenComponent childrenComponent = new ChildrenComponent() {
        @Override
        public int getTotal() {
            return children.size();
        }

        @Override
        public Stream<Entity> getChildren() {
            return children.stream();
        }
    };

    protected DefaultMutableEntity(String name) {
        // Null names are rejected up front because EntityManagerImpl lowercases every registered
        // name to index it.
        Objects.requireNonNull(name, "Name must not be null");
        this.name = name;
    }

    public void addChild(Entity e) {
        children.add(e);
    }

    @Override
    public @NonNull String getName() {
        return name;
    }

    @Override
    public Optional<ChildrenComponent> getChildren() {
        return Optional.of(childrenComponent);
    }
}
