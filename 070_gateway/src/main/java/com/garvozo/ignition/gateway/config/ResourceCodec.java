package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;

import java.util.Optional;

import org.slf4j.LoggerFactory;

/**
 * A codec for encoding and decoding a type {@code R} as a {@link Resource}.
 *
 * @param <R> the resulting resource type
 * @see ConfigurationManager
 */
public interface ResourceCodec<R> {

    /**
     * Encode this config to a {@link Resource}.
     * @param config The live config object to encode.
     * @param resourceBuilder A {@link ResourceBuilder} to which the resource data can be added.
     */
    void encode(R config, ResourceBuilder resourceBuilder);

    /**
     * Encode this configuration and its backup to a {@link Resource}.
     * @param config An in-memory configuration object to encode.
     * @param backup An in-memory backup configuration to encode.
     * @param resourceBuilder A {@link ResourceBuilder} to which the resource data can be added.
     */
    default void encode(R config, R backup, ResourceBuilder resourceBuilder) {
        // Codecs without backup support reject this call. JsonResourceCodecWrapper forwards to its
        // delegate, so it inherits the delegate's behavior.
        throw new UnsupportedOperationException("Encoding both config and backupConfig is unsupported");
    }

    /**
     * Decodes the contents of a generic {@link Resource}.
     * @param resource A Resource representing the config data.
     * @return The decoded resource element.
     * @throws DecodingException If a parsed element represents an invalid config object.
     */
    DecodedResource<R> decode(Resource resource) throws DecodingException;

    /**
     * Catches every Exception, including runtime ones, logs it at debug level, and returns empty,
     * so an invalid resource is skipped without surfacing an error.
     */
    default Optional<DecodedResource<R>> decodeIfValid(Resource resource) {
        try {
            return Optional.of(decode(resource));
        } catch (Exception e) { // not a legitimate config resource
            LoggerFactory.getLogger(getClass()).debug("Uncaught exception decoding resource", e);
            return Optional.empty();
        }
    }

}
