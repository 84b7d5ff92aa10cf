package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.google.common.collect.ImmutableMap;

import java.util.Optional;

public interface RememberedSubjectManager {

    /**
     * Keys are remembered subject IDs within the given IdP collection.
     */
    ImmutableMap<String, RememberedSubject> getRememberedSubjects(String idpName);

    /**
     * Gets the remembered subject associated with {@code id} that is tied to {@code idpName}.
     * @param idpName the remembered subject collection name
     * @param id the remembered subject ID
     * @return a non-empty {@link Optional} holding the {@link RememberedSubject}, or an empty one if none exists
     */
    Optional<RememberedSubject> getRememberedSubject(String idpName, String id);

    /**
     * Puts the remembered subject in, if the specified key is not already associated with a value.
     * This operation is atomic.
     * @param idpName the remembered subject collection name
     * @param id the remembered subject ID
     * @param rememberedSubject the remembered subject to store
     * @return the previous remembered subject associated with the specified ID, or empty if there was no mapping.
     */
    Optional<RememberedSubject> putRememberedSubjectIfAbsent(
            String idpName,
            String id,
            RememberedSubject rememberedSubject
    );

    /**
     * Removes the remembered subject associated with {@code id} if one is present, and optionally returns the remembered
     * subject associated with {@code id}.
     * @param idpName the remembered subject collection name
     * @param id the remembered subject ID of the object to remove
     * @return the previous {@link RememberedSubject}
     */
    Optional<RememberedSubject> removeRememberedSubject(String idpName, String id);

    /**
     * Removes the remembered subject associated with {@code id} if it was equal to {@code rememberedSubject}.
     * This operation is atomic.
     * @param idpName the remembered subject collection name
     * @param id the remembered subject ID
     * @param rememberedSubject the remembered subject
     * @return {@code true} if a remembered subject was removed, or {@code false} otherwise
     */
    boolean removeRememberedSubject(String idpName, String id, RememberedSubject rememberedSubject);

}
