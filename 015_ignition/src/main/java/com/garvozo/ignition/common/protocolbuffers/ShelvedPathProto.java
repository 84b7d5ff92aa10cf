/*
 * Holds the Java binding for one protocol buffers message, ShelvedPathPB, together with the
 * descriptor that the protobuf runtime uses to reflect over it. The immutable message class stores
 * the fields, writes them in wire format, and computes its size, equality and hash. Its nested
 * Builder collects values, parses wire input tag by tag, and copies its state into a new message
 * in buildPartial. The two path variants share one slot (path_, selected by pathCase_), so setting
 * one replaces the other. The outer static block builds the file descriptor from embedded
 * serialized data plus the QualifiedPathProto and StringPathProto descriptors, and the message's
 * reflection table depends on that block having run.
 */
package com.garvozo.ignition.common.protocolbuffers;

/**
 * Static holder only: the private constructor blocks instantiation, and every member is static or
 * nested.
 */
public final class ShelvedPathProto {
  private ShelvedPathProto() {}
  /**
   * Does nothing, because this file declares no extensions; callers can still invoke it uniformly
   * for every registry they build.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The full registry is a subtype of the lite one, so this overload casts and delegates, and
    // both overloads end in the same no-op.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by the message and its Builder, so code that only reads fields can
   * accept either one without building a message first.
   */
  public interface ShelvedPathPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.ShelvedPathPB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
     * @return Whether the qualifiedPath field is set.
     */
    boolean hasQualifiedPath();
    /**
     * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
     * @return The qualifiedPath.
     */
    QualifiedPathProto.QualifiedPathPB getQualifiedPath();
    /**
     * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
     */
    QualifiedPathProto.QualifiedPathPBOrBuilder getQualifiedPathOrBuilder();

    /**
     * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
     * @return Whether the stringPath field is set.
     */
    boolean hasStringPath();
    /**
     * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
     * @return The stringPath.
     */
    StringPathProto.StringPathPB getStringPath();
    /**
     * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
     */
    StringPathProto.StringPathPBOrBuilder getStringPathOrBuilder();

    /**
     * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
     * @return Whether the user field is set.
     */
    boolean hasUser();
    /**
     * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
     * @return The user.
     */
    QualifiedPathProto.QualifiedPathPB getUser();
    /**
     * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
     */
    QualifiedPathProto.QualifiedPathPBOrBuilder getUserOrBuilder();

    /**
     * <code>int64 shelveTime = 4;</code>
     * @return The shelveTime.
     */
    long getShelveTime();

    /**
     * <code>int64 expiration = 5;</code>
     * @return The expiration.
     */
    long getExpiration();

    /**
     * <code>int32 hitCount = 6;</code>
     * @return The hitCount.
     */
    int getHitCount();

    /**
     * Reports which member of the path oneof is currently set, or PATH_NOT_SET when neither is.
     */
    public ShelvedPathPB.PathCase getPathCase();
  }
  /**
   * Protobuf type {@code common.protobuf.ShelvedPathPB}
   */
  public static final class ShelvedPathPB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.ShelvedPathPB)
      ShelvedPathPBOrBuilder {
  /**
   * Message instances are not modified after buildPartial fills them; the fixed serial version
   * applies to Java serialization of this class.
   */
  private static final long serialVersionUID = 0L;
    // Use ShelvedPathPB.newBuilder() to construct.
    private ShelvedPathPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // The superclass constructor takes the builder's unknown fields; the declared fields are
      // copied in afterwards by Builder.buildPartial0 and buildPartialOneofs.
      super(builder);
    }
    /**
     * Leaves every field at its default with pathCase_ at 0; this is how DEFAULT_INSTANCE and the
     * reflective newInstance objects are made.
     */
    private ShelvedPathPB() {
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Called by the runtime when it needs a fresh empty instance without going through a
      // Builder.
      return new ShelvedPathPB();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // This static field is only assigned in the outer class's static block, so calling this
      // method triggers that block.
      return ShelvedPathProto.internal_static_common_protobuf_ShelvedPathPB_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the reflective get, set and has accessors to the message and Builder classes on
      // first use, using the names listed in the outer static block.
      return ShelvedPathProto.internal_static_common_protobuf_ShelvedPathPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ShelvedPathPB.class, ShelvedPathPB.Builder.class);
    }

    /**
     * Oneof discriminator: 0 means no path, 1 means path_ holds a QualifiedPathPB, 2 means it
     * holds a StringPathPB. Every cast of path_ below relies on checking this value first.
     */
    private int pathCase_ = 0;
    private Object path_;
    /**
     * Protobuf enum {@code common.protobuf.ShelvedPathPB.PathCase}
     */
    public enum PathCase
        implements com.google.protobuf.Internal.EnumLite,
            InternalOneOfEnum {
      /**
       * Each constant carries the field number of the member it stands for, so getNumber and
       * forNumber convert between the enum and pathCase_.
       */
      QUALIFIEDPATH(1),
      STRINGPATH(2),
      PATH_NOT_SET(0);
      private final int value;
      private PathCase(int value) {
        this.value = value;
      }
      /**
       * @param value The number of the enum to look for.
       * @return The enum associated with the given number.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static PathCase valueOf(int value) {
        // Kept only for callers of the older name; it returns exactly what forNumber returns.
        return forNumber(value);
      }

      /**
       * Maps a stored discriminator back to the enum. Any number other than 0, 1 or 2 yields null,
       * for example forNumber(3) returns null; the shown code only ever stores 0, 1 or 2 in
       * pathCase_.
       */
      public static PathCase forNumber(int value) {
        switch (value) {
          case 1: return QUALIFIEDPATH;
          case 2: return STRINGPATH;
          case 0: return PATH_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    @Override
    public PathCase
    getPathCase() {
      // Decodes pathCase_ on each call; the enum is not cached.
      return PathCase.forNumber(
          pathCase_);
    }

    public static final int QUALIFIEDPATH_FIELD_NUMBER = 1;
    /**
     * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
     * @return Whether the qualifiedPath field is set.
     */
    @Override
    public boolean hasQualifiedPath() {
      // Presence of a oneof member is decided by the discriminator alone, not by whether path_ is
      // null.
      return pathCase_ == 1;
    }
    /**
     * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
     * @return The qualifiedPath.
     */
    @Override
    public QualifiedPathProto.QualifiedPathPB getQualifiedPath() {
      // The cast is valid only because pathCase_ 1 guarantees path_ holds a QualifiedPathPB.
      if (pathCase_ == 1) {
         return (QualifiedPathProto.QualifiedPathPB) path_;
      }
      // Returns the shared empty instance rather than null, for example when stringPath is the
      // active member, so callers can chain getters without null checks.
      return QualifiedPathProto.QualifiedPathPB.getDefaultInstance();
    }
    /**
     * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
     */
    @Override
    public QualifiedPathProto.QualifiedPathPBOrBuilder getQualifiedPathOrBuilder() {
      // The message is not modified after building, so the message object itself serves as its own
      // read-only view.
      if (pathCase_ == 1) {
        return (QualifiedPathProto.QualifiedPathPB) path_;
      }
      return QualifiedPathProto.QualifiedPathPB.getDefaultInstance();
    }

    public static final int STRINGPATH_FIELD_NUMBER = 2;
    /**
     * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
     * @return Whether the stringPath field is set.
     */
    @Override
    public boolean hasStringPath() {
      // Same discriminator test as hasQualifiedPath, but for member 2.
      return pathCase_ == 2;
    }
    /**
     * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
     * @return The stringPath.
     */
    @Override
    public StringPathProto.StringPathPB getStringPath() {
      // The cast is valid only because pathCase_ 2 guarantees path_ holds a StringPathPB.
      if (pathCase_ == 2) {
         return (StringPathProto.StringPathPB) path_;
      }
      return StringPathProto.StringPathPB.getDefaultInstance();
    }
    /**
     * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
     */
    @Override
    public StringPathProto.StringPathPBOrBuilder getStringPathOrBuilder() {
      // Falls back to the empty StringPathPB when qualifiedPath or nothing is selected.
      if (pathCase_ == 2) {
        return (StringPathProto.StringPathPB) path_;
      }
      return StringPathProto.StringPathPB.getDefaultInstance();
    }

    /**
     * Presence bits for the message: only bit 0x1 is used, and it marks user as set. The Builder
     * uses different bit positions, which buildPartial0 translates.
     */
    private int bitField0_;
    public static final int USER_FIELD_NUMBER = 3;
    /**
     * Null when user was never set; the getters substitute the default instance.
     */
    private QualifiedPathProto.QualifiedPathPB user_;
    /**
     * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
     * @return Whether the user field is set.
     */
    @Override
    public boolean hasUser() {
      // Presence comes from the bit, not from user_, so a user explicitly set to an empty
      // QualifiedPathPB still counts as present.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
     * @return The user.
     */
    @Override
    public QualifiedPathProto.QualifiedPathPB getUser() {
      // Never returns null: an unset user reads as the shared empty QualifiedPathPB.
      return user_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : user_;
    }
    /**
     * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
     */
    @Override
    public QualifiedPathProto.QualifiedPathPBOrBuilder getUserOrBuilder() {
      return user_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : user_;
    }

    public static final int SHELVETIME_FIELD_NUMBER = 4;
    /**
     * A proto3 scalar without presence tracking in the message: 0 means either unset or explicitly
     * zero, and the two cases cannot be told apart.
     */
    private long shelveTime_ = 0L;
    /**
     * <code>int64 shelveTime = 4;</code>
     * @return The shelveTime.
     */
    @Override
    public long getShelveTime() {
      return shelveTime_;
    }

    public static final int EXPIRATION_FIELD_NUMBER = 5;
    /**
     * Same rule as shelveTime_: a stored 0 is treated as absent when writing, comparing and
     * merging.
     */
    private long expiration_ = 0L;
    /**
     * <code>int64 expiration = 5;</code>
     * @return The expiration.
     */
    @Override
    public long getExpiration() {
      return expiration_;
    }

    public static final int HITCOUNT_FIELD_NUMBER = 6;
    /**
     * Same zero-means-absent rule; negative counts are still encoded, because writeTo skips only
     * the value 0.
     */
    private int hitCount_ = 0;
    /**
     * <code>int32 hitCount = 6;</code>
     * @return The hitCount.
     */
    @Override
    public int getHitCount() {
      return hitCount_;
    }

    /**
     * Cache of the initialization check: -1 means not yet computed, 0 means false and 1 means
     * true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // The message has no required fields, so the first check stores 1 and later calls return
      // true from the cache.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fields are written in ascending field-number order, and at most one of the two oneof
      // branches can fire because pathCase_ holds a single value.
      if (pathCase_ == 1) {
        output.writeMessage(1, (QualifiedPathProto.QualifiedPathPB) path_);
      }
      if (pathCase_ == 2) {
        output.writeMessage(2, (StringPathProto.StringPathPB) path_);
      }
      // User is written whenever its presence bit is set, even if it is the empty instance, which
      // then encodes as a tag with zero length.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(3, getUser());
      }
      // Zero scalars are skipped entirely; for example shelveTime 0 writes no bytes, and the
      // reader sees the default 0 again.
      if (shelveTime_ != 0L) {
        output.writeInt64(4, shelveTime_);
      }
      if (expiration_ != 0L) {
        output.writeInt64(5, expiration_);
      }
      if (hitCount_ != 0) {
        output.writeInt32(6, hitCount_);
      }
      // Fields that were not recognized during parsing are written back last, so a round trip
      // keeps data from newer schemas.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize starts at -1 in the superclass; the message does not change after
      // construction, so a computed size stays valid.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Must mirror writeTo branch for branch, or length prefixes computed when this message is
      // nested would disagree with the bytes written. For example, hitCount 5 adds
      // computeInt32Size(6, 5) = 2: one byte for tag 48 and one for the varint 5.
      if (pathCase_ == 1) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, (QualifiedPathProto.QualifiedPathPB) path_);
      }
      if (pathCase_ == 2) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, (StringPathProto.StringPathPB) path_);
      }
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(3, getUser());
      }
      if (shelveTime_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(4, shelveTime_);
      }
      if (expiration_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(5, expiration_);
      }
      if (hitCount_ != 0) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(6, hitCount_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Comparing an object with itself succeeds without visiting any fields.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof ShelvedPathPB)) {
        // Any object that is not a ShelvedPathPB goes to the superclass comparison instead of
        // returning false at once.
        return super.equals(obj);
      }
      ShelvedPathPB other = (ShelvedPathPB) obj;

      // Presence is compared before content, so a message with user set to the empty instance
      // differs from one where user was never set.
      if (hasUser() != other.hasUser()) return false;
      if (hasUser()) {
        if (!getUser()
            .equals(other.getUser())) return false;
      }
      // Scalars are compared by value only; an unset field and an explicit 0 are equal because
      // both store 0.
      if (getShelveTime()
          != other.getShelveTime()) return false;
      if (getExpiration()
          != other.getExpiration()) return false;
      if (getHitCount()
          != other.getHitCount()) return false;
      // The active path member must match first; after that, only the active member's content is
      // compared, and case 0 has nothing more to compare.
      if (!getPathCase().equals(other.getPathCase())) return false;
      switch (pathCase_) {
        case 1:
          if (!getQualifiedPath()
              .equals(other.getQualifiedPath())) return false;
          break;
        case 2:
          if (!getStringPath()
              .equals(other.getStringPath())) return false;
          break;
        case 0:
        default:
      }
      // Unknown fields take part in equality, so two messages parsed from bytes with different
      // extra fields are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // A value of 0 means not yet computed, so a hash that happens to work out to 0 is recomputed
      // on each call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // The hash is seeded from the descriptor, then folds in each field's number followed by its
      // value. User and the path member contribute only when present, matching what equals
      // compares, so equal messages hash alike.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasUser()) {
        hash = (37 * hash) + USER_FIELD_NUMBER;
        hash = (53 * hash) + getUser().hashCode();
      }
      hash = (37 * hash) + SHELVETIME_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          getShelveTime());
      hash = (37 * hash) + EXPIRATION_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          getExpiration());
      hash = (37 * hash) + HITCOUNT_FIELD_NUMBER;
      hash = (53 * hash) + getHitCount();
      switch (pathCase_) {
        case 1:
          hash = (37 * hash) + QUALIFIEDPATH_FIELD_NUMBER;
          hash = (53 * hash) + getQualifiedPath().hashCode();
          break;
        case 2:
          hash = (37 * hash) + STRINGPATH_FIELD_NUMBER;
          hash = (53 * hash) + getStringPath().hashCode();
          break;
        case 0:
        default:
      }
      // Unknown fields are folded in last, in line with their part in equals.
      hash = (29 * hash) + getUnknownFields().hashCode();
      // Caching works because the fields do not change after construction.
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload delegates to the single PARSER; the in-memory inputs (ByteBuffer,
     * ByteString, byte[]) report malformed data as InvalidProtocolBufferException.
     */
    public static ShelvedPathPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ShelvedPathPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ShelvedPathPB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ShelvedPathPB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ShelvedPathPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ShelvedPathPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream overloads go through parseWithIOException, so a failure of the stream itself surfaces
     * as a plain IOException instead of a protobuf exception.
     */
    public static ShelvedPathPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ShelvedPathPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * The delimited form first reads a varint length and then consumes only that many bytes, which
     * lets several messages be read one after another from one stream.
     */
    public static ShelvedPathPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static ShelvedPathPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads from an existing CodedInputStream, which lets callers reuse a stream they already
     * position or configure.
     */
    public static ShelvedPathPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static ShelvedPathPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Gives reflective callers a Builder of this exact type.
     */
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starting from the default instance yields an empty Builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ShelvedPathPB prototype) {
      // Copies the prototype through mergeFrom. Because the builder starts empty, the built result
      // equals the prototype even though mergeFrom skips zero scalars.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance gets a fresh Builder with no merge step, since there is nothing to
      // copy.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // A Builder with a parent notifies that parent through onChanged whenever it is modified,
      // which keeps an enclosing builder's cached state current.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code common.protobuf.ShelvedPathPB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.ShelvedPathPB)
        ShelvedPathPBOrBuilder {
      /**
       * The Builder is the mutable counterpart of ShelvedPathPB; it shares the read-only interface
       * and the same descriptor and accessor table.
       */
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return ShelvedPathProto.internal_static_common_protobuf_ShelvedPathPB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ShelvedPathProto.internal_static_common_protobuf_ShelvedPathPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ShelvedPathPB.class, ShelvedPathPB.Builder.class);
      }

      // Construct using com.garvozo.ignition.common.protocolbuffers.ShelvedPathProto.ShelvedPathPB.newBuilder()
      private Builder() {
        // The no-parent Builder still runs the optional eager field-builder setup.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        // Same setup as the no-parent constructor, after the superclass records the parent.
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessageV3
                .alwaysUseFieldBuilders) {
          // When the runtime flag alwaysUseFieldBuilders is on, the user field builder is created
          // eagerly; otherwise it is created lazily on first need.
          getUserFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        // The superclass clears unknown fields. The oneof field builders are emptied but kept,
        // while the user field builder is disposed and dropped, so the next access creates a new
        // one.
        super.clear();
        // Resets every presence bit at once: user, shelveTime, expiration and hitCount.
        bitField0_ = 0;
        if (qualifiedPathBuilder_ != null) {
          qualifiedPathBuilder_.clear();
        }
        if (stringPathBuilder_ != null) {
          stringPathBuilder_.clear();
        }
        user_ = null;
        if (userBuilder_ != null) {
          userBuilder_.dispose();
          userBuilder_ = null;
        }
        shelveTime_ = 0L;
        expiration_ = 0L;
        hitCount_ = 0;
        // The discriminator is reset after the oneof builders are cleared, so no member remains
        // selected.
        pathCase_ = 0;
        path_ = null;
        return this;
      }

      @Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return ShelvedPathProto.internal_static_common_protobuf_ShelvedPathPB_descriptor;
      }

      @Override
      public ShelvedPathPB getDefaultInstanceForType() {
        return ShelvedPathPB.getDefaultInstance();
      }

      @Override
      public ShelvedPathPB build() {
        // Because the message's isInitialized returns true, the exception branch is not reached
        // and build returns the same result as buildPartial.
        ShelvedPathPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public ShelvedPathPB buildPartial() {
        // The order is fixed: the constructor copies unknown fields, then tracked fields are
        // copied, then the oneof, and finally onBuilt lets the superclass react to the build.
        ShelvedPathPB result = new ShelvedPathPB(this);
        // With no presence bits set, the result keeps every default and the per-field copy is
        // skipped.
        if (bitField0_ != 0) { buildPartial0(result); }
        buildPartialOneofs(result);
        onBuilt();
        return result;
      }

      private void buildPartial0(ShelvedPathPB result) {
        // Translates the Builder's bits (0x4 user, 0x8 shelveTime, 0x10 expiration, 0x20 hitCount)
        // to the message's bits, where only user presence is kept as 0x1. For example, 0x2C copies
        // user, shelveTime and hitCount, and leaves result.bitField0_ at 0x1.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000004) != 0)) {
          // While a field builder exists it owns the value and user_ is null, so the nested
          // message has to be built from it.
          result.user_ = userBuilder_ == null
              ? user_ : userBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.shelveTime_ = shelveTime_;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.expiration_ = expiration_;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.hitCount_ = hitCount_;
        }
        // ORs in the translated bits rather than assigning them, keeping anything the result
        // already had.
        result.bitField0_ |= to_bitField0_;
      }

      private void buildPartialOneofs(ShelvedPathPB result) {
        // Copies the discriminator and any directly held value. When a field builder is active,
        // path_ is null here and is replaced from the builder below.
        result.pathCase_ = pathCase_;
        result.path_ = this.path_;
        if (pathCase_ == 1 &&
            qualifiedPathBuilder_ != null) {
          // Only the active member's builder is used; a builder left over for the inactive member
          // is ignored.
          result.path_ = qualifiedPathBuilder_.build();
        }
        if (pathCase_ == 2 &&
            stringPathBuilder_ != null) {
          result.path_ = stringPathBuilder_.build();
        }
      }

      @Override
      public Builder clone() {
        // These overrides only narrow the return type to Builder so calls can be chained; the
        // behaviour comes from the superclass.
        return super.clone();
      }
      @Override
      public Builder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // A ShelvedPathPB takes the typed merge below; any other Message goes through the
        // superclass's reflective merge.
        if (other instanceof ShelvedPathPB) {
          return mergeFrom((ShelvedPathPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(ShelvedPathPB other) {
        // Merging the shared default instance changes nothing, so it returns at once; only that
        // exact instance takes this shortcut, not other empty messages.
        if (other == ShelvedPathPB.getDefaultInstance()) return this;
        if (other.hasUser()) {
          // User is merged field by field into any existing user, not replaced.
          mergeUser(other.getUser());
        }
        // A scalar is copied only when non-zero, so a zero in other never overwrites a value here.
        // For example, this shelveTime 100 merged with other's 0 stays 100.
        if (other.getShelveTime() != 0L) {
          setShelveTime(other.getShelveTime());
        }
        if (other.getExpiration() != 0L) {
          setExpiration(other.getExpiration());
        }
        if (other.getHitCount() != 0) {
          setHitCount(other.getHitCount());
        }
        // The path member from other is merged into this builder's member when the same member is
        // active here, and replaces it otherwise.
        switch (other.getPathCase()) {
          case QUALIFIEDPATH: {
            mergeQualifiedPath(other.getQualifiedPath());
            break;
          }
          case STRINGPATH: {
            mergeStringPath(other.getStringPath());
            break;
          }
          case PATH_NOT_SET: {
            break;
          }
        }
        // Unknown fields from both sides are combined, then onChanged notifies any parent builder.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // No required fields exist, so a Builder can always be built without an exception.
        return true;
      }

      @Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any input is consumed.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // readTag returns 0 at end of input. Each tag is fieldNumber shifted left by 3, ORed
            // with the wire type: 10 is field 1 length-delimited, 32 is field 4 varint, and so on
            // up to 48 for field 6.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Reading into the field builder merges repeated occurrences of the same member.
                // Getting that builder already switches pathCase_ to 1, so a later qualifiedPath
                // replaces an earlier stringPath.
                input.readMessage(
                    getQualifiedPathFieldBuilder().getBuilder(),
                    extensionRegistry);
                pathCase_ = 1;
                break;
              } // case 10
              case 18: {
                // Same merging pattern for stringPath; getting its field builder switches
                // pathCase_ to 2.
                input.readMessage(
                    getStringPathFieldBuilder().getBuilder(),
                    extensionRegistry);
                pathCase_ = 2;
                break;
              } // case 18
              case 26: {
                // Repeated user entries merge into one value, and the Builder's user bit 0x4 is
                // set.
                input.readMessage(
                    getUserFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000004;
                break;
              } // case 26
              case 32: {
                // A repeated scalar keeps its last value, and the bit is set even if that value is
                // 0.
                shelveTime_ = input.readInt64();
                bitField0_ |= 0x00000008;
                break;
              } // case 32
              case 40: {
                expiration_ = input.readInt64();
                bitField0_ |= 0x00000010;
                break;
              } // case 40
              case 48: {
                hitCount_ = input.readInt32();
                bitField0_ |= 0x00000020;
                break;
              } // case 48
              default: {
                // Unrecognized tags are kept in the unknown field set; a false return marks an
                // end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // If the protobuf exception wraps an underlying IOException, that original exception is
          // rethrown instead.
          throw e.unwrapIOException();
        } finally {
          // Runs on failure too, so a parent builder hears about the fields that were merged
          // before the error.
          onChanged();
        } // finally
        return this;
      }
      /**
       * The Builder keeps its own discriminator and value. While a member's field builder exists,
       * that builder holds the value and path_ stays null.
       */
      private int pathCase_ = 0;
      private Object path_;
      @Override
      public PathCase
          getPathCase() {
        return PathCase.forNumber(
            pathCase_);
      }

      public Builder clearPath() {
        // Clears the selection without discarding any field builders; the getters then return
        // defaults, because they check pathCase_ first.
        pathCase_ = 0;
        path_ = null;
        onChanged();
        return this;
      }

      /**
       * The Builder's presence bits: 0x4 user, 0x8 shelveTime, 0x10 expiration and 0x20 hitCount.
       */
      private int bitField0_;

      /**
       * Created lazily by getQualifiedPathFieldBuilder. Once it exists, it is the only holder of
       * the qualifiedPath value.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder> qualifiedPathBuilder_;
      /**
       * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
       * @return Whether the qualifiedPath field is set.
       */
      @Override
      public boolean hasQualifiedPath() {
        return pathCase_ == 1;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
       * @return The qualifiedPath.
       */
      @Override
      public QualifiedPathProto.QualifiedPathPB getQualifiedPath() {
        // Two storage modes: a direct value in path_ before any field builder exists, or the field
        // builder's message afterwards. Both modes return the default instance when qualifiedPath
        // is not selected.
        if (qualifiedPathBuilder_ == null) {
          if (pathCase_ == 1) {
            return (QualifiedPathProto.QualifiedPathPB) path_;
          }
          return QualifiedPathProto.QualifiedPathPB.getDefaultInstance();
        } else {
          if (pathCase_ == 1) {
            return qualifiedPathBuilder_.getMessage();
          }
          return QualifiedPathProto.QualifiedPathPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
       */
      public Builder setQualifiedPath(QualifiedPathProto.QualifiedPathPB value) {
        if (qualifiedPathBuilder_ == null) {
          // In direct mode a null value is rejected here, before path_ is touched.
          if (value == null) {
            throw new NullPointerException();
          }
          path_ = value;
          onChanged();
        } else {
          qualifiedPathBuilder_.setMessage(value);
        }
        // The discriminator is set last, which deselects stringPath if it was active.
        pathCase_ = 1;
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
       */
      public Builder setQualifiedPath(
          QualifiedPathProto.QualifiedPathPB.Builder builderForValue) {
        if (qualifiedPathBuilder_ == null) {
          // Stores a built snapshot, so later edits to builderForValue do not reach this Builder.
          path_ = builderForValue.build();
          onChanged();
        } else {
          qualifiedPathBuilder_.setMessage(builderForValue.build());
        }
        pathCase_ = 1;
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
       */
      public Builder mergeQualifiedPath(QualifiedPathProto.QualifiedPathPB value) {
        if (qualifiedPathBuilder_ == null) {
          // Merges only into an existing non-default qualifiedPath, producing a new combined
          // message; otherwise value simply replaces path_. For example, with stringPath active,
          // path_ becomes value and pathCase_ becomes 1.
          if (pathCase_ == 1 &&
              path_ != QualifiedPathProto.QualifiedPathPB.getDefaultInstance()) {
            path_ = QualifiedPathProto.QualifiedPathPB.newBuilder((QualifiedPathProto.QualifiedPathPB) path_)
                .mergeFrom(value).buildPartial();
          } else {
            path_ = value;
          }
          onChanged();
        } else {
          // In builder mode an active qualifiedPath is merged in place; otherwise the builder's
          // content is replaced.
          if (pathCase_ == 1) {
            qualifiedPathBuilder_.mergeFrom(value);
          } else {
            qualifiedPathBuilder_.setMessage(value);
          }
        }
        pathCase_ = 1;
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
       */
      public Builder clearQualifiedPath() {
        // In direct mode nothing changes unless qualifiedPath is the active member; in builder
        // mode the nested builder is cleared either way.
        if (qualifiedPathBuilder_ == null) {
          if (pathCase_ == 1) {
            pathCase_ = 0;
            path_ = null;
            onChanged();
          }
        } else {
          if (pathCase_ == 1) {
            pathCase_ = 0;
            path_ = null;
          }
          qualifiedPathBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
       */
      public QualifiedPathProto.QualifiedPathPB.Builder getQualifiedPathBuilder() {
        // Asking for the nested builder selects qualifiedPath even if nothing is edited
        // afterwards.
        return getQualifiedPathFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
       */
      @Override
      public QualifiedPathProto.QualifiedPathPBOrBuilder getQualifiedPathOrBuilder() {
        // Returns a live view from the field builder when one exists for the active member, so the
        // caller sees later edits.
        if ((pathCase_ == 1) && (qualifiedPathBuilder_ != null)) {
          return qualifiedPathBuilder_.getMessageOrBuilder();
        } else {
          if (pathCase_ == 1) {
            return (QualifiedPathProto.QualifiedPathPB) path_;
          }
          return QualifiedPathProto.QualifiedPathPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder> 
          getQualifiedPathFieldBuilder() {
        // Seeds the new field builder with the current value, or with the empty instance if
        // another member was active. It then hands ownership to the builder by nulling path_, and
        // selects member 1.
        if (qualifiedPathBuilder_ == null) {
          if (!(pathCase_ == 1)) {
            path_ = QualifiedPathProto.QualifiedPathPB.getDefaultInstance();
          }
          qualifiedPathBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder>(
                  (QualifiedPathProto.QualifiedPathPB) path_,
                  getParentForChildren(),
                  isClean());
          path_ = null;
        }
        pathCase_ = 1;
        onChanged();
        return qualifiedPathBuilder_;
      }

      private com.google.protobuf.SingleFieldBuilderV3<
          StringPathProto.StringPathPB, StringPathProto.StringPathPB.Builder, StringPathProto.StringPathPBOrBuilder> stringPathBuilder_;
      /**
       * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
       * @return Whether the stringPath field is set.
       */
      @Override
      public boolean hasStringPath() {
        // Same discriminator test as for qualifiedPath, but for member 2.
        return pathCase_ == 2;
      }
      /**
       * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
       * @return The stringPath.
       */
      @Override
      public StringPathProto.StringPathPB getStringPath() {
        // Mirrors getQualifiedPath: direct value or field builder, with the empty StringPathPB
        // whenever member 2 is not selected.
        if (stringPathBuilder_ == null) {
          if (pathCase_ == 2) {
            return (StringPathProto.StringPathPB) path_;
          }
          return StringPathProto.StringPathPB.getDefaultInstance();
        } else {
          if (pathCase_ == 2) {
            return stringPathBuilder_.getMessage();
          }
          return StringPathProto.StringPathPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
       */
      public Builder setStringPath(StringPathProto.StringPathPB value) {
        // In direct mode a null value is rejected before path_ changes.
        if (stringPathBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          path_ = value;
          onChanged();
        } else {
          stringPathBuilder_.setMessage(value);
        }
        // Setting member 2 deselects qualifiedPath.
        pathCase_ = 2;
        return this;
      }
      /**
       * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
       */
      public Builder setStringPath(
          StringPathProto.StringPathPB.Builder builderForValue) {
        if (stringPathBuilder_ == null) {
          // Stores a built snapshot of builderForValue.
          path_ = builderForValue.build();
          onChanged();
        } else {
          stringPathBuilder_.setMessage(builderForValue.build());
        }
        pathCase_ = 2;
        return this;
      }
      /**
       * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
       */
      public Builder mergeStringPath(StringPathProto.StringPathPB value) {
        if (stringPathBuilder_ == null) {
          // Merges only into an existing non-default stringPath; otherwise value replaces whatever
          // path_ held.
          if (pathCase_ == 2 &&
              path_ != StringPathProto.StringPathPB.getDefaultInstance()) {
            path_ = StringPathProto.StringPathPB.newBuilder((StringPathProto.StringPathPB) path_)
                .mergeFrom(value).buildPartial();
          } else {
            path_ = value;
          }
          onChanged();
        } else {
          // In builder mode an active stringPath is merged in place; otherwise the builder's
          // content is replaced.
          if (pathCase_ == 2) {
            stringPathBuilder_.mergeFrom(value);
          } else {
            stringPathBuilder_.setMessage(value);
          }
        }
        pathCase_ = 2;
        return this;
      }
      /**
       * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
       */
      public Builder clearStringPath() {
        // Only the active member is cleared in direct mode; the field builder, if any, is emptied
        // regardless.
        if (stringPathBuilder_ == null) {
          if (pathCase_ == 2) {
            pathCase_ = 0;
            path_ = null;
            onChanged();
          }
        } else {
          if (pathCase_ == 2) {
            pathCase_ = 0;
            path_ = null;
          }
          stringPathBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
       */
      public StringPathProto.StringPathPB.Builder getStringPathBuilder() {
        // Selects stringPath as a side effect of handing out its builder.
        return getStringPathFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
       */
      @Override
      public StringPathProto.StringPathPBOrBuilder getStringPathOrBuilder() {
        // A live view comes from the field builder; otherwise the direct value or the default.
        if ((pathCase_ == 2) && (stringPathBuilder_ != null)) {
          return stringPathBuilder_.getMessageOrBuilder();
        } else {
          if (pathCase_ == 2) {
            return (StringPathProto.StringPathPB) path_;
          }
          return StringPathProto.StringPathPB.getDefaultInstance();
        }
      }
      /**
       * <code>.common.protobuf.StringPathPB stringPath = 2;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          StringPathProto.StringPathPB, StringPathProto.StringPathPB.Builder, StringPathProto.StringPathPBOrBuilder> 
          getStringPathFieldBuilder() {
        // Same seeding and ownership transfer as getQualifiedPathFieldBuilder, ending with member
        // 2 selected.
        if (stringPathBuilder_ == null) {
          if (!(pathCase_ == 2)) {
            path_ = StringPathProto.StringPathPB.getDefaultInstance();
          }
          stringPathBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              StringPathProto.StringPathPB, StringPathProto.StringPathPB.Builder, StringPathProto.StringPathPBOrBuilder>(
                  (StringPathProto.StringPathPB) path_,
                  getParentForChildren(),
                  isClean());
          path_ = null;
        }
        pathCase_ = 2;
        onChanged();
        return stringPathBuilder_;
      }

      /**
       * The user value lives in user_ until a field builder is created; from then on userBuilder_
       * holds it and user_ is null.
       */
      private QualifiedPathProto.QualifiedPathPB user_;
      private com.google.protobuf.SingleFieldBuilderV3<
          QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder> userBuilder_;
      /**
       * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
       * @return Whether the user field is set.
       */
      @Override
      public boolean hasUser() {
        // Tests the Builder's bit 0x4, which buildPartial0 maps to the message's bit 0x1.
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
       * @return The user.
       */
      @Override
      public QualifiedPathProto.QualifiedPathPB getUser() {
        // Reads from whichever of the two holders is active, using the default instance when
        // nothing is stored.
        if (userBuilder_ == null) {
          return user_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : user_;
        } else {
          return userBuilder_.getMessage();
        }
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
       */
      public Builder setUser(QualifiedPathProto.QualifiedPathPB value) {
        if (userBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          // In direct mode a null value is rejected before the assignment.
          user_ = value;
        } else {
          userBuilder_.setMessage(value);
        }
        // Presence is marked even when value is the empty instance, so user will be written out.
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
       */
      public Builder setUser(
          QualifiedPathProto.QualifiedPathPB.Builder builderForValue) {
        if (userBuilder_ == null) {
          // Stores a built snapshot, so later edits to builderForValue are not seen.
          user_ = builderForValue.build();
        } else {
          userBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
       */
      public Builder mergeUser(QualifiedPathProto.QualifiedPathPB value) {
        if (userBuilder_ == null) {
          // An existing non-default user is merged through getUserBuilder, which moves user_ into
          // a new field builder; otherwise value replaces user_.
          if (((bitField0_ & 0x00000004) != 0) &&
            user_ != null &&
            user_ != QualifiedPathProto.QualifiedPathPB.getDefaultInstance()) {
            getUserBuilder().mergeFrom(value);
          } else {
            user_ = value;
          }
        } else {
          userBuilder_.mergeFrom(value);
        }
        if (user_ != null) {
          bitField0_ |= 0x00000004;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
       */
      public Builder clearUser() {
        // Drops the presence bit and the value, and disposes any field builder, so the next access
        // starts from a fresh one.
        bitField0_ = (bitField0_ & ~0x00000004);
        user_ = null;
        if (userBuilder_ != null) {
          userBuilder_.dispose();
          userBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
       */
      public QualifiedPathProto.QualifiedPathPB.Builder getUserBuilder() {
        // Marks user present before handing out the builder, so edits made through it appear in
        // the built message.
        bitField0_ |= 0x00000004;
        onChanged();
        return getUserFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
       */
      @Override
      public QualifiedPathProto.QualifiedPathPBOrBuilder getUserOrBuilder() {
        // Prefers a live view from the field builder, and falls back to the direct value or the
        // default.
        if (userBuilder_ != null) {
          return userBuilder_.getMessageOrBuilder();
        } else {
          return user_ == null ?
              QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : user_;
        }
      }
      /**
       * <code>.common.protobuf.QualifiedPathPB user = 3;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder> 
          getUserFieldBuilder() {
        // Seeds the builder from getUser(), which is the default when unset, then nulls user_ so
        // that only the builder holds the value. Unlike getUserBuilder, this does not set the
        // presence bit.
        if (userBuilder_ == null) {
          userBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder>(
                  getUser(),
                  getParentForChildren(),
                  isClean());
          user_ = null;
        }
        return userBuilder_;
      }

      /**
       * Unlike the message, the Builder tracks explicit sets with bit 0x8, which buildPartial0
       * uses to decide what to copy.
       */
      private long shelveTime_ ;
      /**
       * <code>int64 shelveTime = 4;</code>
       * @return The shelveTime.
       */
      @Override
      public long getShelveTime() {
        return shelveTime_;
      }
      /**
       * <code>int64 shelveTime = 4;</code>
       * @param value The shelveTime to set.
       * @return This builder for chaining.
       */
      public Builder setShelveTime(long value) {

        // The bit is set even for 0, but writeTo skips a zero value, so an explicit 0 is not
        // serialized.
        shelveTime_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>int64 shelveTime = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearShelveTime() {
        // Clears both the value and its bit, so buildPartial leaves the message's default in
        // place.
        bitField0_ = (bitField0_ & ~0x00000008);
        shelveTime_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Tracked by bit 0x10 in the Builder.
       */
      private long expiration_ ;
      /**
       * <code>int64 expiration = 5;</code>
       * @return The expiration.
       */
      @Override
      public long getExpiration() {
        return expiration_;
      }
      /**
       * <code>int64 expiration = 5;</code>
       * @param value The expiration to set.
       * @return This builder for chaining.
       */
      public Builder setExpiration(long value) {

        // Sets bit 0x10 regardless of the value.
        expiration_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <code>int64 expiration = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearExpiration() {
        // Removes bit 0x10 and restores 0.
        bitField0_ = (bitField0_ & ~0x00000010);
        expiration_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Tracked by bit 0x20 in the Builder.
       */
      private int hitCount_ ;
      /**
       * <code>int32 hitCount = 6;</code>
       * @return The hitCount.
       */
      @Override
      public int getHitCount() {
        return hitCount_;
      }
      /**
       * <code>int32 hitCount = 6;</code>
       * @param value The hitCount to set.
       * @return This builder for chaining.
       */
      public Builder setHitCount(int value) {

        // Any int is accepted, including negatives; only 0 is omitted when the message is written.
        hitCount_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <code>int32 hitCount = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearHitCount() {
        // Removes bit 0x20 and restores 0.
        bitField0_ = (bitField0_ & ~0x00000020);
        hitCount_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Replaces the unknown field set wholesale, whereas the merge variant below combines sets.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Combines the given unknown fields with those already collected.
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:common.protobuf.ShelvedPathPB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.ShelvedPathPB)
    private static final ShelvedPathPB DEFAULT_INSTANCE;
    static {
      // The single shared empty message. toBuilder and mergeFrom compare against it by identity to
      // take their shortcuts.
      DEFAULT_INSTANCE = new ShelvedPathPB();
    }

    public static ShelvedPathPB getDefaultInstance() {
      // Returns the shared instance each time, never a new object.
      return DEFAULT_INSTANCE;
    }

    /**
     * Each parse fills a new Builder and returns buildPartial, so no initialization check runs on
     * the parse path.
     */
    private static final com.google.protobuf.Parser<ShelvedPathPB>
        PARSER = new com.google.protobuf.AbstractParser<ShelvedPathPB>() {
      @Override
      public ShelvedPathPB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // A malformed input still reports the fields read so far, attached as the unfinished
          // message.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // An uninitialized-message failure is converted to the protobuf parse exception, keeping
          // the partial message.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Any other I/O failure is wrapped the same way, so callers of the parser see a single
          // exception type.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static com.google.protobuf.Parser<ShelvedPathPB> parser() {
      // Exposes the shared parser, for example for parseDelimitedFrom-style loops written by
      // callers.
      return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<ShelvedPathPB> getParserForType() {
      return PARSER;
    }

    @Override
    public ShelvedPathPB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Both fields are assigned once in the static block below and are read by the message and
   * Builder descriptor methods.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_ShelvedPathPB_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_ShelvedPathPB_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the descriptor built in the static block; it is assigned there and not changed
    // afterwards.
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Holds the file descriptor in serialized form, split across string literals. It must stay
    // byte-exact, because the runtime parses it to build the descriptor.
    String[] descriptorData = {
      "\n\"common/protobuf/shelved_path.proto\022\017co" +
      "mmon.protobuf\032$common/protobuf/qualified" +
      "_path.proto\032!common/protobuf/string_path" +
      ".proto\"\361\001\n\rShelvedPathPB\0229\n\rqualifiedPa" +
      "th\030\001 \001(\0132 .common.protobuf.QualifiedPath" +
      "PBH\000\0223\n\nstringPath\030\002 \001(\0132\035.common.proto" +
      "buf.StringPathPBH\000\022.\n\004user\030\003 \001(\0132 .comm" +
      "on.protobuf.QualifiedPathPB\022\022\n\nshelveTim" +
      "e\030\004 \001(\003\022\022\n\nexpiration\030\005 \001(\003\022\020\n\010hitCount" +
      "\030\006 \001(\005B\006\n\004pathB?\n+com.garvozo" +
      ".ignition.common.protocolbuffersB\020Shelve" +
      "dPathProtob\006proto3"
    };
    // Builds the descriptor from the serialized data and resolves its references against the two
    // dependency descriptors passed in.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          QualifiedPathProto.getDescriptor(),
          StringPathProto.getDescriptor(),
        });
    // Takes the first message type in the file, which this class binds to ShelvedPathPB.
    internal_static_common_protobuf_ShelvedPathPB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names must follow the field declaration order: each one maps to the get, set, has and
    // clear methods with that suffix, and the final "Path" maps to the oneof's getPathCase and
    // clearPath.
    internal_static_common_protobuf_ShelvedPathPB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_ShelvedPathPB_descriptor,
        new String[] { "QualifiedPath", "StringPath", "User", "ShelveTime", "Expiration", "HitCount", "Path", });
    // Calling the dependencies' getDescriptor forces their static initialization.
    QualifiedPathProto.getDescriptor();
    StringPathProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
