package com.garvozo.ignition.gateway.storeforward.flavor;

import com.garvozo.ignition.common.SystemIdentifier;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;

import java.util.Optional;

import org.jspecify.annotations.NonNull;

/**
 * Identifies one type of {@link PersistentData} in the store and forward system: the signature that
 * names it in stores and manifests, a description for the user, the serializer that turns the data
 * into bytes, JSON or protobuf and back, the subsystem that owns it, and the data class.
 *
 * @param <T> the type of data this flavor describes
 */
public interface PersistentFlavor<T extends PersistentData> {

    /**
     * The identifier of this flavor in stores and manifests. Signatures are compared without regard
     * to case.
     */
    @NonNull
    String signature();

    /**
     * A description of the flavor shown to the user.
     */
    @NonNull
    LocalizedString description();

    /**
     * The serializer that converts data of this flavor.
     */
    @NonNull
    PersistentSerializer<T, ?> serializer();

    /**
     * The subsystem that owns data of this flavor, if any.
     */
    @NonNull
    Optional<SystemIdentifier> systemType();

    /**
     * The class of the data of this flavor.
     */
    @NonNull
    Class<T> dataClass();
}
