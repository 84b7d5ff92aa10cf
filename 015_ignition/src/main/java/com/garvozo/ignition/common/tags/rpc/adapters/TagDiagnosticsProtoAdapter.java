/*
 * Converts tag diagnostics to and from their protocol-buffer message. Encoding writes the tag path
 * and the tag-found flag, then walks the diagnostics path tree depth first from the root and
 * flattens it into a list of entries. Each entry carries its full path parts, its level and an
 * optional value. Decoding puts each entry back into a fresh sample under its rebuilt path, so
 * only tree nodes that hold a diagnostic are ever sent. Tag path, enum and value conversion is
 * delegated to the shared encode and decode contexts.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.DiagnosticsSample.Diagnostic;
import com.garvozo.ignition.common.DiagnosticsSample.DiagnosticLevel;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto;
import com.garvozo.ignition.common.protocolbuffers.tags.StatusDiagnosticsProto;
import com.garvozo.ignition.common.protocolbuffers.tags.StatusDiagnosticsProto.DiagnosticEntryPB;
import com.garvozo.ignition.common.protocolbuffers.tags.StatusDiagnosticsProto.StatusTagDiagnosticsPB;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.rpc.TagProto;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;

import java.util.ArrayList;
import java.util.List;

public class TagDiagnosticsProtoAdapter implements TagProto.Adapter<StatusTagDiagnosticsPB, TagDiagnostics> {

    @Override
    public StatusTagDiagnosticsPB parse(ByteString serialized) throws Exception {
        return StatusTagDiagnosticsPB.parseFrom(serialized);
    }

    @Override
    public StatusTagDiagnosticsPB encode(TagDiagnostics tagDiag, EncodeContext context) throws Exception {
        StatusTagDiagnosticsPB.Builder pb = StatusTagDiagnosticsPB.newBuilder();
        // The tag path goes through the context so its registered adapter builds the message form;
        // the cast relies on that adapter yielding a TagPathPB.
        pb.setPath((TagPathProto.TagPathPB) context.encode(tagDiag.getPath()));
        pb.setTagFound(tagDiag.isTagFound());
        DiagnosticsSample sample = tagDiag.getDiagnostics();
        PathTree<StringPath, Diagnostic> tree = sample.getDiagnostics();
        List<DiagnosticEntryPB> entries = new ArrayList<>();
        // Starting at ROOT gives every collected entry the complete path from the top of the tree;
        // a diagnostic stored at a/b is sent with parts [a, b].
        collectTreeEntries(tree, StringPath.ROOT, entries, context);
        pb.addAllEntries(entries);
        return pb.build();
    }

    /**
     * Appends one entry for each branch that holds a diagnostic and recurses into each branch that
     * does not. A node holding a diagnostic is not descended into, so nothing below it is
     * collected. Entries appear in the order getBranches returns the branches, depth first.
     */
    private void collectTreeEntries(
        PathTree<StringPath, Diagnostic> tree,
        StringPath path,
        List<DiagnosticEntryPB> entries,
        EncodeContext context
    ) throws Exception {
        // Iterate over the immediate branches, if we have a diagnostic for that path, collect it
        // otherwise assume it's a group node and dig further
        for (String branchName : tree.getBranches(path)) {
            StringPath childPath = StringPath.extend(path, branchName);
            Diagnostic diagnostic = tree.get(childPath);
            if (diagnostic != null) {
                DiagnosticEntryPB.Builder entry = DiagnosticEntryPB.newBuilder();
                entry.addAllPathParts(List.of(childPath.getParts()));
                // The level is converted through the context's enum mapping, and the cast relies
                // on that mapping producing a DiagnosticLevelPB.
                entry.setLevel((StatusDiagnosticsProto.DiagnosticLevelPB) context.encodeEnum(diagnostic.getLevel()));
                Object value = diagnostic.getValue();
                // A null value leaves the optional value field unset, which decode detects with
                // hasValue and turns back into null.
                if (value != null) {
                    // Serialization errors raised by the context pass through unchanged, and any
                    // other failure is wrapped, so callers only see ProtoSerializationException
                    // from value encoding.
                    try {
                        entry.setValue(context.encodeValue(value));
                    } catch (ProtoSerializationException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new ProtoSerializationException("Unable to serialize diagnostic value", ex);
                    }
                }
                entries.add(entry.build());
            } else {
                // No diagnostic at this path means the node only groups others, so its children
                // are searched with the extended path.
                collectTreeEntries(tree, childPath, entries, context);
            }
        }
    }

    @Override
    public TagDiagnostics decode(StatusTagDiagnosticsPB message, DecodeContext context) throws Exception {
        TagPath path = (TagPath) context.decode(message.getPath());
        TagDiagnostics tagDiag = new TagDiagnostics(path, message.getTagFound());
        // The sample starts empty and is filled only from the received entries, so the decoded
        // tree holds exactly the entries that were sent.
        DiagnosticsSample sample = DiagnosticsSample.newSample();
        for (var entry : message.getEntriesList()) {
            // The parts list is turned back into the same StringPath shape that the encoder
            // flattened with getParts.
            StringPath stringPath = new StringPath(entry.getPathPartsList().toArray(String[]::new));
            DiagnosticLevel level = (DiagnosticLevel) context.decodeEnum(entry.getLevel());
            Object value = null;
            if (entry.hasValue()) {
                // This mirrors the encoder: context errors are rethrown as they are, and anything
                // else is wrapped as a ProtoSerializationException.
                try {
                    value = context.decodeValue(entry.getValue());
                } catch (ProtoSerializationException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new ProtoSerializationException("Unable to parse diagnostic value", ex);
                }
            }
            sample.getDiagnostics().put(stringPath, new Diagnostic(level, value));
        }
        // The sample is attached only after every entry has decoded, so a failing value aborts the
        // decode without returning a partly filled result.
        tagDiag.setDiagnostics(sample);
        return tagDiag;
    }
}
