/*
 * Builds a WebAuthUser from an AttributeSource by running one attribute mapper per user field. The
 * ID and username mappers are required: an empty result or a thrown AttributeMapperException
 * aborts map. The first name, last name, email and roles mappers are optional and may be null;
 * their failures are logged and turned into an absent value. Both required values go to the
 * history callback before any optional mapper runs. A fresh wrapper per call binds the source to
 * the invoke helpers, so the mapper keeps no per-call state.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.user;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperException;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Collection;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Level;
import org.slf4j.MDC;

public class UserAttributeMapper implements AttributeMapper<WebAuthUser> {

    private static final LoggerEx LOG = LoggerEx.newBuilder()
            .build("gateway.UserAttributeMapper");

    private static final String ATTRIBUTE_MDC_KEY = "attribute";

    /**
     * Receives each required attribute with its mapped value, only after both ID and username have
     * mapped, so a failed username leaves nothing recorded.
     */
    private final BiConsumer<UserAttribute, String> history;

    private final AttributeMapper<String> idMapper;
    private final AttributeMapper<String> userNameMapper;
    private final AttributeMapper<String> firstNameMapper;
    private final AttributeMapper<String> lastNameMapper;
    private final AttributeMapper<String> emailMapper;
    private final AttributeMapper<Collection<String>> rolesMapper;

    public UserAttributeMapper(
            @Nonnull BiConsumer<UserAttribute, String> history, 
            @Nonnull AttributeMapper<String> idMapper, 
            @Nonnull AttributeMapper<String> userNameMapper, 
            @Nullable AttributeMapper<String> firstNameMapper, 
            @Nullable AttributeMapper<String> lastNameMapper, 
            @Nullable AttributeMapper<String> emailMapper, 
            @Nullable AttributeMapper<Collection<String>> rolesMapper) {
        this.history = history;
        this.idMapper = idMapper;
        this.userNameMapper = userNameMapper;
        this.firstNameMapper = firstNameMapper;
        this.lastNameMapper = lastNameMapper;
        this.emailMapper = emailMapper;
        this.rolesMapper = rolesMapper;
    }

    /**
     * Binds one AttributeSource to the required and optional invoke paths, so map need not pass
     * the source on every call.
     */
    private static class AttributeSourceWrapper {
        private final AttributeSource attributeSource;

        private AttributeSourceWrapper(
                @Nonnull AttributeSource attributeSource) {
            this.attributeSource = attributeSource;
        }

        @Nonnull
        private static Supplier<AttributeMapperException> createExceptionSupplier(
                @Nonnull String message) {
            return () -> new AttributeMapperException(message);
        }

        /**
         * Unwraps the mapper's Optional or throws, e.g. "ID is required but it mapped to an empty
         * value"; exceptions thrown by the mapper itself propagate unchanged.
         */
        @Nonnull
        private <T> T invokeRequiredMapper(
                @Nonnull AttributeMapper<T> attributeMapper, 
                @Nonnull String attributeName) throws AttributeMapperException {
            return attributeMapper.map(attributeSource)
                    .orElseThrow(createExceptionSupplier(
                            String.format("%s is required but it mapped to an empty value",
                                    attributeName)));
        }

        @Nonnull
        private <T> Optional<T> invokeOptionalMapper(
                @Nullable AttributeMapper<T> attributeMapper, 
                @Nonnull String attributeName) {
            // A null mapper means the attribute is not configured, so it is absent without any
            // logging.
            if (attributeMapper == null) {
                return Optional.empty();
            }

            try {
                // The catch runs before the finally, so the warning below is logged while the
                // attribute name is still in the MDC.
                MDC.put(ATTRIBUTE_MDC_KEY, attributeName);
                return attributeMapper.map(attributeSource);
            } catch (AttributeMapperException e) {
                // We log this exception, but swallow it because this is an optional mapper
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.WARN,
                        Level.DEBUG,
                        "Unable to map optional attribute",
                        e);
                return Optional.empty();
            } finally {
                // Removing the key keeps this attribute name from tagging later log lines on the
                // same thread.
                MDC.remove(ATTRIBUTE_MDC_KEY);
            }
        }
    }

    @Nonnull
    @Override
    public Optional<WebAuthUser> map(@Nonnull AttributeSource attributeSource) throws AttributeMapperException {
        AttributeSourceWrapper attributeSourceWrapper = new AttributeSourceWrapper(attributeSource);

        // A missing ID throws before the username mapper runs.
        String id = attributeSourceWrapper.invokeRequiredMapper(idMapper, "ID");
        String userName = attributeSourceWrapper.invokeRequiredMapper(userNameMapper, "Username");

        history.accept(UserAttribute.id, id);
        history.accept(UserAttribute.username, userName);

        // Copying into an ImmutableSet drops duplicate roles, e.g. [admin, admin, ops] becomes
        // {admin, ops}; a null or failed roles mapper gives an empty set, never null.
        ImmutableCollection<String> roles = attributeSourceWrapper.invokeOptionalMapper(rolesMapper, "roles")
                .map(ImmutableSet::copyOf)
                .orElseGet(ImmutableSet::of);

        WebAuthUser.Builder builder = WebAuthUser.builder()
                .id(id)
                .userName(userName)
                .roles(roles);

        attributeSource.getSignedAttributesDocument()
                .ifPresent(builder::signedAttributesDocument);

        attributeSourceWrapper.invokeOptionalMapper(firstNameMapper, "firstName")
                .ifPresent(builder::firstName);

        attributeSourceWrapper.invokeOptionalMapper(lastNameMapper, "lastName")
                .ifPresent(builder::lastName);

        attributeSourceWrapper.invokeOptionalMapper(emailMapper, "email")
                .ifPresent(builder::email);

        // Always present: failure is signalled only by exception, never by an empty Optional.
        return Optional.of(builder.build());
    }
}
