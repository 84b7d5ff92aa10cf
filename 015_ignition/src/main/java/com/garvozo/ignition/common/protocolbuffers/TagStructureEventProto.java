package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TagStructureEventProto {
    private static final Descriptors.Descriptor internal_static_common_protobuf_TagStructureEventPB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_TagStructureEventPB_fieldAccessorTable;

    private static final Descriptors.Descriptor internal_static_common_protobuf_MovedTagPB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_MovedTagPB_fieldAccessorTable;

    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {"\n)common/protobuf/tag_structure_event.proto\u0012\u000fcommon.protobuf\u001a&common/protobuf/node_browse_info" +
                                       ".proto\u001a\u001ecommon/protobuf/tag_path.proto" +
                                       "\"³\u0001\n\u0013TagStructureEventPB\u00124\n\taddedTags\u0018\u0001" +
                                       " \u0003(\u000b2!.common.protobuf.NodeBrowseInfoPB\u00126\n\u000bremovedTags\u0018\u0002 \u0003(\u000b2!" +
                                       ".common.protobuf.NodeBrowseInfoPB\u0012.\n\tmovedTags\u0018\u0003 \u0003(\u000b2\u001b.common" +
                                       ".protobuf.MovedTagPB\"m\n\nMovedTagPB\u0012+\n\u0007oldPath\u0018\u0001 \u0001(\u000b2\u001a.common" +
                                       ".protobuf.TagPathPB\u00122\n\u0007newInfo\u0018\u0002 \u0001(\u000b2!.common.protobuf" +
                                       ".NodeBrowseInfoPBBE\n+com.garvozo.ignition.common.protocolbuffersB\u0016" +
                                       "TagStructureEventProtob\u0006proto3"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                                                                               new Descriptors.FileDescriptor[] {
                                                                                   NodeBrowseInfoProto.getDescriptor(),
                                                                                   TagPathProto.getDescriptor()
                                                                               });
        internal_static_common_protobuf_TagStructureEventPB_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_common_protobuf_TagStructureEventPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
            internal_static_common_protobuf_TagStructureEventPB_descriptor, new String[] {"AddedTags", "RemovedTags", "MovedTags"});
        internal_static_common_protobuf_MovedTagPB_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_common_protobuf_MovedTagPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
            internal_static_common_protobuf_MovedTagPB_descriptor, new String[] {"OldPath", "NewInfo"});
        NodeBrowseInfoProto.getDescriptor();
        TagPathProto.getDescriptor();
    }

    private TagStructureEventProto() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public interface TagStructureEventPBOrBuilder extends
        com.google.protobuf.MessageOrBuilder {

        java.util.List<NodeBrowseInfoProto.NodeBrowseInfoPB>
        getAddedTagsList();
        NodeBrowseInfoProto.NodeBrowseInfoPB getAddedTags(int index);
        int getAddedTagsCount();
        java.util.List<? extends NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
            getAddedTagsOrBuilderList();
        NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder getAddedTagsOrBuilder(
            int index);

        java.util.List<NodeBrowseInfoProto.NodeBrowseInfoPB>
        getRemovedTagsList();
        NodeBrowseInfoProto.NodeBrowseInfoPB getRemovedTags(int index);
        int getRemovedTagsCount();
        java.util.List<? extends NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
            getRemovedTagsOrBuilderList();
        NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder getRemovedTagsOrBuilder(
            int index);

        java.util.List<MovedTagPB>
        getMovedTagsList();
        MovedTagPB getMovedTags(int index);
        int getMovedTagsCount();
        java.util.List<? extends MovedTagPBOrBuilder>
            getMovedTagsOrBuilderList();
        MovedTagPBOrBuilder getMovedTagsOrBuilder(
            int index);
    }

    public static final class TagStructureEventPB extends
        GeneratedMessageV3 implements
        TagStructureEventPBOrBuilder {

        private static final long serialVersionUID = 0L;

        private TagStructureEventPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private TagStructureEventPB() {
            addedTags_ = Collections.emptyList();
            removedTags_ = Collections.emptyList();
            movedTags_ = Collections.emptyList();
        }

        @Override
        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new TagStructureEventPB();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return TagStructureEventProto.internal_static_common_protobuf_TagStructureEventPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return TagStructureEventProto.internal_static_common_protobuf_TagStructureEventPB_fieldAccessorTable
                .ensureFieldAccessorsInitialized(TagStructureEventPB.class, TagStructureEventPB.Builder.class);
        }

        public static final int ADDEDTAGS_FIELD_NUMBER = 1;
        private List<NodeBrowseInfoProto.NodeBrowseInfoPB> addedTags_;

        @Override
        public java.util.List<NodeBrowseInfoProto.NodeBrowseInfoPB> getAddedTagsList() {
            return addedTags_;
        }

        @Override
        public java.util.List<? extends NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
        getAddedTagsOrBuilderList() {
            return addedTags_;
        }

        @Override
        public int getAddedTagsCount() {
            return addedTags_.size();
        }

        @Override
        public NodeBrowseInfoProto.NodeBrowseInfoPB getAddedTags(int index) {
            return addedTags_.get(index);
        }

        @Override
        public NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder getAddedTagsOrBuilder(
            int index) {
            return addedTags_.get(index);
        }

        public static final int REMOVEDTAGS_FIELD_NUMBER = 2;
        private List<NodeBrowseInfoProto.NodeBrowseInfoPB> removedTags_;

        @Override
        public java.util.List<NodeBrowseInfoProto.NodeBrowseInfoPB> getRemovedTagsList() {
            return removedTags_;
        }

        @Override
        public java.util.List<? extends NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
        getRemovedTagsOrBuilderList() {
            return removedTags_;
        }

        @Override
        public int getRemovedTagsCount() {
            return removedTags_.size();
        }

        @Override
        public NodeBrowseInfoProto.NodeBrowseInfoPB getRemovedTags(int index) {
            return removedTags_.get(index);
        }

        @Override
        public NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder getRemovedTagsOrBuilder(
            int index) {
            return removedTags_.get(index);
        }

        public static final int MOVEDTAGS_FIELD_NUMBER = 3;
        private List<MovedTagPB> movedTags_;

        @Override
        public java.util.List<MovedTagPB> getMovedTagsList() {
            return movedTags_;
        }

        @Override
        public java.util.List<? extends MovedTagPBOrBuilder>
        getMovedTagsOrBuilderList() {
            return movedTags_;
        }

        @Override
        public int getMovedTagsCount() {
            return movedTags_.size();
        }

        @Override
        public MovedTagPB getMovedTags(int index) {
            return movedTags_.get(index);
        }

        @Override
        public MovedTagPBOrBuilder getMovedTagsOrBuilder(
            int index) {
            return movedTags_.get(index);
        }

        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
        throws IOException {
            for (int i = 0; i < addedTags_.size(); i++) {
                output.writeMessage(1, addedTags_.get(i));
            }
            for (int i = 0; i < removedTags_.size(); i++) {
                output.writeMessage(2, removedTags_.get(i));
            }
            for (int i = 0; i < movedTags_.size(); i++) {
                output.writeMessage(3, movedTags_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            for (int i = 0; i < addedTags_.size(); i++) {
                size += com.google.protobuf.CodedOutputStream
                            .computeMessageSize(1, addedTags_.get(i));
            }
            for (int i = 0; i < removedTags_.size(); i++) {
                size += com.google.protobuf.CodedOutputStream
                            .computeMessageSize(2, removedTags_.get(i));
            }
            for (int i = 0; i < movedTags_.size(); i++) {
                size += com.google.protobuf.CodedOutputStream
                            .computeMessageSize(3, movedTags_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof TagStructureEventPB)) {
                return super.equals(obj);
            }
            TagStructureEventPB other = (TagStructureEventPB) obj;

            if (!getAddedTagsList()
                     .equals(other.getAddedTagsList())) {
                return false;
            }
            if (!getRemovedTagsList()
                     .equals(other.getRemovedTagsList())) {
                return false;
            }
            if (!getMovedTagsList()
                     .equals(other.getMovedTagsList())) {
                return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            if (getAddedTagsCount() > 0) {
                hash = 37 * hash + ADDEDTAGS_FIELD_NUMBER;
                hash = 53 * hash + getAddedTagsList().hashCode();
            }
            if (getRemovedTagsCount() > 0) {
                hash = 37 * hash + REMOVEDTAGS_FIELD_NUMBER;
                hash = 53 * hash + getRemovedTagsList().hashCode();
            }
            if (getMovedTagsCount() > 0) {
                hash = 37 * hash + MOVEDTAGS_FIELD_NUMBER;
                hash = 53 * hash + getMovedTagsList().hashCode();
            }
            hash = 29 * hash + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static TagStructureEventPB parseFrom(
            java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TagStructureEventPB parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TagStructureEventPB parseFrom(
            ByteString data)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TagStructureEventPB parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TagStructureEventPB parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TagStructureEventPB parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TagStructureEventPB parseFrom(InputStream input)
        throws IOException {
            return GeneratedMessageV3
                       .parseWithIOException(PARSER, input);
        }

        public static TagStructureEventPB parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
        throws IOException {
            return GeneratedMessageV3
                       .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static TagStructureEventPB parseDelimitedFrom(InputStream input)
        throws IOException {
            return GeneratedMessageV3
                       .parseDelimitedWithIOException(PARSER, input);
        }

        public static TagStructureEventPB parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
        throws IOException {
            return GeneratedMessageV3
                       .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static TagStructureEventPB parseFrom(
            CodedInputStream input)
        throws IOException {
            return GeneratedMessageV3
                       .parseWithIOException(PARSER, input);
        }

        public static TagStructureEventPB parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
        throws IOException {
            return GeneratedMessageV3
                       .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(TagStructureEventPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                       ? new Builder()
                       : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            TagStructureEventPBOrBuilder {

            public static final Descriptors.Descriptor getDescriptor() {
                return TagStructureEventProto.internal_static_common_protobuf_TagStructureEventPB_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return TagStructureEventProto.internal_static_common_protobuf_TagStructureEventPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(TagStructureEventPB.class, TagStructureEventPB.Builder.class);
            }

            private Builder() {
            }

            private Builder(
                BuilderParent parent) {
                super(parent);
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                if (addedTagsBuilder_ == null) {
                    addedTags_ = Collections.emptyList();
                } else {
                    addedTags_ = null;
                    addedTagsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000001);
                if (removedTagsBuilder_ == null) {
                    removedTags_ = Collections.emptyList();
                } else {
                    removedTags_ = null;
                    removedTagsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                if (movedTagsBuilder_ == null) {
                    movedTags_ = Collections.emptyList();
                } else {
                    movedTags_ = null;
                    movedTagsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000004);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return TagStructureEventProto.internal_static_common_protobuf_TagStructureEventPB_descriptor;
            }

            @Override
            public TagStructureEventPB getDefaultInstanceForType() {
                return TagStructureEventPB.getDefaultInstance();
            }

            @Override
            public TagStructureEventPB build() {
                TagStructureEventPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public TagStructureEventPB buildPartial() {
                TagStructureEventPB result = new TagStructureEventPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(TagStructureEventPB result) {
                if (addedTagsBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0)) {
                        addedTags_ = Collections.unmodifiableList(addedTags_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.addedTags_ = addedTags_;
                } else {
                    result.addedTags_ = addedTagsBuilder_.build();
                }
                if (removedTagsBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0)) {
                        removedTags_ = Collections.unmodifiableList(removedTags_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.removedTags_ = removedTags_;
                } else {
                    result.removedTags_ = removedTagsBuilder_.build();
                }
                if (movedTagsBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0)) {
                        movedTags_ = Collections.unmodifiableList(movedTags_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.movedTags_ = movedTags_;
                } else {
                    result.movedTags_ = movedTagsBuilder_.build();
                }
            }

            private void buildPartial0(TagStructureEventPB result) {
                int from_bitField0_ = bitField0_;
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
                if (other instanceof TagStructureEventPB) {
                    return mergeFrom((TagStructureEventPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(TagStructureEventPB other) {
                if (other == TagStructureEventPB.getDefaultInstance()) {
                    return this;
                }
                if (addedTagsBuilder_ == null) {
                    if (!other.addedTags_.isEmpty()) {
                        if (addedTags_.isEmpty()) {
                            addedTags_ = other.addedTags_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            ensureAddedTagsIsMutable();
                            addedTags_.addAll(other.addedTags_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.addedTags_.isEmpty()) {
                        if (addedTagsBuilder_.isEmpty()) {
                            addedTagsBuilder_.dispose();
                            addedTagsBuilder_ = null;
                            addedTags_ = other.addedTags_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            addedTagsBuilder_ =
                                TagStructureEventPB.alwaysUseFieldBuilders
                                ? getAddedTagsFieldBuilder()
                                : null;
                        } else {
                            addedTagsBuilder_.addAllMessages(other.addedTags_);
                        }
                    }
                }
                if (removedTagsBuilder_ == null) {
                    if (!other.removedTags_.isEmpty()) {
                        if (removedTags_.isEmpty()) {
                            removedTags_ = other.removedTags_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            ensureRemovedTagsIsMutable();
                            removedTags_.addAll(other.removedTags_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.removedTags_.isEmpty()) {
                        if (removedTagsBuilder_.isEmpty()) {
                            removedTagsBuilder_.dispose();
                            removedTagsBuilder_ = null;
                            removedTags_ = other.removedTags_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            removedTagsBuilder_ =
                                TagStructureEventPB.alwaysUseFieldBuilders
                                ? getRemovedTagsFieldBuilder()
                                : null;
                        } else {
                            removedTagsBuilder_.addAllMessages(other.removedTags_);
                        }
                    }
                }
                if (movedTagsBuilder_ == null) {
                    if (!other.movedTags_.isEmpty()) {
                        if (movedTags_.isEmpty()) {
                            movedTags_ = other.movedTags_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureMovedTagsIsMutable();
                            movedTags_.addAll(other.movedTags_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.movedTags_.isEmpty()) {
                        if (movedTagsBuilder_.isEmpty()) {
                            movedTagsBuilder_.dispose();
                            movedTagsBuilder_ = null;
                            movedTags_ = other.movedTags_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            movedTagsBuilder_ =
                                TagStructureEventPB.alwaysUseFieldBuilders
                                ? getMovedTagsFieldBuilder()
                                : null;
                        } else {
                            movedTagsBuilder_.addAllMessages(other.movedTags_);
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

            @Override
            public Builder mergeFrom(
                com.google.protobuf.CodedInputStream input,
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
                                NodeBrowseInfoProto.NodeBrowseInfoPB
                                    m =
                                    input.readMessage(
                                        NodeBrowseInfoProto.NodeBrowseInfoPB.parser(),
                                        extensionRegistry);
                                if (addedTagsBuilder_ == null) {
                                    ensureAddedTagsIsMutable();
                                    addedTags_.add(m);
                                } else {
                                    addedTagsBuilder_.addMessage(m);
                                }
                                break;
                            }
                            case 18: {
                                NodeBrowseInfoProto.NodeBrowseInfoPB
                                    m =
                                    input.readMessage(
                                        NodeBrowseInfoProto.NodeBrowseInfoPB.parser(),
                                        extensionRegistry);
                                if (removedTagsBuilder_ == null) {
                                    ensureRemovedTagsIsMutable();
                                    removedTags_.add(m);
                                } else {
                                    removedTagsBuilder_.addMessage(m);
                                }
                                break;
                            }
                            case 26: {
                                MovedTagPB m =
                                    input.readMessage(
                                        MovedTagPB.parser(),
                                        extensionRegistry);
                                if (movedTagsBuilder_ == null) {
                                    ensureMovedTagsIsMutable();
                                    movedTags_.add(m);
                                } else {
                                    movedTagsBuilder_.addMessage(m);
                                }
                                break;
                            }
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry,
                                                             tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            private int bitField0_;

            private List<NodeBrowseInfoProto.NodeBrowseInfoPB> addedTags_ =
                Collections.emptyList();

            private void ensureAddedTagsIsMutable() {
                if (!((bitField0_ & 0x00000001) != 0)) {
                    addedTags_ = new ArrayList<NodeBrowseInfoProto.NodeBrowseInfoPB>(addedTags_);
                    bitField0_ |= 0x00000001;
                }
            }

            private RepeatedFieldBuilderV3<
                NodeBrowseInfoProto.NodeBrowseInfoPB, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder, NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
                addedTagsBuilder_;

            @Override
            public java.util.List<NodeBrowseInfoProto.NodeBrowseInfoPB> getAddedTagsList() {
                if (addedTagsBuilder_ == null) {
                    return Collections.unmodifiableList(addedTags_);
                } else {
                    return addedTagsBuilder_.getMessageList();
                }
            }

            @Override
            public int getAddedTagsCount() {
                if (addedTagsBuilder_ == null) {
                    return addedTags_.size();
                } else {
                    return addedTagsBuilder_.getCount();
                }
            }

            @Override
            public NodeBrowseInfoProto.NodeBrowseInfoPB getAddedTags(int index) {
                if (addedTagsBuilder_ == null) {
                    return addedTags_.get(index);
                } else {
                    return addedTagsBuilder_.getMessage(index);
                }
            }

            public Builder setAddedTags(
                int index, NodeBrowseInfoProto.NodeBrowseInfoPB value) {
                if (addedTagsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAddedTagsIsMutable();
                    addedTags_.set(index, value);
                    onChanged();
                } else {
                    addedTagsBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Builder setAddedTags(
                int index, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder builderForValue) {
                if (addedTagsBuilder_ == null) {
                    ensureAddedTagsIsMutable();
                    addedTags_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    addedTagsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addAddedTags(NodeBrowseInfoProto.NodeBrowseInfoPB value) {
                if (addedTagsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAddedTagsIsMutable();
                    addedTags_.add(value);
                    onChanged();
                } else {
                    addedTagsBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder addAddedTags(
                int index, NodeBrowseInfoProto.NodeBrowseInfoPB value) {
                if (addedTagsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAddedTagsIsMutable();
                    addedTags_.add(index, value);
                    onChanged();
                } else {
                    addedTagsBuilder_.addMessage(index, value);
                }
                return this;
            }

            public Builder addAddedTags(
                NodeBrowseInfoProto.NodeBrowseInfoPB.Builder builderForValue) {
                if (addedTagsBuilder_ == null) {
                    ensureAddedTagsIsMutable();
                    addedTags_.add(builderForValue.build());
                    onChanged();
                } else {
                    addedTagsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Builder addAddedTags(
                int index, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder builderForValue) {
                if (addedTagsBuilder_ == null) {
                    ensureAddedTagsIsMutable();
                    addedTags_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    addedTagsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addAllAddedTags(
                Iterable<? extends NodeBrowseInfoProto.NodeBrowseInfoPB> values) {
                if (addedTagsBuilder_ == null) {
                    ensureAddedTagsIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, addedTags_);
                    onChanged();
                } else {
                    addedTagsBuilder_.addAllMessages(values);
                }
                return this;
            }

            public Builder clearAddedTags() {
                if (addedTagsBuilder_ == null) {
                    addedTags_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    addedTagsBuilder_.clear();
                }
                return this;
            }

            public Builder removeAddedTags(int index) {
                if (addedTagsBuilder_ == null) {
                    ensureAddedTagsIsMutable();
                    addedTags_.remove(index);
                    onChanged();
                } else {
                    addedTagsBuilder_.remove(index);
                }
                return this;
            }

            public NodeBrowseInfoProto.NodeBrowseInfoPB.Builder getAddedTagsBuilder(
                int index) {
                return getAddedTagsFieldBuilder().getBuilder(index);
            }

            @Override
            public NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder getAddedTagsOrBuilder(
                int index) {
                if (addedTagsBuilder_ == null) {
                    return addedTags_.get(index);
                } else {
                    return addedTagsBuilder_.getMessageOrBuilder(index);
                }
            }

            @Override
            public java.util.List<? extends NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
            getAddedTagsOrBuilderList() {
                if (addedTagsBuilder_ != null) {
                    return addedTagsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(addedTags_);
                }
            }

            public NodeBrowseInfoProto.NodeBrowseInfoPB.Builder addAddedTagsBuilder() {
                return getAddedTagsFieldBuilder().addBuilder(
                    NodeBrowseInfoProto.NodeBrowseInfoPB.getDefaultInstance());
            }

            public NodeBrowseInfoProto.NodeBrowseInfoPB.Builder addAddedTagsBuilder(
                int index) {
                return getAddedTagsFieldBuilder().addBuilder(
                    index, NodeBrowseInfoProto.NodeBrowseInfoPB.getDefaultInstance());
            }

            public java.util.List<NodeBrowseInfoProto.NodeBrowseInfoPB.Builder>
            getAddedTagsBuilderList() {
                return getAddedTagsFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                NodeBrowseInfoProto.NodeBrowseInfoPB, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder, NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
            getAddedTagsFieldBuilder() {
                if (addedTagsBuilder_ == null) {
                    addedTagsBuilder_ =
                        new RepeatedFieldBuilderV3<
                            NodeBrowseInfoProto.NodeBrowseInfoPB, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder, NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>(
                            addedTags_,
                            ((bitField0_ & 0x00000001) != 0),
                            getParentForChildren(),
                            isClean());
                    addedTags_ = null;
                }
                return addedTagsBuilder_;
            }

            private List<NodeBrowseInfoProto.NodeBrowseInfoPB> removedTags_ =
                Collections.emptyList();

            private void ensureRemovedTagsIsMutable() {
                if (!((bitField0_ & 0x00000002) != 0)) {
                    removedTags_ = new ArrayList<NodeBrowseInfoProto.NodeBrowseInfoPB>(removedTags_);
                    bitField0_ |= 0x00000002;
                }
            }

            private RepeatedFieldBuilderV3<
                NodeBrowseInfoProto.NodeBrowseInfoPB, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder, NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
                removedTagsBuilder_;

            @Override
            public java.util.List<NodeBrowseInfoProto.NodeBrowseInfoPB> getRemovedTagsList() {
                if (removedTagsBuilder_ == null) {
                    return Collections.unmodifiableList(removedTags_);
                } else {
                    return removedTagsBuilder_.getMessageList();
                }
            }

            @Override
            public int getRemovedTagsCount() {
                if (removedTagsBuilder_ == null) {
                    return removedTags_.size();
                } else {
                    return removedTagsBuilder_.getCount();
                }
            }

            @Override
            public NodeBrowseInfoProto.NodeBrowseInfoPB getRemovedTags(int index) {
                if (removedTagsBuilder_ == null) {
                    return removedTags_.get(index);
                } else {
                    return removedTagsBuilder_.getMessage(index);
                }
            }

            public Builder setRemovedTags(
                int index, NodeBrowseInfoProto.NodeBrowseInfoPB value) {
                if (removedTagsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureRemovedTagsIsMutable();
                    removedTags_.set(index, value);
                    onChanged();
                } else {
                    removedTagsBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Builder setRemovedTags(
                int index, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder builderForValue) {
                if (removedTagsBuilder_ == null) {
                    ensureRemovedTagsIsMutable();
                    removedTags_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    removedTagsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addRemovedTags(NodeBrowseInfoProto.NodeBrowseInfoPB value) {
                if (removedTagsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureRemovedTagsIsMutable();
                    removedTags_.add(value);
                    onChanged();
                } else {
                    removedTagsBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder addRemovedTags(
                int index, NodeBrowseInfoProto.NodeBrowseInfoPB value) {
                if (removedTagsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureRemovedTagsIsMutable();
                    removedTags_.add(index, value);
                    onChanged();
                } else {
                    removedTagsBuilder_.addMessage(index, value);
                }
                return this;
            }

            public Builder addRemovedTags(
                NodeBrowseInfoProto.NodeBrowseInfoPB.Builder builderForValue) {
                if (removedTagsBuilder_ == null) {
                    ensureRemovedTagsIsMutable();
                    removedTags_.add(builderForValue.build());
                    onChanged();
                } else {
                    removedTagsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Builder addRemovedTags(
                int index, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder builderForValue) {
                if (removedTagsBuilder_ == null) {
                    ensureRemovedTagsIsMutable();
                    removedTags_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    removedTagsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addAllRemovedTags(
                Iterable<? extends NodeBrowseInfoProto.NodeBrowseInfoPB> values) {
                if (removedTagsBuilder_ == null) {
                    ensureRemovedTagsIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, removedTags_);
                    onChanged();
                } else {
                    removedTagsBuilder_.addAllMessages(values);
                }
                return this;
            }

            public Builder clearRemovedTags() {
                if (removedTagsBuilder_ == null) {
                    removedTags_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    removedTagsBuilder_.clear();
                }
                return this;
            }

            public Builder removeRemovedTags(int index) {
                if (removedTagsBuilder_ == null) {
                    ensureRemovedTagsIsMutable();
                    removedTags_.remove(index);
                    onChanged();
                } else {
                    removedTagsBuilder_.remove(index);
                }
                return this;
            }

            public NodeBrowseInfoProto.NodeBrowseInfoPB.Builder getRemovedTagsBuilder(
                int index) {
                return getRemovedTagsFieldBuilder().getBuilder(index);
            }

            @Override
            public NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder getRemovedTagsOrBuilder(
                int index) {
                if (removedTagsBuilder_ == null) {
                    return removedTags_.get(index);
                } else {
                    return removedTagsBuilder_.getMessageOrBuilder(index);
                }
            }

            @Override
            public java.util.List<? extends NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
            getRemovedTagsOrBuilderList() {
                if (removedTagsBuilder_ != null) {
                    return removedTagsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(removedTags_);
                }
            }

            public NodeBrowseInfoProto.NodeBrowseInfoPB.Builder addRemovedTagsBuilder() {
                return getRemovedTagsFieldBuilder().addBuilder(
                    NodeBrowseInfoProto.NodeBrowseInfoPB.getDefaultInstance());
            }

            public NodeBrowseInfoProto.NodeBrowseInfoPB.Builder addRemovedTagsBuilder(
                int index) {
                return getRemovedTagsFieldBuilder().addBuilder(
                    index, NodeBrowseInfoProto.NodeBrowseInfoPB.getDefaultInstance());
            }

            public java.util.List<NodeBrowseInfoProto.NodeBrowseInfoPB.Builder>
            getRemovedTagsBuilderList() {
                return getRemovedTagsFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                NodeBrowseInfoProto.NodeBrowseInfoPB, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder, NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
            getRemovedTagsFieldBuilder() {
                if (removedTagsBuilder_ == null) {
                    removedTagsBuilder_ =
                        new RepeatedFieldBuilderV3<
                            NodeBrowseInfoProto.NodeBrowseInfoPB, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder, NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>(
                            removedTags_,
                            ((bitField0_ & 0x00000002) != 0),
                            getParentForChildren(),
                            isClean());
                    removedTags_ = null;
                }
                return removedTagsBuilder_;
            }

            private List<MovedTagPB> movedTags_ =
                Collections.emptyList();

            private void ensureMovedTagsIsMutable() {
                if (!((bitField0_ & 0x00000004) != 0)) {
                    movedTags_ = new ArrayList<MovedTagPB>(movedTags_);
                    bitField0_ |= 0x00000004;
                }
            }

            private RepeatedFieldBuilderV3<
                MovedTagPB, MovedTagPB.Builder, MovedTagPBOrBuilder>
                movedTagsBuilder_;

            @Override
            public java.util.List<MovedTagPB> getMovedTagsList() {
                if (movedTagsBuilder_ == null) {
                    return Collections.unmodifiableList(movedTags_);
                } else {
                    return movedTagsBuilder_.getMessageList();
                }
            }

            @Override
            public int getMovedTagsCount() {
                if (movedTagsBuilder_ == null) {
                    return movedTags_.size();
                } else {
                    return movedTagsBuilder_.getCount();
                }
            }

            @Override
            public MovedTagPB getMovedTags(int index) {
                if (movedTagsBuilder_ == null) {
                    return movedTags_.get(index);
                } else {
                    return movedTagsBuilder_.getMessage(index);
                }
            }

            public Builder setMovedTags(
                int index, MovedTagPB value) {
                if (movedTagsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMovedTagsIsMutable();
                    movedTags_.set(index, value);
                    onChanged();
                } else {
                    movedTagsBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Builder setMovedTags(
                int index, MovedTagPB.Builder builderForValue) {
                if (movedTagsBuilder_ == null) {
                    ensureMovedTagsIsMutable();
                    movedTags_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    movedTagsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addMovedTags(MovedTagPB value) {
                if (movedTagsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMovedTagsIsMutable();
                    movedTags_.add(value);
                    onChanged();
                } else {
                    movedTagsBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder addMovedTags(
                int index, MovedTagPB value) {
                if (movedTagsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMovedTagsIsMutable();
                    movedTags_.add(index, value);
                    onChanged();
                } else {
                    movedTagsBuilder_.addMessage(index, value);
                }
                return this;
            }

            public Builder addMovedTags(
                MovedTagPB.Builder builderForValue) {
                if (movedTagsBuilder_ == null) {
                    ensureMovedTagsIsMutable();
                    movedTags_.add(builderForValue.build());
                    onChanged();
                } else {
                    movedTagsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Builder addMovedTags(
                int index, MovedTagPB.Builder builderForValue) {
                if (movedTagsBuilder_ == null) {
                    ensureMovedTagsIsMutable();
                    movedTags_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    movedTagsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addAllMovedTags(
                Iterable<? extends MovedTagPB> values) {
                if (movedTagsBuilder_ == null) {
                    ensureMovedTagsIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, movedTags_);
                    onChanged();
                } else {
                    movedTagsBuilder_.addAllMessages(values);
                }
                return this;
            }

            public Builder clearMovedTags() {
                if (movedTagsBuilder_ == null) {
                    movedTags_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                } else {
                    movedTagsBuilder_.clear();
                }
                return this;
            }

            public Builder removeMovedTags(int index) {
                if (movedTagsBuilder_ == null) {
                    ensureMovedTagsIsMutable();
                    movedTags_.remove(index);
                    onChanged();
                } else {
                    movedTagsBuilder_.remove(index);
                }
                return this;
            }

            public MovedTagPB.Builder getMovedTagsBuilder(
                int index) {
                return getMovedTagsFieldBuilder().getBuilder(index);
            }

            @Override
            public MovedTagPBOrBuilder getMovedTagsOrBuilder(
                int index) {
                if (movedTagsBuilder_ == null) {
                    return movedTags_.get(index);
                } else {
                    return movedTagsBuilder_.getMessageOrBuilder(index);
                }
            }

            @Override
            public java.util.List<? extends MovedTagPBOrBuilder>
            getMovedTagsOrBuilderList() {
                if (movedTagsBuilder_ != null) {
                    return movedTagsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(movedTags_);
                }
            }

            public MovedTagPB.Builder addMovedTagsBuilder() {
                return getMovedTagsFieldBuilder().addBuilder(
                    MovedTagPB.getDefaultInstance());
            }

            public MovedTagPB.Builder addMovedTagsBuilder(
                int index) {
                return getMovedTagsFieldBuilder().addBuilder(
                    index, MovedTagPB.getDefaultInstance());
            }

            public java.util.List<MovedTagPB.Builder>
            getMovedTagsBuilderList() {
                return getMovedTagsFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                MovedTagPB, MovedTagPB.Builder, MovedTagPBOrBuilder>
            getMovedTagsFieldBuilder() {
                if (movedTagsBuilder_ == null) {
                    movedTagsBuilder_ =
                        new RepeatedFieldBuilderV3<
                            MovedTagPB, MovedTagPB.Builder, MovedTagPBOrBuilder>(
                            movedTags_,
                            ((bitField0_ & 0x00000004) != 0),
                            getParentForChildren(),
                            isClean());
                    movedTags_ = null;
                }
                return movedTagsBuilder_;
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

        }

        private static final TagStructureEventPB DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new TagStructureEventPB();
        }

        public static TagStructureEventPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final com.google.protobuf.Parser<TagStructureEventPB>
            PARSER = new com.google.protobuf.AbstractParser<TagStructureEventPB>() {
            @Override
            public TagStructureEventPB parsePartialFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException()
                          .setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                              .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        public static com.google.protobuf.Parser<TagStructureEventPB> parser() {
            return PARSER;
        }

        @Override
        public com.google.protobuf.Parser<TagStructureEventPB> getParserForType() {
            return PARSER;
        }

        @Override
        public TagStructureEventPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    public interface MovedTagPBOrBuilder extends
        com.google.protobuf.MessageOrBuilder {

        boolean hasOldPath();
        TagPathProto.TagPathPB getOldPath();
        TagPathProto.TagPathPBOrBuilder getOldPathOrBuilder();

        boolean hasNewInfo();
        NodeBrowseInfoProto.NodeBrowseInfoPB getNewInfo();
        NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder getNewInfoOrBuilder();
    }

    public static final class MovedTagPB extends
        GeneratedMessageV3 implements
        MovedTagPBOrBuilder {

        private static final long serialVersionUID = 0L;

        private MovedTagPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private MovedTagPB() {
        }

        @Override
        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new MovedTagPB();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return TagStructureEventProto.internal_static_common_protobuf_MovedTagPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return TagStructureEventProto.internal_static_common_protobuf_MovedTagPB_fieldAccessorTable
                .ensureFieldAccessorsInitialized(MovedTagPB.class, MovedTagPB.Builder.class);
        }

        private int bitField0_;

        public static final int OLDPATH_FIELD_NUMBER = 1;
        private TagPathProto.TagPathPB oldPath_;

        @Override
        public boolean hasOldPath() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public TagPathProto.TagPathPB getOldPath() {
            return oldPath_ == null ? TagPathProto.TagPathPB.getDefaultInstance() : oldPath_;
        }

        @Override
        public TagPathProto.TagPathPBOrBuilder getOldPathOrBuilder() {
            return oldPath_ == null ? TagPathProto.TagPathPB.getDefaultInstance() : oldPath_;
        }

        public static final int NEWINFO_FIELD_NUMBER = 2;
        private NodeBrowseInfoProto.NodeBrowseInfoPB newInfo_;

        @Override
        public boolean hasNewInfo() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        @Override
        public NodeBrowseInfoProto.NodeBrowseInfoPB getNewInfo() {
            return newInfo_ == null ? NodeBrowseInfoProto.NodeBrowseInfoPB.getDefaultInstance() : newInfo_;
        }

        @Override
        public NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder getNewInfoOrBuilder() {
            return newInfo_ == null ? NodeBrowseInfoProto.NodeBrowseInfoPB.getDefaultInstance() : newInfo_;
        }

        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
        throws IOException {
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getOldPath());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getNewInfo());
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += com.google.protobuf.CodedOutputStream
                            .computeMessageSize(1, getOldPath());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += com.google.protobuf.CodedOutputStream
                            .computeMessageSize(2, getNewInfo());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof MovedTagPB)) {
                return super.equals(obj);
            }
            MovedTagPB other = (MovedTagPB) obj;

            if (hasOldPath() != other.hasOldPath()) {
                return false;
            }
            if (hasOldPath()) {
                if (!getOldPath()
                         .equals(other.getOldPath())) {
                    return false;
                }
            }
            if (hasNewInfo() != other.hasNewInfo()) {
                return false;
            }
            if (hasNewInfo()) {
                if (!getNewInfo()
                         .equals(other.getNewInfo())) {
                    return false;
                }
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            if (hasOldPath()) {
                hash = 37 * hash + OLDPATH_FIELD_NUMBER;
                hash = 53 * hash + getOldPath().hashCode();
            }
            if (hasNewInfo()) {
                hash = 37 * hash + NEWINFO_FIELD_NUMBER;
                hash = 53 * hash + getNewInfo().hashCode();
            }
            hash = 29 * hash + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static MovedTagPB parseFrom(
            java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MovedTagPB parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MovedTagPB parseFrom(
            ByteString data)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MovedTagPB parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MovedTagPB parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MovedTagPB parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MovedTagPB parseFrom(InputStream input)
        throws IOException {
            return GeneratedMessageV3
                       .parseWithIOException(PARSER, input);
        }

        public static MovedTagPB parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
        throws IOException {
            return GeneratedMessageV3
                       .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static MovedTagPB parseDelimitedFrom(InputStream input)
        throws IOException {
            return GeneratedMessageV3
                       .parseDelimitedWithIOException(PARSER, input);
        }

        public static MovedTagPB parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
        throws IOException {
            return GeneratedMessageV3
                       .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static MovedTagPB parseFrom(
            CodedInputStream input)
        throws IOException {
            return GeneratedMessageV3
                       .parseWithIOException(PARSER, input);
        }

        public static MovedTagPB parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
        throws IOException {
            return GeneratedMessageV3
                       .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(MovedTagPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                       ? new Builder()
                       : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            MovedTagPBOrBuilder {

            public static final Descriptors.Descriptor getDescriptor() {
                return TagStructureEventProto.internal_static_common_protobuf_MovedTagPB_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return TagStructureEventProto.internal_static_common_protobuf_MovedTagPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(MovedTagPB.class, MovedTagPB.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (MovedTagPB.alwaysUseFieldBuilders) {
                    getOldPathFieldBuilder();
                    getNewInfoFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                oldPath_ = null;
                if (oldPathBuilder_ != null) {
                    oldPathBuilder_.dispose();
                    oldPathBuilder_ = null;
                }
                newInfo_ = null;
                if (newInfoBuilder_ != null) {
                    newInfoBuilder_.dispose();
                    newInfoBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return TagStructureEventProto.internal_static_common_protobuf_MovedTagPB_descriptor;
            }

            @Override
            public MovedTagPB getDefaultInstanceForType() {
                return MovedTagPB.getDefaultInstance();
            }

            @Override
            public MovedTagPB build() {
                MovedTagPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public MovedTagPB buildPartial() {
                MovedTagPB result = new MovedTagPB(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(MovedTagPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.oldPath_ = oldPathBuilder_ == null
                                          ? oldPath_
                                          : oldPathBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.newInfo_ = newInfoBuilder_ == null
                                          ? newInfo_
                                          : newInfoBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                result.bitField0_ |= to_bitField0_;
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
                if (other instanceof MovedTagPB) {
                    return mergeFrom((MovedTagPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(MovedTagPB other) {
                if (other == MovedTagPB.getDefaultInstance()) {
                    return this;
                }
                if (other.hasOldPath()) {
                    mergeOldPath(other.getOldPath());
                }
                if (other.hasNewInfo()) {
                    mergeNewInfo(other.getNewInfo());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                com.google.protobuf.CodedInputStream input,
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
                                input.readMessage(
                                    getOldPathFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            case 18: {
                                input.readMessage(
                                    getNewInfoFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry,
                                                             tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            private int bitField0_;

            private TagPathProto.TagPathPB oldPath_;
            private com.google.protobuf.SingleFieldBuilderV3<
                TagPathProto.TagPathPB, TagPathProto.TagPathPB.Builder, TagPathProto.TagPathPBOrBuilder>
                oldPathBuilder_;

            public boolean hasOldPath() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            public TagPathProto.TagPathPB getOldPath() {
                if (oldPathBuilder_ == null) {
                    return oldPath_ == null ? TagPathProto.TagPathPB.getDefaultInstance() : oldPath_;
                } else {
                    return oldPathBuilder_.getMessage();
                }
            }

            public Builder setOldPath(TagPathProto.TagPathPB value) {
                if (oldPathBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    oldPath_ = value;
                } else {
                    oldPathBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            public Builder setOldPath(
                TagPathProto.TagPathPB.Builder builderForValue) {
                if (oldPathBuilder_ == null) {
                    oldPath_ = builderForValue.build();
                } else {
                    oldPathBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            public Builder mergeOldPath(TagPathProto.TagPathPB value) {
                if (oldPathBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0)
                            && oldPath_ != null
                            && oldPath_ != TagPathProto.TagPathPB.getDefaultInstance()) {
                        getOldPathBuilder().mergeFrom(value);
                    } else {
                        oldPath_ = value;
                    }
                } else {
                    oldPathBuilder_.mergeFrom(value);
                }
                if (oldPath_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            public Builder clearOldPath() {
                bitField0_ = (bitField0_ & ~0x00000001);
                oldPath_ = null;
                if (oldPathBuilder_ != null) {
                    oldPathBuilder_.dispose();
                    oldPathBuilder_ = null;
                }
                onChanged();
                return this;
            }

            public TagPathProto.TagPathPB.Builder getOldPathBuilder() {
                bitField0_ |= 0x00000001;
                onChanged();
                return getOldPathFieldBuilder().getBuilder();
            }

            public TagPathProto.TagPathPBOrBuilder getOldPathOrBuilder() {
                if (oldPathBuilder_ != null) {
                    return oldPathBuilder_.getMessageOrBuilder();
                } else {
                    return oldPath_ == null ?
                               TagPathProto.TagPathPB.getDefaultInstance() : oldPath_;
                }
            }

            private com.google.protobuf.SingleFieldBuilderV3<
                TagPathProto.TagPathPB, TagPathProto.TagPathPB.Builder, TagPathProto.TagPathPBOrBuilder>
            getOldPathFieldBuilder() {
                if (oldPathBuilder_ == null) {
                    oldPathBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        TagPathProto.TagPathPB, TagPathProto.TagPathPB.Builder, TagPathProto.TagPathPBOrBuilder>(
                        getOldPath(),
                        getParentForChildren(),
                        isClean());
                    oldPath_ = null;
                }
                return oldPathBuilder_;
            }

            private NodeBrowseInfoProto.NodeBrowseInfoPB newInfo_;
            private com.google.protobuf.SingleFieldBuilderV3<
                NodeBrowseInfoProto.NodeBrowseInfoPB, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder, NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
                newInfoBuilder_;

            public boolean hasNewInfo() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            public NodeBrowseInfoProto.NodeBrowseInfoPB getNewInfo() {
                if (newInfoBuilder_ == null) {
                    return newInfo_ == null ? NodeBrowseInfoProto.NodeBrowseInfoPB.getDefaultInstance() : newInfo_;
                } else {
                    return newInfoBuilder_.getMessage();
                }
            }

            public Builder setNewInfo(NodeBrowseInfoProto.NodeBrowseInfoPB value) {
                if (newInfoBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    newInfo_ = value;
                } else {
                    newInfoBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            public Builder setNewInfo(
                NodeBrowseInfoProto.NodeBrowseInfoPB.Builder builderForValue) {
                if (newInfoBuilder_ == null) {
                    newInfo_ = builderForValue.build();
                } else {
                    newInfoBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            public Builder mergeNewInfo(NodeBrowseInfoProto.NodeBrowseInfoPB value) {
                if (newInfoBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0)
                            && newInfo_ != null
                            && newInfo_ != NodeBrowseInfoProto.NodeBrowseInfoPB.getDefaultInstance()) {
                        getNewInfoBuilder().mergeFrom(value);
                    } else {
                        newInfo_ = value;
                    }
                } else {
                    newInfoBuilder_.mergeFrom(value);
                }
                if (newInfo_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }

            public Builder clearNewInfo() {
                bitField0_ = (bitField0_ & ~0x00000002);
                newInfo_ = null;
                if (newInfoBuilder_ != null) {
                    newInfoBuilder_.dispose();
                    newInfoBuilder_ = null;
                }
                onChanged();
                return this;
            }

            public NodeBrowseInfoProto.NodeBrowseInfoPB.Builder getNewInfoBuilder() {
                bitField0_ |= 0x00000002;
                onChanged();
                return getNewInfoFieldBuilder().getBuilder();
            }

            public NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder getNewInfoOrBuilder() {
                if (newInfoBuilder_ != null) {
                    return newInfoBuilder_.getMessageOrBuilder();
                } else {
                    return newInfo_ == null ? NodeBrowseInfoProto.NodeBrowseInfoPB.getDefaultInstance() : newInfo_;
                }
            }

            private com.google.protobuf.SingleFieldBuilderV3<
                NodeBrowseInfoProto.NodeBrowseInfoPB, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder, NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>
            getNewInfoFieldBuilder() {
                if (newInfoBuilder_ == null) {
                    newInfoBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        NodeBrowseInfoProto.NodeBrowseInfoPB, NodeBrowseInfoProto.NodeBrowseInfoPB.Builder, NodeBrowseInfoProto.NodeBrowseInfoPBOrBuilder>(
                        getNewInfo(),
                        getParentForChildren(),
                        isClean());
                    newInfo_ = null;
                }
                return newInfoBuilder_;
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

        }

        private static final MovedTagPB DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new MovedTagPB();
        }

        public static MovedTagPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final com.google.protobuf.Parser<MovedTagPB>
            PARSER = new com.google.protobuf.AbstractParser<MovedTagPB>() {
            @Override
            public MovedTagPB parsePartialFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException()
                          .setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                              .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        public static com.google.protobuf.Parser<MovedTagPB> parser() {
            return PARSER;
        }

        @Override
        public com.google.protobuf.Parser<MovedTagPB> getParserForType() {
            return PARSER;
        }

        @Override
        public MovedTagPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
}
