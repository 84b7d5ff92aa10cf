/*
 * Defines the UserPB message, whose single oneof "user" holds either a BasicUserPB under field 1
 * or an AuthenticatedUserPB under field 2, and at most one of them at a time. The immutable
 * message and its mutable Builder both track the active branch with the same pair of fields:
 * userCase_ (0 none, 1 basicUser, 2 authUser) and user_ (the value). Bytes become a message
 * through PARSER, which drives Builder.mergeFrom over coded input and then calls buildPartial;
 * messages go back to bytes through writeTo and getSerializedSize. The static block at the end
 * builds the file descriptor and the field accessor table that reflection, getDescriptor and the
 * accessor lookups depend on.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder for static members only; the private constructor stops anyone from creating an instance.
 */
public final class UserProto {
    private UserProto() {}

    /**
     * The schema declares no extensions, so this overload has nothing to register and its body is
     * empty.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * Casts the full registry down to the lite type so that both overloads end in the same, empty
     * registration.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }
    /**
     * Read-only view shared by UserPB and UserPB.Builder, so code that only reads the oneof can
     * accept either one through this single type.
     */
    public interface UserPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.UserPB)
            MessageOrBuilder {

        /**
         * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
         * @return Whether the basicUser field is set.
         */
        boolean hasBasicUser();
        /**
         * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
         * @return The basicUser.
         */
        BasicUserProto.BasicUserPB getBasicUser();
        /**
         * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
         */
        BasicUserProto.BasicUserPBOrBuilder getBasicUserOrBuilder();

        /**
         * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
         * @return Whether the authUser field is set.
         */
        boolean hasAuthUser();
        /**
         * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
         * @return The authUser.
         */
        AuthenticatedUserProto.AuthenticatedUserPB getAuthUser();
        /**
         * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
         */
        AuthenticatedUserProto.AuthenticatedUserPBOrBuilder getAuthUserOrBuilder();

        /**
         * Reports which branch of the oneof is set, and returns USER_NOT_SET when neither field is
         * present.
         */
        public UserPB.UserCase getUserCase();
    }
    /**
     * Protobuf type {@code common.protobuf.UserPB}
     */
    public static final class UserPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.UserPB)
                    UserPBOrBuilder {
        private static final long serialVersionUID = 0L;
        // Use UserPB.newBuilder() to construct.
        private UserPB(GeneratedMessageV3.Builder<?> builder) {
            // The superclass constructor takes over the builder's unknown fields; the oneof tag
            // and value are copied afterwards by buildPartialOneofs.
            super(builder);
        }
        /**
         * Leaves userCase_ at 0 and user_ null, which is the empty state used by DEFAULT_INSTANCE
         * and by newInstance.
         */
        private UserPB() {
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Reflection hook the library calls when it needs a fresh, empty instance of this
            // type.
            return new UserPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads a static of the outer class, so the first call triggers the outer static block
            // that builds the descriptor.
            return UserProto.internal_static_common_protobuf_UserPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the accessor names to this class's methods on
            // the first call, and later calls reuse that binding.
            return UserProto.internal_static_common_protobuf_UserPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            UserPB.class, UserPB.Builder.class);
        }

        /**
         * Oneof tag. It is 0 when no branch is set, 1 for basicUser and 2 for authUser, and every
         * accessor checks it before casting user_.
         */
        private int userCase_ = 0;
        /**
         * Value of the active branch, whose runtime type is decided by userCase_; it is null when
         * userCase_ is 0.
         */
        private Object user_;
        /**
         * Each constant's number equals the field number of its branch, so forNumber(userCase_)
         * maps the stored tag straight to a constant.
         */
        public enum UserCase
                implements Internal.EnumLite,
                AbstractMessageLite.InternalOneOfEnum {
            BASICUSER(1),
            AUTHUSER(2),
            USER_NOT_SET(0);
            private final int value;
            private UserCase(int value) {
                this.value = value;
            }
            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static UserCase valueOf(int value) {
                return forNumber(value);
            }

            /**
             * Only 0, 1 and 2 are recognised; any other number, for example 3, yields null rather
             * than an exception.
             */
            public static UserCase forNumber(int value) {
                switch (value) {
                    case 1: return BASICUSER;
                    case 2: return AUTHUSER;
                    case 0: return USER_NOT_SET;
                    default: return null;
                }
            }
            public int getNumber() {
                return this.value;
            }
        };

        public UserCase
        getUserCase() {
            // userCase_ is only ever assigned 0, 1 or 2 in this file, so this lookup does not
            // return null here.
            return UserCase.forNumber(
                    userCase_);
        }

        /**
         * Field number of basicUser; hashCode also mixes it in, so two messages that hold equal
         * content under different branches hash differently.
         */
        public static final int BASICUSER_FIELD_NUMBER = 1;
        /**
         * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
         * @return Whether the basicUser field is set.
         */
        @Override
        public boolean hasBasicUser() {
            // Checks only the tag, so a branch set to an empty default message still reports true.
            return userCase_ == 1;
        }
        /**
         * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
         * @return The basicUser.
         */
        @Override
        public BasicUserProto.BasicUserPB getBasicUser() {
            // When branch 1 is not active, the shared default instance is returned instead of
            // null, so callers can chain getters without checking for null.
            if (userCase_ == 1) {
                return (BasicUserProto.BasicUserPB) user_;
            }
            return BasicUserProto.BasicUserPB.getDefaultInstance();
        }
        /**
         * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
         */
        @Override
        public BasicUserProto.BasicUserPBOrBuilder getBasicUserOrBuilder() {
            if (userCase_ == 1) {
                // The immutable message also serves as its own OrBuilder view.
                return (BasicUserProto.BasicUserPB) user_;
            }
            return BasicUserProto.BasicUserPB.getDefaultInstance();
        }

        public static final int AUTHUSER_FIELD_NUMBER = 2;
        /**
         * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
         * @return Whether the authUser field is set.
         */
        @Override
        public boolean hasAuthUser() {
            return userCase_ == 2;
        }
        /**
         * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
         * @return The authUser.
         */
        @Override
        public AuthenticatedUserProto.AuthenticatedUserPB getAuthUser() {
            // Same pattern as getBasicUser, keyed on tag 2; a message holding basicUser returns
            // the empty AuthenticatedUserPB default here.
            if (userCase_ == 2) {
                return (AuthenticatedUserProto.AuthenticatedUserPB) user_;
            }
            return AuthenticatedUserProto.AuthenticatedUserPB.getDefaultInstance();
        }
        /**
         * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
         */
        @Override
        public AuthenticatedUserProto.AuthenticatedUserPBOrBuilder getAuthUserOrBuilder() {
            if (userCase_ == 2) {
                return (AuthenticatedUserProto.AuthenticatedUserPB) user_;
            }
            return AuthenticatedUserProto.AuthenticatedUserPB.getDefaultInstance();
        }

        /**
         * Cached result of isInitialized: -1 means not computed yet, 0 means false and 1 means
         * true.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // The message has no required fields, so the first call records 1 and every call
            // returns true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Writes at most one branch, because userCase_ holds a single value; each nested
            // message is written with its field number and a length prefix.
            if (userCase_ == 1) {
                output.writeMessage(1, (BasicUserProto.BasicUserPB) user_);
            }
            if (userCase_ == 2) {
                output.writeMessage(2, (AuthenticatedUserProto.AuthenticatedUserPB) user_);
            }
            // Unknown fields read during parsing are written back out, so a parse followed by a
            // write keeps data this schema does not know about.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1, meaning not computed; once set it is reused, because the
            // fields are not reassigned after the message is built.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (userCase_ == 1) {
                // computeMessageSize counts the tag, the length prefix and the nested message
                // body, which matches what writeMessage emits.
                size += CodedOutputStream
                        .computeMessageSize(1, (BasicUserProto.BasicUserPB) user_);
            }
            if (userCase_ == 2) {
                size += CodedOutputStream
                        .computeMessageSize(2, (AuthenticatedUserProto.AuthenticatedUserPB) user_);
            }
            // Unknown fields are added so that the size agrees with what writeTo actually writes.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof UserPB)) {
                // A non-UserPB argument is handed to the superclass comparison rather than being
                // rejected here.
                return super.equals(obj);
            }
            UserPB other = (UserPB) obj;

            // Messages with different active branches are unequal before any content is compared,
            // for example one holding basicUser and one holding authUser.
            if (!getUserCase().equals(other.getUserCase())) return false;
            // Only the active branch's content is compared; when neither branch is set, only the
            // unknown fields decide the result.
            switch (userCase_) {
                case 1:
                    if (!getBasicUser()
                            .equals(other.getBasicUser())) return false;
                    break;
                case 2:
                    if (!getAuthUser()
                            .equals(other.getAuthUser())) return false;
                    break;
                case 0:
                default:
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero is treated as "not computed", so a hash that really is 0 is recomputed on every
            // call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Mixes the descriptor, the active field number, the branch value and the unknown
            // fields, using prime multipliers at each step.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            switch (userCase_) {
                case 1:
                    hash = (37 * hash) + BASICUSER_FIELD_NUMBER;
                    hash = (53 * hash) + getBasicUser().hashCode();
                    break;
                case 2:
                    hash = (37 * hash) + AUTHUSER_FIELD_NUMBER;
                    hash = (53 * hash) + getAuthUser().hashCode();
                    break;
                case 0:
                default:
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Each parseFrom and parseDelimitedFrom overload routes through the shared PARSER, so they
         * all follow the same tag loop in Builder.mergeFrom.
         */
        public static UserPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static UserPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static UserPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static UserPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static UserPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static UserPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static UserPB parseFrom(InputStream input)
                throws IOException {
            // parseWithIOException lets stream I/O failures surface as IOException instead of as
            // InvalidProtocolBufferException.
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static UserPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static UserPB parseDelimitedFrom(InputStream input)
                throws IOException {
            // The delimited form first reads a varint length and then parses only that many bytes,
            // which lets several messages follow each other in one stream.
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static UserPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static UserPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static UserPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            // Starts from the default instance, and toBuilder returns a plain new Builder for it,
            // so nothing gets merged.
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(UserPB prototype) {
            // Merges the prototype into an empty builder, so the copy gets the prototype's active
            // branch and its unknown fields.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance holds nothing to copy, so it skips the merge that other
            // instances go through.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // The parent is passed to the builder so that a builder nested inside another
            // message's builder can report its changes upward.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.UserPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.UserPB)
                        UserPBOrBuilder {
            /**
             * The Builder mirrors the message's oneof with its own userCase_ and user_, plus
             * lazily created nested field builders that take over the branch value once they
             * exist.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return UserProto.internal_static_common_protobuf_UserPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return UserProto.internal_static_common_protobuf_UserPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                UserPB.class, UserPB.Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.UserProto.UserPB.newBuilder()
            private Builder() {

            }

            private Builder(
                    BuilderParent parent) {
                // The parent link is kept by the superclass and reached through
                // getParentForChildren when nested field builders are created.
                super(parent);

            }
            @Override
            public Builder clear() {
                // Resets the presence bits and the oneof, and empties any nested field builders
                // while leaving them allocated for reuse.
                super.clear();
                bitField0_ = 0;
                if (basicUserBuilder_ != null) {
                    basicUserBuilder_.clear();
                }
                if (authUserBuilder_ != null) {
                    authUserBuilder_.clear();
                }
                userCase_ = 0;
                user_ = null;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return UserProto.internal_static_common_protobuf_UserPB_descriptor;
            }

            @Override
            public UserPB getDefaultInstanceForType() {
                return UserPB.getDefaultInstance();
            }

            @Override
            public UserPB build() {
                // isInitialized on the result always returns true, so in practice build never
                // throws an uninitialized-message exception.
                UserPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public UserPB buildPartial() {
                // The constructor takes the unknown fields, and the oneof is copied separately
                // just below.
                UserPB result = new UserPB(this);
                if (bitField0_ != 0) { buildPartial0(result); }
                buildPartialOneofs(result);
                // onBuilt is the library hook that runs after each buildPartial.
                onBuilt();
                return result;
            }

            private void buildPartial0(UserPB result) {
                int from_bitField0_ = bitField0_;
            }

            private void buildPartialOneofs(UserPB result) {
                // Copies the tag and the plain value first; if a nested field builder exists, it
                // holds the value (user_ is null then) and its built message replaces user_.
                result.userCase_ = userCase_;
                result.user_ = this.user_;
                if (userCase_ == 1 &&
                        basicUserBuilder_ != null) {
                    // For example, after getBasicUserBuilder() has been edited, user_ is null and
                    // the branch value exists only inside basicUserBuilder_.
                    result.user_ = basicUserBuilder_.build();
                }
                if (userCase_ == 2 &&
                        authUserBuilder_ != null) {
                    result.user_ = authUserBuilder_.build();
                }
            }

            @Override
            public Builder clone() {
                // These reflective overrides only delegate to the superclass; they are declared so
                // that the return type is this Builder.
                return super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }
            @Override
            public Builder mergeFrom(Message other) {
                // A UserPB goes through the typed merge below; any other Message falls back to the
                // generic descriptor-driven merge.
                if (other instanceof UserPB) {
                    return mergeFrom((UserPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(UserPB other) {
                // Identity comparison with the default instance skips the work, because the
                // default has neither a branch nor unknown fields.
                if (other == UserPB.getDefaultInstance()) return this;
                // If the other message holds the same branch as this builder, the two values are
                // merged field by field; if it holds the other branch, that value replaces the
                // current one.
                switch (other.getUserCase()) {
                    case BASICUSER: {
                        mergeBasicUser(other.getBasicUser());
                        break;
                    }
                    case AUTHUSER: {
                        mergeAuthUser(other.getAuthUser());
                        break;
                    }
                    case USER_NOT_SET: {
                        break;
                    }
                }
                // Unknown fields from the other message are merged in after the oneof.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields exist, so the builder always counts as initialized.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected up front, before any bytes are read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // A tag is the field number shifted left by 3, OR'd with the wire type: 10
                        // = (1<<3)|2 and 18 = (2<<3)|2, both length-delimited. A tag of 0 means
                        // the input has ended.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Reads the nested bytes into the field builder, so when field 1
                                // appears twice in the input, the second occurrence merges into
                                // the first.
                                input.readMessage(
                                        getBasicUserFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                // The last branch read decides the case; for instance, input with
                                // field 1 followed by field 2 leaves userCase_ at 2.
                                userCase_ = 1;
                                break;
                            } // case 10
                            case 18: {
                                input.readMessage(
                                        getAuthUserFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                userCase_ = 2;
                                break;
                            } // case 18
                            default: {
                                // Unrecognised fields are kept as unknown fields; a false return
                                // means an end-group tag was reached, which ends the loop.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // unwrapIOException rethrows the underlying IOException when the parse error
                    // wraps one.
                    throw e.unwrapIOException();
                } finally {
                    // Running in finally means change listeners are notified even when parsing
                    // stops part-way.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * The builder's own oneof tag and value, kept separately from those of any message it
             * has built.
             */
            private int userCase_ = 0;
            private Object user_;
            public UserCase
            getUserCase() {
                return UserCase.forNumber(
                        userCase_);
            }

            /**
             * Resets only the tag and the plain value; any nested field builders keep whatever
             * they hold.
             */
            public Builder clearUser() {
                userCase_ = 0;
                user_ = null;
                onChanged();
                return this;
            }

            /**
             * Presence bits for fields outside the oneof; clear resets them to 0, and buildPartial
             * runs buildPartial0 only when they are nonzero.
             */
            private int bitField0_;

            /**
             * Created lazily by getBasicUserFieldBuilder; once it exists, it rather than user_
             * holds the basicUser value.
             */
            private SingleFieldBuilderV3<
                    BasicUserProto.BasicUserPB, BasicUserProto.BasicUserPB.Builder, BasicUserProto.BasicUserPBOrBuilder> basicUserBuilder_;
            /**
             * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
             * @return Whether the basicUser field is set.
             */
            @Override
            public boolean hasBasicUser() {
                return userCase_ == 1;
            }
            /**
             * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
             * @return The basicUser.
             */
            @Override
            public BasicUserProto.BasicUserPB getBasicUser() {
                // The value lives in one of two places: in user_ before the field builder is
                // created, and in the field builder afterwards.
                if (basicUserBuilder_ == null) {
                    if (userCase_ == 1) {
                        return (BasicUserProto.BasicUserPB) user_;
                    }
                    return BasicUserProto.BasicUserPB.getDefaultInstance();
                } else {
                    if (userCase_ == 1) {
                        return basicUserBuilder_.getMessage();
                    }
                    return BasicUserProto.BasicUserPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
             */
            public Builder setBasicUser(BasicUserProto.BasicUserPB value) {
                if (basicUserBuilder_ == null) {
                    // On the direct path a null value is rejected here, before any state changes.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    user_ = value;
                    onChanged();
                } else {
                    basicUserBuilder_.setMessage(value);
                }
                // Setting the tag switches the oneof to branch 1, so any authUser set before is no
                // longer reported.
                userCase_ = 1;
                return this;
            }
            /**
             * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
             */
            public Builder setBasicUser(BasicUserProto.BasicUserPB.Builder builderForValue
            ) {
                if (basicUserBuilder_ == null) {
                    // build() takes a snapshot, so later edits to builderForValue do not reach
                    // this builder.
                    user_ = builderForValue.build();
                    onChanged();
                } else {
                    basicUserBuilder_.setMessage(builderForValue.build());
                }
                userCase_ = 1;
                return this;
            }
            /**
             * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
             */
            public Builder mergeBasicUser(BasicUserProto.BasicUserPB value) {
                if (basicUserBuilder_ == null) {
                    // With branch 1 active and holding a non-default value, the two are merged
                    // into a new message; otherwise value simply becomes the branch, for example
                    // when authUser was the active branch.
                    if (userCase_ == 1 &&
                            user_ != BasicUserProto.BasicUserPB.getDefaultInstance()) {
                        user_ = BasicUserProto.BasicUserPB.newBuilder((BasicUserProto.BasicUserPB) user_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        user_ = value;
                    }
                    onChanged();
                } else {
                    if (userCase_ == 1) {
                        basicUserBuilder_.mergeFrom(value);
                    } else {
                        // When branch 1 is not active, setMessage replaces the field builder's
                        // content instead of merging into it.
                        basicUserBuilder_.setMessage(value);
                    }
                }
                userCase_ = 1;
                return this;
            }
            /**
             * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
             */
            public Builder clearBasicUser() {
                if (basicUserBuilder_ == null) {
                    // Acts only while branch 1 is active, so calling clearBasicUser while authUser
                    // is set leaves authUser intact.
                    if (userCase_ == 1) {
                        userCase_ = 0;
                        user_ = null;
                        onChanged();
                    }
                } else {
                    if (userCase_ == 1) {
                        userCase_ = 0;
                        user_ = null;
                    }
                    // The field builder is emptied whichever branch is active.
                    basicUserBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
             */
            public BasicUserProto.BasicUserPB.Builder getBasicUserBuilder() {
                // Hands out the mutable nested builder, and calling it selects branch 1 even if
                // nothing is edited afterwards.
                return getBasicUserFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
             */
            @Override
            public BasicUserProto.BasicUserPBOrBuilder getBasicUserOrBuilder() {
                // Returns the field builder's live view when it exists, and otherwise the stored
                // message or the empty default.
                if ((userCase_ == 1) && (basicUserBuilder_ != null)) {
                    return basicUserBuilder_.getMessageOrBuilder();
                } else {
                    if (userCase_ == 1) {
                        return (BasicUserProto.BasicUserPB) user_;
                    }
                    return BasicUserProto.BasicUserPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BasicUserPB basicUser = 1;</code>
             */
            private SingleFieldBuilderV3<
                    BasicUserProto.BasicUserPB, BasicUserProto.BasicUserPB.Builder, BasicUserProto.BasicUserPBOrBuilder>
            getBasicUserFieldBuilder() {
                // On first use, seeds the field builder with the current value, or with the
                // default when branch 1 is not active; isClean() passes this builder's clean state
                // into it.
                if (basicUserBuilder_ == null) {
                    if (!(userCase_ == 1)) {
                        user_ = BasicUserProto.BasicUserPB.getDefaultInstance();
                    }
                    basicUserBuilder_ = new SingleFieldBuilderV3<
                            BasicUserProto.BasicUserPB, BasicUserProto.BasicUserPB.Builder, BasicUserProto.BasicUserPBOrBuilder>(
                            (BasicUserProto.BasicUserPB) user_,
                            getParentForChildren(),
                            isClean());
                    // From here on the field builder owns the value, and the reads in getBasicUser
                    // and buildPartialOneofs go to it instead of to user_.
                    user_ = null;
                }
                // Every call selects branch 1 and notifies listeners, even when the field builder
                // already existed.
                userCase_ = 1;
                onChanged();
                return basicUserBuilder_;
            }

            /**
             * Same lazy holder as basicUserBuilder_, used for the authUser branch.
             */
            private SingleFieldBuilderV3<
                    AuthenticatedUserProto.AuthenticatedUserPB, AuthenticatedUserProto.AuthenticatedUserPB.Builder, AuthenticatedUserProto.AuthenticatedUserPBOrBuilder> authUserBuilder_;
            /**
             * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
             * @return Whether the authUser field is set.
             */
            @Override
            public boolean hasAuthUser() {
                return userCase_ == 2;
            }
            /**
             * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
             * @return The authUser.
             */
            @Override
            public AuthenticatedUserProto.AuthenticatedUserPB getAuthUser() {
                // Same two storage modes as getBasicUser, keyed on tag 2.
                if (authUserBuilder_ == null) {
                    if (userCase_ == 2) {
                        return (AuthenticatedUserProto.AuthenticatedUserPB) user_;
                    }
                    return AuthenticatedUserProto.AuthenticatedUserPB.getDefaultInstance();
                } else {
                    if (userCase_ == 2) {
                        return authUserBuilder_.getMessage();
                    }
                    return AuthenticatedUserProto.AuthenticatedUserPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
             */
            public Builder setAuthUser(AuthenticatedUserProto.AuthenticatedUserPB value) {
                if (authUserBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    user_ = value;
                    onChanged();
                } else {
                    authUserBuilder_.setMessage(value);
                }
                // Switching the tag to 2 makes authUser the active branch in place of basicUser.
                userCase_ = 2;
                return this;
            }
            /**
             * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
             */
            public Builder setAuthUser(
                    AuthenticatedUserProto.AuthenticatedUserPB.Builder builderForValue) {
                if (authUserBuilder_ == null) {
                    user_ = builderForValue.build();
                    onChanged();
                } else {
                    authUserBuilder_.setMessage(builderForValue.build());
                }
                userCase_ = 2;
                return this;
            }
            /**
             * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
             */
            public Builder mergeAuthUser(AuthenticatedUserProto.AuthenticatedUserPB value) {
                if (authUserBuilder_ == null) {
                    // Merges into an existing non-default authUser; any other state, including
                    // branch 1 being active, just takes value as the new branch.
                    if (userCase_ == 2 &&
                            user_ != AuthenticatedUserProto.AuthenticatedUserPB.getDefaultInstance()) {
                        user_ = AuthenticatedUserProto.AuthenticatedUserPB.newBuilder((AuthenticatedUserProto.AuthenticatedUserPB) user_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        user_ = value;
                    }
                    onChanged();
                } else {
                    if (userCase_ == 2) {
                        authUserBuilder_.mergeFrom(value);
                    } else {
                        authUserBuilder_.setMessage(value);
                    }
                }
                userCase_ = 2;
                return this;
            }
            /**
             * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
             */
            public Builder clearAuthUser() {
                if (authUserBuilder_ == null) {
                    // Resets the oneof only when authUser is the active branch.
                    if (userCase_ == 2) {
                        userCase_ = 0;
                        user_ = null;
                        onChanged();
                    }
                } else {
                    if (userCase_ == 2) {
                        userCase_ = 0;
                        user_ = null;
                    }
                    authUserBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
             */
            public AuthenticatedUserProto.AuthenticatedUserPB.Builder getAuthUserBuilder() {
                // Calling this selects branch 2 through getAuthUserFieldBuilder.
                return getAuthUserFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
             */
            @Override
            public AuthenticatedUserProto.AuthenticatedUserPBOrBuilder getAuthUserOrBuilder() {
                if ((userCase_ == 2) && (authUserBuilder_ != null)) {
                    return authUserBuilder_.getMessageOrBuilder();
                } else {
                    if (userCase_ == 2) {
                        return (AuthenticatedUserProto.AuthenticatedUserPB) user_;
                    }
                    return AuthenticatedUserProto.AuthenticatedUserPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.AuthenticatedUserPB authUser = 2;</code>
             */
            private SingleFieldBuilderV3<
                    AuthenticatedUserProto.AuthenticatedUserPB, AuthenticatedUserProto.AuthenticatedUserPB.Builder, AuthenticatedUserProto.AuthenticatedUserPBOrBuilder>
            getAuthUserFieldBuilder() {
                // Seeds the new field builder with the current authUser, or with the default when
                // branch 2 is not active, and then lets it own the value.
                if (authUserBuilder_ == null) {
                    if (!(userCase_ == 2)) {
                        user_ = AuthenticatedUserProto.AuthenticatedUserPB.getDefaultInstance();
                    }
                    authUserBuilder_ = new SingleFieldBuilderV3<
                            AuthenticatedUserProto.AuthenticatedUserPB, AuthenticatedUserProto.AuthenticatedUserPB.Builder, AuthenticatedUserProto.AuthenticatedUserPBOrBuilder>(
                            (AuthenticatedUserProto.AuthenticatedUserPB) user_,
                            getParentForChildren(),
                            isClean());
                    user_ = null;
                }
                // Like the basicUser version, this selects branch 2 and notifies listeners on
                // every call.
                userCase_ = 2;
                onChanged();
                return authUserBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Both unknown-field overrides delegate to the superclass and are final in this
                // builder.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.UserPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.UserPB)
        private static final UserPB DEFAULT_INSTANCE;
        static {
            // The shared empty message, returned by getDefaultInstance and used in identity checks
            // by mergeFrom, toBuilder and newBuilder.
            DEFAULT_INSTANCE = new UserPB();
        }

        public static UserPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<UserPB>
                PARSER = new AbstractParser<UserPB>() {
            @Override
            public UserPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Parses into a fresh builder; on every failure path the partly built message is
                // attached to the thrown exception.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // An uninitialized-message error is converted into the protocol-buffer
                    // exception type so that callers see one kind of exception.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other IOException is wrapped in the same way and carries the partial
                    // message.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check, which would always pass for this
                // message anyway.
                return builder.buildPartial();
            }
        };

        /**
         * Returns the same parser instance that all the static parseFrom methods use.
         */
        public static Parser<UserPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<UserPB> getParserForType() {
            return PARSER;
        }

        @Override
        public UserPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Set once in the static block below, and read by every getDescriptor and
     * internalGetFieldAccessorTable call in UserPB and its Builder.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_UserPB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_UserPB_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    private static Descriptors.FileDescriptor
            descriptor;
    static {
        // Serialized form of this file's descriptor, split across string literals; it is consumed
        // byte for byte by the call below.
        String[] descriptorData = {
                "\n\032common/protobuf/user.proto\022\017common.pro" +
                        "tobuf\032 common/protobuf/basic_user.proto\032" +
                        "(common/protobuf/authenticated_user.prot" +
                        "o\"}\n\006UserPB\0221\n\tbasicUser\030\001 \001(\0132\034.common" +
                        ".protobuf.BasicUserPBH\000\0228\n\010authUser\030\002 \001(" +
                        "\0132$.common.protobuf.AuthenticatedUserPB" +
                        "H\000B\006\n\004userB8\n+com.garvozo.igni" +
                        "tion.common.protocolbuffersB\tUserProtob\006" +
                        "proto3"
        };
        // Builds the file descriptor and resolves its references to other files against the two
        // dependency descriptors passed here.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                                BasicUserProto.getDescriptor(),
                                AuthenticatedUserProto.getDescriptor(),
                        });
        // Takes the first message type in the file as the UserPB descriptor.
        internal_static_common_protobuf_UserPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names "BasicUser" and "AuthUser" resolve by reflection to the matching get/set/has
        // methods, and "User" resolves to the oneof methods such as getUserCase and clearUser.
        internal_static_common_protobuf_UserPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_UserPB_descriptor,
                new String[] { "BasicUser", "AuthUser", "User", });
        // These calls make sure the dependency classes and their descriptors are initialized.
        BasicUserProto.getDescriptor();
        AuthenticatedUserProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
