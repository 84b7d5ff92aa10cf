/*
 * Models an authentication-token record that is keyed by a hash of the raw token and holds its
 * creation instant, last-touch instant and the user context it authenticates. Records are
 * immutable. Subclasses add their own fields through the self-typed Builder and supply the
 * concrete build step. GsonAdapter writes a record as a JSON object with a hex id,
 * epoch-millisecond times and a nested user context, and rebuilds it through a builder that a
 * subclass provides. Changes are described by ChangeEvent values (addition, touch, removal), which
 * can be wrapped in a Context marked Redundant.Local with a VersionToken or Redundant.Remote, and
 * are handed to Listener implementations.
 */
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

/**
 * An auth token record, which is a mapping from a generated authentication token to a {@link WebAuthUserContext}.
 */
public class AuthTokenRecord implements Serializable {

  private static final long serialVersionUID = 1l;

  /**
   * Key of the record, built from the token by Id.fromAuthToken; the record's fields hold only
   * this digest, not the raw token.
   */
  private final Id id;
  private final Instant created;
  /**
   * Last-use instant; Touch events carry a new value of this for a given id.
   */
  private final Instant touched;
  private final WebAuthUserContext webAuthUserContext;

  /**
   * Lazily cached hash, which is valid because all four fields are final. It is transient, so Java
   * deserialization leaves it null and hashCode recomputes it on first use.
   */
  private transient Integer hash;

  /**
   * Protected, so records are created only through subclasses. Every argument is checked, and a
   * null throws NullPointerException with the given message.
   */
  protected AuthTokenRecord(Id id, Instant created, Instant touched, WebAuthUserContext webAuthUserContext) {
    this.id = Objects.requireNonNull(id, "id cannot be null");
    this.created = Objects.requireNonNull(created, "created cannot be null");
    this.touched = Objects.requireNonNull(touched, "touched cannot be null");
    this.webAuthUserContext = Objects.requireNonNull(webAuthUserContext, "webAuthUserContext cannot be null");
  }

  /**
   * An auth token record id, which is a SHA-256 hash of the generated authentication token.
   * <p>
   * Consumers that wish to persist auth token record ids should encode them via {@link #encode()}, which returns a
   * lower-case hex string, and decode them via {@link #decode(String)}.
   */
  public static class Id implements Serializable {

    private static final long serialVersionUID = 1l;

    /**
     * Raw digest bytes; equals and hashCode compare their contents, not the array identity.
     */
    private final byte[] bytes;

    /**
     * The three transient caches fill on first use. Only bytes is written by Java serialization,
     * so a deserialized Id starts with all three empty again.
     */
    private transient String encoded;
    private transient Integer hash;
    private transient String toString;

    private Id(byte[] bytes) {
      this.bytes = Objects.requireNonNull(bytes, "bytes cannot be null");
    }

    /**
     * Gives lower-case hex, two characters per byte: bytes {0x0A, 0xFF} give "0aff". The string is
     * computed once and reused, including by toString.
     */
    public String encode() {
      if (encoded == null) {
        encoded = HexFormat.of()
                           .formatHex(bytes);
      }

      return encoded;
    }

    /**
     * Decodes a string-encoded auth token record id.
     */
    public static Id decode(String encoded) {
      byte[] bytes = HexFormat.of()
                              .parseHex(encoded);

      return new Id(bytes);
    }

    /**
     * Hashes the raw token bytes with DigestBuilder.sha256(). The same token gives an equal Id
     * each time, so a presented token can be matched against a stored id.
     */
    public static Id fromAuthToken(byte[] authToken) {
      byte[] id = DigestBuilder.sha256()
                               .update(authToken)
                               .build();

      return new Id(id);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // The pattern match is false for null, so no separate null check is needed.
      if (o instanceof Id that) {
        return Arrays.equals(bytes, that.bytes);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (hash == null) {
        hash = Arrays.hashCode(bytes);
      }
      return hash;
    }

    @Override
    public String toString() {
      if (toString == null) {
        // Wraps the hex form, for example AuthTokenRecord.Id{bytes=0aff}.
        toString = String.format("AuthTokenRecord.Id{bytes=%s}", encode());
      }
      return toString;
    }

  }

  public Id getId() {
    return id;
  }

  public Instant getCreated() {
    return created;
  }

  public Instant getTouched() {
    return touched;
  }

  public WebAuthUserContext getWebAuthUserContext() {
    return webAuthUserContext;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses a getClass comparison rather than instanceof, so a subclass record never equals a
    // record of another class, even when the four fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AuthTokenRecord that = (AuthTokenRecord) o;
    return Objects.equals(getId(), that.getId())
           && Objects.equals(getCreated(), that.getCreated())
           && Objects.equals(getTouched(), that.getTouched())
           && Objects.equals(getWebAuthUserContext(), that.getWebAuthUserContext());
  }

  /**
   * Hook for subclasses to mix their own fields into the hash. It is called only while the cache
   * is empty, so it must depend only on values that do not change after construction.
   */
  protected int doHashCode() {
    return Objects.hash(getId(), getCreated(), getTouched(), getWebAuthUserContext());
  }

  @Override
  public int hashCode() {
    if (hash == null) {
      hash = doHashCode();
    }
    return hash;
  }

  /**
   * Self-typed builder: BuilderT is the concrete subclass, so chained setters keep that type and
   * subclass-specific setters can follow the common ones.
   */
  public static abstract class Builder<RecordT extends AuthTokenRecord, BuilderT extends Builder<RecordT, BuilderT>> {

    private Id id;
    private Instant created;
    private Instant touched;
    private WebAuthUserContext webAuthUserContext;

    /**
     * Empty builder; every field starts null.
     */
    protected Builder() {

    }

    /**
     * Copies the four common fields from an existing record, so a modified copy needs only the
     * changed setters before build.
     */
    protected Builder(RecordT authTokenRecord) {
      id = authTokenRecord.getId();
      created = authTokenRecord.getCreated();
      touched = authTokenRecord.getTouched();
      webAuthUserContext = authTokenRecord.getWebAuthUserContext();
    }

    /**
     * Subclasses return this; returning BuilderT from here is what lets every setter hand back the
     * concrete builder type without a cast.
     */
    protected abstract BuilderT thisBuilder();

    public BuilderT setId(Id id) {
      this.id = id;
      return thisBuilder();
    }

    public BuilderT setCreated(Instant created) {
      this.created = created;
      return thisBuilder();
    }

    public BuilderT setTouched(Instant touched) {
      this.touched = touched;
      return thisBuilder();
    }

    public BuilderT setWebAuthUserContext(WebAuthUserContext webAuthUserContext) {
      this.webAuthUserContext = webAuthUserContext;
      return thisBuilder();
    }

    /**
     * Subclass factory that receives the collected values unchecked. If it passes them to the
     * AuthTokenRecord constructor, any value still null throws NullPointerException there.
     */
    protected abstract RecordT build(Id id,
                                     Instant created,
                                     Instant touched,
                                     WebAuthUserContext webAuthUserContext);

    public RecordT build() {
      return build(id, created, touched, webAuthUserContext);
    }

  }

  /**
   * Maps the four common fields to and from JSON. Subclasses create the builder in
   * deserializeInternal and can read their own properties there.
   */
  public static abstract class GsonAdapter<RecordT extends AuthTokenRecord, BuilderT extends Builder<RecordT, BuilderT>>
      implements JsonSerializer<RecordT>, JsonDeserializer<RecordT> {

    static final String ID_PROP = "id";
    static final String CREATED_PROP = "created";
    static final String TOUCHED_PROP = "touched";
    static final String WEB_AUTH_USER_CONTEXT_PROP = "webAuthUserContext";
    /**
     * serialize writes these two properties, but deserialize does not read them; the user context
     * is restored only from its nested object.
     */
    static final String IDP_PROP = "idp";
    static final String USERNAME_PROP = "username";

    /**
     * Must return a fresh builder for RecordT. It receives the same json, so a subclass can read
     * extra properties from it.
     */
    protected abstract BuilderT deserializeInternal(JsonElement json,
                                                    Type typeOfT,
                                                    JsonDeserializationContext context);

    @Override
    public RecordT deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      // Each common property is read through ConfigUtils.readRequiredProperty with a mapper. All
      // four are read before deserializeInternal runs.
      Id id = ConfigUtils.readRequiredProperty(
          json,
          ID_PROP,
          idJsonElement -> Id.decode(idJsonElement.getAsString())
      );

      // Read as epoch milliseconds: 1500 becomes an Instant 1.5 seconds after the epoch. serialize
      // writes the same unit, so only millisecond precision survives a round trip.
      Instant created = ConfigUtils.readRequiredProperty(
          json,
          CREATED_PROP,
          createdJsonElement -> Instant.ofEpochMilli(createdJsonElement.getAsLong())
      );

      Instant touched = ConfigUtils.readRequiredProperty(
          json,
          TOUCHED_PROP,
          touchedJsonElement -> Instant.ofEpochMilli(touchedJsonElement.getAsLong())
      );

      // Delegates to the Gson context, so the adapter registered for WebAuthUserContext decides
      // the nested format.
      WebAuthUserContext webAuthUserContext = ConfigUtils.readRequiredProperty(
          json,
          WEB_AUTH_USER_CONTEXT_PROP,
          webAuthUserContextJsonElement -> context.deserialize(webAuthUserContextJsonElement, WebAuthUserContext.class)
      );

      // The common setters run after deserializeInternal, so they replace any id, times or context
      // the subclass builder already held.
      return deserializeInternal(json, typeOfT, context)
          .setId(id)
          .setCreated(created)
          .setTouched(touched)
          .setWebAuthUserContext(webAuthUserContext)
          .build();
    }

    @Override
    public JsonObject serialize(RecordT src, Type typeOfSrc, JsonSerializationContext context) {
      Id id = src.getId();
      // Hex form from encode, which Id.decode reverses on read.
      String encodedId = id.encode();

      Instant created = src.getCreated();
      // toEpochMilli drops any sub-millisecond part and throws ArithmeticException if the instant
      // lies outside the range that a long count of milliseconds can hold.
      long createdMillis = created.toEpochMilli();

      Instant touched = src.getTouched();
      long touchedMillis = touched.toEpochMilli();

      WebAuthUserContext webAuthUserContext = src.getWebAuthUserContext();
      JsonElement webAuthUserContextJsonElement = context.serialize(webAuthUserContext, WebAuthUserContext.class);

      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty(ID_PROP, encodedId);
      jsonObject.addProperty(CREATED_PROP, createdMillis);
      jsonObject.addProperty(TOUCHED_PROP, touchedMillis);
      jsonObject.add(WEB_AUTH_USER_CONTEXT_PROP, webAuthUserContextJsonElement);

      // idp and username are added at the top level only when present; an empty Optional leaves
      // the property out instead of writing null.
      webAuthUserContext.getIdp()
                        .ifPresent(idp -> jsonObject.addProperty(IDP_PROP, idp));
      webAuthUserContext.getWebAuthUser()
                        .map(WebAuthUser::getUserName)
                        .ifPresent(username -> jsonObject.addProperty(USERNAME_PROP, username));

      return jsonObject;
    }

  }

  /**
   * Base of the three event kinds; its private constructor limits subclasses to classes nested in
   * AuthTokenRecord. Callers test isAddition, isTouch or isRemoval and then call the matching
   * getAs method; the other getAs methods throw UnsupportedOperationException naming the actual
   * class.
   */
  public static abstract class ChangeEvent<RecordT extends AuthTokenRecord> implements Serializable {

    private ChangeEvent() {

    }

    public boolean isAddition() {
      return false;
    }

    public boolean isTouch() {
      return false;
    }

    public boolean isRemoval() {
      return false;
    }

    public Addition<RecordT> getAsAddition() {
      throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    public Touch<RecordT> getAsTouch() {
      throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    public Removal<RecordT> getAsRemoval() {
      throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /**
     * Every kind exposes the affected record's id, so a listener can key on it without narrowing
     * the event.
     */
    public abstract Id getAuthTokenRecordId();

    public static class Addition<RecordT extends AuthTokenRecord> extends ChangeEvent<RecordT> {

      private static final long serialVersionUID = 1l;

      /**
       * An addition carries the whole record, while touches and removals carry only its id.
       */
      private final RecordT authTokenRecord;

      private Addition(RecordT authTokenRecord) {
        this.authTokenRecord = Objects.requireNonNull(authTokenRecord, "authTokenRecord cannot be null");
      }

      @Override
      public boolean isAddition() {
        return true;
      }

      @Override
      public ChangeEvent.Addition<RecordT> getAsAddition() {
        return this;
      }

      @Override
      public Id getAuthTokenRecordId() {
        return authTokenRecord.getId();
      }

      public RecordT getAuthTokenRecord() {
        return authTokenRecord;
      }

      public static <RecordT extends AuthTokenRecord> ChangeEvent.Addition<RecordT> of(RecordT authTokenRecord) {
        return new ChangeEvent.Addition<>(authTokenRecord);
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        // The wildcard cast is needed because the type argument is erased, so equality depends
        // only on the wrapped record.
        ChangeEvent.Addition<?> that = (ChangeEvent.Addition<?>) o;
        return Objects.equals(authTokenRecord, that.authTokenRecord);
      }

      @Override
      public int hashCode() {
        return Objects.hash(authTokenRecord);
      }

      @Override
      public String toString() {
        return "AuthTokenRecord.ChangeEvent.Addition{" +
               "authTokenRecord=" + authTokenRecord +
               '}';
      }

    }

    public static class Touch<RecordT extends AuthTokenRecord> extends ChangeEvent<RecordT> {

      private static final long serialVersionUID = 1l;

      private final Id authTokenRecordId;
      /**
       * New last-use instant for the record with this id; equality needs both the id and this
       * timestamp to match.
       */
      private final Instant timestamp;

      private Touch(Id authTokenRecordId, Instant timestamp) {
        this.authTokenRecordId = Objects.requireNonNull(authTokenRecordId, "authTokenRecordId cannot be null");
        this.timestamp = Objects.requireNonNull(timestamp, "timestamp cannot be null");
      }

      @Override
      public boolean isTouch() {
        return true;
      }

      @Override
      public ChangeEvent.Touch<RecordT> getAsTouch() {
        return this;
      }

      @Override
      public Id getAuthTokenRecordId() {
        return authTokenRecordId;
      }

      public Instant getTimestamp() {
        return timestamp;
      }

      public static <RecordT extends AuthTokenRecord> ChangeEvent.Touch<RecordT> of(Id authTokenRecordId,
                                                                                    Instant timestamp) {
        return new ChangeEvent.Touch<>(authTokenRecordId, timestamp);
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        ChangeEvent.Touch<?> that = (ChangeEvent.Touch<?>) o;
        return Objects.equals(authTokenRecordId, that.authTokenRecordId)
               && Objects.equals(timestamp, that.timestamp);
      }

      @Override
      public int hashCode() {
        return Objects.hash(authTokenRecordId, timestamp);
      }

      @Override
      public String toString() {
        return "AuthTokenRecord.ChangeEvent.Touch{" +
               "authTokenRecordId=" + authTokenRecordId +
               ", timestamp=" + timestamp +
               '}';
      }

    }

    public static class Removal<RecordT extends AuthTokenRecord> extends ChangeEvent<RecordT> {

      private static final long serialVersionUID = 1l;

      /**
       * Only the id is kept, since the removed record's contents are not needed to identify it.
       */
      private final Id authTokenRecordId;

      private Removal(Id authTokenRecordId) {
        this.authTokenRecordId = Objects.requireNonNull(authTokenRecordId, "authTokenRecordId cannot be null");
      }

      @Override
      public boolean isRemoval() {
        return true;
      }

      @Override
      public ChangeEvent.Removal<RecordT> getAsRemoval() {
        return this;
      }

      @Override
      public Id getAuthTokenRecordId() {
        return authTokenRecordId;
      }

      public static <RecordT extends AuthTokenRecord> ChangeEvent.Removal<RecordT> of(Id authTokenRecordId) {
        return new ChangeEvent.Removal<>(authTokenRecordId);
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        ChangeEvent.Removal<?> that = (ChangeEvent.Removal<?>) o;
        return Objects.equals(authTokenRecordId, that.authTokenRecordId);
      }

      @Override
      public int hashCode() {
        return Objects.hash(authTokenRecordId);
      }

      @Override
      public String toString() {
        return "AuthTokenRecord.ChangeEvent.Removal{" +
               "authTokenRecordId=" + authTokenRecordId +
               '}';
      }

    }

    /**
     * Wraps an event with where it came from. Context.of makes a plain context, while
     * Redundant.Local and Redundant.Remote mark it as a locally made or a received change.
     */
    public static class Context<RecordT extends AuthTokenRecord> {

      private final ChangeEvent<RecordT> event;

      private Context(ChangeEvent<RecordT> event) {
        this.event = Objects.requireNonNull(event, "event cannot be null");
      }

      public ChangeEvent<RecordT> getEvent() {
        return event;
      }

      @Override
      public String toString() {
        return "AuthTokenRecord.ChangeEvent.Context{" +
               "event=" + event +
               '}';
      }

      public static <RecordT extends AuthTokenRecord> Context<RecordT> of(ChangeEvent<RecordT> changeEvent) {
        return new Context<>(changeEvent);
      }

      /**
       * The private constructor allows only the nested Local and Remote kinds. Code holding a
       * Redundant context tests isLocal or isRemote before narrowing with the matching getAs
       * method.
       */
      public static abstract class Redundant<RecordT extends AuthTokenRecord> extends Context<RecordT> {

        private Redundant(ChangeEvent<RecordT> event) {
          super(event);
        }

        public static class Local<RecordT extends AuthTokenRecord> extends Redundant<RecordT> {

          /**
           * Version token attached to a local change; Remote contexts carry none.
           */
          private final VersionToken versionToken;

          private Local(ChangeEvent<RecordT> event, VersionToken versionToken) {
            super(event);
            this.versionToken = Objects.requireNonNull(versionToken, "versionToken cannot be null");
          }

          public VersionToken getVersionToken() {
            return versionToken;
          }

          /**
           * This narrowing pair and its Remote counterpart are package-private, so only code in
           * this package can narrow a Redundant context.
           */
          @Override
          boolean isLocal() {
            return true;
          }

          @Override
          Local<RecordT> getAsLocal() {
            return this;
          }

          @Override
          public String toString() {
            return "AuthTokenRecord.ChangeEvent.Context.Redundant.Local{" +
                   "event=" + getEvent() +
                   ", versionToken=" + versionToken +
                   '}';
          }

          public static <RecordT extends AuthTokenRecord> Local<RecordT> of(ChangeEvent<RecordT> changeEvent,
                                                                            VersionToken versionToken) {
            return new Local<>(changeEvent, versionToken);
          }

        }

        public static class Remote<RecordT extends AuthTokenRecord> extends Redundant<RecordT> {

          private Remote(ChangeEvent<RecordT> event) {
            super(event);
          }

          @Override
          boolean isRemote() {
            return true;
          }

          @Override
          Remote<RecordT> getAsRemote() {
            return this;
          }

          @Override
          public String toString() {
            return "AuthTokenRecord.ChangeEvent.Context.Redundant.Remote{" +
                   "event=" + getEvent() +
                   '}';
          }

          public static <RecordT extends AuthTokenRecord> Remote<RecordT> of(ChangeEvent<RecordT> changeEvent) {
            return new Remote<>(changeEvent);
          }

        }

        /**
         * Defaults for both narrowing pairs. Each nested kind overrides only its own pair, so
         * calling the other getAs method throws UnsupportedOperationException.
         */
        boolean isLocal() {
          return false;
        }

        Local<RecordT> getAsLocal() {
          throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        boolean isRemote() {
          return false;
        }

        Remote<RecordT> getAsRemote() {
          throw new UnsupportedOperationException(getClass().getSimpleName());
        }

      }

    }

    /**
     * Receives a bare event for each change; the Context wrappers are not passed through this
     * interface.
     */
    public interface Listener<RecordT extends AuthTokenRecord> {

      void handle(ChangeEvent<RecordT> changeEvent);

    }

  }

}
