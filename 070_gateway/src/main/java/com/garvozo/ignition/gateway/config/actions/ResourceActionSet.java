/*
 * Holds up to eight resource action handlers (read, list, create, modify, delete, move, copy and
 * rename), and any slot may be null, meaning that action is not offered. Instances are immutable
 * and come from the nested Builder: newBuilder starts with all slots empty, toBuilder starts from
 * an existing set's handlers, setters overwrite one slot at a time, and build copies the current
 * slots into a new set. The withValidating methods fill a slot with a DefaultResourceActions
 * validating wrapper around a caller's validator. Callers reach each slot through an accessor
 * returning an Optional that is empty when the slot is null.
 */
package com.garvozo.ignition.gateway.config.actions;

import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class ResourceActionSet {
    /**
     * Every slot is null, so every accessor on EMPTY returns Optional.empty().
     */
    public static final ResourceActionSet EMPTY = newBuilder().build();

    /**
     * @implNote When adding a new method to {@link ResourceAction}, make sure to update this instance.
     */
    public static final ResourceActionSet DEFAULT = newBuilder()
        .read(new DefaultResourceActions.Read())
        .listResources(new DefaultResourceActions.ListResources())
        .create(new DefaultResourceActions.Create())
        .modify(new DefaultResourceActions.Modify())
        .delete(new DefaultResourceActions.Delete())
        .move(new DefaultResourceActions.Move())
        .copy(new DefaultResourceActions.Copy())
        .rename(new DefaultResourceActions.Rename())
        .build();

    /**
     * These may hold null even though the fields carry no annotation: the constructor accepts null
     * for each, and the accessors turn null into an empty Optional.
     */
    private final ResourceAction.Read read;
    private final ResourceAction.ListResources listResources;
    private final ResourceAction.Create create;
    private final ResourceAction.Modify modify;
    private final ResourceAction.Delete delete;
    private final ResourceAction.Move move;
    private final ResourceAction.Copy copy;
    private final ResourceAction.Rename rename;

    /**
     * Private so instances come only from Builder.build; the references are stored as given, and
     * because the fields are final a built set never changes afterward.
     */
    private ResourceActionSet(
            ResourceAction.@Nullable Read read,
            ResourceAction.@Nullable ListResources listResources,
            ResourceAction.@Nullable Create create,
            ResourceAction.@Nullable Modify modify,
            ResourceAction.@Nullable Delete delete,
            ResourceAction.@Nullable Move move,
            ResourceAction.@Nullable Copy copy,
            ResourceAction.@Nullable Rename rename
    ) {
        this.read = read;
        this.listResources = listResources;
        this.create = create;
        this.modify = modify;
        this.delete = delete;
        this.move = move;
        this.copy = copy;
        this.rename = rename;
    }

    public Optional<ResourceAction.Create> create() {
        // Optional.ofNullable maps a null slot to empty, so callers handle the absent case instead
        // of receiving null; each accessor below works the same way.
        return Optional.ofNullable(create);
    }

    public Optional<ResourceAction.Read> read() {
        return Optional.ofNullable(read);
    }

    public Optional<ResourceAction.ListResources> listResources() {
        return Optional.ofNullable(listResources);
    }

    public Optional<ResourceAction.Modify> modify() {
        return Optional.ofNullable(modify);
    }

    public Optional<ResourceAction.Delete> delete() {
        return Optional.ofNullable(delete);
    }

    public Optional<ResourceAction.Move> move() {
        return Optional.ofNullable(move);
    }

    public Optional<ResourceAction.Copy> copy() {
        return Optional.ofNullable(copy);
    }

    public Optional<ResourceAction.Rename> rename() {
        return Optional.ofNullable(rename);
    }

    public Builder toBuilder() {
        // Seeds a new Builder with this set's handler references; changes made on that builder
        // affect only the set it later builds, not this one.
        return new Builder(read, listResources, create, modify, delete, move, copy, rename);
    }

    public static Builder newBuilder() {
        // All eight slots start null, so a builder with no setter calls yields a set with every
        // action absent, like EMPTY.
        return new Builder(null, null, null, null, null, null, null, null);
    }

    /**
     * Mutable and not synchronized; each setter returns this for chaining, and a later call for
     * the same slot replaces the earlier one, so create(x) after withValidatingCreate(v) leaves x
     * in place.
     */
    public static final class Builder {
        private ResourceAction.Read read;
        private ResourceAction.ListResources listResources;
        private ResourceAction.Create create;
        private ResourceAction.Modify modify;
        private ResourceAction.Delete delete;
        private ResourceAction.Move move;
        private ResourceAction.Copy copy;
        private ResourceAction.Rename rename;

        private Builder(
            ResourceAction.Read read,
            ResourceAction.ListResources listResources,
            ResourceAction.Create create,
            ResourceAction.Modify modify,
            ResourceAction.Delete delete,
            ResourceAction.Move move,
            ResourceAction.Copy copy,
            ResourceAction.Rename rename
        ) {
            this.read = read;
            this.listResources = listResources;
            this.create = create;
            this.modify = modify;
            this.delete = delete;
            this.move = move;
            this.copy = copy;
            this.rename = rename;
        }

        public Builder read(ResourceAction.@Nullable Read read) {
            // Passing null clears the slot, so read() on the built set returns an empty Optional.
            this.read = read;
            return this;
        }

        public Builder listResources(ResourceAction.@Nullable ListResources listResources) {
            this.listResources = listResources;
            return this;
        }

        public Builder create(ResourceAction.@Nullable Create create) {
            this.create = create;
            return this;
        }

        public <R> Builder withValidatingCreate(
            @NonNull Function<DefaultResourceActions.CreateResources<R>, Optional<ResourceAction.ValidationFailure>>
                validator
        ) {
            // Installs a DefaultResourceActions.ValidatingCreate built around the validator,
            // replacing any create handler set before; the caller chooses R, which is passed
            // through to CreateResources.
            this.create = new DefaultResourceActions.ValidatingCreate<>(validator);
            return this;
        }

        public Builder modify(ResourceAction.@Nullable Modify modify) {
            this.modify = modify;
            return this;
        }

        public <R> Builder withValidatingModfy(
            @NonNull Function<DefaultResourceActions.ModifyResources<R>, Optional<ResourceAction.ValidationFailure>>
                validator
        ) {
            // Same pattern as withValidatingCreate, applied to the modify slot with
            // ValidatingModify.
            this.modify = new DefaultResourceActions.ValidatingModify<>(validator);
            return this;
        }

        public Builder delete(ResourceAction.@Nullable Delete delete) {
            this.delete = delete;
            return this;
        }

        public Builder move(ResourceAction.@Nullable Move move) {
            this.move = move;
            return this;
        }

        public <R> Builder withValidatingMove(
            @NonNull Function<DefaultResourceActions.MoveResource<R>, Optional<ResourceAction.ValidationFailure>>
                validator
        ) {
            // Fills the move slot with a ValidatingMove around the validator, overwriting any
            // earlier move handler.
            this.move = new DefaultResourceActions.ValidatingMove<>(validator);
            return this;
        }

        public Builder copy(ResourceAction.@Nullable Copy copy) {
            this.copy = copy;
            return this;
        }

        public <R> Builder withValidatingCopy(
            @NonNull Function<DefaultResourceActions.CopyResource<R>, Optional<ResourceAction.ValidationFailure>>
                validator
        ) {
            this.copy = new DefaultResourceActions.ValidatingCopy<>(validator);
            return this;
        }

        public Builder rename(ResourceAction.@Nullable Rename rename) {
            this.rename = rename;
            return this;
        }

        public <R> Builder withValidatingRename(
            @NonNull Function<DefaultResourceActions.RenameResource<R>, Optional<ResourceAction.ValidationFailure>>
                validator
        ) {
            this.rename = new DefaultResourceActions.ValidatingRename<>(validator);
            return this;
        }

        public ResourceActionSet build() {
            // Copies the builder's current slots into a new set; the builder stays usable, and
            // later changes to it do not reach sets already built.
            return new ResourceActionSet(read, listResources, create, modify, delete, move, copy, rename);
        }
    }

}
