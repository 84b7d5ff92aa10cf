/*
 * Defines three protocol buffer message types for audit data, each with a mutable Builder, a
 * parser and an or-builder read interface. AuditEventPB carries one profile string and an ordered
 * list of nested AuditRecordPB entries; each entry holds action, actor, origin, status and
 * timestamp fields. AuditQueryPB carries string filters, an int64 start and end time and an int32
 * context filter. Data enters through a Builder's setters or through PARSER, which drives
 * Builder.mergeFrom(CodedInputStream) tag by tag, and buildPartial then copies only the flagged
 * fields into an immutable message. writeTo and getSerializedSize skip fields holding their
 * default value. The static block at the end builds the file descriptor and field accessor tables
 * that every descriptor and reflection method reads, and it runs when the outer class is loaded.
 */
package com.garvozo.ignition.gateway.audit.remote.encoding;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder class with a private constructor, so it is never instantiated. It hosts the nested
 * message types and the static descriptor state they all read through the internal_static_ fields.
 */
public final class AuditRecordProto
{
	private AuditRecordProto () { }

	/**
	 * The body is empty, so this overload adds nothing to the registry. The full ExtensionRegistry
	 * overload below funnels into this one.
	 */
	public static void registerAllExtensions (ExtensionRegistryLite registry)
	{
	}

	public static void registerAllExtensions (ExtensionRegistry registry)
	{
		// The upcast makes overload resolution pick the lite version. Without it the call would
		// resolve to this same method, because ExtensionRegistry is the more specific type, and it
		// would recurse until the stack overflows.
		AuditRecordProto.registerAllExtensions((ExtensionRegistryLite) registry);
	}

	/**
	 * Read-only view shared by the immutable AuditEventPB and its Builder, so code can inspect
	 * either one without first building a message.
	 */
	@Deprecated
	public interface AuditEventPBOrBuilder extends MessageOrBuilder
	{
		/**
		 * getProfile and getProfileBytes are two views of one stored field: a decoded String and
		 * its UTF-8 bytes. The implementations cache whichever form was last requested.
		 */
		String getProfile ();

		ByteString getProfileBytes ();

		/**
		 * In the message this returns the stored unmodifiable list. In the Builder it returns
		 * either a read-only wrapper or the nested field builder's message list, depending on
		 * which storage mode is active.
		 */
		List<AuditRecordProto.AuditEventPB.AuditRecordPB>getRecordsList ();

		AuditRecordProto.AuditEventPB.AuditRecordPB getRecords (int index);

		int getRecordsCount ();

		/**
		 * The element type is the or-builder view, so a Builder in field-builder mode can return
		 * live nested builders here instead of finished messages.
		 */
		List<? extends AuditRecordProto.AuditEventPB.AuditRecordPBOrBuilder>getRecordsOrBuilderList ();

		AuditRecordProto.AuditEventPB.AuditRecordPBOrBuilder getRecordsOrBuilder (int index);
	}

	/**
	 * Immutable message holding one profile name and an ordered list of audit records. Instances
	 * come only from its Builder, from the parser or from the shared default instance, and once
	 * built none of their fields change except for lazy caches.
	 */
	@Deprecated
	public static final class AuditEventPB extends GeneratedMessageV3 implements AuditEventPBOrBuilder
	{
		private static final long serialVersionUID = 0L;

		// Use AuditEventPB.newBuilder() to construct.
		private AuditEventPB (GeneratedMessageV3.Builder<?>builder)
		{
			// Field values are not copied here. Builder.buildPartial assigns them right after
			// construction, and any field it skips keeps the empty-string or empty-list default
			// from the initializers.
			super(builder);
		}

		private AuditEventPB ()
		{
			// Used for the default instance and by newInstance. It sets an empty profile and a
			// shared immutable empty list, so the default writes no fields when serialized.
			profile_ = "";
			records_ = Collections.emptyList();
		}

		@Override
		@SuppressWarnings({"unused"})
		protected Object newInstance (UnusedPrivateParameter unused)
		{
			// Hook the protobuf runtime calls to create a blank instance. The parameter is not
			// read.
			return new AuditEventPB();
		}

		public static final Descriptor getDescriptor ()
		{
			// Returns the descriptor that the outer class's static block resolves as message type
			// 0. It is final and static, so it does not depend on any instance.
			return AuditRecordProto.internal_static_AuditEventPB_descriptor;
		}

		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable ()
		{
			// Binds the shared accessor table to this message class and its Builder on first use.
			// This lets reflective get and set calls by FieldDescriptor reach the typed accessors.
			// Later calls find the table already bound.
			return AuditRecordProto.internal_static_AuditEventPB_fieldAccessorTable
				.ensureFieldAccessorsInitialized(AuditRecordProto.AuditEventPB.class, AuditRecordProto.AuditEventPB.Builder.class);
		}

		/**
		 * Read view shared by AuditRecordPB and its Builder. Each string field has both a String
		 * getter and a ByteString getter over the same stored value.
		 */
		@Deprecated
		public interface AuditRecordPBOrBuilder extends MessageOrBuilder
		{
			String getAction ();

			ByteString getActionBytes ();

			String getActionTarget ();

			ByteString getActionTargetBytes ();

			String getActionValue ();

			ByteString getActionValueBytes ();

			String getActor ();

			ByteString getActorBytes ();

			String getActorHost ();

			ByteString getActorHostBytes ();

			/**
			 * A plain int32 value. Zero is both the default and the value seen when the field was
			 * absent on the wire.
			 */
			int getOriginContext ();

			String getOriginSystem ();

			ByteString getOriginSystemBytes ();

			int getStatus ();

			/**
			 * An int64 value. Zero is not written, so a record built with timestamp 0 parses back
			 * the same as one with no timestamp.
			 */
			long getTimestamp ();
		}

		/**
		 * Immutable audit entry nested inside AuditEventPB, with nine scalar fields numbered 1 to
		 * 9. Seven of the fields are strings and two are int32; the timestamp is int64. It is
		 * built by its own Builder or parsed through its PARSER, which AuditEventPB's parser also
		 * calls for each nested record.
		 */
		@Deprecated
		public static final class AuditRecordPB extends GeneratedMessageV3 implements AuditRecordPBOrBuilder
		{
			private static final long serialVersionUID = 0L;

			// Use AuditRecordPB.newBuilder() to construct.
			private AuditRecordPB (GeneratedMessageV3.Builder<?>builder)
			{
				// Builder state is not read here. buildPartial0 copies only the fields whose bits
				// are set, and the rest keep the field initializers' defaults.
				super(builder);
			}

			private AuditRecordPB ()
			{
				// Every string starts empty. The int fields keep their zero initializers, so this
				// no-argument form serves as the all-default instance.
				action_ = "";
				actionTarget_ = "";
				actionValue_ = "";
				actor_ = "";
				actorHost_ = "";
				originSystem_ = "";
			}

			@Override
			@SuppressWarnings({"unused"})
			protected Object newInstance (UnusedPrivateParameter unused)
			{
				// Runtime hook for a blank instance. Its parameter is ignored.
				return new AuditRecordPB();
			}

			public static final Descriptor getDescriptor ()
			{
				// Resolved by the outer static block as nested type 0 of AuditEventPB.
				return AuditRecordProto.internal_static_AuditEventPB_AuditRecordPB_descriptor;
			}

			@Override
			protected FieldAccessorTable internalGetFieldAccessorTable ()
			{
				// Binds the record's accessor table to this class and its Builder the first time
				// reflective access is needed.
				return AuditRecordProto.internal_static_AuditEventPB_AuditRecordPB_fieldAccessorTable
					.ensureFieldAccessorsInitialized(AuditRecordProto.AuditEventPB.AuditRecordPB.class, AuditRecordProto.AuditEventPB.AuditRecordPB.Builder.class);
			}

			/**
			 * On the wire this field's tag is (1 << 3) | 2 = 10, where 2 is the length-delimited
			 * wire type. That is the case label the Builder's parse loop matches.
			 */
			public static final int ACTION_FIELD_NUMBER = 1;
			/**
			 * The field holds either a String or a ByteString. It is volatile so that a form
			 * cached by one thread's getter is seen whole by another. Both forms carry the same
			 * text, so a race only repeats a conversion.
			 */
			@SuppressWarnings("serial")
			private volatile Object action_ = "";

			/**
			 * <code>string action = 1;</code>
			 * @return The action.
			 */
			@Override
			public String getAction ()
			{
				// Returns the String form, decoding and caching it when the field currently holds
				// bytes. A ByteString can be here after getActionBytes cached one, or after a
				// Builder's setActionBytes value was copied in by buildPartial.
				Object ref = action_;
				if (ref instanceof String)
				{
					return (String) ref;
				}
				else
				{
					ByteString bs = (ByteString) ref;
					// UTF-8 decoding. The assignment replaces the cached bytes with the string, so
					// calling the two getters alternately converts the value each time.
					String s = bs.toStringUtf8();
					action_ = s;
					return s;
				}
			}

			/**
			 * <code>string action = 1;</code>
			 * @return The bytes for action.
			 */
			@Override
			public ByteString getActionBytes ()
			{
				// Mirror of getAction: encodes the String to UTF-8 once and keeps the ByteString,
				// which the serializer can then write without encoding again.
				Object ref = action_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					action_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * Field 2, so its tag is (2 << 3) | 2 = 18.
			 */
			public static final int ACTIONTARGET_FIELD_NUMBER = 2;
			@SuppressWarnings("serial")
			private volatile Object actionTarget_ = "";

			/**
			 * <code>string actionTarget = 2;</code>
			 * @return The actionTarget.
			 */
			@Override
			public String getActionTarget ()
			{
				// Same lazy String/ByteString caching as getAction, applied to actionTarget_.
				Object ref = actionTarget_;
				if (ref instanceof String)
				{
					return (String) ref;
				}
				else
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					actionTarget_ = s;
					return s;
				}
			}

			/**
			 * <code>string actionTarget = 2;</code>
			 * @return The bytes for actionTarget.
			 */
			@Override
			public ByteString getActionTargetBytes ()
			{
				// Encodes and caches the UTF-8 form of actionTarget_, the same way getActionBytes
				// does.
				Object ref = actionTarget_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					actionTarget_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * Field 3, so its tag is (3 << 3) | 2 = 26.
			 */
			public static final int ACTIONVALUE_FIELD_NUMBER = 3;
			@SuppressWarnings("serial")
			private volatile Object actionValue_ = "";

			/**
			 * <code>string actionValue = 3;</code>
			 * @return The actionValue.
			 */
			@Override
			public String getActionValue ()
			{
				// Decodes and caches actionValue_ on first String access after it held bytes.
				Object ref = actionValue_;
				if (ref instanceof String)
				{
					return (String) ref;
				}
				else
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					actionValue_ = s;
					return s;
				}
			}

			/**
			 * <code>string actionValue = 3;</code>
			 * @return The bytes for actionValue.
			 */
			@Override
			public ByteString getActionValueBytes ()
			{
				// Encodes actionValue_ to UTF-8 and stores the result in place of the String.
				Object ref = actionValue_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					actionValue_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * Field 4, so its tag is (4 << 3) | 2 = 34.
			 */
			public static final int ACTOR_FIELD_NUMBER = 4;
			@SuppressWarnings("serial")
			private volatile Object actor_ = "";

			/**
			 * <code>string actor = 4;</code>
			 * @return The actor.
			 */
			@Override
			public String getActor ()
			{
				// Lazy decode with the same caching rule as the other string getters.
				Object ref = actor_;
				if (ref instanceof String)
				{
					return (String) ref;
				}
				else
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					actor_ = s;
					return s;
				}
			}

			/**
			 * <code>string actor = 4;</code>
			 * @return The bytes for actor.
			 */
			@Override
			public ByteString getActorBytes ()
			{
				// Returns the cached bytes, creating them from the String on the first call.
				Object ref = actor_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					actor_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * Field 5, so its tag is (5 << 3) | 2 = 42.
			 */
			public static final int ACTORHOST_FIELD_NUMBER = 5;
			@SuppressWarnings("serial")
			private volatile Object actorHost_ = "";

			/**
			 * <code>string actorHost = 5;</code>
			 * @return The actorHost.
			 */
			@Override
			public String getActorHost ()
			{
				// Decodes actorHost_ if needed and keeps the String form for later calls.
				Object ref = actorHost_;
				if (ref instanceof String)
				{
					return (String) ref;
				}
				else
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					actorHost_ = s;
					return s;
				}
			}

			/**
			 * <code>string actorHost = 5;</code>
			 * @return The bytes for actorHost.
			 */
			@Override
			public ByteString getActorHostBytes ()
			{
				// Converts actorHost_ to its UTF-8 bytes and caches them.
				Object ref = actorHost_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					actorHost_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * Field 6 uses the varint wire type 0, so its tag is 6 << 3 = 48.
			 */
			public static final int ORIGINCONTEXT_FIELD_NUMBER = 6;
			/**
			 * A primitive, so it needs no String/ByteString caching. Zero is the default and is
			 * never written by writeTo.
			 */
			private int originContext_ = 0;

			/**
			 * <code>int32 originContext = 6;</code>
			 * @return The originContext.
			 */
			@Override
			public int getOriginContext ()
			{
				return originContext_;
			}

			/**
			 * Field 7 is length-delimited, so its tag is (7 << 3) | 2 = 58.
			 */
			public static final int ORIGINSYSTEM_FIELD_NUMBER = 7;
			@SuppressWarnings("serial")
			private volatile Object originSystem_ = "";

			/**
			 * <code>string originSystem = 7;</code>
			 * @return The originSystem.
			 */
			@Override
			public String getOriginSystem ()
			{
				// Same decode-and-cache logic as getAction, for originSystem_.
				Object ref = originSystem_;
				if (ref instanceof String)
				{
					return (String) ref;
				}
				else
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					originSystem_ = s;
					return s;
				}
			}

			/**
			 * <code>string originSystem = 7;</code>
			 * @return The bytes for originSystem.
			 */
			@Override
			public ByteString getOriginSystemBytes ()
			{
				// Encodes originSystem_ once and reuses the bytes afterwards.
				Object ref = originSystem_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					originSystem_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * Field 8 is a varint, so its tag is 8 << 3 = 64.
			 */
			public static final int STATUS_FIELD_NUMBER = 8;
			private int status_ = 0;

			/**
			 * <code>int32 status = 8;</code>
			 * @return The status.
			 */
			@Override
			public int getStatus ()
			{
				return status_;
			}

			/**
			 * Field 9 is a varint int64, so its tag is 9 << 3 = 72.
			 */
			public static final int TIMESTAMP_FIELD_NUMBER = 9;
			private long timestamp_ = 0L;

			/**
			 * <code>int64 timestamp = 9;</code>
			 * @return The timestamp.
			 */
			@Override
			public long getTimestamp ()
			{
				return timestamp_;
			}

			/**
			 * Three-state cache: -1 means not yet checked, 1 means initialized and 0 means not
			 * initialized.
			 */
			private byte memoizedIsInitialized = -1;

			@Override
			public final boolean isInitialized ()
			{
				// The message has no required fields, so the first call stores 1 and every call
				// returns true.
				byte isInitialized = memoizedIsInitialized;
				if (isInitialized == 1) return true;
				if (isInitialized == 0) return false;

				memoizedIsInitialized = 1;
				return true;
			}

			@Override
			public void writeTo (CodedOutputStream output) throws IOException
			{
				// Writes fields in ascending number order and skips each one that holds its
				// default (an empty string or zero). A default value and an absent field therefore
				// parse back identically. Any change here must be matched in getSerializedSize,
				// because callers size buffers from it.
				if (!GeneratedMessageV3.isStringEmpty(action_))
				{
					GeneratedMessageV3.writeString(output, 1, action_);
				}
				if (!GeneratedMessageV3.isStringEmpty(actionTarget_))
				{
					GeneratedMessageV3.writeString(output, 2, actionTarget_);
				}
				if (!GeneratedMessageV3.isStringEmpty(actionValue_))
				{
					GeneratedMessageV3.writeString(output, 3, actionValue_);
				}
				if (!GeneratedMessageV3.isStringEmpty(actor_))
				{
					GeneratedMessageV3.writeString(output, 4, actor_);
				}
				if (!GeneratedMessageV3.isStringEmpty(actorHost_))
				{
					GeneratedMessageV3.writeString(output, 5, actorHost_);
				}
				// Negative int32 values are sign-extended to 64 bits on the wire. For example,
				// originContext -1 takes 10 varint bytes plus the 1-byte tag.
				if (originContext_ != 0)
				{
					output.writeInt32(6, originContext_);
				}
				if (!GeneratedMessageV3.isStringEmpty(originSystem_))
				{
					GeneratedMessageV3.writeString(output, 7, originSystem_);
				}
				if (status_ != 0)
				{
					output.writeInt32(8, status_);
				}
				if (timestamp_ != 0L)
				{
					output.writeInt64(9, timestamp_);
				}
				// Unknown fields go last, so fields that were parsed but not recognised survive a
				// parse-and-write round trip.
				getUnknownFields().writeTo(output);
			}

			@Override
			public int getSerializedSize ()
			{
				// memoizedSize is -1 until the first call. The message is immutable, so the size
				// is computed once and reused on every later writeTo and by parent messages.
				int size = memoizedSize;
				if (size != -1) return size;

				size = 0;
				// Each string contributes tag, length and bytes. For example, action "login" gives
				// 1 + 1 + 5 = 7 bytes, while empty strings and zero numbers contribute nothing.
				if (!GeneratedMessageV3.isStringEmpty(action_))
				{
					size += GeneratedMessageV3.computeStringSize(1, action_);
				}
				if (!GeneratedMessageV3.isStringEmpty(actionTarget_))
				{
					size += GeneratedMessageV3.computeStringSize(2, actionTarget_);
				}
				if (!GeneratedMessageV3.isStringEmpty(actionValue_))
				{
					size += GeneratedMessageV3.computeStringSize(3, actionValue_);
				}
				if (!GeneratedMessageV3.isStringEmpty(actor_))
				{
					size += GeneratedMessageV3.computeStringSize(4, actor_);
				}
				if (!GeneratedMessageV3.isStringEmpty(actorHost_))
				{
					size += GeneratedMessageV3.computeStringSize(5, actorHost_);
				}
				if (originContext_ != 0)
				{
					size += CodedOutputStream.computeInt32Size(6, originContext_);
				}
				if (!GeneratedMessageV3.isStringEmpty(originSystem_))
				{
					size += GeneratedMessageV3.computeStringSize(7, originSystem_);
				}
				if (status_ != 0)
				{
					size += CodedOutputStream.computeInt32Size(8, status_);
				}
				if (timestamp_ != 0L)
				{
					// The int64 timestamp uses a varint. A value of 1 costs 2 bytes (tag and one
					// value byte), while larger values grow up to 10 bytes.
					size += CodedOutputStream.computeInt64Size(9, timestamp_);
				}
				size += getUnknownFields().getSerializedSize();
				// Caches the total so later calls, and parents computing nested sizes, skip the
				// field walk.
				memoizedSize = size;
				return size;
			}

			@Override
			public boolean equals (final Object obj)
			{
				// Identity is the fast path.
				if (obj == this)
				{
					return true;
				}
				if (!(obj instanceof AuditRecordProto.AuditEventPB.AuditRecordPB))
				{
					// Any other type is handed to the base class comparison rather than being
					// rejected here.
					return super.equals(obj);
				}
				final AuditRecordProto.AuditEventPB.AuditRecordPB other = (AuditRecordProto.AuditEventPB.AuditRecordPB) obj;

				// Comparison goes through the getters, so a field cached as a String in one
				// message and as a ByteString in the other still compares by its decoded text.
				if (!getAction().equals(other.getAction())) return false;
				if (!getActionTarget().equals(other.getActionTarget())) return false;
				if (!getActionValue().equals(other.getActionValue())) return false;
				if (!getActor().equals(other.getActor())) return false;
				if (!getActorHost().equals(other.getActorHost())) return false;
				if (getOriginContext() != other.getOriginContext()) return false;
				if (!getOriginSystem().equals(other.getOriginSystem())) return false;
				if (getStatus() != other.getStatus()) return false;
				if (getTimestamp() != other.getTimestamp()) return false;
				// Unknown fields take part: two records with equal known fields but different
				// unrecognised data are not equal.
				if (!getUnknownFields().equals(other.getUnknownFields())) return false;
				return true;
			}

			@Override
			public int hashCode ()
			{
				// Zero marks "not yet computed". A hash that really comes out as 0 is therefore
				// recomputed on every call, but it is still correct.
				if (memoizedHashCode != 0)
				{
					return memoizedHashCode;
				}
				// Starts from 41 and the descriptor's hash, then for each field mixes in its
				// number (times 37) and its value (times 53). Default values are included too, so
				// the result agrees with equals.
				int hash = 41;
				hash = (19 * hash) + getDescriptor().hashCode();
				hash = (37 * hash) + ACTION_FIELD_NUMBER;
				hash = (53 * hash) + getAction().hashCode();
				hash = (37 * hash) + ACTIONTARGET_FIELD_NUMBER;
				hash = (53 * hash) + getActionTarget().hashCode();
				hash = (37 * hash) + ACTIONVALUE_FIELD_NUMBER;
				hash = (53 * hash) + getActionValue().hashCode();
				hash = (37 * hash) + ACTOR_FIELD_NUMBER;
				hash = (53 * hash) + getActor().hashCode();
				hash = (37 * hash) + ACTORHOST_FIELD_NUMBER;
				hash = (53 * hash) + getActorHost().hashCode();
				hash = (37 * hash) + ORIGINCONTEXT_FIELD_NUMBER;
				hash = (53 * hash) + getOriginContext();
				hash = (37 * hash) + ORIGINSYSTEM_FIELD_NUMBER;
				hash = (53 * hash) + getOriginSystem().hashCode();
				hash = (37 * hash) + STATUS_FIELD_NUMBER;
				hash = (53 * hash) + getStatus();
				hash = (37 * hash) + TIMESTAMP_FIELD_NUMBER;
				// Internal.hashLong folds the long as (int)(n ^ (n >>> 32)). For example,
				// timestamp 1 contributes 1.
				hash = (53 * hash) + Internal.hashLong(getTimestamp());
				hash = (29 * hash) + getUnknownFields().hashCode();
				memoizedHashCode = hash;
				return hash;
			}

			/**
			 * Each parseFrom overload delegates to PARSER and reads the whole input as a single
			 * record. The byte-array, ByteBuffer and ByteString forms report malformed data as
			 * InvalidProtocolBufferException.
			 */
			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (ByteBuffer data) throws InvalidProtocolBufferException
			{
				return AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER.parseFrom(data);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (ByteBuffer data, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException
			{
				return AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER.parseFrom(data, extensionRegistry);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (ByteString data) throws InvalidProtocolBufferException
			{
				return AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER.parseFrom(data);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (ByteString data, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException
			{
				return AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER.parseFrom(data, extensionRegistry);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (byte[] data) throws InvalidProtocolBufferException
			{
				return AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER.parseFrom(data);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (byte[] data, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException
			{
				return AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER.parseFrom(data, extensionRegistry);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (InputStream input) throws IOException
			{
				// The stream forms go through parseWithIOException so that a real I/O failure
				// reaches the caller as IOException rather than as a parse error.
				return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER, input);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (InputStream input, ExtensionRegistryLite extensionRegistry)
				throws IOException
			{
				return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER, input, extensionRegistry);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseDelimitedFrom (InputStream input) throws IOException
			{
				// The delimited form first reads a varint length, then exactly that many bytes.
				// This lets several records sit back to back on one stream.
				return GeneratedMessageV3.parseDelimitedWithIOException(AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER, input);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseDelimitedFrom (InputStream input,
																						   ExtensionRegistryLite extensionRegistry)
				throws IOException
			{
				return GeneratedMessageV3.parseDelimitedWithIOException(AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER, input, extensionRegistry);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (CodedInputStream input) throws IOException
			{
				// The CodedInputStream forms let a caller reuse one configured input across reads.
				return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER, input);
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB parseFrom (CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws IOException
			{
				return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditEventPB.AuditRecordPB.PARSER, input, extensionRegistry);
			}

			@Override
			public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder newBuilderForType ()
			{
				// Same result as the static newBuilder(); it satisfies the Message interface.
				return AuditRecordProto.AuditEventPB.AuditRecordPB.newBuilder();
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB.Builder newBuilder ()
			{
				// toBuilder sees the default instance and returns an empty Builder without running
				// a merge.
				return AuditRecordProto.AuditEventPB.AuditRecordPB.DEFAULT_INSTANCE.toBuilder();
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB.Builder newBuilder (AuditRecordProto.AuditEventPB.AuditRecordPB prototype)
			{
				// The prototype is merged field by field, so only its non-empty and non-zero
				// fields end up set in the new Builder.
				return AuditRecordProto.AuditEventPB.AuditRecordPB.DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
			}

			@Override
			public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder toBuilder ()
			{
				// A default instance has nothing to copy, so a fresh Builder is enough. Any other
				// message is merged into a new Builder, and later edits to that Builder leave this
				// message unchanged.
				return this == AuditRecordProto.AuditEventPB.AuditRecordPB.DEFAULT_INSTANCE ? new AuditRecordProto.AuditEventPB.AuditRecordPB.Builder() : new AuditRecordProto.AuditEventPB.AuditRecordPB.Builder().mergeFrom(this);
			}

			@Override
			protected AuditRecordProto.AuditEventPB.AuditRecordPB.Builder newBuilderForType (BuilderParent parent)
			{
				// The parent-aware Builder is the one nested builders use, so edits to this record
				// notify the enclosing builder through onChanged.
				AuditRecordProto.AuditEventPB.AuditRecordPB.Builder builder = new AuditRecordProto.AuditEventPB.AuditRecordPB.Builder(parent);
				return builder;
			}

			/**
			 * Mutable builder for AuditRecordPB. It records which fields were assigned in
			 * bitField0_, and buildPartial copies only those fields into the new message. A
			 * Builder is meant for single-thread use; its fields are not volatile.
			 */
			public static final class Builder extends GeneratedMessageV3.Builder<AuditRecordProto.AuditEventPB.AuditRecordPB.Builder> implements AuditRecordProto.AuditEventPB.AuditRecordPBOrBuilder
			{
				/**
				 * Each bit marks one assigned field: 0x1 for action through 0x100 for timestamp,
				 * one bit per field number minus one. For example, setStatus followed by
				 * setTimestamp leaves 0x80 | 0x100 = 0x180.
				 */
				private int bitField0_;

				public static final Descriptor getDescriptor ()
				{
					// Same descriptor the message returns, exposed statically on the Builder.
					return AuditRecordProto.internal_static_AuditEventPB_AuditRecordPB_descriptor;
				}

				@Override
				protected FieldAccessorTable internalGetFieldAccessorTable ()
				{
					// Binds the same accessor table as the message, here for reflective calls made
					// through the Builder.
					return AuditRecordProto.internal_static_AuditEventPB_AuditRecordPB_fieldAccessorTable
						.ensureFieldAccessorsInitialized(AuditRecordProto.AuditEventPB.AuditRecordPB.class, AuditRecordProto.AuditEventPB.AuditRecordPB.Builder.class);
				}

				// Construct using AuditRecordProto.AuditEventPB.AuditRecordPB.newBuilder()
				private Builder ()
				{

				}

				private Builder (BuilderParent parent)
				{
					// The parent receives change notifications; see
					// newBuilderForType(BuilderParent).
					super(parent);
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clear ()
				{
					// super.clear drops unknown fields. Then every bit and every value goes back
					// to its default, so a reused Builder carries nothing from its previous
					// contents.
					super.clear();
					bitField0_ = 0;
					action_ = "";
					actionTarget_ = "";
					actionValue_ = "";
					actor_ = "";
					actorHost_ = "";
					originContext_ = 0;
					originSystem_ = "";
					status_ = 0;
					timestamp_ = 0L;
					return this;
				}

				@Override
				public Descriptor getDescriptorForType ()
				{
					return AuditRecordProto.internal_static_AuditEventPB_AuditRecordPB_descriptor;
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB getDefaultInstanceForType ()
				{
					return AuditRecordProto.AuditEventPB.AuditRecordPB.getDefaultInstance();
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB build ()
				{
					// isInitialized on the result returns true for this type, so the exception
					// branch is not taken. build therefore gives the same message as buildPartial.
					AuditRecordProto.AuditEventPB.AuditRecordPB result = buildPartial();
					if (!result.isInitialized())
					{
						throw newUninitializedMessageException(result);
					}
					return result;
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB buildPartial ()
				{
					// The new message starts with default fields. When no bit is set it stays
					// equal in content to the default instance, and buildPartial0 is skipped.
					AuditRecordProto.AuditEventPB.AuditRecordPB result = new AuditRecordProto.AuditEventPB.AuditRecordPB(this);
					if (bitField0_ != 0)
					{
						buildPartial0(result);
					}
					onBuilt();
					return result;
				}

				private void buildPartial0 (AuditRecordProto.AuditEventPB.AuditRecordPB result)
				{
					// A single snapshot of the bits drives every copy. The String or ByteString
					// objects are shared with the message rather than copied.
					int from_bitField0_ = bitField0_;
					if ((from_bitField0_ & 0x00000001) != 0)
					{
						result.action_ = action_;
					}
					if ((from_bitField0_ & 0x00000002) != 0)
					{
						result.actionTarget_ = actionTarget_;
					}
					if ((from_bitField0_ & 0x00000004) != 0)
					{
						result.actionValue_ = actionValue_;
					}
					if ((from_bitField0_ & 0x00000008) != 0)
					{
						result.actor_ = actor_;
					}
					if ((from_bitField0_ & 0x00000010) != 0)
					{
						result.actorHost_ = actorHost_;
					}
					if ((from_bitField0_ & 0x00000020) != 0)
					{
						result.originContext_ = originContext_;
					}
					if ((from_bitField0_ & 0x00000040) != 0)
					{
						result.originSystem_ = originSystem_;
					}
					if ((from_bitField0_ & 0x00000080) != 0)
					{
						result.status_ = status_;
					}
					if ((from_bitField0_ & 0x00000100) != 0)
					{
						result.timestamp_ = timestamp_;
					}
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clone ()
				{
					return super.clone();
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setField (FieldDescriptor field, Object value)
				{
					// This and the reflective overrides below only narrow the return type so
					// chained calls stay typed. The work happens in the base class through the
					// field accessor table.
					return super.setField(field, value);
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearField (FieldDescriptor field)
				{
					return super.clearField(field);
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearOneof (OneofDescriptor oneof)
				{
					return super.clearOneof(oneof);
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setRepeatedField (FieldDescriptor field, int index, Object value)
				{
					return super.setRepeatedField(field, index, value);
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder addRepeatedField (FieldDescriptor field, Object value)
				{
					return super.addRepeatedField(field, value);
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder mergeFrom (Message other)
				{
					// A message of this exact type takes the typed field-wise merge below. Any
					// other Message goes through the base class's reflective merge.
					if (other instanceof AuditRecordProto.AuditEventPB.AuditRecordPB)
					{
						return mergeFrom((AuditRecordProto.AuditEventPB.AuditRecordPB) other);
					}
					else
					{
						super.mergeFrom(other);
						return this;
					}
				}

				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder mergeFrom (AuditRecordProto.AuditEventPB.AuditRecordPB other)
				{
					// The default instance has no non-default fields, so merging it changes
					// nothing and returns early.
					if (other == AuditRecordProto.AuditEventPB.AuditRecordPB.getDefaultInstance()) return this;
					// Merge follows the proto3 rule: only non-empty strings and non-zero numbers
					// overwrite. For example, a Builder with status 5 merged with a record whose
					// status is 0 keeps 5, so a merge can never reset a field to its default.
					if (!other.getAction().isEmpty())
					{
						// The stored object is copied directly. getAction above has just cached
						// the String form, so no extra conversion happens here.
						action_ = other.action_;
						bitField0_ |= 0x00000001;
						onChanged();
					}
					if (!other.getActionTarget().isEmpty())
					{
						actionTarget_ = other.actionTarget_;
						bitField0_ |= 0x00000002;
						onChanged();
					}
					if (!other.getActionValue().isEmpty())
					{
						actionValue_ = other.actionValue_;
						bitField0_ |= 0x00000004;
						onChanged();
					}
					if (!other.getActor().isEmpty())
					{
						actor_ = other.actor_;
						bitField0_ |= 0x00000008;
						onChanged();
					}
					if (!other.getActorHost().isEmpty())
					{
						actorHost_ = other.actorHost_;
						bitField0_ |= 0x00000010;
						onChanged();
					}
					if (other.getOriginContext() != 0)
					{
						// The numeric fields go through their setters, which set the bit and call
						// onChanged just as the inline string branches do.
						setOriginContext(other.getOriginContext());
					}
					if (!other.getOriginSystem().isEmpty())
					{
						originSystem_ = other.originSystem_;
						bitField0_ |= 0x00000040;
						onChanged();
					}
					if (other.getStatus() != 0)
					{
						setStatus(other.getStatus());
					}
					if (other.getTimestamp() != 0L)
					{
						setTimestamp(other.getTimestamp());
					}
					// Unknown fields are merged into this Builder's set rather than replacing it.
					mergeUnknownFields(other.getUnknownFields());
					onChanged();
					return this;
				}

				@Override
				public final boolean isInitialized ()
				{
					// No field is required, so a Builder is always ready to build.
					return true;
				}

				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder mergeFrom (CodedInputStream input, ExtensionRegistryLite extensionRegistry)
					throws IOException
				{
					// A null registry is rejected before any input is consumed.
					if (extensionRegistry == null)
					{
						throw new NullPointerException();
					}
					try
					{
						boolean done = false;
						while (!done)
						{
							// readTag returns 0 at end of input, which ends the loop normally. Any
							// other value is (field number << 3) | wire type.
							int tag = input.readTag();
							switch (tag)
							{
								case 0:
									done = true;
									break;
								// Tag 10 is field 1 with wire type 2. readStringRequireUtf8 fails
								// the parse on invalid UTF-8 instead of storing broken text.
								case 10:
								{
									action_ = input.readStringRequireUtf8();
									bitField0_ |= 0x00000001;
									break;
								} // case 10
								case 18:
								{
									actionTarget_ = input.readStringRequireUtf8();
									bitField0_ |= 0x00000002;
									break;
								} // case 18
								case 26:
								{
									actionValue_ = input.readStringRequireUtf8();
									bitField0_ |= 0x00000004;
									break;
								} // case 26
								case 34:
								{
									actor_ = input.readStringRequireUtf8();
									bitField0_ |= 0x00000008;
									break;
								} // case 34
								case 42:
								{
									actorHost_ = input.readStringRequireUtf8();
									bitField0_ |= 0x00000010;
									break;
								} // case 42
								// Tag 48 is field 6 as a varint. A repeated occurrence simply
								// overwrites the earlier value, so the last one wins.
								case 48:
								{
									originContext_ = input.readInt32();
									bitField0_ |= 0x00000020;
									break;
								} // case 48
								case 58:
								{
									originSystem_ = input.readStringRequireUtf8();
									bitField0_ |= 0x00000040;
									break;
								} // case 58
								case 64:
								{
									status_ = input.readInt32();
									bitField0_ |= 0x00000080;
									break;
								} // case 64
								// Tag 72 is field 9 as a varint int64.
								case 72:
								{
									timestamp_ = input.readInt64();
									bitField0_ |= 0x00000100;
									break;
								} // case 72
								default:
								{
									// Any other tag, including a known field number arriving with
									// an unexpected wire type, is kept as an unknown field. A
									// false return means an end-group tag closed this message, so
									// reading stops.
									if (!super.parseUnknownField(input, extensionRegistry, tag))
									{
										done = true; // was an endgroup tag
									}
									break;
								} // default:
							} // switch (tag)
						} // while (!done)
					}
					catch (InvalidProtocolBufferException e)
					{
						// If the parse error only wraps an I/O failure, the underlying IOException
						// is rethrown instead.
						throw e.unwrapIOException();
					}
					finally
					{
						// Runs even after a failure. Fields read before the error stay in the
						// Builder, and any parent is still notified.
						onChanged();
					} // finally
					return this;
				}

				/**
				 * A plain field, unlike the message's volatile one, because a Builder is not
				 * shared across threads.
				 */
				private Object action_ = "";

				/**
				 * <code>string action = 1;</code>
				 * @return The action.
				 */
				public String getAction ()
				{
					// Same caching as the message getter with the branches reversed: bytes are
					// decoded once and the String replaces them.
					Object ref = action_;
					if (!(ref instanceof String))
					{
						ByteString bs = (ByteString) ref;
						String s = bs.toStringUtf8();
						action_ = s;
						return s;
					}
					else
					{
						return (String) ref;
					}
				}

				/**
				 * <code>string action = 1;</code>
				 * @return The bytes for action.
				 */
				public ByteString getActionBytes ()
				{
					// Encodes to UTF-8 on first request and keeps the bytes.
					Object ref = action_;
					if (ref instanceof String)
					{
						ByteString b = ByteString.copyFromUtf8((String) ref);
						action_ = b;
						return b;
					}
					else
					{
						return (ByteString) ref;
					}
				}

				/**
				 * <code>string action = 1;</code>
				 * @param value The action to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setAction (String value)
				{
					// Null is rejected, but an empty string is accepted and still sets the bit.
					// The built message then holds "", which writeTo skips like any default.
					if (value == null)
					{
						throw new NullPointerException();
					}
					action_ = value;
					bitField0_ |= 0x00000001;
					onChanged();
					return this;
				}

				/**
				 * <code>string action = 1;</code>
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearAction ()
				{
					// Restores the default instance's value, which is "", and clears the bit, so
					// buildPartial leaves the message's own default in place.
					action_ = getDefaultInstance().getAction();
					bitField0_ = (bitField0_ & ~0x00000001);
					onChanged();
					return this;
				}

				/**
				 * <code>string action = 1;</code>
				 * @param value The bytes for action to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setActionBytes (ByteString value)
				{
					if (value == null)
					{
						throw new NullPointerException();
					}
					// Bytes that are not valid UTF-8 are rejected here, so a message can't hold a
					// string field that would fail to decode later.
					checkByteStringIsUtf8(value);
					action_ = value;
					bitField0_ |= 0x00000001;
					onChanged();
					return this;
				}

				/**
				 * Builder copy of field 2, holding a String or a ByteString.
				 */
				private Object actionTarget_ = "";

				/**
				 * <code>string actionTarget = 2;</code>
				 * @return The actionTarget.
				 */
				public String getActionTarget ()
				{
					// Decodes and caches actionTarget_ on first String access.
					Object ref = actionTarget_;
					if (!(ref instanceof String))
					{
						ByteString bs = (ByteString) ref;
						String s = bs.toStringUtf8();
						actionTarget_ = s;
						return s;
					}
					else
					{
						return (String) ref;
					}
				}

				/**
				 * <code>string actionTarget = 2;</code>
				 * @return The bytes for actionTarget.
				 */
				public ByteString getActionTargetBytes ()
				{
					// Encodes actionTarget_ once and keeps the bytes.
					Object ref = actionTarget_;
					if (ref instanceof String)
					{
						ByteString b = ByteString.copyFromUtf8((String) ref);
						actionTarget_ = b;
						return b;
					}
					else
					{
						return (ByteString) ref;
					}
				}

				/**
				 * <code>string actionTarget = 2;</code>
				 * @param value The actionTarget to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setActionTarget (String value)
				{
					// Null is refused. Any other value, "" included, marks bit 0x2.
					if (value == null)
					{
						throw new NullPointerException();
					}
					actionTarget_ = value;
					bitField0_ |= 0x00000002;
					onChanged();
					return this;
				}

				/**
				 * <code>string actionTarget = 2;</code>
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearActionTarget ()
				{
					// Clears bit 0x2 and restores "".
					actionTarget_ = getDefaultInstance().getActionTarget();
					bitField0_ = (bitField0_ & ~0x00000002);
					onChanged();
					return this;
				}

				/**
				 * <code>string actionTarget = 2;</code>
				 * @param value The bytes for actionTarget to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setActionTargetBytes (ByteString value)
				{
					if (value == null)
					{
						throw new NullPointerException();
					}
					// UTF-8 is checked before the bytes are stored unchanged.
					checkByteStringIsUtf8(value);
					actionTarget_ = value;
					bitField0_ |= 0x00000002;
					onChanged();
					return this;
				}

				/**
				 * Builder copy of field 3.
				 */
				private Object actionValue_ = "";

				/**
				 * <code>string actionValue = 3;</code>
				 * @return The actionValue.
				 */
				public String getActionValue ()
				{
					// Same lazy decode as getAction.
					Object ref = actionValue_;
					if (!(ref instanceof String))
					{
						ByteString bs = (ByteString) ref;
						String s = bs.toStringUtf8();
						actionValue_ = s;
						return s;
					}
					else
					{
						return (String) ref;
					}
				}

				/**
				 * <code>string actionValue = 3;</code>
				 * @return The bytes for actionValue.
				 */
				public ByteString getActionValueBytes ()
				{
					// Same lazy encode as getActionBytes.
					Object ref = actionValue_;
					if (ref instanceof String)
					{
						ByteString b = ByteString.copyFromUtf8((String) ref);
						actionValue_ = b;
						return b;
					}
					else
					{
						return (ByteString) ref;
					}
				}

				/**
				 * <code>string actionValue = 3;</code>
				 * @param value The actionValue to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setActionValue (String value)
				{
					// Null is refused. The value is stored and bit 0x4 is set.
					if (value == null)
					{
						throw new NullPointerException();
					}
					actionValue_ = value;
					bitField0_ |= 0x00000004;
					onChanged();
					return this;
				}

				/**
				 * <code>string actionValue = 3;</code>
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearActionValue ()
				{
					// Resets field 3 and its bit 0x4.
					actionValue_ = getDefaultInstance().getActionValue();
					bitField0_ = (bitField0_ & ~0x00000004);
					onChanged();
					return this;
				}

				/**
				 * <code>string actionValue = 3;</code>
				 * @param value The bytes for actionValue to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setActionValueBytes (ByteString value)
				{
					if (value == null)
					{
						throw new NullPointerException();
					}
					// Validates the UTF-8 bytes, then stores them without decoding.
					checkByteStringIsUtf8(value);
					actionValue_ = value;
					bitField0_ |= 0x00000004;
					onChanged();
					return this;
				}

				/**
				 * Builder copy of field 4.
				 */
				private Object actor_ = "";

				/**
				 * <code>string actor = 4;</code>
				 * @return The actor.
				 */
				public String getActor ()
				{
					// Decodes and caches the actor text.
					Object ref = actor_;
					if (!(ref instanceof String))
					{
						ByteString bs = (ByteString) ref;
						String s = bs.toStringUtf8();
						actor_ = s;
						return s;
					}
					else
					{
						return (String) ref;
					}
				}

				/**
				 * <code>string actor = 4;</code>
				 * @return The bytes for actor.
				 */
				public ByteString getActorBytes ()
				{
					// Encodes and caches the actor bytes.
					Object ref = actor_;
					if (ref instanceof String)
					{
						ByteString b = ByteString.copyFromUtf8((String) ref);
						actor_ = b;
						return b;
					}
					else
					{
						return (ByteString) ref;
					}
				}

				/**
				 * <code>string actor = 4;</code>
				 * @param value The actor to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setActor (String value)
				{
					// Null is refused. The value is stored and bit 0x8 is set.
					if (value == null)
					{
						throw new NullPointerException();
					}
					actor_ = value;
					bitField0_ |= 0x00000008;
					onChanged();
					return this;
				}

				/**
				 * <code>string actor = 4;</code>
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearActor ()
				{
					// Restores "" and clears bit 0x8.
					actor_ = getDefaultInstance().getActor();
					bitField0_ = (bitField0_ & ~0x00000008);
					onChanged();
					return this;
				}

				/**
				 * <code>string actor = 4;</code>
				 * @param value The bytes for actor to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setActorBytes (ByteString value)
				{
					if (value == null)
					{
						throw new NullPointerException();
					}
					// Invalid UTF-8 is rejected before the assignment.
					checkByteStringIsUtf8(value);
					actor_ = value;
					bitField0_ |= 0x00000008;
					onChanged();
					return this;
				}

				/**
				 * Builder copy of field 5.
				 */
				private Object actorHost_ = "";

				/**
				 * <code>string actorHost = 5;</code>
				 * @return The actorHost.
				 */
				public String getActorHost ()
				{
					// Decodes and caches the host text.
					Object ref = actorHost_;
					if (!(ref instanceof String))
					{
						ByteString bs = (ByteString) ref;
						String s = bs.toStringUtf8();
						actorHost_ = s;
						return s;
					}
					else
					{
						return (String) ref;
					}
				}

				/**
				 * <code>string actorHost = 5;</code>
				 * @return The bytes for actorHost.
				 */
				public ByteString getActorHostBytes ()
				{
					// Encodes and caches the host bytes.
					Object ref = actorHost_;
					if (ref instanceof String)
					{
						ByteString b = ByteString.copyFromUtf8((String) ref);
						actorHost_ = b;
						return b;
					}
					else
					{
						return (ByteString) ref;
					}
				}

				/**
				 * <code>string actorHost = 5;</code>
				 * @param value The actorHost to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setActorHost (String value)
				{
					// Null is refused. The value is stored and bit 0x10 is set.
					if (value == null)
					{
						throw new NullPointerException();
					}
					actorHost_ = value;
					bitField0_ |= 0x00000010;
					onChanged();
					return this;
				}

				/**
				 * <code>string actorHost = 5;</code>
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearActorHost ()
				{
					// Restores "" and clears bit 0x10.
					actorHost_ = getDefaultInstance().getActorHost();
					bitField0_ = (bitField0_ & ~0x00000010);
					onChanged();
					return this;
				}

				/**
				 * <code>string actorHost = 5;</code>
				 * @param value The bytes for actorHost to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setActorHostBytes (ByteString value)
				{
					if (value == null)
					{
						throw new NullPointerException();
					}
					// Invalid UTF-8 is rejected before the assignment.
					checkByteStringIsUtf8(value);
					actorHost_ = value;
					bitField0_ |= 0x00000010;
					onChanged();
					return this;
				}

				/**
				 * Defaults to 0, the same value as the message field.
				 */
				private int originContext_;

				/**
				 * <code>int32 originContext = 6;</code>
				 * @return The originContext.
				 */
				@Override
				public int getOriginContext ()
				{
					return originContext_;
				}

				/**
				 * <code>int32 originContext = 6;</code>
				 * @param value The originContext to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setOriginContext (int value)
				{
					// Setting 0 still sets bit 0x20. The built message then holds 0, which is
					// indistinguishable from never setting it.
					originContext_ = value;
					bitField0_ |= 0x00000020;
					onChanged();
					return this;
				}

				/**
				 * <code>int32 originContext = 6;</code>
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearOriginContext ()
				{
					// Clears bit 0x20 and zeroes the value; the order of the two steps does not
					// matter.
					bitField0_ = (bitField0_ & ~0x00000020);
					originContext_ = 0;
					onChanged();
					return this;
				}

				/**
				 * Builder copy of field 7.
				 */
				private Object originSystem_ = "";

				/**
				 * <code>string originSystem = 7;</code>
				 * @return The originSystem.
				 */
				@Override
				public String getOriginSystem ()
				{
					// Decodes and caches the origin system text.
					Object ref = originSystem_;
					if (!(ref instanceof String))
					{
						ByteString bs = (ByteString) ref;
						String s = bs.toStringUtf8();
						originSystem_ = s;
						return s;
					}
					else
					{
						return (String) ref;
					}
				}

				/**
				 * <code>string originSystem = 7;</code>
				 * @return The bytes for originSystem.
				 */
				@Override
				public ByteString getOriginSystemBytes ()
				{
					// Encodes and caches the origin system bytes.
					Object ref = originSystem_;
					if (ref instanceof String)
					{
						ByteString b = ByteString.copyFromUtf8((String) ref);
						originSystem_ = b;
						return b;
					}
					else
					{
						return (ByteString) ref;
					}
				}

				/**
				 * <code>string originSystem = 7;</code>
				 * @param value The originSystem to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setOriginSystem (String value)
				{
					// Null is refused. The value is stored and bit 0x40 is set.
					if (value == null)
					{
						throw new NullPointerException();
					}
					originSystem_ = value;
					bitField0_ |= 0x00000040;
					onChanged();
					return this;
				}

				/**
				 * <code>string originSystem = 7;</code>
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearOriginSystem ()
				{
					// Restores "" and clears bit 0x40.
					originSystem_ = getDefaultInstance().getOriginSystem();
					bitField0_ = (bitField0_ & ~0x00000040);
					onChanged();
					return this;
				}

				/**
				 * <code>string originSystem = 7;</code>
				 * @param value The bytes for originSystem to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setOriginSystemBytes (ByteString value)
				{
					if (value == null)
					{
						throw new NullPointerException();
					}
					// The UTF-8 check runs before the store.
					checkByteStringIsUtf8(value);
					originSystem_ = value;
					bitField0_ |= 0x00000040;
					onChanged();
					return this;
				}

				/**
				 * Defaults to 0.
				 */
				private int status_;

				/**
				 * <code>int32 status = 8;</code>
				 * @return The status.
				 */
				@Override
				public int getStatus ()
				{
					return status_;
				}

				/**
				 * <code>int32 status = 8;</code>
				 * @param value The status to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setStatus (int value)
				{
					// Any int is accepted, and negative values later cost 10 varint bytes on the
					// wire.
					status_ = value;
					bitField0_ |= 0x00000080;
					onChanged();
					return this;
				}

				/**
				 * <code>int32 status = 8;</code>
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearStatus ()
				{
					// Clears bit 0x80 and zeroes the status.
					bitField0_ = (bitField0_ & ~0x00000080);
					status_ = 0;
					onChanged();
					return this;
				}

				/**
				 * Defaults to 0L.
				 */
				private long timestamp_;

				/**
				 * <code>int64 timestamp = 9;</code>
				 * @return The timestamp.
				 */
				@Override
				public long getTimestamp ()
				{
					return timestamp_;
				}

				/**
				 * <code>int64 timestamp = 9;</code>
				 * @param value The timestamp to set.
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setTimestamp (long value)
				{
					// Stores the value and sets bit 0x100. Zero is accepted but will not be
					// written out.
					timestamp_ = value;
					bitField0_ |= 0x00000100;
					onChanged();
					return this;
				}

				/**
				 * <code>int64 timestamp = 9;</code>
				 * @return This builder for chaining.
				 */
				public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder clearTimestamp ()
				{
					// Clears bit 0x100 and zeroes the timestamp.
					bitField0_ = (bitField0_ & ~0x00000100);
					timestamp_ = 0L;
					onChanged();
					return this;
				}

				@Override
				public final AuditRecordProto.AuditEventPB.AuditRecordPB.Builder setUnknownFields (UnknownFieldSet unknownFields)
				{
					// Final, typed pass-throughs to the base class's unknown-field handling.
					return super.setUnknownFields(unknownFields);
				}

				@Override
				public final AuditRecordProto.AuditEventPB.AuditRecordPB.Builder mergeUnknownFields (UnknownFieldSet unknownFields)
				{
					return super.mergeUnknownFields(unknownFields);
				}

				// @@protoc_insertion_point(builder_scope:AuditEventPB.AuditRecordPB)
			}

			// @@protoc_insertion_point(class_scope:AuditEventPB.AuditRecordPB)
			private static final AuditRecordProto.AuditEventPB.AuditRecordPB DEFAULT_INSTANCE;

			static
			{
				// Built once when the class initializes. getDefaultInstance, newBuilder and the
				// merge short-circuit all compare against or start from this one object.
				DEFAULT_INSTANCE = new AuditRecordProto.AuditEventPB.AuditRecordPB();
			}

			public static AuditRecordProto.AuditEventPB.AuditRecordPB getDefaultInstance ()
			{
				// The same shared instance is returned every time, so identity checks against it
				// are valid.
				return AuditRecordProto.AuditEventPB.AuditRecordPB.DEFAULT_INSTANCE;
			}

			private static final Parser<AuditRecordPB> PARSER = new AbstractParser<AuditEventPB.AuditRecordPB>()
			{
				@Override
				public AuditRecordProto.AuditEventPB.AuditRecordPB parsePartialFrom (CodedInputStream input,
																																														ExtensionRegistryLite extensionRegistry)
					throws InvalidProtocolBufferException
				{
					// Parsing always goes through a fresh Builder, so no state leaks between
					// parses.
					AuditRecordProto.AuditEventPB.AuditRecordPB.Builder builder = AuditRecordProto.AuditEventPB.AuditRecordPB.newBuilder();
					try
					{
						builder.mergeFrom(input, extensionRegistry);
					}
					catch (InvalidProtocolBufferException e)
					{
						// On a parse failure, what was read so far is attached as the unfinished
						// message, so a caller can inspect the partial record from the exception.
						throw e.setUnfinishedMessage(builder.buildPartial());
					}
					catch (UninitializedMessageException e)
					{
						// Turned into a parse exception with the partial message attached, so
						// callers see a single exception type.
						throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
					}
					catch (IOException e)
					{
						// Other I/O failures are wrapped the same way.
						throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
					}
					// buildPartial is used here; the parseFrom entry points of the base parser
					// class run the initialization check afterwards.
					return builder.buildPartial();
				}
			};

			public static Parser<AuditRecordPB> parser ()
			{
				// Also passed to readMessage when AuditEventPB parses its nested records.
				return PARSER;
			}

			@Override
			public Parser<AuditRecordPB> getParserForType ()
			{
				return PARSER;
			}

			@Override
			public AuditRecordProto.AuditEventPB.AuditRecordPB getDefaultInstanceForType ()
			{
				return AuditRecordProto.AuditEventPB.AuditRecordPB.DEFAULT_INSTANCE;
			}

		}

		/**
		 * Field numbers are per message, so profile reuses number 1 and tag 10 inside
		 * AuditEventPB.
		 */
		public static final int PROFILE_FIELD_NUMBER = 1;
		/**
		 * Holds a String or a ByteString, cached the same way as the record's string fields.
		 */
		@SuppressWarnings("serial")
		private volatile Object profile_ = "";

		/**
		 * <code>string profile = 1;</code>
		 * @return The profile.
		 */
		@Override
		public String getProfile ()
		{
			// Decodes and caches the profile text on first String access.
			Object ref = profile_;
			if (ref instanceof String)
			{
				return (String) ref;
			}
			else
			{
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				profile_ = s;
				return s;
			}
		}

		/**
		 * <code>string profile = 1;</code>
		 * @return The bytes for profile.
		 */
		@Override
		public ByteString getProfileBytes ()
		{
			// Encodes and caches the profile's UTF-8 bytes.
			Object ref = profile_;
			if (ref instanceof String)
			{
				ByteString b = ByteString.copyFromUtf8((String) ref);
				profile_ = b;
				return b;
			}
			else
			{
				return (ByteString) ref;
			}
		}

		/**
		 * Field 2 is length-delimited, so each record is written under tag (2 << 3) | 2 = 18.
		 */
		public static final int RECORDS_FIELD_NUMBER = 2;
		/**
		 * Always an unmodifiable list: the shared empty list, a list the Builder wrapped, or one
		 * built by the nested field builder. It is handed out directly by the getters.
		 */
		@SuppressWarnings("serial")
		private List<AuditRecordProto.AuditEventPB.AuditRecordPB>records_;

		/**
		 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
		 */
		@Override
		public List<AuditRecordProto.AuditEventPB.AuditRecordPB>getRecordsList ()
		{
			// Returned without a copy. Because the list is unmodifiable, callers cannot alter the
			// message through it.
			return records_;
		}

		/**
		 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
		 */
		@Override
		public List<? extends AuditRecordProto.AuditEventPB.AuditRecordPBOrBuilder>getRecordsOrBuilderList ()
		{
			// The same list object, typed as the or-builder view.
			return records_;
		}

		/**
		 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
		 */
		@Override
		public int getRecordsCount ()
		{
			// The count equals the number of tag-18 entries written or parsed.
			return records_.size();
		}

		/**
		 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
		 */
		@Override
		public AuditRecordProto.AuditEventPB.AuditRecordPB getRecords (int index)
		{
			// Out-of-range indexes throw IndexOutOfBoundsException from the list.
			return records_.get(index);
		}

		/**
		 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
		 */
		@Override
		public AuditRecordProto.AuditEventPB.AuditRecordPBOrBuilder getRecordsOrBuilder (int index)
		{
			return records_.get(index);
		}

		private byte memoizedIsInitialized = -1;

		@Override
		public final boolean isInitialized ()
		{
			// No required fields, and nested records report true as well, so the memo always ends
			// at 1.
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) return true;
			if (isInitialized == 0) return false;

			memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo (CodedOutputStream output) throws IOException
		{
			// Writes the profile if non-empty, then each record in list order. The order is
			// preserved on parse because each tag-18 entry is appended.
			if (!GeneratedMessageV3.isStringEmpty(profile_))
			{
				GeneratedMessageV3.writeString(output, 1, profile_);
			}
			for (int i = 0; i < records_.size(); i++)
			{
				// writeMessage writes the tag, the record's memoized serialized size as a varint,
				// then the record's bytes.
				output.writeMessage(2, records_.get(i));
			}
			getUnknownFields().writeTo(output);
		}

		@Override
		public int getSerializedSize ()
		{
			// Same -1 sentinel and one-time computation as the record's size.
			int size = memoizedSize;
			if (size != -1) return size;

			size = 0;
			if (!GeneratedMessageV3.isStringEmpty(profile_))
			{
				size += GeneratedMessageV3.computeStringSize(1, profile_);
			}
			for (int i = 0; i < records_.size(); i++)
			{
				// Each record costs tag + length varint + body. For example, a record holding only
				// action "login" (7 bytes) adds 1 + 1 + 7 = 9.
				size += CodedOutputStream.computeMessageSize(2, records_.get(i));
			}
			size += getUnknownFields().getSerializedSize();
			memoizedSize = size;
			return size;
		}

		@Override
		public boolean equals (final Object obj)
		{
			if (obj == this)
			{
				return true;
			}
			if (!(obj instanceof AuditRecordProto.AuditEventPB))
			{
				return super.equals(obj);
			}
			final AuditRecordProto.AuditEventPB other = (AuditRecordProto.AuditEventPB) obj;

			// The list comparison is element-wise and order-sensitive, using each record's equals.
			if (!getProfile().equals(other.getProfile())) return false;
			if (!getRecordsList().equals(other.getRecordsList())) return false;
			if (!getUnknownFields().equals(other.getUnknownFields())) return false;
			return true;
		}

		@Override
		public int hashCode ()
		{
			// Zero means not yet computed, as in the record.
			if (memoizedHashCode != 0)
			{
				return memoizedHashCode;
			}
			int hash = 41;
			hash = (19 * hash) + getDescriptor().hashCode();
			hash = (37 * hash) + PROFILE_FIELD_NUMBER;
			hash = (53 * hash) + getProfile().hashCode();
			// Records are mixed in only when the list is non-empty, while the profile is always
			// mixed in. An empty list and a missing list therefore hash the same.
			if (getRecordsCount() > 0)
			{
				hash = (37 * hash) + RECORDS_FIELD_NUMBER;
				hash = (53 * hash) + getRecordsList().hashCode();
			}
			hash = (29 * hash) + getUnknownFields().hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		public static AuditRecordProto.AuditEventPB parseFrom (ByteBuffer data) throws InvalidProtocolBufferException
		{
			// These overloads mirror the record's parse entry points, here for a whole event with
			// its nested records.
			return AuditRecordProto.AuditEventPB.PARSER.parseFrom(data);
		}

		public static AuditRecordProto.AuditEventPB parseFrom (ByteBuffer data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditEventPB.PARSER.parseFrom(data, extensionRegistry);
		}

		public static AuditRecordProto.AuditEventPB parseFrom (ByteString data) throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditEventPB.PARSER.parseFrom(data);
		}

		public static AuditRecordProto.AuditEventPB parseFrom (ByteString data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditEventPB.PARSER.parseFrom(data, extensionRegistry);
		}

		public static AuditRecordProto.AuditEventPB parseFrom (byte[] data) throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditEventPB.PARSER.parseFrom(data);
		}

		public static AuditRecordProto.AuditEventPB parseFrom (byte[] data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditEventPB.PARSER.parseFrom(data, extensionRegistry);
		}

		public static AuditRecordProto.AuditEventPB parseFrom (InputStream input) throws IOException
		{
			// Stream forms rethrow real I/O failures as IOException.
			return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditEventPB.PARSER, input);
		}

		public static AuditRecordProto.AuditEventPB parseFrom (InputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException
		{
			return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditEventPB.PARSER, input, extensionRegistry);
		}

		public static AuditRecordProto.AuditEventPB parseDelimitedFrom (InputStream input) throws IOException
		{
			// Reads one length-prefixed event, so several events can follow each other on one
			// stream.
			return GeneratedMessageV3.parseDelimitedWithIOException(AuditRecordProto.AuditEventPB.PARSER, input);
		}

		public static AuditRecordProto.AuditEventPB parseDelimitedFrom (InputStream input,
																																  ExtensionRegistryLite extensionRegistry)
			throws IOException
		{
			return GeneratedMessageV3.parseDelimitedWithIOException(AuditRecordProto.AuditEventPB.PARSER, input, extensionRegistry);
		}

		public static AuditRecordProto.AuditEventPB parseFrom (CodedInputStream input) throws IOException
		{
			// The CodedInputStream form lets the caller reuse a configured input.
			return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditEventPB.PARSER, input);
		}

		public static AuditRecordProto.AuditEventPB parseFrom (CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException
		{
			return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditEventPB.PARSER, input, extensionRegistry);
		}

		@Override
		public AuditRecordProto.AuditEventPB.Builder newBuilderForType ()
		{
			return AuditRecordProto.AuditEventPB.newBuilder();
		}

		public static AuditRecordProto.AuditEventPB.Builder newBuilder ()
		{
			// A fresh empty Builder; see toBuilder.
			return AuditRecordProto.AuditEventPB.DEFAULT_INSTANCE.toBuilder();
		}

		public static AuditRecordProto.AuditEventPB.Builder newBuilder (AuditRecordProto.AuditEventPB prototype)
		{
			// Copies the prototype's non-empty profile and appends its records.
			return AuditRecordProto.AuditEventPB.DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
		}

		@Override
		public AuditRecordProto.AuditEventPB.Builder toBuilder ()
		{
			// The default instance gets an empty Builder. Any other event is merged into one, and
			// its records list is adopted without copying until the Builder first modifies it.
			return this == AuditRecordProto.AuditEventPB.DEFAULT_INSTANCE ? new AuditRecordProto.AuditEventPB.Builder() : new AuditRecordProto.AuditEventPB.Builder().mergeFrom(this);
		}

		@Override
		protected AuditRecordProto.AuditEventPB.Builder newBuilderForType (BuilderParent parent)
		{
			// Parent-aware Builder, used when this event is itself nested in a builder tree.
			AuditRecordProto.AuditEventPB.Builder builder = new AuditRecordProto.AuditEventPB.Builder(parent);
			return builder;
		}

		/**
		 * Mutable builder for AuditEventPB. Records live either in the plain list records_ or,
		 * once nested builders are requested, in recordsBuilder_. Only one is in use at a time:
		 * records_ is null while the field builder exists, and every records method checks which
		 * mode applies.
		 */
		public static final class Builder extends GeneratedMessageV3.Builder<AuditRecordProto.AuditEventPB.Builder> implements
																																																	 AuditRecordProto.AuditEventPBOrBuilder
		{
			/**
			 * Bit 0x1 marks the profile as set. Bit 0x2 means records_ is an ArrayList this
			 * Builder owns and may mutate. When bit 0x2 is clear, the list may be shared with a
			 * built message and must be copied before any change.
			 */
			private int bitField0_;

			public static final Descriptor getDescriptor ()
			{
				// Same descriptor the message exposes.
				return AuditRecordProto.internal_static_AuditEventPB_descriptor;
			}

			@Override
			protected FieldAccessorTable internalGetFieldAccessorTable ()
			{
				// Binds the event accessor table for reflective access through the Builder.
				return AuditRecordProto.internal_static_AuditEventPB_fieldAccessorTable
					.ensureFieldAccessorsInitialized(AuditRecordProto.AuditEventPB.class, AuditRecordProto.AuditEventPB.Builder.class);
			}

			// Construct using AuditRecordProto.AuditEventPB.newBuilder()
			private Builder ()
			{

			}

			private Builder (BuilderParent parent)
			{
				// The parent is notified of changes through onChanged.
				super(parent);
			}

			@Override
			public AuditRecordProto.AuditEventPB.Builder clear ()
			{
				// Resets the profile. In list mode the shared empty list replaces any records. In
				// field-builder mode the existing field builder is kept and emptied.
				super.clear();
				bitField0_ = 0;
				profile_ = "";
				if (recordsBuilder_ == null)
				{
					records_ = Collections.emptyList();
				}
				else
				{
					records_ = null;
					recordsBuilder_.clear();
				}
				// Clears the ownership bit so the next add allocates a fresh list.
				bitField0_ = (bitField0_ & ~0x00000002);
				return this;
			}

			@Override
			public Descriptor getDescriptorForType ()
			{
				return AuditRecordProto.internal_static_AuditEventPB_descriptor;
			}

			@Override
			public AuditRecordProto.AuditEventPB getDefaultInstanceForType ()
			{
				return AuditRecordProto.AuditEventPB.getDefaultInstance();
			}

			@Override
			public AuditRecordProto.AuditEventPB build ()
			{
				// isInitialized is true for this type, so the exception branch is not taken.
				AuditRecordProto.AuditEventPB result = buildPartial();
				if (!result.isInitialized())
				{
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public AuditRecordProto.AuditEventPB buildPartial ()
			{
				AuditRecordProto.AuditEventPB result = new AuditRecordProto.AuditEventPB(this);
				// Records are handled before and regardless of the bits, because an empty list
				// still has to be installed on the message.
				buildPartialRepeatedFields(result);
				if (bitField0_ != 0)
				{
					// Only the profile depends on bit 0x1.
					buildPartial0(result);
				}
				onBuilt();
				return result;
			}

			private void buildPartialRepeatedFields (AuditRecordProto.AuditEventPB result)
			{
				// In list mode the message receives the Builder's list itself, not a copy.
				if (recordsBuilder_ == null)
				{
					if ((bitField0_ & 0x00000002) != 0)
					{
						// The list is wrapped read-only and bit 0x2 is cleared, so the Builder now
						// treats it as shared. For example, calling addRecords after build copies
						// the list first, and the built message keeps its old contents.
						records_ = Collections.unmodifiableList(records_);
						bitField0_ = (bitField0_ & ~0x00000002);
					}
					result.records_ = records_;
				}
				else
				{
					// In field-builder mode the nested builders are each built and the resulting
					// list is handed over.
					result.records_ = recordsBuilder_.build();
				}
			}

			private void buildPartial0 (AuditRecordProto.AuditEventPB result)
			{
				int from_bitField0_ = bitField0_;
				if ((from_bitField0_ & 0x00000001) != 0)
				{
					// The String or ByteString object is shared with the message.
					result.profile_ = profile_;
				}
			}

			@Override
			public AuditRecordProto.AuditEventPB.Builder clone ()
			{
				// Typed pass-through; the reflective overrides below only narrow return types.
				return super.clone();
			}

			@Override
			public AuditRecordProto.AuditEventPB.Builder setField (FieldDescriptor field, Object value)
			{
				return super.setField(field, value);
			}

			@Override
			public AuditRecordProto.AuditEventPB.Builder clearField (FieldDescriptor field)
			{
				return super.clearField(field);
			}

			@Override
			public AuditRecordProto.AuditEventPB.Builder clearOneof (OneofDescriptor oneof)
			{
				return super.clearOneof(oneof);
			}

			@Override
			public AuditRecordProto.AuditEventPB.Builder setRepeatedField (FieldDescriptor field, int index, Object value)
			{
				return super.setRepeatedField(field, index, value);
			}

			@Override
			public AuditRecordProto.AuditEventPB.Builder addRepeatedField (FieldDescriptor field, Object value)
			{
				return super.addRepeatedField(field, value);
			}

			@Override
			public AuditRecordProto.AuditEventPB.Builder mergeFrom (Message other)
			{
				// Events of this exact type use the typed merge below. Other Message types use the
				// base class's reflective merge.
				if (other instanceof AuditRecordProto.AuditEventPB)
				{
					return mergeFrom((AuditRecordProto.AuditEventPB) other);
				}
				else
				{
					super.mergeFrom(other);
					return this;
				}
			}

			public AuditRecordProto.AuditEventPB.Builder mergeFrom (AuditRecordProto.AuditEventPB other)
			{
				// Merging the default instance is a no-op.
				if (other == AuditRecordProto.AuditEventPB.getDefaultInstance()) return this;
				// Proto3 rule: an empty profile in the other event does not overwrite this one.
				if (!other.getProfile().isEmpty())
				{
					profile_ = other.profile_;
					bitField0_ |= 0x00000001;
					onChanged();
				}
				// In list mode an empty incoming list changes nothing.
				if (recordsBuilder_ == null)
				{
					if (!other.records_.isEmpty())
					{
						// When this Builder holds no records, it adopts the other event's
						// unmodifiable list without copying. Clearing bit 0x2 marks that list as
						// shared.
						if (records_.isEmpty())
						{
							records_ = other.records_;
							bitField0_ = (bitField0_ & ~0x00000002);
						}
						else
						{
							// Otherwise this Builder takes an owned copy and appends, so the
							// result is this Builder's records followed by the other's, in order.
							ensureRecordsIsMutable();
							records_.addAll(other.records_);
						}
						onChanged();
					}
				}
				else
				{
					if (!other.records_.isEmpty())
					{
						// An empty field builder is discarded and the incoming list is adopted as
						// in list mode. The field builder is recreated only when the library-wide
						// alwaysUseFieldBuilders flag is set.
						if (recordsBuilder_.isEmpty())
						{
							recordsBuilder_.dispose();
							recordsBuilder_ = null;
							records_ = other.records_;
							bitField0_ = (bitField0_ & ~0x00000002);
							recordsBuilder_ = AuditEventPB.alwaysUseFieldBuilders ? getRecordsFieldBuilder() : null;
						}
						else
						{
							// A non-empty field builder receives the incoming records appended as
							// messages.
							recordsBuilder_.addAllMessages(other.records_);
						}
					}
				}
				// Unknown fields are merged, not replaced.
				mergeUnknownFields(other.getUnknownFields());
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized ()
			{
				// No required fields, so the Builder is always ready to build.
				return true;
			}

			@Override
			public AuditRecordProto.AuditEventPB.Builder mergeFrom (CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws IOException
			{
				// A null registry is rejected before any input is read.
				if (extensionRegistry == null)
				{
					throw new NullPointerException();
				}
				try
				{
					boolean done = false;
					while (!done)
					{
						// A return of 0 marks the end of input. Known tags here are 10 (profile)
						// and 18 (a record).
						int tag = input.readTag();
						switch (tag)
						{
							case 0:
								done = true;
								break;
							case 10:
							{
								// Invalid UTF-8 in the profile fails the parse.
								profile_ = input.readStringRequireUtf8();
								bitField0_ |= 0x00000001;
								break;
							} // case 10
							case 18:
							{
								// readMessage reads a length prefix and parses exactly that many
								// bytes as one record with the record's own parser. Each tag-18
								// entry yields a new record.
								AuditRecordProto.AuditEventPB.AuditRecordPB m =
									input.readMessage(
										AuditRecordProto.AuditEventPB.AuditRecordPB.parser(),
										extensionRegistry);
								// The record is appended to whichever storage is active, so
								// repeated tags accumulate in wire order.
								if (recordsBuilder_ == null)
								{
									ensureRecordsIsMutable();
									records_.add(m);
								}
								else
								{
									recordsBuilder_.addMessage(m);
								}
								break;
							} // case 18
							default:
							{
								// Unrecognised tags are stored as unknown fields; an end-group tag
								// stops the loop.
								if (!super.parseUnknownField(input, extensionRegistry, tag))
								{
									done = true; // was an endgroup tag
								}
								break;
							} // default:
						} // switch (tag)
					} // while (!done)
				}
				catch (InvalidProtocolBufferException e)
				{
					// If the parse error only wraps an I/O failure, the underlying IOException is
					// rethrown.
					throw e.unwrapIOException();
				}
				finally
				{
					// Runs on success and on failure, so a parent builder learns of partially read
					// data.
					onChanged();
				} // finally
				return this;
			}

			/**
			 * Builder copy of the profile, holding a String or a ByteString.
			 */
			private Object profile_ = "";

			/**
			 * <code>string profile = 1;</code>
			 * @return The profile.
			 */
			public String getProfile ()
			{
				// Decodes and caches the profile text.
				Object ref = profile_;
				if (!(ref instanceof String))
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					profile_ = s;
					return s;
				}
				else
				{
					return (String) ref;
				}
			}

			/**
			 * <code>string profile = 1;</code>
			 * @return The bytes for profile.
			 */
			public ByteString getProfileBytes ()
			{
				// Encodes and caches the profile bytes.
				Object ref = profile_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					profile_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * <code>string profile = 1;</code>
			 * @param value The profile to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditEventPB.Builder setProfile (String value)
			{
				// Null is refused. Any string, "" included, sets bit 0x1.
				if (value == null)
				{
					throw new NullPointerException();
				}
				profile_ = value;
				bitField0_ |= 0x00000001;
				onChanged();
				return this;
			}

			/**
			 * <code>string profile = 1;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditEventPB.Builder clearProfile ()
			{
				// Restores "" and clears bit 0x1.
				profile_ = getDefaultInstance().getProfile();
				bitField0_ = (bitField0_ & ~0x00000001);
				onChanged();
				return this;
			}

			/**
			 * <code>string profile = 1;</code>
			 * @param value The bytes for profile to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditEventPB.Builder setProfileBytes (ByteString value)
			{
				if (value == null)
				{
					throw new NullPointerException();
				}
				// Invalid UTF-8 bytes are rejected before they are stored.
				checkByteStringIsUtf8(value);
				profile_ = value;
				bitField0_ |= 0x00000001;
				onChanged();
				return this;
			}

			/**
			 * Starts as the shared immutable empty list with bit 0x2 clear, so no list is
			 * allocated until the first add.
			 */
			private List<AuditRecordProto.AuditEventPB.AuditRecordPB>records_ = Collections.emptyList();

			private void ensureRecordsIsMutable ()
			{
				// Copies only when the Builder does not already own the list. For example, after
				// adopting a two-record list from a merge, the first add copies both records into
				// a new ArrayList, sets bit 0x2 and then appends the third.
				if ((bitField0_ & 0x00000002) == 0)
				{
					records_ = new ArrayList<AuditRecordProto.AuditEventPB.AuditRecordPB>(records_);
					bitField0_ |= 0x00000002;
				}
			}

			/**
			 * Null until a nested-builder accessor calls getRecordsFieldBuilder. From then on all
			 * record operations on this Builder go through it.
			 */
			private RepeatedFieldBuilderV3<AuditRecordProto.AuditEventPB.AuditRecordPB, AuditRecordProto.AuditEventPB.AuditRecordPB.Builder, AuditRecordProto.AuditEventPB.AuditRecordPBOrBuilder> recordsBuilder_;

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public List<AuditRecordProto.AuditEventPB.AuditRecordPB>getRecordsList ()
			{
				if (recordsBuilder_ == null)
				{
					// Returns a read-only wrapper, so callers cannot bypass the copy-before-write
					// step.
					return Collections.unmodifiableList(records_);
				}
				else
				{
					// In field-builder mode the list comes from the nested builders, which
					// reflects edits made through them.
					return recordsBuilder_.getMessageList();
				}
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public int getRecordsCount ()
			{
				if (recordsBuilder_ == null)
				{
					// The count comes from whichever storage is active.
					return records_.size();
				}
				else
				{
					return recordsBuilder_.getCount();
				}
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.AuditRecordPB getRecords (int index)
			{
				if (recordsBuilder_ == null)
				{
					// Out-of-range indexes throw from the underlying list or field builder.
					return records_.get(index);
				}
				else
				{
					return recordsBuilder_.getMessage(index);
				}
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.Builder setRecords (int index, AuditRecordProto.AuditEventPB.AuditRecordPB value)
			{
				if (recordsBuilder_ == null)
				{
					// In list mode null is rejected here before the list is copied or changed.
					if (value == null)
					{
						throw new NullPointerException();
					}
					// The shared list is copied first, so a previously built message keeps its own
					// records.
					ensureRecordsIsMutable();
					records_.set(index, value);
					onChanged();
				}
				else
				{
					recordsBuilder_.setMessage(index, value);
				}
				return this;
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.Builder setRecords (int index,
																									 AuditRecordProto.AuditEventPB.AuditRecordPB.Builder builderForValue)
			{
				if (recordsBuilder_ == null)
				{
					ensureRecordsIsMutable();
					// The value Builder is built immediately, so later edits to builderForValue do
					// not reach this list.
					records_.set(index, builderForValue.build());
					onChanged();
				}
				else
				{
					recordsBuilder_.setMessage(index, builderForValue.build());
				}
				return this;
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.Builder addRecords (AuditRecordProto.AuditEventPB.AuditRecordPB value)
			{
				if (recordsBuilder_ == null)
				{
					if (value == null)
					{
						throw new NullPointerException();
					}
					// Ensures ownership, then appends at the end.
					ensureRecordsIsMutable();
					records_.add(value);
					onChanged();
				}
				else
				{
					recordsBuilder_.addMessage(value);
				}
				return this;
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.Builder addRecords (int index, AuditRecordProto.AuditEventPB.AuditRecordPB value)
			{
				if (recordsBuilder_ == null)
				{
					if (value == null)
					{
						throw new NullPointerException();
					}
					ensureRecordsIsMutable();
					// Inserts at the index and shifts later records. An index above the current
					// size throws from the list.
					records_.add(index, value);
					onChanged();
				}
				else
				{
					recordsBuilder_.addMessage(index, value);
				}
				return this;
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.Builder addRecords (AuditRecordProto.AuditEventPB.AuditRecordPB.Builder builderForValue)
			{
				if (recordsBuilder_ == null)
				{
					ensureRecordsIsMutable();
					// Builds the passed Builder now and appends the snapshot.
					records_.add(builderForValue.build());
					onChanged();
				}
				else
				{
					recordsBuilder_.addMessage(builderForValue.build());
				}
				return this;
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.Builder addRecords (int index,
																									 AuditRecordProto.AuditEventPB.AuditRecordPB.Builder builderForValue)
			{
				if (recordsBuilder_ == null)
				{
					ensureRecordsIsMutable();
					// Builds the passed Builder now and inserts the snapshot at the index.
					records_.add(index, builderForValue.build());
					onChanged();
				}
				else
				{
					recordsBuilder_.addMessage(index, builderForValue.build());
				}
				return this;
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.Builder addAllRecords (Iterable<? extends AuditRecordProto.AuditEventPB.AuditRecordPB> values)
			{
				if (recordsBuilder_ == null)
				{
					// Ensures ownership, then appends each value in iteration order.
					ensureRecordsIsMutable();
					AbstractMessageLite.Builder.addAll(values, records_);
					onChanged();
				}
				else
				{
					recordsBuilder_.addAllMessages(values);
				}
				return this;
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.Builder clearRecords ()
			{
				if (recordsBuilder_ == null)
				{
					// Reverts to the shared empty list and clears bit 0x2 instead of emptying the
					// owned list, so no stale list is kept.
					records_ = Collections.emptyList();
					bitField0_ = (bitField0_ & ~0x00000002);
					onChanged();
				}
				else
				{
					// In field-builder mode the field builder itself is emptied and remains the
					// active storage.
					recordsBuilder_.clear();
				}
				return this;
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.Builder removeRecords (int index)
			{
				if (recordsBuilder_ == null)
				{
					// Copies the list first if it is shared, then removes the record and shifts
					// later ones down.
					ensureRecordsIsMutable();
					records_.remove(index);
					onChanged();
				}
				else
				{
					recordsBuilder_.remove(index);
				}
				return this;
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder getRecordsBuilder (int index)
			{
				// Switches this Builder to field-builder mode for good. Edits made through the
				// returned Builder show up in the next build.
				return getRecordsFieldBuilder().getBuilder(index);
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.AuditRecordPBOrBuilder getRecordsOrBuilder (int index)
			{
				if (recordsBuilder_ == null)
				{
					// In list mode the stored record is returned as its own or-builder view.
					return records_.get(index);
				}
				else
				{
					return recordsBuilder_.getMessageOrBuilder(index);
				}
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public List<? extends AuditRecordProto.AuditEventPB.AuditRecordPBOrBuilder>getRecordsOrBuilderList ()
			{
				if (recordsBuilder_ != null)
				{
					// In field-builder mode each element is either a live nested Builder or a
					// message.
					return recordsBuilder_.getMessageOrBuilderList();
				}
				else
				{
					return Collections.unmodifiableList(records_);
				}
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder addRecordsBuilder ()
			{
				// Appends a new nested Builder that starts from the default record, and also
				// switches this Builder to field-builder mode.
				return getRecordsFieldBuilder()
					.addBuilder(AuditRecordProto.AuditEventPB.AuditRecordPB.getDefaultInstance());
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public AuditRecordProto.AuditEventPB.AuditRecordPB.Builder addRecordsBuilder (int index)
			{
				// Inserts a default-valued nested Builder at the index, which shifts the records
				// after it.
				return getRecordsFieldBuilder().addBuilder(index,
					AuditRecordProto.AuditEventPB.AuditRecordPB.getDefaultInstance());
			}

			/**
			 * <code>repeated .AuditEventPB.AuditRecordPB records = 2;</code>
			 */
			public List<AuditRecordProto.AuditEventPB.AuditRecordPB.Builder>getRecordsBuilderList ()
			{
				// Forces field-builder mode and returns the nested builders in list order.
				return getRecordsFieldBuilder().getBuilderList();
			}

			private RepeatedFieldBuilderV3<AuditRecordProto.AuditEventPB.AuditRecordPB, AuditRecordProto.AuditEventPB.AuditRecordPB.Builder, AuditRecordProto.AuditEventPB.AuditRecordPBOrBuilder> getRecordsFieldBuilder ()
			{
				if (recordsBuilder_ == null)
				{
					// The current list moves into the field builder. The ownership bit tells it
					// whether it may modify that list in place or must copy it first.
					// getParentForChildren makes nested edits notify this Builder.
					recordsBuilder_ = new RepeatedFieldBuilderV3<AuditEventPB.AuditRecordPB, AuditEventPB.AuditRecordPB.Builder,
						AuditEventPB.AuditRecordPBOrBuilder>(records_, (bitField0_ & 0x00000002) != 0, getParentForChildren(), isClean());
					// Nulling records_ means any path that forgot to check recordsBuilder_ would
					// fail fast instead of reading stale data.
					records_ = null;
				}
				return recordsBuilder_;
			}

			@Override
			public final AuditRecordProto.AuditEventPB.Builder setUnknownFields (UnknownFieldSet unknownFields)
			{
				return super.setUnknownFields(unknownFields);
			}

			@Override
			public final AuditRecordProto.AuditEventPB.Builder mergeUnknownFields (UnknownFieldSet unknownFields)
			{
				// Typed pass-throughs to the base unknown-field handling.
				return super.mergeUnknownFields(unknownFields);
			}

			// @@protoc_insertion_point(builder_scope:AuditEventPB)
		}

		// @@protoc_insertion_point(class_scope:AuditEventPB)
		private static final AuditRecordProto.AuditEventPB DEFAULT_INSTANCE;

		static
		{
			// The shared all-default event: empty profile and no records.
			DEFAULT_INSTANCE = new AuditRecordProto.AuditEventPB();
		}

		public static AuditRecordProto.AuditEventPB getDefaultInstance ()
		{
			// Always the same object, so identity checks against it hold.
			return AuditRecordProto.AuditEventPB.DEFAULT_INSTANCE;
		}

		private static final Parser<AuditEventPB> PARSER = new AbstractParser<AuditEventPB>()
		{
			@Override
			public AuditRecordProto.AuditEventPB parsePartialFrom (CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException
			{
				// Each parse starts from a fresh Builder.
				AuditRecordProto.AuditEventPB.Builder builder = AuditRecordProto.AuditEventPB.newBuilder();
				try
				{
					builder.mergeFrom(input, extensionRegistry);
				}
				catch (InvalidProtocolBufferException e)
				{
					// Failures carry the partially read event, including any records parsed before
					// the error.
					throw e.setUnfinishedMessage(builder.buildPartial());
				}
				catch (UninitializedMessageException e)
				{
					// Surfaces as a parse exception with the partial event attached.
					throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
				}
				catch (IOException e)
				{
					// Other I/O errors are wrapped with the partial event attached.
					throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
				}
				// Returns without a required-field check; the base parser's parseFrom paths
				// perform that check.
				return builder.buildPartial();
			}
		};

		public static Parser<AuditEventPB> parser ()
		{
			return PARSER;
		}

		@Override
		public Parser<AuditEventPB> getParserForType ()
		{
			return PARSER;
		}

		@Override
		public AuditRecordProto.AuditEventPB getDefaultInstanceForType ()
		{
			return AuditRecordProto.AuditEventPB.DEFAULT_INSTANCE;
		}

	}

	/**
	 * Read view shared by AuditQueryPB and its Builder. It holds six string filters, the start and
	 * end times and an int context filter.
	 */
	@Deprecated
	public interface AuditQueryPBOrBuilder extends MessageOrBuilder
	{
		String getTargetProfile ();

		ByteString getTargetProfileBytes ();

		String getActorFilter ();

		ByteString getActorFilterBytes ();

		String getActionFilter ();

		ByteString getActionFilterBytes ();

		String getActionTargetFilter ();

		ByteString getActionTargetFilterBytes ();

		String getActionValueFilter ();

		ByteString getActionValueFilterBytes ();

		/**
		 * An int64 value where 0 doubles as "not given", since zero is never written.
		 */
		long getStartTime ();

		long getEndTime ();

		String getSystemFilter ();

		ByteString getSystemFilterBytes ();

		/**
		 * An int32 value where 0 doubles as "not given".
		 */
		int getContextFilter ();
	}

	/**
	 * Immutable query message with nine fields numbered 1 to 9. It is built and parsed the same
	 * way as the audit record, through its Builder and PARSER.
	 */
	@Deprecated
	public static final class AuditQueryPB extends GeneratedMessageV3 implements AuditQueryPBOrBuilder
	{
		private static final long serialVersionUID = 0L;

		// Use AuditQueryPB.newBuilder() to construct.
		private AuditQueryPB (GeneratedMessageV3.Builder<?>builder)
		{
			// Builder values are copied afterwards by buildPartial0; unset fields keep their
			// defaults.
			super(builder);
		}

		private AuditQueryPB ()
		{
			// All six string filters start empty; the numeric fields keep their zero initializers.
			targetProfile_ = "";
			actorFilter_ = "";
			actionFilter_ = "";
			actionTargetFilter_ = "";
			actionValueFilter_ = "";
			systemFilter_ = "";
		}

		@Override
		@SuppressWarnings({"unused"})
		protected Object newInstance (UnusedPrivateParameter unused)
		{
			// Runtime hook for a blank query instance. Its parameter is ignored.
			return new AuditQueryPB();
		}

		public static final Descriptor getDescriptor ()
		{
			// Resolved as message type 1 of the file descriptor by the outer static block.
			return AuditRecordProto.internal_static_AuditQueryPB_descriptor;
		}

		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable ()
		{
			// Binds the query accessor table on first reflective use.
			return AuditRecordProto.internal_static_AuditQueryPB_fieldAccessorTable
				.ensureFieldAccessorsInitialized(AuditRecordProto.AuditQueryPB.class, AuditRecordProto.AuditQueryPB.Builder.class);
		}

		/**
		 * Field 1 is length-delimited, so its tag is 10.
		 */
		public static final int TARGETPROFILE_FIELD_NUMBER = 1;
		/**
		 * Holds a String or a ByteString, converted lazily by the getters.
		 */
		@SuppressWarnings("serial")
		private volatile Object targetProfile_ = "";

		/**
		 * <code>string targetProfile = 1;</code>
		 * @return The targetProfile.
		 */
		@Override
		public String getTargetProfile ()
		{
			// Decodes and caches the target profile when it currently holds bytes.
			Object ref = targetProfile_;
			if (ref instanceof String)
			{
				return (String) ref;
			}
			else
			{
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				targetProfile_ = s;
				return s;
			}
		}

		/**
		 * <code>string targetProfile = 1;</code>
		 * @return The bytes for targetProfile.
		 */
		@Override
		public ByteString getTargetProfileBytes ()
		{
			// Encodes and caches the target profile bytes.
			Object ref = targetProfile_;
			if (ref instanceof String)
			{
				ByteString b = ByteString.copyFromUtf8((String) ref);
				targetProfile_ = b;
				return b;
			}
			else
			{
				return (ByteString) ref;
			}
		}

		/**
		 * Field 2, tag 18.
		 */
		public static final int ACTORFILTER_FIELD_NUMBER = 2;
		@SuppressWarnings("serial")
		private volatile Object actorFilter_ = "";

		/**
		 * <code>string actorFilter = 2;</code>
		 * @return The actorFilter.
		 */
		@Override
		public String getActorFilter ()
		{
			// Lazy decode with caching.
			Object ref = actorFilter_;
			if (ref instanceof String)
			{
				return (String) ref;
			}
			else
			{
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				actorFilter_ = s;
				return s;
			}
		}

		/**
		 * <code>string actorFilter = 2;</code>
		 * @return The bytes for actorFilter.
		 */
		@Override
		public ByteString getActorFilterBytes ()
		{
			// Lazy encode with caching.
			Object ref = actorFilter_;
			if (ref instanceof String)
			{
				ByteString b = ByteString.copyFromUtf8((String) ref);
				actorFilter_ = b;
				return b;
			}
			else
			{
				return (ByteString) ref;
			}
		}

		/**
		 * Field 3, tag 26.
		 */
		public static final int ACTIONFILTER_FIELD_NUMBER = 3;
		@SuppressWarnings("serial")
		private volatile Object actionFilter_ = "";

		/**
		 * <code>string actionFilter = 3;</code>
		 * @return The actionFilter.
		 */
		@Override
		public String getActionFilter ()
		{
			// Lazy decode with caching.
			Object ref = actionFilter_;
			if (ref instanceof String)
			{
				return (String) ref;
			}
			else
			{
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				actionFilter_ = s;
				return s;
			}
		}

		/**
		 * <code>string actionFilter = 3;</code>
		 * @return The bytes for actionFilter.
		 */
		@Override
		public ByteString getActionFilterBytes ()
		{
			// Lazy encode with caching.
			Object ref = actionFilter_;
			if (ref instanceof String)
			{
				ByteString b = ByteString.copyFromUtf8((String) ref);
				actionFilter_ = b;
				return b;
			}
			else
			{
				return (ByteString) ref;
			}
		}

		/**
		 * Field 4, tag 34.
		 */
		public static final int ACTIONTARGETFILTER_FIELD_NUMBER = 4;
		@SuppressWarnings("serial")
		private volatile Object actionTargetFilter_ = "";

		/**
		 * <code>string actionTargetFilter = 4;</code>
		 * @return The actionTargetFilter.
		 */
		@Override
		public String getActionTargetFilter ()
		{
			// Lazy decode with caching.
			Object ref = actionTargetFilter_;
			if (ref instanceof String)
			{
				return (String) ref;
			}
			else
			{
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				actionTargetFilter_ = s;
				return s;
			}
		}

		/**
		 * <code>string actionTargetFilter = 4;</code>
		 * @return The bytes for actionTargetFilter.
		 */
		@Override
		public ByteString getActionTargetFilterBytes ()
		{
			// Lazy encode with caching.
			Object ref = actionTargetFilter_;
			if (ref instanceof String)
			{
				ByteString b = ByteString.copyFromUtf8((String) ref);
				actionTargetFilter_ = b;
				return b;
			}
			else
			{
				return (ByteString) ref;
			}
		}

		/**
		 * Field 5, tag 42.
		 */
		public static final int ACTIONVALUEFILTER_FIELD_NUMBER = 5;
		@SuppressWarnings("serial")
		private volatile Object actionValueFilter_ = "";

		/**
		 * <code>string actionValueFilter = 5;</code>
		 * @return The actionValueFilter.
		 */
		@Override
		public String getActionValueFilter ()
		{
			// Lazy decode with caching.
			Object ref = actionValueFilter_;
			if (ref instanceof String)
			{
				return (String) ref;
			}
			else
			{
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				actionValueFilter_ = s;
				return s;
			}
		}

		/**
		 * <code>string actionValueFilter = 5;</code>
		 * @return The bytes for actionValueFilter.
		 */
		@Override
		public ByteString getActionValueFilterBytes ()
		{
			// Lazy encode with caching.
			Object ref = actionValueFilter_;
			if (ref instanceof String)
			{
				ByteString b = ByteString.copyFromUtf8((String) ref);
				actionValueFilter_ = b;
				return b;
			}
			else
			{
				return (ByteString) ref;
			}
		}

		/**
		 * Field 6 is a varint, so its tag is 6 << 3 = 48.
		 */
		public static final int STARTTIME_FIELD_NUMBER = 6;
		private long startTime_ = 0L;

		/**
		 * <code>int64 startTime = 6;</code>
		 * @return The startTime.
		 */
		@Override
		public long getStartTime ()
		{
			return startTime_;
		}

		/**
		 * Field 7 is a varint, so its tag is 7 << 3 = 56.
		 */
		public static final int ENDTIME_FIELD_NUMBER = 7;
		private long endTime_ = 0L;

		/**
		 * <code>int64 endTime = 7;</code>
		 * @return The endTime.
		 */
		@Override
		public long getEndTime ()
		{
			return endTime_;
		}

		/**
		 * Field 8 is length-delimited, so its tag is (8 << 3) | 2 = 66.
		 */
		public static final int SYSTEMFILTER_FIELD_NUMBER = 8;
		@SuppressWarnings("serial")
		private volatile Object systemFilter_ = "";

		/**
		 * <code>string systemFilter = 8;</code>
		 * @return The systemFilter.
		 */
		@Override
		public String getSystemFilter ()
		{
			// Lazy decode with caching.
			Object ref = systemFilter_;
			if (ref instanceof String)
			{
				return (String) ref;
			}
			else
			{
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				systemFilter_ = s;
				return s;
			}
		}

		/**
		 * <code>string systemFilter = 8;</code>
		 * @return The bytes for systemFilter.
		 */
		@Override
		public ByteString getSystemFilterBytes ()
		{
			// Lazy encode with caching.
			Object ref = systemFilter_;
			if (ref instanceof String)
			{
				ByteString b = ByteString.copyFromUtf8((String) ref);
				systemFilter_ = b;
				return b;
			}
			else
			{
				return (ByteString) ref;
			}
		}

		/**
		 * Field 9 is a varint, so its tag is 9 << 3 = 72.
		 */
		public static final int CONTEXTFILTER_FIELD_NUMBER = 9;
		private int contextFilter_ = 0;

		/**
		 * <code>int32 contextFilter = 9;</code>
		 * @return The contextFilter.
		 */
		@Override
		public int getContextFilter ()
		{
			return contextFilter_;
		}

		/**
		 * Memo for isInitialized: -1 means unknown, 1 means true.
		 */
		private byte memoizedIsInitialized = -1;

		@Override
		public final boolean isInitialized ()
		{
			// There are no required fields, so this settles on 1 and returns true.
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) return true;
			if (isInitialized == 0) return false;

			memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo (CodedOutputStream output) throws IOException
		{
			// Writes fields in number order and skips empty strings and zero numbers. Must stay in
			// step with getSerializedSize.
			if (!GeneratedMessageV3.isStringEmpty(targetProfile_))
			{
				GeneratedMessageV3.writeString(output, 1, targetProfile_);
			}
			if (!GeneratedMessageV3.isStringEmpty(actorFilter_))
			{
				GeneratedMessageV3.writeString(output, 2, actorFilter_);
			}
			if (!GeneratedMessageV3.isStringEmpty(actionFilter_))
			{
				GeneratedMessageV3.writeString(output, 3, actionFilter_);
			}
			if (!GeneratedMessageV3.isStringEmpty(actionTargetFilter_))
			{
				GeneratedMessageV3.writeString(output, 4, actionTargetFilter_);
			}
			if (!GeneratedMessageV3.isStringEmpty(actionValueFilter_))
			{
				GeneratedMessageV3.writeString(output, 5, actionValueFilter_);
			}
			// A startTime or endTime of 0 is omitted, so after a round trip it cannot be told
			// apart from a time that was never set.
			if (startTime_ != 0L)
			{
				output.writeInt64(6, startTime_);
			}
			if (endTime_ != 0L)
			{
				output.writeInt64(7, endTime_);
			}
			if (!GeneratedMessageV3.isStringEmpty(systemFilter_))
			{
				GeneratedMessageV3.writeString(output, 8, systemFilter_);
			}
			// A negative contextFilter is sign-extended and costs 10 varint bytes.
			if (contextFilter_ != 0)
			{
				output.writeInt32(9, contextFilter_);
			}
			// Unrecognised fields from parsing are written back unchanged.
			getUnknownFields().writeTo(output);
		}

		@Override
		public int getSerializedSize ()
		{
			// -1 means not computed. The immutable message computes its size once.
			int size = memoizedSize;
			if (size != -1) return size;

			size = 0;
			if (!GeneratedMessageV3.isStringEmpty(targetProfile_))
			{
				size += GeneratedMessageV3.computeStringSize(1, targetProfile_);
			}
			if (!GeneratedMessageV3.isStringEmpty(actorFilter_))
			{
				size += GeneratedMessageV3.computeStringSize(2, actorFilter_);
			}
			if (!GeneratedMessageV3.isStringEmpty(actionFilter_))
			{
				size += GeneratedMessageV3.computeStringSize(3, actionFilter_);
			}
			if (!GeneratedMessageV3.isStringEmpty(actionTargetFilter_))
			{
				size += GeneratedMessageV3.computeStringSize(4, actionTargetFilter_);
			}
			if (!GeneratedMessageV3.isStringEmpty(actionValueFilter_))
			{
				size += GeneratedMessageV3.computeStringSize(5, actionValueFilter_);
			}
			// An int64 varint takes one byte per 7 bits of value. For example, startTime 1 costs 2
			// bytes with its tag, and a negative time costs 11.
			if (startTime_ != 0L)
			{
				size += CodedOutputStream.computeInt64Size(6, startTime_);
			}
			if (endTime_ != 0L)
			{
				size += CodedOutputStream.computeInt64Size(7, endTime_);
			}
			if (!GeneratedMessageV3.isStringEmpty(systemFilter_))
			{
				size += GeneratedMessageV3.computeStringSize(8, systemFilter_);
			}
			if (contextFilter_ != 0)
			{
				size += CodedOutputStream.computeInt32Size(9, contextFilter_);
			}
			size += getUnknownFields().getSerializedSize();
			// Caches the total for later calls.
			memoizedSize = size;
			return size;
		}

		@Override
		public boolean equals (final Object obj)
		{
			// Identity is the fast path.
			if (obj == this)
			{
				return true;
			}
			if (!(obj instanceof AuditRecordProto.AuditQueryPB))
			{
				// Other types are compared by the base class.
				return super.equals(obj);
			}
			final AuditRecordProto.AuditQueryPB other = (AuditRecordProto.AuditQueryPB) obj;

			// Strings are compared by decoded text, whichever form each side caches.
			if (!getTargetProfile().equals(other.getTargetProfile())) return false;
			if (!getActorFilter().equals(other.getActorFilter())) return false;
			if (!getActionFilter().equals(other.getActionFilter())) return false;
			if (!getActionTargetFilter().equals(other.getActionTargetFilter())) return false;
			if (!getActionValueFilter().equals(other.getActionValueFilter())) return false;
			if (getStartTime() != other.getStartTime()) return false;
			if (getEndTime() != other.getEndTime()) return false;
			if (!getSystemFilter().equals(other.getSystemFilter())) return false;
			if (getContextFilter() != other.getContextFilter()) return false;
			// Unknown fields also have to match.
			if (!getUnknownFields().equals(other.getUnknownFields())) return false;
			return true;
		}

		@Override
		public int hashCode ()
		{
			// Zero means not yet computed.
			if (memoizedHashCode != 0)
			{
				return memoizedHashCode;
			}
			// Same 41/19/37/53/29 mixing as the other messages, with longs folded by
			// Internal.hashLong. Every field is included, even at its default.
			int hash = 41;
			hash = (19 * hash) + getDescriptor().hashCode();
			hash = (37 * hash) + TARGETPROFILE_FIELD_NUMBER;
			hash = (53 * hash) + getTargetProfile().hashCode();
			hash = (37 * hash) + ACTORFILTER_FIELD_NUMBER;
			hash = (53 * hash) + getActorFilter().hashCode();
			hash = (37 * hash) + ACTIONFILTER_FIELD_NUMBER;
			hash = (53 * hash) + getActionFilter().hashCode();
			hash = (37 * hash) + ACTIONTARGETFILTER_FIELD_NUMBER;
			hash = (53 * hash) + getActionTargetFilter().hashCode();
			hash = (37 * hash) + ACTIONVALUEFILTER_FIELD_NUMBER;
			hash = (53 * hash) + getActionValueFilter().hashCode();
			hash = (37 * hash) + STARTTIME_FIELD_NUMBER;
			hash = (53 * hash) + Internal.hashLong(getStartTime());
			hash = (37 * hash) + ENDTIME_FIELD_NUMBER;
			hash = (53 * hash) + Internal.hashLong(getEndTime());
			hash = (37 * hash) + SYSTEMFILTER_FIELD_NUMBER;
			hash = (53 * hash) + getSystemFilter().hashCode();
			hash = (37 * hash) + CONTEXTFILTER_FIELD_NUMBER;
			hash = (53 * hash) + getContextFilter();
			hash = (29 * hash) + getUnknownFields().hashCode();
			memoizedHashCode = hash;
			return hash;
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (ByteBuffer data) throws InvalidProtocolBufferException
		{
			// Reads the whole input as one query. Malformed data raises
			// InvalidProtocolBufferException.
			return AuditRecordProto.AuditQueryPB.PARSER.parseFrom(data);
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (ByteBuffer data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditQueryPB.PARSER.parseFrom(data, extensionRegistry);
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (ByteString data) throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditQueryPB.PARSER.parseFrom(data);
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (ByteString data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditQueryPB.PARSER.parseFrom(data, extensionRegistry);
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (byte[] data) throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditQueryPB.PARSER.parseFrom(data);
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (byte[] data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException
		{
			return AuditRecordProto.AuditQueryPB.PARSER.parseFrom(data, extensionRegistry);
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (InputStream input) throws IOException
		{
			// Stream forms rethrow real I/O failures as IOException.
			return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditQueryPB.PARSER, input);
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (InputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException
		{
			return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditQueryPB.PARSER, input, extensionRegistry);
		}

		public static AuditRecordProto.AuditQueryPB parseDelimitedFrom (InputStream input) throws IOException
		{
			// Reads a varint length, then one query of that many bytes.
			return GeneratedMessageV3.parseDelimitedWithIOException(AuditRecordProto.AuditQueryPB.PARSER, input);
		}

		public static AuditRecordProto.AuditQueryPB parseDelimitedFrom (InputStream input,
																																	 ExtensionRegistryLite extensionRegistry)
			throws IOException
		{
			return GeneratedMessageV3.parseDelimitedWithIOException(AuditRecordProto.AuditQueryPB.PARSER, input, extensionRegistry);
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (CodedInputStream input) throws IOException
		{
			// The CodedInputStream form lets the caller reuse a configured input.
			return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditQueryPB.PARSER, input);
		}

		public static AuditRecordProto.AuditQueryPB parseFrom (CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException
		{
			return GeneratedMessageV3.parseWithIOException(AuditRecordProto.AuditQueryPB.PARSER, input, extensionRegistry);
		}

		@Override
		public AuditRecordProto.AuditQueryPB.Builder newBuilderForType ()
		{
			return AuditRecordProto.AuditQueryPB.newBuilder();
		}

		public static AuditRecordProto.AuditQueryPB.Builder newBuilder ()
		{
			// A fresh empty Builder, with no merge step.
			return AuditRecordProto.AuditQueryPB.DEFAULT_INSTANCE.toBuilder();
		}

		public static AuditRecordProto.AuditQueryPB.Builder newBuilder (AuditRecordProto.AuditQueryPB prototype)
		{
			// Copies only the prototype's non-empty and non-zero fields.
			return AuditRecordProto.AuditQueryPB.DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
		}

		@Override
		public AuditRecordProto.AuditQueryPB.Builder toBuilder ()
		{
			// The default instance gets an empty Builder. Any other query is merged into a new
			// one.
			return this == AuditRecordProto.AuditQueryPB.DEFAULT_INSTANCE ? new AuditRecordProto.AuditQueryPB.Builder() : new AuditRecordProto.AuditQueryPB.Builder().mergeFrom(this);
		}

		@Override
		protected AuditRecordProto.AuditQueryPB.Builder newBuilderForType (BuilderParent parent)
		{
			// Parent-aware Builder for use inside a builder tree.
			AuditRecordProto.AuditQueryPB.Builder builder = new AuditRecordProto.AuditQueryPB.Builder(parent);
			return builder;
		}

		/**
		 * Mutable builder for AuditQueryPB. bitField0_ marks assigned fields one bit per field
		 * number minus one, from 0x1 for targetProfile to 0x100 for contextFilter.
		 */
		public static final class Builder extends GeneratedMessageV3.Builder<AuditRecordProto.AuditQueryPB.Builder> implements AuditRecordProto.AuditQueryPBOrBuilder
		{
			/**
			 * For example, setting startTime and endTime gives 0x20 | 0x40 = 0x60.
			 */
			private int bitField0_;

			public static final Descriptor getDescriptor ()
			{
				// Same descriptor the query message returns.
				return AuditRecordProto.internal_static_AuditQueryPB_descriptor;
			}

			@Override
			protected FieldAccessorTable internalGetFieldAccessorTable ()
			{
				// Binds the query accessor table for reflective Builder access.
				return AuditRecordProto.internal_static_AuditQueryPB_fieldAccessorTable
					.ensureFieldAccessorsInitialized(AuditRecordProto.AuditQueryPB.class, AuditRecordProto.AuditQueryPB.Builder.class);
			}

			// Construct using AuditRecordProto.AuditQueryPB.newBuilder()
			private Builder ()
			{

			}

			private Builder (BuilderParent parent)
			{
				// The parent is notified through onChanged.
				super(parent);
			}

			@Override
			public AuditRecordProto.AuditQueryPB.Builder clear ()
			{
				// Drops unknown fields, then resets every bit and value to the defaults.
				super.clear();
				bitField0_ = 0;
				targetProfile_ = "";
				actorFilter_ = "";
				actionFilter_ = "";
				actionTargetFilter_ = "";
				actionValueFilter_ = "";
				startTime_ = 0L;
				endTime_ = 0L;
				systemFilter_ = "";
				contextFilter_ = 0;
				return this;
			}

			@Override
			public Descriptor getDescriptorForType ()
			{
				return AuditRecordProto.internal_static_AuditQueryPB_descriptor;
			}

			@Override
			public AuditRecordProto.AuditQueryPB getDefaultInstanceForType ()
			{
				return AuditRecordProto.AuditQueryPB.getDefaultInstance();
			}

			@Override
			public AuditRecordProto.AuditQueryPB build ()
			{
				// isInitialized is true for this type, so the exception branch is not taken.
				AuditRecordProto.AuditQueryPB result = buildPartial();
				if (!result.isInitialized())
				{
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public AuditRecordProto.AuditQueryPB buildPartial ()
			{
				// Unset fields keep the new message's defaults. With no bits set the copy step is
				// skipped entirely.
				AuditRecordProto.AuditQueryPB result = new AuditRecordProto.AuditQueryPB(this);
				if (bitField0_ != 0)
				{
					buildPartial0(result);
				}
				onBuilt();
				return result;
			}

			private void buildPartial0 (AuditRecordProto.AuditQueryPB result)
			{
				// One snapshot of the bits drives every copy, and the string objects are shared
				// with the message.
				int from_bitField0_ = bitField0_;
				if ((from_bitField0_ & 0x00000001) != 0)
				{
					result.targetProfile_ = targetProfile_;
				}
				if ((from_bitField0_ & 0x00000002) != 0)
				{
					result.actorFilter_ = actorFilter_;
				}
				if ((from_bitField0_ & 0x00000004) != 0)
				{
					result.actionFilter_ = actionFilter_;
				}
				if ((from_bitField0_ & 0x00000008) != 0)
				{
					result.actionTargetFilter_ = actionTargetFilter_;
				}
				if ((from_bitField0_ & 0x00000010) != 0)
				{
					result.actionValueFilter_ = actionValueFilter_;
				}
				if ((from_bitField0_ & 0x00000020) != 0)
				{
					result.startTime_ = startTime_;
				}
				if ((from_bitField0_ & 0x00000040) != 0)
				{
					result.endTime_ = endTime_;
				}
				if ((from_bitField0_ & 0x00000080) != 0)
				{
					result.systemFilter_ = systemFilter_;
				}
				if ((from_bitField0_ & 0x00000100) != 0)
				{
					result.contextFilter_ = contextFilter_;
				}
			}

			@Override
			public AuditRecordProto.AuditQueryPB.Builder clone ()
			{
				// Typed pass-through; the reflective overrides below only narrow return types.
				return super.clone();
			}

			@Override
			public AuditRecordProto.AuditQueryPB.Builder setField (FieldDescriptor field, Object value)
			{
				return super.setField(field, value);
			}

			@Override
			public AuditRecordProto.AuditQueryPB.Builder clearField (FieldDescriptor field)
			{
				return super.clearField(field);
			}

			@Override
			public AuditRecordProto.AuditQueryPB.Builder clearOneof (OneofDescriptor oneof)
			{
				return super.clearOneof(oneof);
			}

			@Override
			public AuditRecordProto.AuditQueryPB.Builder setRepeatedField (FieldDescriptor field, int index, Object value)
			{
				return super.setRepeatedField(field, index, value);
			}

			@Override
			public AuditRecordProto.AuditQueryPB.Builder addRepeatedField (FieldDescriptor field, Object value)
			{
				return super.addRepeatedField(field, value);
			}

			@Override
			public AuditRecordProto.AuditQueryPB.Builder mergeFrom (Message other)
			{
				// Queries use the typed merge below. Other messages use the base reflective merge.
				if (other instanceof AuditRecordProto.AuditQueryPB)
				{
					return mergeFrom((AuditRecordProto.AuditQueryPB) other);
				}
				else
				{
					super.mergeFrom(other);
					return this;
				}
			}

			public AuditRecordProto.AuditQueryPB.Builder mergeFrom (AuditRecordProto.AuditQueryPB other)
			{
				// Merging the default instance is a no-op.
				if (other == AuditRecordProto.AuditQueryPB.getDefaultInstance()) return this;
				// Proto3 rule: empty strings in the other query never clear filters already set
				// here.
				if (!other.getTargetProfile().isEmpty())
				{
					targetProfile_ = other.targetProfile_;
					bitField0_ |= 0x00000001;
					onChanged();
				}
				if (!other.getActorFilter().isEmpty())
				{
					actorFilter_ = other.actorFilter_;
					bitField0_ |= 0x00000002;
					onChanged();
				}
				if (!other.getActionFilter().isEmpty())
				{
					actionFilter_ = other.actionFilter_;
					bitField0_ |= 0x00000004;
					onChanged();
				}
				if (!other.getActionTargetFilter().isEmpty())
				{
					actionTargetFilter_ = other.actionTargetFilter_;
					bitField0_ |= 0x00000008;
					onChanged();
				}
				if (!other.getActionValueFilter().isEmpty())
				{
					actionValueFilter_ = other.actionValueFilter_;
					bitField0_ |= 0x00000010;
					onChanged();
				}
				// A zero startTime or endTime in the other query leaves this Builder's values
				// alone.
				if (other.getStartTime() != 0L)
				{
					setStartTime(other.getStartTime());
				}
				if (other.getEndTime() != 0L)
				{
					setEndTime(other.getEndTime());
				}
				if (!other.getSystemFilter().isEmpty())
				{
					systemFilter_ = other.systemFilter_;
					bitField0_ |= 0x00000080;
					onChanged();
				}
				// Only a non-zero context filter is taken over.
				if (other.getContextFilter() != 0)
				{
					setContextFilter(other.getContextFilter());
				}
				// Unknown fields are merged, not replaced.
				mergeUnknownFields(other.getUnknownFields());
				onChanged();
				return this;
			}

			@Override
			public final boolean isInitialized ()
			{
				// No required fields, so the Builder is always ready to build.
				return true;
			}

			@Override
			public AuditRecordProto.AuditQueryPB.Builder mergeFrom (CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws IOException
			{
				// A null registry is rejected before any read.
				if (extensionRegistry == null)
				{
					throw new NullPointerException();
				}
				try
				{
					boolean done = false;
					while (!done)
					{
						// 0 marks the end of input. Any other value is (field number << 3) | wire
						// type.
						int tag = input.readTag();
						switch (tag)
						{
							case 0:
								done = true;
								break;
							case 10:
							{
								// Tag 10 carries the target profile. Invalid UTF-8 fails the
								// parse.
								targetProfile_ = input.readStringRequireUtf8();
								bitField0_ |= 0x00000001;
								break;
							} // case 10
							case 18:
							{
								actorFilter_ = input.readStringRequireUtf8();
								bitField0_ |= 0x00000002;
								break;
							} // case 18
							case 26:
							{
								actionFilter_ = input.readStringRequireUtf8();
								bitField0_ |= 0x00000004;
								break;
							} // case 26
							case 34:
							{
								actionTargetFilter_ = input.readStringRequireUtf8();
								bitField0_ |= 0x00000008;
								break;
							} // case 34
							case 42:
							{
								actionValueFilter_ = input.readStringRequireUtf8();
								bitField0_ |= 0x00000010;
								break;
							} // case 42
							case 48:
							{
								// Tag 48 is field 6 read as a varint int64. A repeated tag
								// overwrites, so the last one wins.
								startTime_ = input.readInt64();
								bitField0_ |= 0x00000020;
								break;
							} // case 48
							case 56:
							{
								// Tag 56 is field 7, also int64.
								endTime_ = input.readInt64();
								bitField0_ |= 0x00000040;
								break;
							} // case 56
							case 66:
							{
								// Tag 66 is field 8, a UTF-8 string.
								systemFilter_ = input.readStringRequireUtf8();
								bitField0_ |= 0x00000080;
								break;
							} // case 66
							case 72:
							{
								// Tag 72 is field 9, an int32 varint.
								contextFilter_ = input.readInt32();
								bitField0_ |= 0x00000100;
								break;
							} // case 72
							default:
							{
								// Other tags are kept as unknown fields; an end-group tag stops
								// the loop.
								if (!super.parseUnknownField(input, extensionRegistry, tag))
								{
									done = true; // was an endgroup tag
								}
								break;
							} // default:
						} // switch (tag)
					} // while (!done)
				}
				catch (InvalidProtocolBufferException e)
				{
					// If the parse error only wraps an I/O failure, the underlying IOException is
					// rethrown.
					throw e.unwrapIOException();
				}
				finally
				{
					// Runs even after a failure, so partial data and the parent notification are
					// kept.
					onChanged();
				} // finally
				return this;
			}

			/**
			 * Builder copy of field 1, holding a String or a ByteString.
			 */
			private Object targetProfile_ = "";

			/**
			 * <code>string targetProfile = 1;</code>
			 * @return The targetProfile.
			 */
			public String getTargetProfile ()
			{
				// Decodes and caches the target profile.
				Object ref = targetProfile_;
				if (!(ref instanceof String))
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					targetProfile_ = s;
					return s;
				}
				else
				{
					return (String) ref;
				}
			}

			/**
			 * <code>string targetProfile = 1;</code>
			 * @return The bytes for targetProfile.
			 */
			public ByteString getTargetProfileBytes ()
			{
				// Encodes and caches the target profile bytes.
				Object ref = targetProfile_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					targetProfile_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * <code>string targetProfile = 1;</code>
			 * @param value The targetProfile to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setTargetProfile (String value)
			{
				// Null is refused. Any string, "" included, sets bit 0x1.
				if (value == null)
				{
					throw new NullPointerException();
				}
				targetProfile_ = value;
				bitField0_ |= 0x00000001;
				onChanged();
				return this;
			}

			/**
			 * <code>string targetProfile = 1;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder clearTargetProfile ()
			{
				// Restores "" and clears bit 0x1.
				targetProfile_ = getDefaultInstance().getTargetProfile();
				bitField0_ = (bitField0_ & ~0x00000001);
				onChanged();
				return this;
			}

			/**
			 * <code>string targetProfile = 1;</code>
			 * @param value The bytes for targetProfile to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setTargetProfileBytes (ByteString value)
			{
				if (value == null)
				{
					throw new NullPointerException();
				}
				// Invalid UTF-8 is rejected before the store.
				checkByteStringIsUtf8(value);
				targetProfile_ = value;
				bitField0_ |= 0x00000001;
				onChanged();
				return this;
			}

			/**
			 * Builder copy of field 2.
			 */
			private Object actorFilter_ = "";

			/**
			 * <code>string actorFilter = 2;</code>
			 * @return The actorFilter.
			 */
			public String getActorFilter ()
			{
				// Decodes and caches the actor filter.
				Object ref = actorFilter_;
				if (!(ref instanceof String))
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					actorFilter_ = s;
					return s;
				}
				else
				{
					return (String) ref;
				}
			}

			/**
			 * <code>string actorFilter = 2;</code>
			 * @return The bytes for actorFilter.
			 */
			public ByteString getActorFilterBytes ()
			{
				// Encodes and caches the actor filter bytes.
				Object ref = actorFilter_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					actorFilter_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * <code>string actorFilter = 2;</code>
			 * @param value The actorFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setActorFilter (String value)
			{
				// Null is refused. Any other value sets bit 0x2.
				if (value == null)
				{
					throw new NullPointerException();
				}
				actorFilter_ = value;
				bitField0_ |= 0x00000002;
				onChanged();
				return this;
			}

			/**
			 * <code>string actorFilter = 2;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder clearActorFilter ()
			{
				// Restores "" and clears bit 0x2.
				actorFilter_ = getDefaultInstance().getActorFilter();
				bitField0_ = (bitField0_ & ~0x00000002);
				onChanged();
				return this;
			}

			/**
			 * <code>string actorFilter = 2;</code>
			 * @param value The bytes for actorFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setActorFilterBytes (ByteString value)
			{
				if (value == null)
				{
					throw new NullPointerException();
				}
				// The UTF-8 check runs before the store.
				checkByteStringIsUtf8(value);
				actorFilter_ = value;
				bitField0_ |= 0x00000002;
				onChanged();
				return this;
			}

			/**
			 * Builder copy of field 3.
			 */
			private Object actionFilter_ = "";

			/**
			 * <code>string actionFilter = 3;</code>
			 * @return The actionFilter.
			 */
			public String getActionFilter ()
			{
				// Decodes and caches the action filter.
				Object ref = actionFilter_;
				if (!(ref instanceof String))
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					actionFilter_ = s;
					return s;
				}
				else
				{
					return (String) ref;
				}
			}

			/**
			 * <code>string actionFilter = 3;</code>
			 * @return The bytes for actionFilter.
			 */
			public ByteString getActionFilterBytes ()
			{
				// Encodes and caches the action filter bytes.
				Object ref = actionFilter_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					actionFilter_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * <code>string actionFilter = 3;</code>
			 * @param value The actionFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setActionFilter (String value)
			{
				// Null is refused. Any other value sets bit 0x4.
				if (value == null)
				{
					throw new NullPointerException();
				}
				actionFilter_ = value;
				bitField0_ |= 0x00000004;
				onChanged();
				return this;
			}

			/**
			 * <code>string actionFilter = 3;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder clearActionFilter ()
			{
				// Restores "" and clears bit 0x4.
				actionFilter_ = getDefaultInstance().getActionFilter();
				bitField0_ = (bitField0_ & ~0x00000004);
				onChanged();
				return this;
			}

			/**
			 * <code>string actionFilter = 3;</code>
			 * @param value The bytes for actionFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setActionFilterBytes (ByteString value)
			{
				if (value == null)
				{
					throw new NullPointerException();
				}
				// The UTF-8 check runs before the store.
				checkByteStringIsUtf8(value);
				actionFilter_ = value;
				bitField0_ |= 0x00000004;
				onChanged();
				return this;
			}

			/**
			 * Builder copy of field 4.
			 */
			private Object actionTargetFilter_ = "";

			/**
			 * <code>string actionTargetFilter = 4;</code>
			 * @return The actionTargetFilter.
			 */
			public String getActionTargetFilter ()
			{
				// Decodes and caches the action target filter.
				Object ref = actionTargetFilter_;
				if (!(ref instanceof String))
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					actionTargetFilter_ = s;
					return s;
				}
				else
				{
					return (String) ref;
				}
			}

			/**
			 * <code>string actionTargetFilter = 4;</code>
			 * @return The bytes for actionTargetFilter.
			 */
			public ByteString getActionTargetFilterBytes ()
			{
				// Encodes and caches the action target filter bytes.
				Object ref = actionTargetFilter_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					actionTargetFilter_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * <code>string actionTargetFilter = 4;</code>
			 * @param value The actionTargetFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setActionTargetFilter (String value)
			{
				// Null is refused. Any other value sets bit 0x8.
				if (value == null)
				{
					throw new NullPointerException();
				}
				actionTargetFilter_ = value;
				bitField0_ |= 0x00000008;
				onChanged();
				return this;
			}

			/**
			 * <code>string actionTargetFilter = 4;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder clearActionTargetFilter ()
			{
				// Restores "" and clears bit 0x8.
				actionTargetFilter_ = getDefaultInstance().getActionTargetFilter();
				bitField0_ = (bitField0_ & ~0x00000008);
				onChanged();
				return this;
			}

			/**
			 * <code>string actionTargetFilter = 4;</code>
			 * @param value The bytes for actionTargetFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setActionTargetFilterBytes (ByteString value)
			{
				if (value == null)
				{
					throw new NullPointerException();
				}
				// The UTF-8 check runs before the store.
				checkByteStringIsUtf8(value);
				actionTargetFilter_ = value;
				bitField0_ |= 0x00000008;
				onChanged();
				return this;
			}

			/**
			 * Builder copy of field 5.
			 */
			private Object actionValueFilter_ = "";

			/**
			 * <code>string actionValueFilter = 5;</code>
			 * @return The actionValueFilter.
			 */
			public String getActionValueFilter ()
			{
				// Decodes and caches the action value filter.
				Object ref = actionValueFilter_;
				if (!(ref instanceof String))
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					actionValueFilter_ = s;
					return s;
				}
				else
				{
					return (String) ref;
				}
			}

			/**
			 * <code>string actionValueFilter = 5;</code>
			 * @return The bytes for actionValueFilter.
			 */
			public ByteString getActionValueFilterBytes ()
			{
				// Encodes and caches the action value filter bytes.
				Object ref = actionValueFilter_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					actionValueFilter_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * <code>string actionValueFilter = 5;</code>
			 * @param value The actionValueFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setActionValueFilter (String value)
			{
				// Null is refused. Any other value sets bit 0x10.
				if (value == null)
				{
					throw new NullPointerException();
				}
				actionValueFilter_ = value;
				bitField0_ |= 0x00000010;
				onChanged();
				return this;
			}

			/**
			 * <code>string actionValueFilter = 5;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder clearActionValueFilter ()
			{
				// Restores "" and clears bit 0x10.
				actionValueFilter_ = getDefaultInstance().getActionValueFilter();
				bitField0_ = (bitField0_ & ~0x00000010);
				onChanged();
				return this;
			}

			/**
			 * <code>string actionValueFilter = 5;</code>
			 * @param value The bytes for actionValueFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setActionValueFilterBytes (ByteString value)
			{
				if (value == null)
				{
					throw new NullPointerException();
				}
				// The UTF-8 check runs before the store.
				checkByteStringIsUtf8(value);
				actionValueFilter_ = value;
				bitField0_ |= 0x00000010;
				onChanged();
				return this;
			}

			/**
			 * Defaults to 0L.
			 */
			private long startTime_;

			/**
			 * <code>int64 startTime = 6;</code>
			 * @return The startTime.
			 */
			@Override
			public long getStartTime ()
			{
				return startTime_;
			}

			/**
			 * <code>int64 startTime = 6;</code>
			 * @param value The startTime to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setStartTime (long value)
			{
				// Any long is accepted, and nothing here checks it against endTime. A value of 0
				// sets bit 0x20 but is not written out.
				startTime_ = value;
				bitField0_ |= 0x00000020;
				onChanged();
				return this;
			}

			/**
			 * <code>int64 startTime = 6;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder clearStartTime ()
			{
				// Clears bit 0x20 and zeroes the start time.
				bitField0_ = (bitField0_ & ~0x00000020);
				startTime_ = 0L;
				onChanged();
				return this;
			}

			/**
			 * Defaults to 0L.
			 */
			private long endTime_;

			/**
			 * <code>int64 endTime = 7;</code>
			 * @return The endTime.
			 */
			@Override
			public long getEndTime ()
			{
				return endTime_;
			}

			/**
			 * <code>int64 endTime = 7;</code>
			 * @param value The endTime to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setEndTime (long value)
			{
				// Stores the value and sets bit 0x40, without comparing it to startTime.
				endTime_ = value;
				bitField0_ |= 0x00000040;
				onChanged();
				return this;
			}

			/**
			 * <code>int64 endTime = 7;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder clearEndTime ()
			{
				// Clears bit 0x40 and zeroes the end time.
				bitField0_ = (bitField0_ & ~0x00000040);
				endTime_ = 0L;
				onChanged();
				return this;
			}

			/**
			 * Builder copy of field 8.
			 */
			private Object systemFilter_ = "";

			/**
			 * <code>string systemFilter = 8;</code>
			 * @return The systemFilter.
			 */
			public String getSystemFilter ()
			{
				// Decodes and caches the system filter.
				Object ref = systemFilter_;
				if (!(ref instanceof String))
				{
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					systemFilter_ = s;
					return s;
				}
				else
				{
					return (String) ref;
				}
			}

			/**
			 * <code>string systemFilter = 8;</code>
			 * @return The bytes for systemFilter.
			 */
			public ByteString getSystemFilterBytes ()
			{
				// Encodes and caches the system filter bytes.
				Object ref = systemFilter_;
				if (ref instanceof String)
				{
					ByteString b = ByteString.copyFromUtf8((String) ref);
					systemFilter_ = b;
					return b;
				}
				else
				{
					return (ByteString) ref;
				}
			}

			/**
			 * <code>string systemFilter = 8;</code>
			 * @param value The systemFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setSystemFilter (String value)
			{
				// Null is refused. Any other value sets bit 0x80.
				if (value == null)
				{
					throw new NullPointerException();
				}
				systemFilter_ = value;
				bitField0_ |= 0x00000080;
				onChanged();
				return this;
			}

			/**
			 * <code>string systemFilter = 8;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder clearSystemFilter ()
			{
				// Restores "" and clears bit 0x80.
				systemFilter_ = getDefaultInstance().getSystemFilter();
				bitField0_ = (bitField0_ & ~0x00000080);
				onChanged();
				return this;
			}

			/**
			 * <code>string systemFilter = 8;</code>
			 * @param value The bytes for systemFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setSystemFilterBytes (ByteString value)
			{
				if (value == null)
				{
					throw new NullPointerException();
				}
				// The UTF-8 check runs before the store.
				checkByteStringIsUtf8(value);
				systemFilter_ = value;
				bitField0_ |= 0x00000080;
				onChanged();
				return this;
			}

			/**
			 * Defaults to 0.
			 */
			private int contextFilter_;

			/**
			 * <code>int32 contextFilter = 9;</code>
			 * @return The contextFilter.
			 */
			@Override
			public int getContextFilter ()
			{
				return contextFilter_;
			}

			/**
			 * <code>int32 contextFilter = 9;</code>
			 * @param value The contextFilter to set.
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder setContextFilter (int value)
			{
				// Stores the value and sets bit 0x100. Zero is accepted but is not written out.
				contextFilter_ = value;
				bitField0_ |= 0x00000100;
				onChanged();
				return this;
			}

			/**
			 * <code>int32 contextFilter = 9;</code>
			 * @return This builder for chaining.
			 */
			public AuditRecordProto.AuditQueryPB.Builder clearContextFilter ()
			{
				// Clears bit 0x100 and zeroes the context filter.
				bitField0_ = (bitField0_ & ~0x00000100);
				contextFilter_ = 0;
				onChanged();
				return this;
			}

			@Override
			public final AuditRecordProto.AuditQueryPB.Builder setUnknownFields (UnknownFieldSet unknownFields)
			{
				// Typed, final pass-throughs to the base unknown-field handling.
				return super.setUnknownFields(unknownFields);
			}

			@Override
			public final AuditRecordProto.AuditQueryPB.Builder mergeUnknownFields (UnknownFieldSet unknownFields)
			{
				return super.mergeUnknownFields(unknownFields);
			}

			// @@protoc_insertion_point(builder_scope:AuditQueryPB)
		}

		// @@protoc_insertion_point(class_scope:AuditQueryPB)
		private static final AuditRecordProto.AuditQueryPB DEFAULT_INSTANCE;

		static
		{
			// The shared all-default query used by newBuilder, toBuilder and the merge
			// short-circuit.
			DEFAULT_INSTANCE = new AuditRecordProto.AuditQueryPB();
		}

		public static AuditRecordProto.AuditQueryPB getDefaultInstance ()
		{
			// Always the same instance.
			return AuditRecordProto.AuditQueryPB.DEFAULT_INSTANCE;
		}

		private static final Parser<AuditQueryPB> PARSER = new AbstractParser<AuditQueryPB>()
		{
			@Override
			public AuditRecordProto.AuditQueryPB parsePartialFrom (CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException
			{
				// Each parse starts from a fresh Builder.
				AuditRecordProto.AuditQueryPB.Builder builder = AuditRecordProto.AuditQueryPB.newBuilder();
				try
				{
					builder.mergeFrom(input, extensionRegistry);
				}
				catch (InvalidProtocolBufferException e)
				{
					// Failures carry the partially read query for inspection.
					throw e.setUnfinishedMessage(builder.buildPartial());
				}
				catch (UninitializedMessageException e)
				{
					// Surfaces as a parse exception with the partial query attached.
					throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
				}
				catch (IOException e)
				{
					// Other I/O errors are wrapped with the partial query attached.
					throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
				}
				// Returns without a required-field check; the base parser's parseFrom paths
				// perform it.
				return builder.buildPartial();
			}
		};

		public static Parser<AuditQueryPB> parser ()
		{
			// The parser instance every static parse method of this class uses.
			return PARSER;
		}

		@Override
		public Parser<AuditQueryPB> getParserForType ()
		{
			return PARSER;
		}

		@Override
		public AuditRecordProto.AuditQueryPB getDefaultInstanceForType ()
		{
			return AuditRecordProto.AuditQueryPB.DEFAULT_INSTANCE;
		}

	}

	/**
	 * Descriptor and accessor-table slots read by the nested classes. The static block below
	 * assigns each of them exactly once, before any nested class can read them.
	 */
	private static final Descriptor internal_static_AuditEventPB_descriptor;
	private static final FieldAccessorTable internal_static_AuditEventPB_fieldAccessorTable;
	private static final Descriptor internal_static_AuditEventPB_AuditRecordPB_descriptor;
	private static final FieldAccessorTable internal_static_AuditEventPB_AuditRecordPB_fieldAccessorTable;
	private static final Descriptor internal_static_AuditQueryPB_descriptor;
	private static final FieldAccessorTable internal_static_AuditQueryPB_fieldAccessorTable;

	/**
	 * Exposes the file-level descriptor built in the static block, from which every message
	 * descriptor here is taken.
	 */
	public static FileDescriptor getDescriptor ()
	{
		return AuditRecordProto.descriptor;
	}

	/**
	 * Not final, because it is assigned inside the static block rather than at its declaration.
	 */
	private static FileDescriptor descriptor;

	static
	{
		// The serialized schema, written as escaped string literals joined into one array element.
		// Its field numbers and types must stay consistent with the tags, wire types and accessors
		// coded by hand in the classes above.
		String[] descriptorData = {"\n\027LegacyAuditRecord.proto\"\224\002\n\014AuditEventPB\022" +
			"\017\n\007profile\030\001 \001(\t\022,\n\007records\030\002 \003(\0132\033.Audi" +
			"tEventPB.AuditRecordPB\032\300\001\n\rAuditRecordPB" +
			"\022\016\n\006action\030\001 \001(\t\022\024\n\factionTarget\030\002 \001(\t\022\023" +
			"\n\013actionValue\030\003 \001(\t\022\r\n\005actor\030\004 \001(\t\022\021\n\ta" +
			"ctorHost\030\005 \001(\t\022\025\n\roriginContext\030\006 \001(\005\022\024\n" +
			"\foriginSystem\030\007 \001(\t\022\016\n\006status\030\010 \001(\005\022\021\n\tt" +
			"imestamp\030\t \001(\003:\002\030\001:\002\030\001\"\334\001\n\014AuditQueryPB\022" +
			"\025\n\rtargetProfile\030\001 \001(\t\022\023\n\013actorFilter\030\002 " +
			"\001(\t\022\024\n\factionFilter\030\003 \001(\t\022\032\n\022actionTarget" +
			"Filter\030\004 \001(\t\022\031\n\021actionValueFilter\030\005 \001(\t\022\021" +
			"\n\tstartTime\030\006 \001(\003\022\017\n\007endTime\030\007 \001(\003\022\024\n\fsy" +
			"stemFilter\030\010 \001(\t\022\025\n\rcontextFilter\030\t \001(\005:" +
			"\002\030\001BF\n2com.garvozo.ignition." +
			"gateway.audit.remote.encodingB\020AuditReco" +
			"rdProtob\006proto3"};
		// Builds the file descriptor from the serialized data with no dependency files supplied.
		AuditRecordProto.descriptor =
			FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new FileDescriptor[]{});
		// Index 0 is taken as AuditEventPB here, and index 1 below as AuditQueryPB. These
		// positions must match the order of message types in the schema.
		internal_static_AuditEventPB_descriptor =
			getDescriptor().getMessageTypes().get(0);
		// The runtime derives accessor method names from these camel-case field names, for example
		// getProfile and getRecordsList. The names must match the accessors and appear in
		// field-number order.
		internal_static_AuditEventPB_fieldAccessorTable = new
			FieldAccessorTable(
			internal_static_AuditEventPB_descriptor,
			new String[]{"Profile", "Records",});
		// AuditRecordPB is taken as the first nested type of AuditEventPB.
		internal_static_AuditEventPB_AuditRecordPB_descriptor =
			internal_static_AuditEventPB_descriptor.getNestedTypes().get(0);
		// Nine names in field order, one for each accessor group of AuditRecordPB, from getAction
		// through getTimestamp.
		internal_static_AuditEventPB_AuditRecordPB_fieldAccessorTable = new
			FieldAccessorTable(
			internal_static_AuditEventPB_AuditRecordPB_descriptor,
			new String[]{"Action", "ActionTarget", "ActionValue", "Actor", "ActorHost",
				"OriginContext", "OriginSystem", "Status", "Timestamp",});
		// The query is message type 1 of the file.
		internal_static_AuditQueryPB_descriptor =
			getDescriptor().getMessageTypes().get(1);
		// Nine names in field order, matching AuditQueryPB's accessors from getTargetProfile
		// through getContextFilter.
		internal_static_AuditQueryPB_fieldAccessorTable = new
			FieldAccessorTable(
			internal_static_AuditQueryPB_descriptor,
			new String[]{"TargetProfile", "ActorFilter", "ActionFilter", "ActionTargetFilter",
				"ActionValueFilter", "StartTime", "EndTime", "SystemFilter", "ContextFilter",});
	}

}
