/*
 * Reads and writes the users and roles of one internal user profile, held as a "users.json" data
 * entry on that profile's configuration resource. A single read-write lock makes sure no read sees
 * a half-finished write. persist serialises the lists to JSON and pushes a modify operation
 * through the configuration manager, then waits for it. read finds the same resource and parses
 * the entry back. Both look the profile up again on every call rather than caching it.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.resources.InternalRoleResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalUserResource;
import com.garvozo.ignition.gateway.authentication.resources.UsersJsonResource;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;

public class InternalUserStore {
    public static final Gson GSON = new GsonBuilder()
        .setDateFormat("yyyyMMdd.HHmmssSSSZ")
        .setPrettyPrinting()
        .create();

    private final LoggerEx log;
    /**
     * Many threads may hold the read lock at the same time, while the write lock excludes all of
     * them. The lock is exposed through getReadLock and getWriteLock so callers can hold it across
     * several steps.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final GatewayContext context;
    private final String profileName;

    public InternalUserStore(GatewayContext context, String profileName, LoggerEx log) {
        this.context = context;
        this.profileName = profileName;
        this.log = log;
    }

    /**
     * Waits at most one minute; a timeout or failure is logged and rethrown as an unchecked
     * exception, so persist does not return normally when the push did not finish.
     */
    private void awaitPush(CompletableFuture<Void> future) {
        try {
            future.get(1, TimeUnit.MINUTES);
        } catch (Exception e) {
            if (log != null) {
                log.warn("Pushing internal user and role changes to resource may have timed out.", e);
            }

            // Restores the interrupt flag that get cleared, so callers up the stack can still see
            // the thread was interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Error persisting internal users and roles to disk", e);
        }
    }

    public Lock getReadLock() {
        return readWriteLock.readLock();
    }

    public Lock getWriteLock() {
        return readWriteLock.writeLock();
    }


    /**
     * Persist the lists of users and roles, holding the write lock while doing so.
     */
    public void persist(List<InternalUserResource> users, List<InternalRoleResource> roles) throws PushException {
        final ConfigurationManager configManager = context.getConfigurationManager();

        // Taken before the try so the finally only unlocks a lock this thread actually holds.
        // Because awaitPush waits up to a minute while the lock is held, readers block for that
        // long too.
        getWriteLock().lock();
        try {

            var newUsersJsonResource = new UsersJsonResource(users, roles);

            // A missing profile raises PushException here, which the catch below turns into the
            // same IllegalStateException that awaitPush throws.
            var decodedResource =
                context.getUserSourceManager().getUserProfileHandler().findResource(profileName)
                    .orElseThrow(() -> new PushException("Cannot update users and roles in user source %s: not found".formatted(profileName)));


            Resource existing = decodedResource.resource();
            // Records the id and content digest of the resource as it was read. This signature is
            // passed with the modify operation so the push refers to that exact version.
            ResourceSignature trueSignature = new ResourceSignature(
                new ResourceId(existing.getDefiningCollectionName(), existing.getResourcePath()),
                existing.getContentDigest()
            );

            String json = GSON.toJson(newUsersJsonResource);

            // Copies the existing resource and replaces only its "users.json" data as UTF-8 bytes,
            // so any other data on the resource is carried over unchanged.
            ResourceBuilder copy = existing.toBuilder()
                .setResourceCollectionName(existing.getDefiningCollectionName())
                .putData("users.json", json.getBytes(StandardCharsets.UTF_8));

            CompletableFuture<Void> future = configManager.push(
                List.of(ChangeOperation.newModifyOp(LastModification.update(copy.build(), "unknown"), trueSignature)));

            awaitPush(future);
        } catch (PushException e) {
            // Only PushException reaches this handler; the IllegalStateException from awaitPush
            // passes through untouched. In both cases the finally still releases the write lock.
            throw new IllegalStateException("Error persisting internal users and roles to disk", e);
        } finally {
            getWriteLock().unlock();
        }
    }

    /**
     * Retrieve internal users and roles data from FS.
     * Use the read lock to ensure that state doesn't change during read.
     */
    public Optional<UsersJsonResource> read() {
        getReadLock().lock();
        try {
            var decodedResource =
                context.getUserSourceManager().getUserProfileHandler().findResource(profileName)
                    .orElseThrow(() -> new IllegalStateException("Internal user source " + profileName + " not found"));

            // If the resource has no "users.json" entry, the Optional is empty. If the profile
            // itself is missing, an IllegalStateException is thrown instead.
            return decodedResource.resource().getDataReader("users.json").map(reader -> {
                try {
                    return (UsersJsonResource) GSON.fromJson(reader,
                        new TypeToken<UsersJsonResource>() {}.getType());
                } finally {
                    // Closes the reader even when parsing throws, so the data stream does not leak
                    // on malformed JSON.
                    IOUtils.closeQuietly(reader);
                }
            });
        } finally {
            getReadLock().unlock();
        }
    }
}
