/*
 * Defines the protocol buffer messages for tag event scripts. TagEventScriptsPB is a container
 * holding two repeated lists. ScriptEntryPB carries an event id, script text and an enabled flag.
 * ChangeTypeScriptEntryPB carries the same three fields plus a repeated ChangeTypePB enum list.
 * Each message exposes only getters, is assembled through its nested Builder, is serialized by
 * writeTo and getSerializedSize, and is read back by a static PARSER that drives Builder.mergeFrom
 * over a CodedInputStream. The outer class's static initializer builds the file descriptor and the
 * field accessor tables, and every getDescriptor and reflective accessor reads them. Builders
 * share list storage with the messages they build copy-on-write, and bitField0_ bits track which
 * side owns a mutable copy.
 */
package com.garvozo.ignition.common.protocolbuffers.tags;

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
import com.google.protobuf.ProtocolMessageEnum;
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
 * Holder class that cannot be instantiated because its constructor is private; it only nests the
 * message types, their builders, the enum and the static descriptor state they all read.
 */
public final class TagEventScriptsProto {
    private TagEventScriptsProto() {}
    /**
     * Empty because this file declares no extensions, so the registry passed in is left unchanged.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
      // ExtensionRegistry is a subclass of ExtensionRegistryLite, so the cast routes this overload
      // to the lite one and both end up doing nothing.
      registerAllExtensions(
          (ExtensionRegistryLite) registry);
    }
    /**
     * Read-only view implemented by both TagEventScriptsPB and its Builder, so code that only
     * reads the two lists can accept either one without calling build first.
     */
    public interface TagEventScriptsPBOrBuilder extends
        // @@protoc_insertion_point(interface_extends:common.protobuf.tags.TagEventScriptsPB)
        MessageOrBuilder {

      List<ScriptEntryPB>
          getScriptsList();
      ScriptEntryPB getScripts(int index);
      int getScriptsCount();
      List<? extends ScriptEntryPBOrBuilder>
          getScriptsOrBuilderList();
      ScriptEntryPBOrBuilder getScriptsOrBuilder(
          int index);

      List<ChangeTypeScriptEntryPB>
          getChangeTypeScriptsList();
      ChangeTypeScriptEntryPB getChangeTypeScripts(int index);
      int getChangeTypeScriptsCount();
      List<? extends ChangeTypeScriptEntryPBOrBuilder>
          getChangeTypeScriptsOrBuilderList();
      ChangeTypeScriptEntryPBOrBuilder getChangeTypeScriptsOrBuilder(
          int index);
    }

    /**
     * Container for two independent repeated lists: field 1 holds ScriptEntryPB entries and field
     * 2 holds ChangeTypeScriptEntryPB entries. Entries keep insertion order, and duplicates are
     * kept because nothing here deduplicates them.
     */
    public static final class TagEventScriptsPB extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:common.protobuf.tags.TagEventScriptsPB)
        TagEventScriptsPBOrBuilder {
    private static final long serialVersionUID = 0L;

      /**
       * Used by Builder.buildPartial. The list fields stay null until buildPartialRepeatedFields
       * assigns them immediately afterwards, so nothing may read the message between those two
       * steps.
       */
      private TagEventScriptsPB(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
      }

      /**
       * Used only for DEFAULT_INSTANCE and newInstance. Both lists start as the shared immutable
       * empty list, so the getters never return null.
       */
      private TagEventScriptsPB() {
        scripts_ = Collections.emptyList();
        changeTypeScripts_ = Collections.emptyList();
      }

      /**
       * Reflection hook that the library base class calls when it needs a fresh empty instance of
       * this type.
       */
      @Override
      @SuppressWarnings({"unused"})
      protected Object newInstance(
          UnusedPrivateParameter unused) {
        return new TagEventScriptsPB();
      }

      /**
       * Reads the descriptor that the outer class's static initializer stored from position 0 of
       * the file's message types.
       */
      public static final Descriptors.Descriptor
          getDescriptor() {
        return TagEventScriptsProto.internal_static_common_protobuf_tags_TagEventScriptsPB_descriptor;
      }

      /**
       * The table pairs each descriptor field with the camel-case names Scripts and
       * ChangeTypeScripts. ensureFieldAccessorsInitialized resolves the matching methods on first
       * use, which is what makes reflective getField and setField work on this class.
       */
      @Override
      protected GeneratedMessageV3.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return TagEventScriptsProto.internal_static_common_protobuf_tags_TagEventScriptsPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                TagEventScriptsPB.class, Builder.class);
      }

      /**
       * Field number 1. On the wire each entry is written as tag byte 10 (1 << 3 | wire type 2,
       * length-delimited), followed by the nested message's length and bytes.
       */
      public static final int SCRIPTS_FIELD_NUMBER = 1;
      /**
       * Holds either the shared empty list or a list handed over by a Builder; the message never
       * mutates it after construction.
       */
      @SuppressWarnings("serial")
      private List<ScriptEntryPB> scripts_;
      /**
       * Returns the stored list without copying it. The builder paths wrap the list as
       * unmodifiable before handing it to the message.
       */
      @Override
      public List<ScriptEntryPB> getScriptsList() {
        return scripts_;
      }
      /**
       * Returns the same list typed as OrBuilder views; the elements are full ScriptEntryPB
       * messages, which also implement ScriptEntryPBOrBuilder.
       */
      @Override
      public List<? extends ScriptEntryPBOrBuilder>
          getScriptsOrBuilderList() {
        return scripts_;
      }
      @Override
      public int getScriptsCount() {
        return scripts_.size();
      }
      /**
       * Throws IndexOutOfBoundsException when index is negative or not less than
       * getScriptsCount().
       */
      @Override
      public ScriptEntryPB getScripts(int index) {
        return scripts_.get(index);
      }
      @Override
      public ScriptEntryPBOrBuilder getScriptsOrBuilder(
          int index) {
        return scripts_.get(index);
      }

      /**
       * Field number 2; each entry is written with tag byte 18 (2 << 3 | 2) and a length prefix.
       */
      public static final int CHANGETYPESCRIPTS_FIELD_NUMBER = 2;
      @SuppressWarnings("serial")
      private List<ChangeTypeScriptEntryPB> changeTypeScripts_;
      /**
       * Returns the stored list without copying, just like getScriptsList.
       */
      @Override
      public List<ChangeTypeScriptEntryPB> getChangeTypeScriptsList() {
        return changeTypeScripts_;
      }
      @Override
      public List<? extends ChangeTypeScriptEntryPBOrBuilder>
          getChangeTypeScriptsOrBuilderList() {
        return changeTypeScripts_;
      }
      @Override
      public int getChangeTypeScriptsCount() {
        return changeTypeScripts_.size();
      }
      @Override
      public ChangeTypeScriptEntryPB getChangeTypeScripts(int index) {
        return changeTypeScripts_.get(index);
      }
      @Override
      public ChangeTypeScriptEntryPBOrBuilder getChangeTypeScriptsOrBuilder(
          int index) {
        return changeTypeScripts_.get(index);
      }

      /**
       * Caches the answer of isInitialized: -1 means not yet computed, 1 means true and 0 means
       * false. The method below never stores 0.
       */
      private byte memoizedIsInitialized = -1;
      @Override
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field is checked here, so the first call caches 1 and every later call returns true
        // at once.
        memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Writes every scripts entry, then every changeTypeScripts entry, each as a length-prefixed
       * nested message, and then any unknown fields. Empty lists write nothing, so the default
       * instance serializes to zero bytes.
       */
      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        for (int i = 0; i < scripts_.size(); i++) {
          output.writeMessage(1, scripts_.get(i));
        }
        for (int i = 0; i < changeTypeScripts_.size(); i++) {
          output.writeMessage(2, changeTypeScripts_.get(i));
        }
        // Unknown fields are the tags that the parser did not recognize; writing them back keeps
        // them through a parse-and-write round trip.
        getUnknownFields().writeTo(output);
      }

      /**
       * Each entry costs its tag byte, a varint length and the nested message's own size. For
       * example, a nested entry of 20 bytes adds 1 + 1 + 20 = 22 bytes.
       */
      @Override
      public int getSerializedSize() {
        // memoizedSize is inherited and is -1 until the first computation. The message's fields
        // are fixed after construction, so the cached value cannot go stale.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < scripts_.size(); i++) {
          size += CodedOutputStream
            .computeMessageSize(1, scripts_.get(i));
        }
        for (int i = 0; i < changeTypeScripts_.size(); i++) {
          size += CodedOutputStream
            .computeMessageSize(2, changeTypeScripts_.get(i));
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
      }

      /**
       * Compares both lists element by element in order, then the unknown fields.
       */
      @Override
      public boolean equals(final Object obj) {
        if (obj == this) {
         return true;
        }
        if (!(obj instanceof TagEventScriptsPB other)) {
          // Any argument that is not a TagEventScriptsPB falls through to the base class's
          // descriptor-based comparison.
          return super.equals(obj);
        }

        if (!getScriptsList()
            .equals(other.getScriptsList())) return false;
        if (!getChangeTypeScriptsList()
            .equals(other.getChangeTypeScriptsList())) return false;
        // Unknown fields count toward equality, so two messages that differ only in unparsed data
        // are unequal.
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
      }

      /**
       * Mixes the descriptor's hash with the hash of each non-empty list using fixed multipliers,
       * and caches the result in memoizedHashCode. A hash that works out to exactly 0 looks the
       * same as "not cached", so it is recomputed on every call.
       */
      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        // Empty lists are skipped, so a message with no entries hashes like the default instance,
        // which is consistent with equals treating them as equal.
        if (getScriptsCount() > 0) {
          hash = (37 * hash) + SCRIPTS_FIELD_NUMBER;
          hash = (53 * hash) + getScriptsList().hashCode();
        }
        if (getChangeTypeScriptsCount() > 0) {
          hash = (37 * hash) + CHANGETYPESCRIPTS_FIELD_NUMBER;
          hash = (53 * hash) + getChangeTypeScriptsList().hashCode();
        }
        // The unknown fields are mixed in last, matching their part in equals.
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      /**
       * Every byte-source overload hands its input to PARSER. Malformed input raises
       * InvalidProtocolBufferException, with whatever had been parsed attached as the unfinished
       * message.
       */
      public static TagEventScriptsPB parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static TagEventScriptsPB parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      /**
       * Same as the ByteBuffer form, but reads from an immutable ByteString.
       */
      public static TagEventScriptsPB parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static TagEventScriptsPB parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      /**
       * Parses the whole array as one message; trailing garbage is read as further tags rather
       * than being ignored.
       */
      public static TagEventScriptsPB parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static TagEventScriptsPB parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      /**
       * The stream overloads go through parseWithIOException, so an I/O failure of the stream
       * reaches the caller as the IOException itself rather than wrapped.
       */
      public static TagEventScriptsPB parseFrom(InputStream input)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
      }
      public static TagEventScriptsPB parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
      }
      /**
       * Reads a varint length prefix first and then exactly that many bytes, so several messages
       * can be read back to back from one stream. It returns null if the stream is already at its
       * end.
       */
      public static TagEventScriptsPB parseDelimitedFrom(InputStream input)
          throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
      }
      public static TagEventScriptsPB parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }
      /**
       * Reads from the stream's current position until tag 0, which is either the end of the data
       * or a limit that the caller pushed.
       */
      public static TagEventScriptsPB parseFrom(
          CodedInputStream input)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
      }
      public static TagEventScriptsPB parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
      }

      /**
       * Any instance can serve as a factory; it always returns a fresh empty builder.
       */
      @Override
      public Builder newBuilderForType() { return newBuilder(); }
      /**
       * DEFAULT_INSTANCE.toBuilder() takes the short branch and returns a plain empty Builder.
       */
      public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
      }
      /**
       * Copies prototype into a fresh builder through mergeFrom. Entries are shared by reference,
       * not deep-copied; this is possible because messages do not change.
       */
      public static Builder newBuilder(TagEventScriptsPB prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
      /**
       * The default instance needs no merge. Any other message is merged into an empty builder,
       * which adopts this message's lists by reference until it first changes them.
       */
      @Override
      public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
      }

      /**
       * Used when this message is edited as a child of another builder; the parent is told about
       * changes through onChanged.
       */
      @Override
      protected Builder newBuilderForType(
          BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Mutable accumulator for TagEventScriptsPB. Each list lives in one of two modes. In
       * plain-list mode it sits in scripts_, and bit 0x1 of bitField0_ means the builder owns a
       * private ArrayList. Once any nested-builder accessor is called, the list moves into
       * scriptsBuilder_ and scripts_ becomes null. Every accessor branches on the active mode, and
       * changeTypeScripts works the same way with bit 0x2.
       */
      public static final class Builder extends
          GeneratedMessageV3.Builder<Builder> implements
          // @@protoc_insertion_point(builder_implements:common.protobuf.tags.TagEventScriptsPB)
          TagEventScriptsPBOrBuilder {
        /**
         * Same descriptor as the message's getDescriptor, reachable from the builder class.
         */
        public static final Descriptors.Descriptor
            getDescriptor() {
          return TagEventScriptsProto.internal_static_common_protobuf_tags_TagEventScriptsPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
          return TagEventScriptsProto.internal_static_common_protobuf_tags_TagEventScriptsPB_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  TagEventScriptsPB.class, TagEventScriptsPB.Builder.class);
        }

        // Construct using TagEventScriptsPB.newBuilder()
        private Builder() {

        }

        /**
         * The parent receives change notifications when this builder is nested inside another
         * builder.
         */
        private Builder(
            BuilderParent parent) {
          super(parent);

        }
        /**
         * Empties both lists in whichever mode is active and clears the ownership bits. In
         * field-builder mode the list field stays null because the field builder remains the
         * owner.
         */
        @Override
        public Builder clear() {
          super.clear();
          bitField0_ = 0;
          if (scriptsBuilder_ == null) {
            scripts_ = Collections.emptyList();
          } else {
            scripts_ = null;
            scriptsBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000001);
          if (changeTypeScriptsBuilder_ == null) {
            changeTypeScripts_ = Collections.emptyList();
          } else {
            changeTypeScripts_ = null;
            changeTypeScriptsBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000002);
          return this;
        }

        /**
         * Reads the same static descriptor as the message class.
         */
        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
          return TagEventScriptsProto.internal_static_common_protobuf_tags_TagEventScriptsPB_descriptor;
        }

        @Override
        public TagEventScriptsPB getDefaultInstanceForType() {
          return TagEventScriptsPB.getDefaultInstance();
        }

        /**
         * The result's isInitialized always returns true, so build never throws here and behaves
         * like buildPartial.
         */
        @Override
        public TagEventScriptsPB build() {
          TagEventScriptsPB result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Creates the message, hands the lists over, then calls onBuilt so that the next change
         * notifies a parent builder again. The builder stays usable after building.
         */
        @Override
        public TagEventScriptsPB buildPartial() {
          TagEventScriptsPB result = new TagEventScriptsPB(this);
          buildPartialRepeatedFields(result);
          if (bitField0_ != 0) { buildPartial0(result); }
          onBuilt();
          return result;
        }

        /**
         * Transfers list ownership. An owned ArrayList is wrapped as unmodifiable and its bit is
         * cleared, so the message and the builder share one read-only list. For example, add two
         * scripts, build, then add a third: ensureScriptsIsMutable first copies to a new
         * ArrayList, so the built message still has two.
         */
        private void buildPartialRepeatedFields(TagEventScriptsPB result) {
          if (scriptsBuilder_ == null) {
            if (((bitField0_ & 0x00000001) != 0)) {
              scripts_ = Collections.unmodifiableList(scripts_);
              bitField0_ = (bitField0_ & ~0x00000001);
            }
            result.scripts_ = scripts_;
          } else {
            // In field-builder mode each child builder is built into a message and the resulting
            // list is handed to the message.
            result.scripts_ = scriptsBuilder_.build();
          }
          if (changeTypeScriptsBuilder_ == null) {
            if (((bitField0_ & 0x00000002) != 0)) {
              changeTypeScripts_ = Collections.unmodifiableList(changeTypeScripts_);
              bitField0_ = (bitField0_ & ~0x00000002);
            }
            result.changeTypeScripts_ = changeTypeScripts_;
          } else {
            result.changeTypeScripts_ = changeTypeScriptsBuilder_.build();
          }
        }

        private void buildPartial0(TagEventScriptsPB result) {
          int from_bitField0_ = bitField0_;
        }

        /**
         * The base class builds a partial message from this builder and merges it into a new
         * builder. The copy and this builder therefore share read-only lists, and each one copies
         * before its next edit.
         */
        @Override
        public Builder clone() {
          return super.clone();
        }
        /**
         * Reflective setters go through the field accessor table, which calls the typed methods of
         * this builder; the override only narrows the return type.
         */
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
        /**
         * A TagEventScriptsPB takes the typed path below. Any other message type goes to the base
         * class, which merges field by field using descriptors.
         */
        @Override
        public Builder mergeFrom(Message other) {
          if (other instanceof TagEventScriptsPB) {
            return mergeFrom((TagEventScriptsPB)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        /**
         * Appends other's entries after this builder's entries for both lists and merges the
         * unknown fields. The default instance is recognized by identity and merging it changes
         * nothing.
         */
        public Builder mergeFrom(TagEventScriptsPB other) {
          if (other == TagEventScriptsPB.getDefaultInstance()) return this;
          if (scriptsBuilder_ == null) {
            if (!other.scripts_.isEmpty()) {
              // When this builder's list is empty, it adopts other's immutable list by reference
              // and drops the ownership bit instead of copying. A later edit triggers the copy.
              if (scripts_.isEmpty()) {
                scripts_ = other.scripts_;
                bitField0_ = (bitField0_ & ~0x00000001);
              } else {
                ensureScriptsIsMutable();
                scripts_.addAll(other.scripts_);
              }
              onChanged();
            }
          } else {
            if (!other.scripts_.isEmpty()) {
              // An empty field builder is disposed so that other's list can be adopted by
              // reference in the same way. The field builder is recreated at once only when
              // alwaysUseFieldBuilders is set; otherwise the list drops back to plain-list mode.
              if (scriptsBuilder_.isEmpty()) {
                scriptsBuilder_.dispose();
                scriptsBuilder_ = null;
                scripts_ = other.scripts_;
                bitField0_ = (bitField0_ & ~0x00000001);
                scriptsBuilder_ = 
                  alwaysUseFieldBuilders ? getScriptsFieldBuilder() : null;
              } else {
                // A non-empty field builder appends other's messages after the existing ones.
                scriptsBuilder_.addAllMessages(other.scripts_);
              }
            }
          }
          // Same three-way handling for changeTypeScripts, using bit 0x2.
          if (changeTypeScriptsBuilder_ == null) {
            if (!other.changeTypeScripts_.isEmpty()) {
              if (changeTypeScripts_.isEmpty()) {
                changeTypeScripts_ = other.changeTypeScripts_;
                bitField0_ = (bitField0_ & ~0x00000002);
              } else {
                ensureChangeTypeScriptsIsMutable();
                changeTypeScripts_.addAll(other.changeTypeScripts_);
              }
              onChanged();
            }
          } else {
            if (!other.changeTypeScripts_.isEmpty()) {
              if (changeTypeScriptsBuilder_.isEmpty()) {
                changeTypeScriptsBuilder_.dispose();
                changeTypeScriptsBuilder_ = null;
                changeTypeScripts_ = other.changeTypeScripts_;
                bitField0_ = (bitField0_ & ~0x00000002);
                changeTypeScriptsBuilder_ = 
                  alwaysUseFieldBuilders ? getChangeTypeScriptsFieldBuilder() : null;
              } else {
                changeTypeScriptsBuilder_.addAllMessages(other.changeTypeScripts_);
              }
            }
          }
          this.mergeUnknownFields(other.getUnknownFields());
          onChanged();
          return this;
        }

        @Override
        public final boolean isInitialized() {
          return true;
        }

        /**
         * Reads tags until the end of input (tag 0) or an end-group tag, appending each field-1 or
         * field-2 message in arrival order. Unrecognized tags go into the unknown field set. A
         * null registry is rejected before any byte is read. The finally block calls onChanged, so
         * listeners hear about a partial merge even when parsing fails.
         */
        @Override
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          if (extensionRegistry == null) {
            throw new NullPointerException();
          }
          try {
            boolean done = false;
            while (!done) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                // Tag 10 is field 1 with wire type 2. The nested bytes are parsed with
                // ScriptEntryPB's parser and appended in whichever list mode is active.
                case 10: {
                  ScriptEntryPB m =
                      input.readMessage(
                          ScriptEntryPB.parser(),
                          extensionRegistry);
                  if (scriptsBuilder_ == null) {
                    ensureScriptsIsMutable();
                    scripts_.add(m);
                  } else {
                    scriptsBuilder_.addMessage(m);
                  }
                  break;
                } // case 10
                // Tag 18 is field 2, also length-delimited, and is parsed with
                // ChangeTypeScriptEntryPB's parser.
                case 18: {
                  ChangeTypeScriptEntryPB m =
                      input.readMessage(
                          ChangeTypeScriptEntryPB.parser(),
                          extensionRegistry);
                  if (changeTypeScriptsBuilder_ == null) {
                    ensureChangeTypeScriptsIsMutable();
                    changeTypeScripts_.add(m);
                  } else {
                    changeTypeScriptsBuilder_.addMessage(m);
                  }
                  break;
                } // case 18
                // parseUnknownField returns false only for an end-group tag, which ends this
                // message when it is embedded as a group.
                default: {
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true; // was an endgroup tag
                  }
                  break;
                } // default:
              } // switch (tag)
            } // while (!done)
          } catch (InvalidProtocolBufferException e) {
            // unwrapIOException turns a wrapped stream failure back into the original IOException,
            // so callers see the real I/O error.
            throw e.unwrapIOException();
          } finally {
            onChanged();
          } // finally
          return this;
        }
        /**
         * Bit 0x1 means scripts_ is a private mutable ArrayList, and bit 0x2 means the same for
         * changeTypeScripts_. A cleared bit means the list may be shared and must be copied before
         * any mutation.
         */
        private int bitField0_;

        private List<ScriptEntryPB> scripts_ =
          Collections.emptyList();
        /**
         * Copy-on-write guard that runs before every in-place change in plain-list mode. It copies
         * at most once, until buildPartial hands ownership to a message again.
         */
        private void ensureScriptsIsMutable() {
          if (!((bitField0_ & 0x00000001) != 0)) {
            scripts_ = new ArrayList<ScriptEntryPB>(scripts_);
            bitField0_ |= 0x00000001;
           }
        }

        /**
         * Non-null only after getScriptsFieldBuilder has run; from then on this object, not
         * scripts_, holds the entries.
         */
        private RepeatedFieldBuilderV3<
            ScriptEntryPB, ScriptEntryPB.Builder, ScriptEntryPBOrBuilder> scriptsBuilder_;

        /**
         * In plain-list mode the result is an unmodifiable wrapper, so changes must go through the
         * builder's methods.
         */
        public List<ScriptEntryPB> getScriptsList() {
          if (scriptsBuilder_ == null) {
            return Collections.unmodifiableList(scripts_);
          } else {
            return scriptsBuilder_.getMessageList();
          }
        }
        /**
         * Counts the entries in whichever mode is active.
         */
        public int getScriptsCount() {
          if (scriptsBuilder_ == null) {
            return scripts_.size();
          } else {
            return scriptsBuilder_.getCount();
          }
        }
        /**
         * Throws IndexOutOfBoundsException for an index outside 0 to count - 1 in either mode.
         */
        public ScriptEntryPB getScripts(int index) {
          if (scriptsBuilder_ == null) {
            return scripts_.get(index);
          } else {
            return scriptsBuilder_.getMessage(index);
          }
        }
        /**
         * Replaces an existing entry, so index must lie between 0 and count - 1. In plain-list
         * mode a null value throws NullPointerException before any copy is made.
         */
        public Builder setScripts(
            int index, ScriptEntryPB value) {
          if (scriptsBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            ensureScriptsIsMutable();
            scripts_.set(index, value);
            onChanged();
          } else {
            scriptsBuilder_.setMessage(index, value);
          }
          return this;
        }
        /**
         * Builds builderForValue immediately, so later changes to that builder do not reach this
         * list.
         */
        public Builder setScripts(
            int index, ScriptEntryPB.Builder builderForValue) {
          if (scriptsBuilder_ == null) {
            ensureScriptsIsMutable();
            scripts_.set(index, builderForValue.build());
            onChanged();
          } else {
            scriptsBuilder_.setMessage(index, builderForValue.build());
          }
          return this;
        }
        /**
         * Appends to the end. In plain-list mode a null value is rejected before the list is
         * copied.
         */
        public Builder addScripts(ScriptEntryPB value) {
          if (scriptsBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            ensureScriptsIsMutable();
            scripts_.add(value);
            onChanged();
          } else {
            scriptsBuilder_.addMessage(value);
          }
          return this;
        }
        /**
         * Inserts at index and shifts later entries right; an index equal to the count appends.
         */
        public Builder addScripts(
            int index, ScriptEntryPB value) {
          if (scriptsBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            ensureScriptsIsMutable();
            scripts_.add(index, value);
            onChanged();
          } else {
            scriptsBuilder_.addMessage(index, value);
          }
          return this;
        }
        /**
         * Builds the given builder once at call time and appends the result.
         */
        public Builder addScripts(
            ScriptEntryPB.Builder builderForValue) {
          if (scriptsBuilder_ == null) {
            ensureScriptsIsMutable();
            scripts_.add(builderForValue.build());
            onChanged();
          } else {
            scriptsBuilder_.addMessage(builderForValue.build());
          }
          return this;
        }
        public Builder addScripts(
            int index, ScriptEntryPB.Builder builderForValue) {
          if (scriptsBuilder_ == null) {
            ensureScriptsIsMutable();
            scripts_.add(index, builderForValue.build());
            onChanged();
          } else {
            scriptsBuilder_.addMessage(index, builderForValue.build());
          }
          return this;
        }
        /**
         * AbstractMessageLite.Builder.addAll throws NullPointerException on a null element while
         * appending.
         */
        public Builder addAllScripts(
            Iterable<? extends ScriptEntryPB> values) {
          if (scriptsBuilder_ == null) {
            ensureScriptsIsMutable();
            AbstractMessageLite.Builder.addAll(
                values, scripts_);
            onChanged();
          } else {
            scriptsBuilder_.addAllMessages(values);
          }
          return this;
        }
        /**
         * In plain-list mode the list goes back to the shared empty list and ownership is dropped.
         * In field-builder mode the field builder is emptied and the list stays in that mode.
         */
        public Builder clearScripts() {
          if (scriptsBuilder_ == null) {
            scripts_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
          } else {
            scriptsBuilder_.clear();
          }
          return this;
        }
        /**
         * Copies first if the list is shared, then removes the entry; later entries shift left.
         */
        public Builder removeScripts(int index) {
          if (scriptsBuilder_ == null) {
            ensureScriptsIsMutable();
            scripts_.remove(index);
            onChanged();
          } else {
            scriptsBuilder_.remove(index);
          }
          return this;
        }
        /**
         * Switches the list to field-builder mode for the rest of this builder's life. The
         * returned child builder's edits flow into the entry at index.
         */
        public ScriptEntryPB.Builder getScriptsBuilder(
            int index) {
          return getScriptsFieldBuilder().getBuilder(index);
        }
        /**
         * In field-builder mode this returns the child builder for index if one was requested, and
         * the plain message otherwise.
         */
        public ScriptEntryPBOrBuilder getScriptsOrBuilder(
            int index) {
          if (scriptsBuilder_ == null) {
            return scripts_.get(index);  } else {
            return scriptsBuilder_.getMessageOrBuilder(index);
          }
        }
        /**
         * In plain-list mode this is an unmodifiable wrapper; in field-builder mode it mixes
         * messages and child builders.
         */
        public List<? extends ScriptEntryPBOrBuilder>
             getScriptsOrBuilderList() {
          if (scriptsBuilder_ != null) {
            return scriptsBuilder_.getMessageOrBuilderList();
          } else {
            return Collections.unmodifiableList(scripts_);
          }
        }
        /**
         * Appends a new entry that starts from ScriptEntryPB's default instance and returns its
         * child builder; this forces field-builder mode.
         */
        public ScriptEntryPB.Builder addScriptsBuilder() {
          return getScriptsFieldBuilder().addBuilder(
              ScriptEntryPB.getDefaultInstance());
        }
        /**
         * Inserts a default entry at index and returns its child builder.
         */
        public ScriptEntryPB.Builder addScriptsBuilder(
            int index) {
          return getScriptsFieldBuilder().addBuilder(
              index, ScriptEntryPB.getDefaultInstance());
        }
        /**
         * Returns the child builders for every entry and forces field-builder mode.
         */
        public List<ScriptEntryPB.Builder>
             getScriptsBuilderList() {
          return getScriptsFieldBuilder().getBuilderList();
        }
        /**
         * Creates the field builder lazily. It passes the current list, whether this builder owns
         * it (bit 0x1), the parent for change notifications and the clean state. scripts_ is then
         * set to null so that no code path reads the old list.
         */
        private RepeatedFieldBuilderV3<
            ScriptEntryPB, ScriptEntryPB.Builder, ScriptEntryPBOrBuilder>
            getScriptsFieldBuilder() {
          if (scriptsBuilder_ == null) {
            scriptsBuilder_ = new RepeatedFieldBuilderV3<
                ScriptEntryPB, ScriptEntryPB.Builder, ScriptEntryPBOrBuilder>(
                    scripts_,
                    ((bitField0_ & 0x00000001) != 0),
                    getParentForChildren(),
                    isClean());
            scripts_ = null;
          }
          return scriptsBuilder_;
        }

        /**
         * Uses the same two-mode storage as scripts_, with ownership recorded in bit 0x2.
         */
        private List<ChangeTypeScriptEntryPB> changeTypeScripts_ =
          Collections.emptyList();
        /**
         * Copy-on-write guard for changeTypeScripts_; it copies once and then sets bit 0x2.
         */
        private void ensureChangeTypeScriptsIsMutable() {
          if (!((bitField0_ & 0x00000002) != 0)) {
            changeTypeScripts_ = new ArrayList<ChangeTypeScriptEntryPB>(changeTypeScripts_);
            bitField0_ |= 0x00000002;
           }
        }

        /**
         * Non-null only once getChangeTypeScriptsFieldBuilder has run.
         */
        private RepeatedFieldBuilderV3<
            ChangeTypeScriptEntryPB, ChangeTypeScriptEntryPB.Builder, ChangeTypeScriptEntryPBOrBuilder> changeTypeScriptsBuilder_;

        /**
         * Returns an unmodifiable wrapper in plain-list mode, or the field builder's message list.
         */
        public List<ChangeTypeScriptEntryPB> getChangeTypeScriptsList() {
          if (changeTypeScriptsBuilder_ == null) {
            return Collections.unmodifiableList(changeTypeScripts_);
          } else {
            return changeTypeScriptsBuilder_.getMessageList();
          }
        }
        public int getChangeTypeScriptsCount() {
          if (changeTypeScriptsBuilder_ == null) {
            return changeTypeScripts_.size();
          } else {
            return changeTypeScriptsBuilder_.getCount();
          }
        }
        /**
         * Throws IndexOutOfBoundsException for an index outside the current entries.
         */
        public ChangeTypeScriptEntryPB getChangeTypeScripts(int index) {
          if (changeTypeScriptsBuilder_ == null) {
            return changeTypeScripts_.get(index);
          } else {
            return changeTypeScriptsBuilder_.getMessage(index);
          }
        }
        /**
         * Replaces an existing entry; a null value is rejected in plain-list mode.
         */
        public Builder setChangeTypeScripts(
            int index, ChangeTypeScriptEntryPB value) {
          if (changeTypeScriptsBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            ensureChangeTypeScriptsIsMutable();
            changeTypeScripts_.set(index, value);
            onChanged();
          } else {
            changeTypeScriptsBuilder_.setMessage(index, value);
          }
          return this;
        }
        /**
         * The given builder is built at call time, so later edits to it are not seen.
         */
        public Builder setChangeTypeScripts(
            int index, ChangeTypeScriptEntryPB.Builder builderForValue) {
          if (changeTypeScriptsBuilder_ == null) {
            ensureChangeTypeScriptsIsMutable();
            changeTypeScripts_.set(index, builderForValue.build());
            onChanged();
          } else {
            changeTypeScriptsBuilder_.setMessage(index, builderForValue.build());
          }
          return this;
        }
        /**
         * Appends an entry after copying the list if it is shared.
         */
        public Builder addChangeTypeScripts(ChangeTypeScriptEntryPB value) {
          if (changeTypeScriptsBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            ensureChangeTypeScriptsIsMutable();
            changeTypeScripts_.add(value);
            onChanged();
          } else {
            changeTypeScriptsBuilder_.addMessage(value);
          }
          return this;
        }
        /**
         * Inserts at index; an index equal to the count appends.
         */
        public Builder addChangeTypeScripts(
            int index, ChangeTypeScriptEntryPB value) {
          if (changeTypeScriptsBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            ensureChangeTypeScriptsIsMutable();
            changeTypeScripts_.add(index, value);
            onChanged();
          } else {
            changeTypeScriptsBuilder_.addMessage(index, value);
          }
          return this;
        }
        public Builder addChangeTypeScripts(
            ChangeTypeScriptEntryPB.Builder builderForValue) {
          if (changeTypeScriptsBuilder_ == null) {
            ensureChangeTypeScriptsIsMutable();
            changeTypeScripts_.add(builderForValue.build());
            onChanged();
          } else {
            changeTypeScriptsBuilder_.addMessage(builderForValue.build());
          }
          return this;
        }
        public Builder addChangeTypeScripts(
            int index, ChangeTypeScriptEntryPB.Builder builderForValue) {
          if (changeTypeScriptsBuilder_ == null) {
            ensureChangeTypeScriptsIsMutable();
            changeTypeScripts_.add(index, builderForValue.build());
            onChanged();
          } else {
            changeTypeScriptsBuilder_.addMessage(index, builderForValue.build());
          }
          return this;
        }
        /**
         * Null elements throw NullPointerException during the append.
         */
        public Builder addAllChangeTypeScripts(
            Iterable<? extends ChangeTypeScriptEntryPB> values) {
          if (changeTypeScriptsBuilder_ == null) {
            ensureChangeTypeScriptsIsMutable();
            AbstractMessageLite.Builder.addAll(
                values, changeTypeScripts_);
            onChanged();
          } else {
            changeTypeScriptsBuilder_.addAllMessages(values);
          }
          return this;
        }
        /**
         * Same pattern as clearScripts, applied with bit 0x2.
         */
        public Builder clearChangeTypeScripts() {
          if (changeTypeScriptsBuilder_ == null) {
            changeTypeScripts_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
          } else {
            changeTypeScriptsBuilder_.clear();
          }
          return this;
        }
        /**
         * Copies the list if it is shared, then removes the entry at index.
         */
        public Builder removeChangeTypeScripts(int index) {
          if (changeTypeScriptsBuilder_ == null) {
            ensureChangeTypeScriptsIsMutable();
            changeTypeScripts_.remove(index);
            onChanged();
          } else {
            changeTypeScriptsBuilder_.remove(index);
          }
          return this;
        }
        /**
         * Forces field-builder mode and returns the child builder for an existing entry.
         */
        public ChangeTypeScriptEntryPB.Builder getChangeTypeScriptsBuilder(
            int index) {
          return getChangeTypeScriptsFieldBuilder().getBuilder(index);
        }
        /**
         * Returns a child builder if one exists for index, otherwise the message.
         */
        public ChangeTypeScriptEntryPBOrBuilder getChangeTypeScriptsOrBuilder(
            int index) {
          if (changeTypeScriptsBuilder_ == null) {
            return changeTypeScripts_.get(index);  } else {
            return changeTypeScriptsBuilder_.getMessageOrBuilder(index);
          }
        }
        public List<? extends ChangeTypeScriptEntryPBOrBuilder>
             getChangeTypeScriptsOrBuilderList() {
          if (changeTypeScriptsBuilder_ != null) {
            return changeTypeScriptsBuilder_.getMessageOrBuilderList();
          } else {
            return Collections.unmodifiableList(changeTypeScripts_);
          }
        }
        /**
         * Appends a default entry and returns its child builder.
         */
        public ChangeTypeScriptEntryPB.Builder addChangeTypeScriptsBuilder() {
          return getChangeTypeScriptsFieldBuilder().addBuilder(
              ChangeTypeScriptEntryPB.getDefaultInstance());
        }
        public ChangeTypeScriptEntryPB.Builder addChangeTypeScriptsBuilder(
            int index) {
          return getChangeTypeScriptsFieldBuilder().addBuilder(
              index, ChangeTypeScriptEntryPB.getDefaultInstance());
        }
        /**
         * Returns the child builders for every entry and forces field-builder mode.
         */
        public List<ChangeTypeScriptEntryPB.Builder>
             getChangeTypeScriptsBuilderList() {
          return getChangeTypeScriptsFieldBuilder().getBuilderList();
        }
        /**
         * Creates the field builder for changeTypeScripts, with ownership taken from bit 0x2, and
         * then sets the plain list to null.
         */
        private RepeatedFieldBuilderV3<
            ChangeTypeScriptEntryPB, ChangeTypeScriptEntryPB.Builder, ChangeTypeScriptEntryPBOrBuilder>
            getChangeTypeScriptsFieldBuilder() {
          if (changeTypeScriptsBuilder_ == null) {
            changeTypeScriptsBuilder_ = new RepeatedFieldBuilderV3<
                ChangeTypeScriptEntryPB, ChangeTypeScriptEntryPB.Builder, ChangeTypeScriptEntryPBOrBuilder>(
                    changeTypeScripts_,
                    ((bitField0_ & 0x00000002) != 0),
                    getParentForChildren(),
                    isClean());
            changeTypeScripts_ = null;
          }
          return changeTypeScriptsBuilder_;
        }
        /**
         * Overridden only to narrow the return type to Builder; the behavior is the base class's.
         */
        @Override
        public final Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
          return super.setUnknownFields(unknownFields);
        }

        /**
         * Adds the given unknown fields to those already held; the return type is narrowed to
         * Builder.
         */
        @Override
        public final Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
          return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:common.protobuf.tags.TagEventScriptsPB)
      }

      // @@protoc_insertion_point(class_scope:common.protobuf.tags.TagEventScriptsPB)
      private static final TagEventScriptsPB DEFAULT_INSTANCE;
      static {
        // Singleton with both lists empty. getDefaultInstance returns it, and toBuilder and
        // mergeFrom recognize it by identity as a fast path.
        DEFAULT_INSTANCE = new TagEventScriptsPB();
      }

      public static TagEventScriptsPB getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      /**
       * Parses by running Builder.mergeFrom on a new builder and returning buildPartial. Every
       * failure kind becomes an InvalidProtocolBufferException with the partly built message
       * attached, so callers can inspect what was read before the error.
       */
      private static final Parser<TagEventScriptsPB>
          PARSER = new AbstractParser<TagEventScriptsPB>() {
        @Override
        public TagEventScriptsPB parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          Builder builder = newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            // UninitializedMessageException is converted the same way, keeping the unfinished
            // message attached.
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            // Any other IOException is wrapped, so the method throws only its declared checked
            // exception type.
            throw new InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
          }
          return builder.buildPartial();
        }
      };

      /**
       * Shared stateless parser; it is used for nested parsing by code that holds this type.
       */
      public static Parser<TagEventScriptsPB> parser() {
        return PARSER;
      }

      @Override
      public Parser<TagEventScriptsPB> getParserForType() {
        return PARSER;
      }

      @Override
      public TagEventScriptsPB getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }

    }

    /**
     * Read view of a single script entry, with field 1 eventId, field 2 script and field 3
     * enabled. Each string is offered both as a String and as its UTF-8 ByteString.
     */
    public interface ScriptEntryPBOrBuilder extends
        // @@protoc_insertion_point(interface_extends:common.protobuf.tags.ScriptEntryPB)
        MessageOrBuilder {

      String getEventId();
      ByteString
          getEventIdBytes();

      String getScript();
      ByteString
          getScriptBytes();

      boolean getEnabled();
    }

    /**
     * Entry pairing an event id string with script text and an enabled flag. Empty strings and
     * false are the default values: they are never written and cannot be told apart from absent
     * fields.
     */
    public static final class ScriptEntryPB extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:common.protobuf.tags.ScriptEntryPB)
        ScriptEntryPBOrBuilder {
    private static final long serialVersionUID = 0L;

      private ScriptEntryPB(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
      }

      /**
       * The defaults are both strings empty and enabled false, which comes from its field
       * initializer.
       */
      private ScriptEntryPB() {
        eventId_ = "";
        script_ = "";
      }

      @Override
      @SuppressWarnings({"unused"})
      protected Object newInstance(
          UnusedPrivateParameter unused) {
        return new ScriptEntryPB();
      }

      /**
       * Reads the descriptor stored from position 1 of the file's message types.
       */
      public static final Descriptors.Descriptor
          getDescriptor() {
        return TagEventScriptsProto.internal_static_common_protobuf_tags_ScriptEntryPB_descriptor;
      }

      @Override
      protected GeneratedMessageV3.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return TagEventScriptsProto.internal_static_common_protobuf_tags_ScriptEntryPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ScriptEntryPB.class, Builder.class);
      }

      /**
       * Field 1, a string written with tag 10.
       */
      public static final int EVENTID_FIELD_NUMBER = 1;
      /**
       * Holds either a String or a ByteString, and the form last asked for replaces the other.
       * volatile makes the cached replacement visible to other threads; threads that convert at
       * the same time produce equal values.
       */
      @SuppressWarnings("serial")
      private volatile Object eventId_ = "";
      /**
       * After parsing, eventId_ holds a ByteString. The first call decodes it as UTF-8 and caches
       * the String. Parsing used readStringRequireUtf8, so the bytes are valid UTF-8.
       */
      @Override
      public String getEventId() {
        Object ref = eventId_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          // Only a String or a ByteString is ever stored, so this cast holds.
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          eventId_ = s;
          return s;
        }
      }
      /**
       * Encodes a String to UTF-8 once and stores the ByteString. A later getEventId must decode
       * again, so alternating between the two getters converts on every call.
       */
      @Override
      public ByteString
          getEventIdBytes() {
        Object ref = eventId_;
        if (ref instanceof String) {
          ByteString b = 
            ByteString.copyFromUtf8((String) ref);
          eventId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Field 2, a string written with tag 18.
       */
      public static final int SCRIPT_FIELD_NUMBER = 2;
      @SuppressWarnings("serial")
      private volatile Object script_ = "";
      /**
       * Decodes and caches the script text the same way getEventId does.
       */
      @Override
      public String getScript() {
        Object ref = script_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          script_ = s;
          return s;
        }
      }
      /**
       * Stores the UTF-8 encoding in place of the String.
       */
      @Override
      public ByteString
          getScriptBytes() {
        Object ref = script_;
        if (ref instanceof String) {
          ByteString b = 
            ByteString.copyFromUtf8((String) ref);
          script_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Field 3, a bool written with tag 24 (3 << 3 | varint wire type 0).
       */
      public static final int ENABLED_FIELD_NUMBER = 3;
      private boolean enabled_ = false;
      @Override
      public boolean getEnabled() {
        return enabled_;
      }

      /**
       * Same caching scheme as the container: -1 means unknown and 1 means true.
       */
      private byte memoizedIsInitialized = -1;
      @Override
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Writes only non-default fields, in field-number order: a non-empty eventId, a non-empty
       * script, enabled only when true, then unknown fields. An entry with all defaults writes
       * nothing.
       */
      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        // isStringEmpty accepts either stored form, so neither a String nor a ByteString is
        // converted just to test for emptiness.
        if (!GeneratedMessageV3.isStringEmpty(eventId_)) {
          GeneratedMessageV3.writeString(output, 1, eventId_);
        }
        if (!GeneratedMessageV3.isStringEmpty(script_)) {
          GeneratedMessageV3.writeString(output, 2, script_);
        }
        // A false flag is the default and produces no bytes at all.
        if (enabled_) {
          output.writeBool(3, enabled_);
        }
        getUnknownFields().writeTo(output);
      }

      /**
       * Applies the same skip rules as writeTo, so the cached size matches the bytes written. For
       * example, eventId "ab", an empty script and enabled true give (1 tag + 1 length + 2) + (1
       * tag + 1 value) = 6 bytes.
       */
      @Override
      public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (!GeneratedMessageV3.isStringEmpty(eventId_)) {
          size += GeneratedMessageV3.computeStringSize(1, eventId_);
        }
        if (!GeneratedMessageV3.isStringEmpty(script_)) {
          size += GeneratedMessageV3.computeStringSize(2, script_);
        }
        if (enabled_) {
          size += CodedOutputStream
            .computeBoolSize(3, enabled_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
      }

      /**
       * Compares decoded strings, so a field stored as a String and one stored as a ByteString
       * with the same text are equal. The flag and the unknown fields are compared too.
       */
      @Override
      public boolean equals(final Object obj) {
        if (obj == this) {
         return true;
        }
        if (!(obj instanceof ScriptEntryPB other)) {
          return super.equals(obj);
        }

        if (!getEventId()
            .equals(other.getEventId())) return false;
        if (!getScript()
            .equals(other.getScript())) return false;
        if (getEnabled()
            != other.getEnabled()) return false;
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
      }

      /**
       * Unlike the container, every field is mixed in even at its default value, which still
       * agrees with equals. A result of 0 is recomputed on every call.
       */
      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + EVENTID_FIELD_NUMBER;
        hash = (53 * hash) + getEventId().hashCode();
        hash = (37 * hash) + SCRIPT_FIELD_NUMBER;
        hash = (53 * hash) + getScript().hashCode();
        hash = (37 * hash) + ENABLED_FIELD_NUMBER;
        // Internal.hashBoolean maps true and false to two fixed constants.
        hash = (53 * hash) + Internal.hashBoolean(
            getEnabled());
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      /**
       * Delegates to PARSER, as for the container.
       */
      public static ScriptEntryPB parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ScriptEntryPB parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ScriptEntryPB parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ScriptEntryPB parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ScriptEntryPB parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ScriptEntryPB parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ScriptEntryPB parseFrom(InputStream input)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
      }
      public static ScriptEntryPB parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
      }
      /**
       * Reads one length-prefixed entry from the stream.
       */
      public static ScriptEntryPB parseDelimitedFrom(InputStream input)
          throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
      }
      public static ScriptEntryPB parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }
      public static ScriptEntryPB parseFrom(
          CodedInputStream input)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
      }
      public static ScriptEntryPB parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
      }

      @Override
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
      }
      public static Builder newBuilder(ScriptEntryPB prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
      /**
       * The default instance gets a plain new Builder; any other instance is merged in, so only
       * its non-default fields set bits.
       */
      @Override
      public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
      }

      @Override
      protected Builder newBuilderForType(
          BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Mutable form of ScriptEntryPB. Bits 0x1, 0x2 and 0x4 of bitField0_ record which of
       * eventId, script and enabled were assigned since the last clear. Only those fields are
       * copied into the built message; the rest keep the constructor defaults.
       */
      public static final class Builder extends
          GeneratedMessageV3.Builder<Builder> implements
          // @@protoc_insertion_point(builder_implements:common.protobuf.tags.ScriptEntryPB)
          ScriptEntryPBOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
          return TagEventScriptsProto.internal_static_common_protobuf_tags_ScriptEntryPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
          return TagEventScriptsProto.internal_static_common_protobuf_tags_ScriptEntryPB_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  ScriptEntryPB.class, Builder.class);
        }

        // Construct using ScriptEntryPB.newBuilder()
        private Builder() {

        }

        private Builder(
            BuilderParent parent) {
          super(parent);

        }
        /**
         * Restores all three defaults and clears every bit, so the next build copies nothing.
         */
        @Override
        public Builder clear() {
          super.clear();
          bitField0_ = 0;
          eventId_ = "";
          script_ = "";
          enabled_ = false;
          return this;
        }

        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
          return TagEventScriptsProto.internal_static_common_protobuf_tags_ScriptEntryPB_descriptor;
        }

        @Override
        public ScriptEntryPB getDefaultInstanceForType() {
          return ScriptEntryPB.getDefaultInstance();
        }

        /**
         * isInitialized on the result always returns true, so this never throws.
         */
        @Override
        public ScriptEntryPB build() {
          ScriptEntryPB result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * When no bit is set, buildPartial0 is skipped and the message keeps its constructor
         * defaults, which equal a cleared builder's values.
         */
        @Override
        public ScriptEntryPB buildPartial() {
          ScriptEntryPB result = new ScriptEntryPB(this);
          if (bitField0_ != 0) { buildPartial0(result); }
          onBuilt();
          return result;
        }

        /**
         * Copies each field whose bit is set, reading bitField0_ once into a local. Strings are
         * copied in whatever form they are stored, String or ByteString.
         */
        private void buildPartial0(ScriptEntryPB result) {
          int from_bitField0_ = bitField0_;
          if (((from_bitField0_ & 0x00000001) != 0)) {
            result.eventId_ = eventId_;
          }
          if (((from_bitField0_ & 0x00000002) != 0)) {
            result.script_ = script_;
          }
          if (((from_bitField0_ & 0x00000004) != 0)) {
            result.enabled_ = enabled_;
          }
        }

        @Override
        public Builder clone() {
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
        /**
         * A ScriptEntryPB takes the typed path; other message types are merged by descriptor in
         * the base class.
         */
        @Override
        public Builder mergeFrom(Message other) {
          if (other instanceof ScriptEntryPB) {
            return mergeFrom((ScriptEntryPB)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        /**
         * Overwrites only with non-default values from other: a non-empty eventId, a non-empty
         * script, or enabled true. For example, if this has eventId "a" and other has eventId ""
         * and script "x", the result keeps "a" and takes "x". A merge therefore never turns
         * enabled back to false.
         */
        public Builder mergeFrom(ScriptEntryPB other) {
          if (other == ScriptEntryPB.getDefaultInstance()) return this;
          if (!other.getEventId().isEmpty()) {
            eventId_ = other.eventId_;
            bitField0_ |= 0x00000001;
            onChanged();
          }
          if (!other.getScript().isEmpty()) {
            script_ = other.script_;
            bitField0_ |= 0x00000002;
            onChanged();
          }
          // setEnabled also sets bit 0x4 and sends a change notification, so the value is copied
          // at build.
          if (other.getEnabled() != false) {
            setEnabled(other.getEnabled());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          onChanged();
          return this;
        }

        @Override
        public final boolean isInitialized() {
          return true;
        }

        /**
         * When a field occurs more than once, the last occurrence wins. Each case sets the
         * matching bit so that buildPartial0 copies the field.
         */
        @Override
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          if (extensionRegistry == null) {
            throw new NullPointerException();
          }
          try {
            boolean done = false;
            while (!done) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                // Tag 10 is field 1, a length-delimited string. readStringRequireUtf8 throws
                // InvalidProtocolBufferException on malformed UTF-8.
                case 10: {
                  eventId_ = input.readStringRequireUtf8();
                  bitField0_ |= 0x00000001;
                  break;
                } // case 10
                // Tag 18 is field 2, read under the same UTF-8 check.
                case 18: {
                  script_ = input.readStringRequireUtf8();
                  bitField0_ |= 0x00000002;
                  break;
                } // case 18
                // Tag 24 is field 3 as a varint; any non-zero value reads as true.
                case 24: {
                  enabled_ = input.readBool();
                  bitField0_ |= 0x00000004;
                  break;
                } // case 24
                default: {
                  // Unknown tags are kept; only an end-group tag stops the loop.
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true; // was an endgroup tag
                  }
                  break;
                } // default:
              } // switch (tag)
            } // while (!done)
          } catch (InvalidProtocolBufferException e) {
            throw e.unwrapIOException();
          } finally {
            onChanged();
          } // finally
          return this;
        }
        /**
         * Presence bits: 0x1 is eventId, 0x2 is script and 0x4 is enabled.
         */
        private int bitField0_;

        /**
         * Uses the same dual String/ByteString storage as the message field. It is not volatile,
         * and nothing here synchronizes access to the builder.
         */
        private Object eventId_ = "";
        /**
         * Decodes a ByteString once and caches the String, the same as the message getter with its
         * branches swapped.
         */
        public String getEventId() {
          Object ref = eventId_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            eventId_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getEventIdBytes() {
          Object ref = eventId_;
          if (ref instanceof String) {
            ByteString b = 
              ByteString.copyFromUtf8((String) ref);
            eventId_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Rejects null. An empty string is accepted and sets the bit, but it still writes no bytes
         * because writeTo skips empty strings.
         */
        public Builder setEventId(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          eventId_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }
        /**
         * Resets to the default instance's value, the empty string, and clears bit 0x1.
         */
        public Builder clearEventId() {
          eventId_ = getDefaultInstance().getEventId();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
          return this;
        }
        /**
         * checkByteStringIsUtf8 throws IllegalArgumentException for invalid UTF-8, which keeps the
         * guarantee that parsing enforces.
         */
        public Builder setEventIdBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          checkByteStringIsUtf8(value);
          eventId_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }

        /**
         * Dual-form storage for the script text, tracked by bit 0x2.
         */
        private Object script_ = "";
        public String getScript() {
          Object ref = script_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            script_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getScriptBytes() {
          Object ref = script_;
          if (ref instanceof String) {
            ByteString b = 
              ByteString.copyFromUtf8((String) ref);
            script_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Rejects null; an empty string is stored and marked as set.
         */
        public Builder setScript(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          script_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }
        /**
         * Resets to the empty string and clears bit 0x2.
         */
        public Builder clearScript() {
          script_ = getDefaultInstance().getScript();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
          return this;
        }
        /**
         * Accepts only valid UTF-8 bytes; invalid input throws before anything is stored.
         */
        public Builder setScriptBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          checkByteStringIsUtf8(value);
          script_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }

        private boolean enabled_ ;
        public boolean getEnabled() {
          return enabled_;
        }
        /**
         * Sets the bit even for false, so an explicit false is copied at build; the outcome is the
         * same as the default.
         */
        public Builder setEnabled(boolean value) {

          enabled_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }
        /**
         * Clears bit 0x4 and restores false.
         */
        public Builder clearEnabled() {
          bitField0_ = (bitField0_ & ~0x00000004);
          enabled_ = false;
          onChanged();
          return this;
        }
        @Override
        public final Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
          return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
          return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:common.protobuf.tags.ScriptEntryPB)
      }

      // @@protoc_insertion_point(class_scope:common.protobuf.tags.ScriptEntryPB)
      private static final ScriptEntryPB DEFAULT_INSTANCE;
      static {
        // Singleton with empty strings and false; mergeFrom recognizes it by identity.
        DEFAULT_INSTANCE = new ScriptEntryPB();
      }

      public static ScriptEntryPB getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      /**
       * Same structure as the container's parser: merge into a new builder, attach the partial
       * result on failure.
       */
      private static final Parser<ScriptEntryPB>
          PARSER = new AbstractParser<ScriptEntryPB>() {
        @Override
        public ScriptEntryPB parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          Builder builder = newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            throw new InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
          }
          return builder.buildPartial();
        }
      };

      public static Parser<ScriptEntryPB> parser() {
        return PARSER;
      }

      @Override
      public Parser<ScriptEntryPB> getParserForType() {
        return PARSER;
      }

      @Override
      public ScriptEntryPB getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }

    }

    /**
     * Adds the repeated changeTypes field, readable either as enum constants or as raw wire
     * integers. The raw form keeps numbers that the enum does not define.
     */
    public interface ChangeTypeScriptEntryPBOrBuilder extends
        // @@protoc_insertion_point(interface_extends:common.protobuf.tags.ChangeTypeScriptEntryPB)
        MessageOrBuilder {

      String getEventId();
      ByteString
          getEventIdBytes();

      String getScript();
      ByteString
          getScriptBytes();

      boolean getEnabled();

      List<ChangeTypePB> getChangeTypesList();
      int getChangeTypesCount();
      ChangeTypePB getChangeTypes(int index);
      List<Integer>
      getChangeTypesValueList();
      int getChangeTypesValue(int index);
    }

    /**
     * Script entry that also lists the change kinds it applies to. Fields 1 to 3 match
     * ScriptEntryPB, and field 4 is a repeated enum stored as Integer values.
     */
    public static final class ChangeTypeScriptEntryPB extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:common.protobuf.tags.ChangeTypeScriptEntryPB)
        ChangeTypeScriptEntryPBOrBuilder {
    private static final long serialVersionUID = 0L;

      private ChangeTypeScriptEntryPB(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
      }

      /**
       * Defaults are empty strings, false and the shared empty list.
       */
      private ChangeTypeScriptEntryPB() {
        eventId_ = "";
        script_ = "";
        changeTypes_ = Collections.emptyList();
      }

      @Override
      @SuppressWarnings({"unused"})
      protected Object newInstance(
          UnusedPrivateParameter unused) {
        return new ChangeTypeScriptEntryPB();
      }

      /**
       * Reads the descriptor stored from position 2 of the file's message types.
       */
      public static final Descriptors.Descriptor
          getDescriptor() {
        return TagEventScriptsProto.internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_descriptor;
      }

      @Override
      protected GeneratedMessageV3.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return TagEventScriptsProto.internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ChangeTypeScriptEntryPB.class, Builder.class);
      }

      /**
       * Field 1, tag 10, with the same lazy String/ByteString caching as in ScriptEntryPB.
       */
      public static final int EVENTID_FIELD_NUMBER = 1;
      @SuppressWarnings("serial")
      private volatile Object eventId_ = "";
      /**
       * Decodes the stored bytes once and caches the String.
       */
      @Override
      public String getEventId() {
        Object ref = eventId_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          eventId_ = s;
          return s;
        }
      }
      @Override
      public ByteString
          getEventIdBytes() {
        Object ref = eventId_;
        if (ref instanceof String) {
          ByteString b = 
            ByteString.copyFromUtf8((String) ref);
          eventId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Field 2, tag 18, with the same dual-form storage.
       */
      public static final int SCRIPT_FIELD_NUMBER = 2;
      @SuppressWarnings("serial")
      private volatile Object script_ = "";
      @Override
      public String getScript() {
        Object ref = script_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          script_ = s;
          return s;
        }
      }
      @Override
      public ByteString
          getScriptBytes() {
        Object ref = script_;
        if (ref instanceof String) {
          ByteString b = 
            ByteString.copyFromUtf8((String) ref);
          script_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Field 3, tag 24; it is written only when true.
       */
      public static final int ENABLED_FIELD_NUMBER = 3;
      private boolean enabled_ = false;
      @Override
      public boolean getEnabled() {
        return enabled_;
      }

      /**
       * Field 4. writeTo emits it packed under tag 34 (4 << 3 | 2): a length prefix followed by
       * the varints back to back. The parser also accepts the per-element tag 32.
       */
      public static final int CHANGETYPES_FIELD_NUMBER = 4;
      /**
       * Raw enum numbers; numbers with no constant are kept, not dropped.
       */
      @SuppressWarnings("serial")
      private List<Integer> changeTypes_;
      /**
       * Maps a raw number to its constant, and numbers with no constant become UNRECOGNIZED. For
       * example, 7 makes forNumber return null, which becomes UNRECOGNIZED.
       */
      private static final Internal.ListAdapter.Converter<
          Integer, ChangeTypePB> changeTypes_converter_ =
              new Internal.ListAdapter.Converter<
                  Integer, ChangeTypePB>() {
                @Override
                public ChangeTypePB convert(Integer from) {
                  ChangeTypePB result = ChangeTypePB.forNumber(from);
                  return result == null ? ChangeTypePB.UNRECOGNIZED : result;
                }
              };
      /**
       * Returns a new converting view over the raw list on each call; elements are converted when
       * read, not stored.
       */
      @Override
      public List<ChangeTypePB> getChangeTypesList() {
        return new Internal.ListAdapter<
            Integer, ChangeTypePB>(changeTypes_, changeTypes_converter_);
      }
      @Override
      public int getChangeTypesCount() {
        return changeTypes_.size();
      }
      /**
       * Converts one element; an unknown number gives UNRECOGNIZED.
       */
      @Override
      public ChangeTypePB getChangeTypes(int index) {
        return changeTypes_converter_.convert(changeTypes_.get(index));
      }
      /**
       * Returns the raw list itself, including numbers that read back as UNRECOGNIZED.
       */
      @Override
      public List<Integer>
      getChangeTypesValueList() {
        return changeTypes_;
      }
      /**
       * Unboxes the stored Integer at index.
       */
      @Override
      public int getChangeTypesValue(int index) {
        return changeTypes_.get(index);
      }
      /**
       * Byte length of the packed payload alone, without the tag or length prefix.
       * getSerializedSize fills it in and writeTo reads it for the length prefix.
       */
      private int changeTypesMemoizedSerializedSize;

      private byte memoizedIsInitialized = -1;
      @Override
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Writes the non-default scalars as ScriptEntryPB does, then the packed change list, then
       * unknown fields.
       */
      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        // Called for its side effect: it fills changeTypesMemoizedSerializedSize, which the length
        // prefix below needs. Without it, a freshly parsed or built message would write a length
        // of 0 followed by the enum bytes.
        getSerializedSize();
        if (!GeneratedMessageV3.isStringEmpty(eventId_)) {
          GeneratedMessageV3.writeString(output, 1, eventId_);
        }
        if (!GeneratedMessageV3.isStringEmpty(script_)) {
          GeneratedMessageV3.writeString(output, 2, script_);
        }
        if (enabled_) {
          output.writeBool(3, enabled_);
        }
        // Writes the packed form: tag 34, then the payload's byte length, then each value as a
        // bare varint. An empty list writes nothing.
        if (getChangeTypesList().size() > 0) {
          output.writeUInt32NoTag(34);
          output.writeUInt32NoTag(changeTypesMemoizedSerializedSize);
        }
        for (int i = 0; i < changeTypes_.size(); i++) {
          // writeEnumNoTag writes the number as a varint; a negative number takes 10 bytes,
          // matching computeEnumSizeNoTag.
          output.writeEnumNoTag(changeTypes_.get(i));
        }
        getUnknownFields().writeTo(output);
      }

      /**
       * Adds the scalar sizes under the same skip rules as writeTo, then the packed list, and
       * caches the total in memoizedSize.
       */
      @Override
      public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (!GeneratedMessageV3.isStringEmpty(eventId_)) {
          size += GeneratedMessageV3.computeStringSize(1, eventId_);
        }
        if (!GeneratedMessageV3.isStringEmpty(script_)) {
          size += GeneratedMessageV3.computeStringSize(2, script_);
        }
        if (enabled_) {
          size += CodedOutputStream
            .computeBoolSize(3, enabled_);
        }
        {
          // For example, changeTypes [0, 2, 1] gives dataSize 3, one byte per small number. Adding
          // 1 tag byte and 1 length byte adds 5 to size.
          int dataSize = 0;
          for (int i = 0; i < changeTypes_.size(); i++) {
            dataSize += CodedOutputStream.computeEnumSizeNoTag(changeTypes_.get(i));
          }
          size += dataSize;
          // The tag and length prefix are added only for a non-empty list. One byte covers tag 34
          // because it is below 128.
          if (!getChangeTypesList().isEmpty()) {
            size += 1;
            size += CodedOutputStream.computeUInt32SizeNoTag(dataSize);
          }
          // Stored on every call; writeTo reads it only when the list is non-empty.
          changeTypesMemoizedSerializedSize = dataSize;
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
      }

      /**
       * Compares changeTypes_ as raw integers, so two different unknown numbers are unequal even
       * though both read as UNRECOGNIZED.
       */
      @Override
      public boolean equals(final Object obj) {
        if (obj == this) {
         return true;
        }
        if (!(obj instanceof ChangeTypeScriptEntryPB other)) {
          return super.equals(obj);
        }

        if (!getEventId()
            .equals(other.getEventId())) return false;
        if (!getScript()
            .equals(other.getScript())) return false;
        if (getEnabled()
            != other.getEnabled()) return false;
        // Compares the raw lists in order, so [VALUE, QUALITY] and [QUALITY, VALUE] are unequal.
        if (!changeTypes_.equals(other.changeTypes_)) return false;
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
      }

      /**
       * Hashes the raw integer list, consistent with equals, and skips it when empty; a result of
       * 0 is recomputed on every call.
       */
      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + EVENTID_FIELD_NUMBER;
        hash = (53 * hash) + getEventId().hashCode();
        hash = (37 * hash) + SCRIPT_FIELD_NUMBER;
        hash = (53 * hash) + getScript().hashCode();
        hash = (37 * hash) + ENABLED_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
            getEnabled());
        if (getChangeTypesCount() > 0) {
          hash = (37 * hash) + CHANGETYPES_FIELD_NUMBER;
          hash = (53 * hash) + changeTypes_.hashCode();
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      /**
       * Delegates to PARSER; packed and unpacked change lists are both accepted.
       */
      public static ChangeTypeScriptEntryPB parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ChangeTypeScriptEntryPB parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ChangeTypeScriptEntryPB parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ChangeTypeScriptEntryPB parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ChangeTypeScriptEntryPB parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ChangeTypeScriptEntryPB parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ChangeTypeScriptEntryPB parseFrom(InputStream input)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
      }
      public static ChangeTypeScriptEntryPB parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
      }
      /**
       * Reads one length-prefixed entry, or returns null at the end of the stream.
       */
      public static ChangeTypeScriptEntryPB parseDelimitedFrom(InputStream input)
          throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
      }
      public static ChangeTypeScriptEntryPB parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }
      public static ChangeTypeScriptEntryPB parseFrom(
          CodedInputStream input)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
      }
      public static ChangeTypeScriptEntryPB parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
      }

      @Override
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
      }
      public static Builder newBuilder(ChangeTypeScriptEntryPB prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
      /**
       * The default instance gets an empty builder; any other instance is merged, so its list is
       * adopted by reference.
       */
      @Override
      public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
      }

      @Override
      protected Builder newBuilderForType(
          BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Scalar fields use presence bits 0x1, 0x2 and 0x4 as in ScriptEntryPB.Builder. Bit 0x8
       * marks changeTypes_ as a private mutable ArrayList, with the same copy-on-write handoff as
       * the container's lists but no field-builder mode.
       */
      public static final class Builder extends
          GeneratedMessageV3.Builder<Builder> implements
          // @@protoc_insertion_point(builder_implements:common.protobuf.tags.ChangeTypeScriptEntryPB)
          ChangeTypeScriptEntryPBOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
          return TagEventScriptsProto.internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
          return TagEventScriptsProto.internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  ChangeTypeScriptEntryPB.class, Builder.class);
        }

        // Construct using ChangeTypeScriptEntryPB.newBuilder()
        private Builder() {

        }

        private Builder(
            BuilderParent parent) {
          super(parent);

        }
        /**
         * Returns all four fields to their defaults and drops ownership of any list.
         */
        @Override
        public Builder clear() {
          super.clear();
          bitField0_ = 0;
          eventId_ = "";
          script_ = "";
          enabled_ = false;
          changeTypes_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
          return this;
        }

        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
          return TagEventScriptsProto.internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_descriptor;
        }

        @Override
        public ChangeTypeScriptEntryPB getDefaultInstanceForType() {
          return ChangeTypeScriptEntryPB.getDefaultInstance();
        }

        /**
         * Never throws, because isInitialized on the result always returns true.
         */
        @Override
        public ChangeTypeScriptEntryPB build() {
          ChangeTypeScriptEntryPB result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Hands the list over before copying the scalars. List ownership does not depend on the
         * scalar bits, so buildPartialRepeatedFields runs even when no scalar was set.
         */
        @Override
        public ChangeTypeScriptEntryPB buildPartial() {
          ChangeTypeScriptEntryPB result = new ChangeTypeScriptEntryPB(this);
          buildPartialRepeatedFields(result);
          if (bitField0_ != 0) { buildPartial0(result); }
          onBuilt();
          return result;
        }

        /**
         * Wraps an owned list as unmodifiable and clears bit 0x8, so the message and the builder
         * share it read-only. The builder copies it before its next change.
         */
        private void buildPartialRepeatedFields(ChangeTypeScriptEntryPB result) {
          if (((bitField0_ & 0x00000008) != 0)) {
            changeTypes_ = Collections.unmodifiableList(changeTypes_);
            bitField0_ = (bitField0_ & ~0x00000008);
          }
          result.changeTypes_ = changeTypes_;
        }

        /**
         * Copies only the scalars whose bits are set. Bit 0x8 plays no part here because the list
         * has already been handed over.
         */
        private void buildPartial0(ChangeTypeScriptEntryPB result) {
          int from_bitField0_ = bitField0_;
          if (((from_bitField0_ & 0x00000001) != 0)) {
            result.eventId_ = eventId_;
          }
          if (((from_bitField0_ & 0x00000002) != 0)) {
            result.script_ = script_;
          }
          if (((from_bitField0_ & 0x00000004) != 0)) {
            result.enabled_ = enabled_;
          }
        }

        @Override
        public Builder clone() {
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
          if (other instanceof ChangeTypeScriptEntryPB) {
            return mergeFrom((ChangeTypeScriptEntryPB)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        /**
         * Scalars are overwritten only with non-default values, and changeTypes are appended, with
         * other's list adopted by reference when this one is empty. For example, this [VALUE] and
         * other [QUALITY, QUALITY] give [VALUE, QUALITY, QUALITY]; duplicates are kept.
         */
        public Builder mergeFrom(ChangeTypeScriptEntryPB other) {
          if (other == ChangeTypeScriptEntryPB.getDefaultInstance()) return this;
          if (!other.getEventId().isEmpty()) {
            eventId_ = other.eventId_;
            bitField0_ |= 0x00000001;
            onChanged();
          }
          if (!other.getScript().isEmpty()) {
            script_ = other.script_;
            bitField0_ |= 0x00000002;
            onChanged();
          }
          if (other.getEnabled() != false) {
            setEnabled(other.getEnabled());
          }
          // When this list is empty, other's list is shared instead of copied and bit 0x8 is
          // cleared, so the next edit copies it.
          if (!other.changeTypes_.isEmpty()) {
            if (changeTypes_.isEmpty()) {
              changeTypes_ = other.changeTypes_;
              bitField0_ = (bitField0_ & ~0x00000008);
            } else {
              ensureChangeTypesIsMutable();
              changeTypes_.addAll(other.changeTypes_);
            }
            onChanged();
          }
          this.mergeUnknownFields(other.getUnknownFields());
          onChanged();
          return this;
        }

        @Override
        public final boolean isInitialized() {
          return true;
        }

        /**
         * Accepts both encodings of field 4, so data written either way is read back. Scalars
         * follow the rule that the last occurrence wins.
         */
        @Override
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          if (extensionRegistry == null) {
            throw new NullPointerException();
          }
          try {
            boolean done = false;
            while (!done) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                case 10: {
                  eventId_ = input.readStringRequireUtf8();
                  bitField0_ |= 0x00000001;
                  break;
                } // case 10
                case 18: {
                  script_ = input.readStringRequireUtf8();
                  bitField0_ |= 0x00000002;
                  break;
                } // case 18
                case 24: {
                  enabled_ = input.readBool();
                  bitField0_ |= 0x00000004;
                  break;
                } // case 24
                // Tag 32 carries one enum value in unpacked form. The raw number is stored without
                // checking it against the enum, so unknown numbers survive a round trip.
                case 32: {
                  int tmpRaw = input.readEnum();
                  ensureChangeTypesIsMutable();
                  changeTypes_.add(tmpRaw);
                  break;
                } // case 32
                // Tag 34 carries the packed form. pushLimit confines reading to the declared
                // length, so the loop stops exactly at the end of the payload, and popLimit
                // restores the enclosing limit. For example, the bytes 34, 2, 1, 2 append QUALITY
                // and then TIMESTAMP.
                case 34: {
                  int length = input.readRawVarint32();
                  int oldLimit = input.pushLimit(length);
                  while(input.getBytesUntilLimit() > 0) {
                    int tmpRaw = input.readEnum();
                    // Called for each element but copies only the first time, because it sets bit
                    // 0x8.
                    ensureChangeTypesIsMutable();
                    changeTypes_.add(tmpRaw);
                  }
                  input.popLimit(oldLimit);
                  break;
                } // case 34
                default: {
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true; // was an endgroup tag
                  }
                  break;
                } // default:
              } // switch (tag)
            } // while (!done)
          } catch (InvalidProtocolBufferException e) {
            // Restores the original stream IOException, if one was wrapped, before rethrowing.
            throw e.unwrapIOException();
          } finally {
            onChanged();
          } // finally
          return this;
        }
        /**
         * Bits 0x1, 0x2 and 0x4 are scalar presence; bit 0x8 means changeTypes_ is owned and
         * mutable.
         */
        private int bitField0_;

        private Object eventId_ = "";
        /**
         * Decodes a ByteString once and caches the String.
         */
        public String getEventId() {
          Object ref = eventId_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            eventId_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getEventIdBytes() {
          Object ref = eventId_;
          if (ref instanceof String) {
            ByteString b = 
              ByteString.copyFromUtf8((String) ref);
            eventId_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Rejects null; an empty string sets the bit but still writes no bytes.
         */
        public Builder setEventId(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          eventId_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }
        /**
         * Resets to the empty string and clears bit 0x1.
         */
        public Builder clearEventId() {
          eventId_ = getDefaultInstance().getEventId();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
          return this;
        }
        /**
         * Rejects invalid UTF-8 with IllegalArgumentException before storing.
         */
        public Builder setEventIdBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          checkByteStringIsUtf8(value);
          eventId_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }

        private Object script_ = "";
        public String getScript() {
          Object ref = script_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            script_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getScriptBytes() {
          Object ref = script_;
          if (ref instanceof String) {
            ByteString b = 
              ByteString.copyFromUtf8((String) ref);
            script_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Rejects null and marks the script as set.
         */
        public Builder setScript(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          script_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }
        /**
         * Resets to the empty string and clears bit 0x2.
         */
        public Builder clearScript() {
          script_ = getDefaultInstance().getScript();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
          return this;
        }
        /**
         * Stores the bytes only after the UTF-8 check passes.
         */
        public Builder setScriptBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          checkByteStringIsUtf8(value);
          script_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }

        private boolean enabled_ ;
        public boolean getEnabled() {
          return enabled_;
        }
        /**
         * Sets bit 0x4 even for false.
         */
        public Builder setEnabled(boolean value) {

          enabled_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }
        /**
         * Clears bit 0x4 and restores false.
         */
        public Builder clearEnabled() {
          bitField0_ = (bitField0_ & ~0x00000004);
          enabled_ = false;
          onChanged();
          return this;
        }

        /**
         * Raw numbers. The list starts as the shared immutable empty list and is copied into an
         * ArrayList on the first change.
         */
        private List<Integer> changeTypes_ =
          Collections.emptyList();
        /**
         * Copy-on-write guard that copies once and then sets bit 0x8.
         */
        private void ensureChangeTypesIsMutable() {
          if (!((bitField0_ & 0x00000008) != 0)) {
            changeTypes_ = new ArrayList<Integer>(changeTypes_);
            bitField0_ |= 0x00000008;
           }
        }
        /**
         * Converting view over the current list, in which unknown numbers show as UNRECOGNIZED.
         */
        public List<ChangeTypePB> getChangeTypesList() {
          return new Internal.ListAdapter<
              Integer, ChangeTypePB>(changeTypes_, changeTypes_converter_);
        }
        public int getChangeTypesCount() {
          return changeTypes_.size();
        }
        /**
         * Converts the raw number at index, mapping unknown numbers to UNRECOGNIZED.
         */
        public ChangeTypePB getChangeTypes(int index) {
          return changeTypes_converter_.convert(changeTypes_.get(index));
        }
        /**
         * Stores value.getNumber(). Passing UNRECOGNIZED throws IllegalArgumentException from
         * getNumber, so only defined constants enter through this path.
         */
        public Builder setChangeTypes(
            int index, ChangeTypePB value) {
          if (value == null) {
              throw new NullPointerException();
          }
          ensureChangeTypesIsMutable();
          changeTypes_.set(index, value.getNumber());
          onChanged();
          return this;
        }
        /**
         * Appends the constant's number; UNRECOGNIZED throws from getNumber before anything is
         * appended.
         */
        public Builder addChangeTypes(ChangeTypePB value) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureChangeTypesIsMutable();
          changeTypes_.add(value.getNumber());
          onChanged();
          return this;
        }
        /**
         * Appends one by one. A null element throws NullPointerException, and UNRECOGNIZED throws
         * IllegalArgumentException, partway through, leaving the earlier elements added.
         */
        public Builder addAllChangeTypes(
            Iterable<? extends ChangeTypePB> values) {
          ensureChangeTypesIsMutable();
          for (ChangeTypePB value : values) {
            changeTypes_.add(value.getNumber());
          }
          onChanged();
          return this;
        }
        /**
         * Returns to the shared empty list and drops ownership.
         */
        public Builder clearChangeTypes() {
          changeTypes_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
          onChanged();
          return this;
        }
        /**
         * Unmodifiable wrapper over the raw numbers.
         */
        public List<Integer>
        getChangeTypesValueList() {
          return Collections.unmodifiableList(changeTypes_);
        }
        public int getChangeTypesValue(int index) {
          return changeTypes_.get(index);
        }
        /**
         * Raw path: any int is stored unchecked, including numbers that no constant defines. Such
         * numbers read back as UNRECOGNIZED but keep their number on the wire.
         */
        public Builder setChangeTypesValue(
            int index, int value) {
          ensureChangeTypesIsMutable();
          changeTypes_.set(index, value);
          onChanged();
          return this;
        }
        /**
         * Appends a raw number without checking it against the enum.
         */
        public Builder addChangeTypesValue(int value) {
          ensureChangeTypesIsMutable();
          changeTypes_.add(value);
          onChanged();
          return this;
        }
        /**
         * A null element fails when unboxed, with a NullPointerException.
         */
        public Builder addAllChangeTypesValue(
            Iterable<Integer> values) {
          ensureChangeTypesIsMutable();
          for (int value : values) {
            changeTypes_.add(value);
          }
          onChanged();
          return this;
        }
        @Override
        public final Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
          return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
          return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:common.protobuf.tags.ChangeTypeScriptEntryPB)
      }

      // @@protoc_insertion_point(class_scope:common.protobuf.tags.ChangeTypeScriptEntryPB)
      private static final ChangeTypeScriptEntryPB DEFAULT_INSTANCE;
      static {
        // Singleton with empty strings, false and an empty change list.
        DEFAULT_INSTANCE = new ChangeTypeScriptEntryPB();
      }

      public static ChangeTypeScriptEntryPB getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static final Parser<ChangeTypeScriptEntryPB>
          PARSER = new AbstractParser<ChangeTypeScriptEntryPB>() {
        @Override
        public ChangeTypeScriptEntryPB parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          // Merges into a new builder and attaches the partial result to any exception.
          Builder builder = newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            throw new InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
          }
          return builder.buildPartial();
        }
      };

      public static Parser<ChangeTypeScriptEntryPB> parser() {
        return PARSER;
      }

      @Override
      public Parser<ChangeTypeScriptEntryPB> getParserForType() {
        return PARSER;
      }

      @Override
      public ChangeTypeScriptEntryPB getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }

    }

    /**
     * Change kinds with wire numbers VALUE 0, QUALITY 1 and TIMESTAMP 2. UNRECOGNIZED (-1) is what
     * readers get for any other number, and it has no wire number of its own.
     */
    public enum ChangeTypePB
        implements ProtocolMessageEnum {
      /**
       * <code>VALUE = 0;</code>
       */
      VALUE(0),
      /**
       * <code>QUALITY = 1;</code>
       */
      QUALITY(1),
      /**
       * <code>TIMESTAMP = 2;</code>
       */
      TIMESTAMP(2),
      /**
       * Produced only by the list converter and by valueOf for a descriptor whose index is -1.
       */
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>VALUE = 0;</code>
       */
      public static final int VALUE_VALUE = 0;
      /**
       * <code>QUALITY = 1;</code>
       */
      public static final int QUALITY_VALUE = 1;
      /**
       * <code>TIMESTAMP = 2;</code>
       */
      public static final int TIMESTAMP_VALUE = 2;


      /**
       * Throws for UNRECOGNIZED because the constant does not keep the number it was read from;
       * the raw value list still holds that number.
       */
      @Override
      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static ChangeTypePB valueOf(int value) {
        return forNumber(value);
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       */
      public static ChangeTypePB forNumber(int value) {
        // Returns null, not UNRECOGNIZED, for unknown numbers; callers such as the list converter
        // do that mapping themselves.
        switch (value) {
          case 0: return VALUE;
          case 1: return QUALITY;
          case 2: return TIMESTAMP;
          default: return null;
        }
      }

      /**
       * Lookup object for resolving numbers to constants; it delegates to forNumber, so unknown
       * numbers give null.
       */
      public static Internal.EnumLiteMap<ChangeTypePB>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final Internal.EnumLiteMap<
          ChangeTypePB> internalValueMap =
            new Internal.EnumLiteMap<ChangeTypePB>() {
              @Override
              public ChangeTypePB findValueByNumber(int number) {
                return ChangeTypePB.forNumber(number);
              }
            };

      /**
       * Relies on declaration order: ordinals 0 to 2 line up with the descriptor's value list.
       * UNRECOGNIZED, with ordinal 3, throws instead of indexing past them.
       */
      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        if (this == UNRECOGNIZED) {
          throw new IllegalStateException(
              "Can't get the descriptor of an unrecognized enum value.");
        }
        return getDescriptor().getValues().get(ordinal());
      }
      @Override
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      /**
       * First enum type of the file descriptor; it can only be read after the outer class's static
       * initializer has run.
       */
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        return TagEventScriptsProto.getDescriptor().getEnumTypes().get(0);
      }

      /**
       * Cached result of values(), so valueOf does not allocate a new array on each call.
       */
      private static final ChangeTypePB[] VALUES = values();

      /**
       * desc must belong to this enum type. An index of -1 yields UNRECOGNIZED; any other index
       * selects the constant in declaration order.
       */
      public static ChangeTypePB valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        if (desc.getIndex() == -1) {
          return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
      }

      /**
       * Wire number given to each constant; getNumber hides it for UNRECOGNIZED.
       */
      private final int value;

      private ChangeTypePB(int value) {
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:common.protobuf.tags.ChangeTypePB)
    }


    /**
     * Per-message descriptors and reflection tables, assigned once in the static block below.
     * Every nested class's getDescriptor and internalGetFieldAccessorTable reads them.
     */
    private static final Descriptors.Descriptor
      internal_static_common_protobuf_tags_TagEventScriptsPB_descriptor;
    private static final 
      GeneratedMessageV3.FieldAccessorTable
        internal_static_common_protobuf_tags_TagEventScriptsPB_fieldAccessorTable;
    private static final Descriptors.Descriptor
      internal_static_common_protobuf_tags_ScriptEntryPB_descriptor;
    private static final 
      GeneratedMessageV3.FieldAccessorTable
        internal_static_common_protobuf_tags_ScriptEntryPB_fieldAccessorTable;
    private static final Descriptors.Descriptor
      internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_descriptor;
    private static final 
      GeneratedMessageV3.FieldAccessorTable
        internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_fieldAccessorTable;

    /**
     * File-level descriptor, from which the enum and message descriptors are taken by position.
     */
    public static Descriptors.FileDescriptor
        getDescriptor() {
      return descriptor;
    }
    private static  Descriptors.FileDescriptor
        descriptor;
    static {
      // Serialized form of the schema file, split across string literals. It is parsed as-is, so
      // it must agree with the classes above field for field.
      String[] descriptorData = {
        "\n,common/protobuf/tags/tag_event_scripts.proto\022\024common.protobuf.tag" +
            "s\"\223\001\n\021TagEventScriptsPB\0224\n\007scripts\030\001 \003(\0132#.co" +
            "mmon.protobuf.tags.ScriptEntryPB\022H\n\021chan" +
            "geTypeScripts\030\002 \003(\0132-.common.protobuf.ta" +
            "gs.ChangeTypeScriptEntryPB\"A\n\rScriptEntr" +
            "yPB\022\017\n\007eventId\030\001 \001(\t\022\016\n\006script\030\002 \001(\t\022\017\n\007e" +
            "nabled\030\003 \001(\b\"\204\001\n\027ChangeTypeScriptEntryPB\022" +
            "\017\n\007eventId\030\001 \001(\t\022\016\n\006script\030\002 \001(\t\022\017\n\007enabl" +
            "ed\030\003 \001(\b\0227\n\013changeTypes\030\004 \003(\0162\".common.p" +
            "rotobuf.tags.ChangeTypePB*5\n\014ChangeTypeP" +
            "B\022\t\n\005VALUE\020\000\022\013\n\007QUALITY\020\001\022\r\n\tTIMESTAMP\020\002" +
            "BH\n0com.garvozo.ignition.comm" +
            "on.protocolbuffers.tagsB\024TagEventScriptsProtob\006proto3"
      };
      // Builds the file descriptor from that data; the empty dependency array means no other
      // descriptor files are needed.
      descriptor = Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
          new Descriptors.FileDescriptor[] {
          });
      // Message types are looked up by position: 0 is TagEventScriptsPB, 1 is ScriptEntryPB and 2
      // is ChangeTypeScriptEntryPB. These indexes must match the order of the serialized data.
      internal_static_common_protobuf_tags_TagEventScriptsPB_descriptor =
        getDescriptor().getMessageTypes().get(0);
      // The name array lists camel-case field names in field order. When first ensured, the
      // accessor table pairs each name with the matching methods on the message and its builder.
      internal_static_common_protobuf_tags_TagEventScriptsPB_fieldAccessorTable = new
        GeneratedMessageV3.FieldAccessorTable(
          internal_static_common_protobuf_tags_TagEventScriptsPB_descriptor,
          new String[] { "Scripts", "ChangeTypeScripts", });
      internal_static_common_protobuf_tags_ScriptEntryPB_descriptor =
        getDescriptor().getMessageTypes().get(1);
      // Three names, one for each field of ScriptEntryPB, in field-number order.
      internal_static_common_protobuf_tags_ScriptEntryPB_fieldAccessorTable = new
        GeneratedMessageV3.FieldAccessorTable(
          internal_static_common_protobuf_tags_ScriptEntryPB_descriptor,
          new String[] { "EventId", "Script", "Enabled", });
      internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_descriptor =
        getDescriptor().getMessageTypes().get(2);
      // Four names, because this message adds ChangeTypes as field 4; the count and order must
      // match the descriptor's fields.
      internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_fieldAccessorTable = new
        GeneratedMessageV3.FieldAccessorTable(
          internal_static_common_protobuf_tags_ChangeTypeScriptEntryPB_descriptor,
          new String[] { "EventId", "Script", "Enabled", "ChangeTypes", });
    }

  // @@protoc_insertion_point(outer_class_scope)
}
