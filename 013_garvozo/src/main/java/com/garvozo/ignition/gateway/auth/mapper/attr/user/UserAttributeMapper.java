package com.garvozo.ignition.gateway.auth.mapper.attr.user;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperContext;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperException;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperFactory;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.slf4j.MDC;

/**
 * This mapper converts IdP attributes into a {@link WebAuthUser}. Mappers must be configured for each "user" field.
 * These various mappers each read specific attributes from an attribute source and convert the attribute's value into
 * a proper string value.
 *
 */
public class UserAttributeMapper implements AttributeMapper<WebAuthUser> {
  private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.UserAttributeMapper");

  /**
   * The MDC key to store the name of the attribute while using an "optional" attribute mapper. This MDC key is
   * used to differentiate where errors come from when logging optional exceptions.
   */
  private static final String ATTRIBUTE_MDC_KEY = "attribute";

  private final AttributeMapper<String> idMapper;
  private final AttributeMapper<String> userNameMapper;
  private final AttributeMapper<String> firstNameMapper;
  private final AttributeMapper<String> lastNameMapper;
  private final AttributeMapper<String> emailMapper;
  private final AttributeMapper<Collection<String>> rolesMapper;


  private UserAttributeMapper(
    AttributeMapper<String> idMapper,
    AttributeMapper<String> userNameMapper,
    AttributeMapper<String> firstNameMapper,
    AttributeMapper<String> lastNameMapper,
    AttributeMapper<String> emailMapper,
    AttributeMapper<Collection<String>> rolesMapper) {
    // ID and username mappers are mandatory; building without either throws NullPointerException.
    this.idMapper = Objects.requireNonNull(idMapper, "idMapper cannot be null");
    this.userNameMapper = Objects.requireNonNull(userNameMapper, "userNameMapper cannot be null");
    // These mappers are (optional to configure) and can potentially be null
    this.firstNameMapper = firstNameMapper;
    this.lastNameMapper = lastNameMapper;
    this.emailMapper = emailMapper;
    this.rolesMapper = rolesMapper;
  }

  /**
   * Gets an attribute mapper that produces the unique identifier (ID) of the user.
   *
   * @return The unique ID attribute mapper.
   */
  public AttributeMapper<String> getIdMapper() {
    return idMapper;
  }

  /**
   * Gets an attribute mapper that sets the username of the user.
   *
   * @return The username attribute mapper
   */
  public AttributeMapper<String> getUserNameMapper() {
    return userNameMapper;
  }

  /**
   * Gets an optional attribute mapper that produces the first name of the user.
   *
   * @return The optional first name of the user
   */
  public Optional<AttributeMapper<String>> getFirstNameMapper() {
    return Optional.ofNullable(firstNameMapper);
  }

  /**
   * Gets an optional attribute mapper that produces the last name of the user.
   *
   * @return The optional last name of the user
   */
  public Optional<AttributeMapper<String>> getLastNameMapper() {
    return Optional.ofNullable(lastNameMapper);
  }

  /**
   * Gets an optional attribute mapper that produces the email address of the user.
   *
   * @return The optional email address of the user
   */
  public Optional<AttributeMapper<String>> getEmailMapper() {
    return Optional.ofNullable(emailMapper);
  }

  /**
   * Gets an optional attribute mapper that produces a collection of roles that the user is a member of.
   *
   * @return The roles the user is a member of
   */
  public Optional<AttributeMapper<Collection<String>>> getRolesMapper() {
    return Optional.ofNullable(rolesMapper);
  }

  /**
   * Convenience class that wraps an attribute source
   *
   * @param attributeSource The attribute source to wrap
   */
  private record AttributeSourceWrapper(AttributeSource attributeSource) {

    private AttributeSourceWrapper(AttributeSource attributeSource) {
      this.attributeSource = Objects.requireNonNull(attributeSource, "attributeSource cannot be null");
    }

    /**
     * This method returns a supplier that throws an {@link AttributeMapperException} whenever requested.
     *
     * @param message The message to include with a newly thrown {@link AttributeMapperException}.
     * @return The new supplier
     */
    private static Supplier<AttributeMapperException> createExceptionSupplier(String message) {
      return () -> new AttributeMapperException(message);
    }

    /**
     * This method invokes the given "required" attribute mapper using the wrapped {@link AttributeSource}.
     *
     * @param attributeMapper The attribute mapper to invoke
     * @param attributeName   The attribute name to use for this mapper
     * @param <T>             The return value type of the mapper
     * @return An attribute mapped value
     * @throws AttributeMapperException If the mapper fails or produces "empty" results
     */
    private <T> T invokeRequiredMapper(
      AttributeMapper<T> attributeMapper, String attributeName)
      throws AttributeMapperException {
      // An empty result from a required mapper becomes an exception naming the attribute, for
      // example "ID is required but it mapped to an empty value".
      return attributeMapper
        .map(attributeSource)
        .orElseThrow(createExceptionSupplier(String.format(
          "%s is required but it mapped to an empty value",
          attributeName
        )));
    }

    /**
     * This method invokes an (optional) attribute mapper using the wrapped {@link AttributeSource} instance.
     * <p>
     * This method will swallow any mapping exceptions and logs them at {@link Level#WARN} at most once per minute,
     * otherwise at {@link Level#DEBUG}.
     *
     * @param attributeMapper The attribute mapper to invoke
     * @param attributeName   The attribute name to use for this mapper
     * @param <T>             The return value type of the mapper
     * @return The (optional) value returned by the given attribute mapper
     */
    private <T> Optional<T> invokeOptionalMapper(
      AttributeMapper<T> attributeMapper,
      String attributeName) {
      // Unconfigured optional mappers are skipped without setting the MDC key or logging.
      if (attributeMapper == null) {
        return Optional.empty();
      }
      try {
        // The attribute name is placed in the MDC so the once-per-minute warning below can be
        // traced to the field that failed.
        MDC.put(ATTRIBUTE_MDC_KEY, attributeName);
        return attributeMapper.map(attributeSource);
      } catch (AttributeMapperException e) {
        LogUtil.logOncePerMinute(LOG, Level.WARN, Level.DEBUG, "Unable to map optional attribute", e);
        return Optional.empty();
      } finally {
        // The key is removed in every path so it does not leak into unrelated log lines on this
        // thread.
        MDC.remove(ATTRIBUTE_MDC_KEY);
      }
    }
  }

  /**
   * This method produces an optional authenticated user. Missing a required attribute (such as the ID or username)
   * will result in an {@link AttributeMapperException}. Missing optional attributes will simply result in the
   * optional attributes remaining empty.
   *
   * @param attributeSource The attribute source to map
   * @return An optional authenticated user
   * @throws AttributeMapperException If a required attribute cannot be mapped
   */
  @Override
  public Optional<WebAuthUser> map(AttributeSource attributeSource) throws AttributeMapperException {
    // The wrapper rejects a null attribute source before any mapper runs.
    AttributeSourceWrapper attributeSourceWrapper = new AttributeSourceWrapper(attributeSource);

    // Begin setting required attributes
    String id = attributeSourceWrapper.invokeRequiredMapper(idMapper, "ID");
    String userName = attributeSourceWrapper.invokeRequiredMapper(userNameMapper, "Username");

    // Map over roles
    ImmutableCollection<String> roles = attributeSourceWrapper
      .invokeOptionalMapper(rolesMapper, "roles")
      // Construct a new collection whose iteration order is the same order that the roles are provided by the attribute
      .map(ImmutableSet::copyOf)
      // Fallback to an empty set when none are provided
      .orElseGet(ImmutableSet::of);

    WebAuthUser.Builder builder = WebAuthUser.builder()
      .id(id)
      .userName(userName)
      .roles(roles);

    // The signed attributes document comes straight from the source, not through a mapper, so it
    // is attached whenever the source has one.
    attributeSource
      .getSignedAttributesDocument()
      .ifPresent(builder::signedAttributesDocument);

    // Begin setting optional attributes
    attributeSourceWrapper.invokeOptionalMapper(firstNameMapper, "firstName").ifPresent(builder::firstName);
    attributeSourceWrapper.invokeOptionalMapper(lastNameMapper, "lastName").ifPresent(builder::lastName);
    attributeSourceWrapper.invokeOptionalMapper(emailMapper, "email").ifPresent(builder::email);

    // The result is always present; failure is reported only by exception.
    return Optional.of(builder.build());
  }

  /**
   * A builder that configures and produces new {@link UserAttributeMapper} instances.
   */
  public static class Builder {
    private AttributeMapper<String> idMapper;
    private AttributeMapper<String> userNameMapper;
    private AttributeMapper<String> firstNameMapper;
    private AttributeMapper<String> lastNameMapper;
    private AttributeMapper<String> emailMapper;
    private AttributeMapper<Collection<String>> rolesMapper;

    private Builder() {
    }

    public Builder setIdMapper(AttributeMapper<String> idMapper) {
      this.idMapper = idMapper;
      return this;
    }

    public Builder setUserNameMapper(AttributeMapper<String> userNameMapper) {
      this.userNameMapper = userNameMapper;
      return this;
    }

    public Builder setFirstNameMapper(AttributeMapper<String> firstNameMapper) {
      this.firstNameMapper = firstNameMapper;
      return this;
    }

    public Builder setLastNameMapper(AttributeMapper<String> lastNameMapper) {
      this.lastNameMapper = lastNameMapper;
      return this;
    }

    public Builder setEmailMapper(AttributeMapper<String> emailMapper) {
      this.emailMapper = emailMapper;
      return this;
    }

    public Builder setRolesMapper(AttributeMapper<Collection<String>> rolesMapper) {
      this.rolesMapper = rolesMapper;
      return this;
    }

    public UserAttributeMapper build() {
      return new UserAttributeMapper(
        idMapper,
        userNameMapper,
        firstNameMapper,
        lastNameMapper,
        emailMapper,
        rolesMapper
      );
    }
  }

  /**
   * Returns a new {@link Builder} for this mapper.
   *
   * @return A new {@link Builder} to create new {@link UserAttributeMapper}s.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Internal class that's used for creating new attribute mapper contexts when building a new
   * {@link UserAttributeMapper}.
   *
   * @param gatewayContext The gateway context to use when retrieving new attribute mapper contexts
   * @param config         The configuration to use when retrieving the context config
   * @param type           The type to use when retrieving the context type; type-erasure means the type parameter is
   *                       not included
   * @param <T>            The type that this context creates
   */
  private record AttributeMapperContextImpl<T>(
    GatewayContext gatewayContext,
    AttributeMapperConfig config,
    Class<T> type
  ) implements AttributeMapperContext<T> {

    private AttributeMapperContextImpl(
      GatewayContext gatewayContext,
      AttributeMapperConfig config,
      Class<T> type) {
      this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
      this.config = Objects.requireNonNull(config, "config cannot be null");
      this.type = Objects.requireNonNull(type, "type cannot be null");
    }
  }

  /**
   * Produces a new {@link UserAttributeMapper} according to the given configuration data.
   *
   * @param context The gateway context that's used to produce contexts
   * @param config  The configuration to use to configure this mapper and each attribute mapper
   * @param factory The factory used to create the individual attribute mappers
   * @return A new user attribute mapper that's configured according to the given data
   */
  public static UserAttributeMapper create(
    GatewayContext context,
    UserAttributeMapperConfig config,
    AttributeMapperFactory factory)
    throws UserAttributeMapperException {

    AttributeMapperConfig idMapperConfig = config.getId();
    AttributeMapperContext<String> idMapperContext = new AttributeMapperContextImpl<>(
      context,
      idMapperConfig,
      String.class
    );
    AttributeMapper<String> idMapper;
    try {
      // Any creation failure is rethrown with the field named so configuration errors can be
      // traced to one mapper.
      idMapper = factory.create(idMapperContext);
    } catch (Exception e) {
      throw new UserAttributeMapperException("Unable to create id attribute mapper", e);
    }

    AttributeMapperConfig userNameMapperConfig = config.getUserName();
    AttributeMapperContext<String> userNameMapperContext = new AttributeMapperContextImpl<>(
      context,
      userNameMapperConfig,
      String.class
    );
    AttributeMapper<String> userNameMapper;
    try {
      userNameMapper = factory.create(userNameMapperContext);
    } catch (Exception e) {
      throw new UserAttributeMapperException("Unable to create username attribute mapper", e);
    }

    // Optional fields only get a mapper when configured; otherwise null is passed to the builder,
    // which the constructor accepts.
    Optional<AttributeMapperConfig> optFirstNameMapperConfig = config.getFirstName();
    AttributeMapper<String> firstNameMapper;
    if (optFirstNameMapperConfig.isPresent()) {
      AttributeMapperConfig firstNameMapperConfig = optFirstNameMapperConfig.get();
      AttributeMapperContext<String> firstNameMapperContext = new AttributeMapperContextImpl<>(
        context,
        firstNameMapperConfig,
        String.class
      );
      try {
        firstNameMapper = factory.create(firstNameMapperContext);
      } catch (Exception e) {
        throw new UserAttributeMapperException("Unable to create first name attribute mapper", e);
      }
    } else {
      firstNameMapper = null;
    }

    Optional<AttributeMapperConfig> optLastNameMapperConfig = config.getLastName();
    AttributeMapper<String> lastNameMapper;
    if (optLastNameMapperConfig.isPresent()) {
      AttributeMapperConfig lastNameMapperConfig = optLastNameMapperConfig.get();
      AttributeMapperContext<String> lastNameMapperContext = new AttributeMapperContextImpl<>(
        context,
        lastNameMapperConfig,
        String.class
      );
      try {
        lastNameMapper = factory.create(lastNameMapperContext);
      } catch (Exception e) {
        throw new UserAttributeMapperException("Unable to create last name attribute mapper", e);
      }
    } else {
      lastNameMapper = null;
    }

    Optional<AttributeMapperConfig> optEmailMapperConfig = config.getEmail();
    AttributeMapper<String> emailMapper;
    if (optEmailMapperConfig.isPresent()) {
      AttributeMapperConfig emailMapperConfig = optEmailMapperConfig.get();
      AttributeMapperContext<String> emailMapperContext = new AttributeMapperContextImpl<>(
        context,
        emailMapperConfig,
        String.class
      );
      try {
        emailMapper = factory.create(emailMapperContext);
      } catch (Exception e) {
        throw new UserAttributeMapperException("Unable to create email attribute mapper", e);
      }
    } else {
      emailMapper = null;
    }

    Optional<AttributeMapperConfig> optRolesMapperConfig = config.getRoles();
    AttributeMapper<Collection<String>> rolesMapper;
    if (optRolesMapperConfig.isPresent()) {
      AttributeMapperConfig rolesMapperConfig = optRolesMapperConfig.get();
      @SuppressWarnings("unchecked")
      AttributeMapperContext<Collection<String>> rolesMapperContext = new AttributeMapperContextImpl<>(
        context,
        rolesMapperConfig,
        (Class<Collection<String>>) (Class<?>) new ArrayList<String>().getClass()
      );
      try {
        rolesMapper = factory.create(rolesMapperContext);
      } catch (Exception e) {
        throw new UserAttributeMapperException("Unable to create roles attribute mapper", e);
      }
    } else {
      rolesMapper = null;
    }

    // The builder constructor enforces that the ID and username mappers are not null.
    return builder()
      .setIdMapper(idMapper)
      .setUserNameMapper(userNameMapper)
      .setFirstNameMapper(firstNameMapper)
      .setLastNameMapper(lastNameMapper)
      .setEmailMapper(emailMapper)
      .setRolesMapper(rolesMapper)
      .build();
  }
}
