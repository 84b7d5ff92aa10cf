/*
 * Converts a tag's diagnostics to and from TagDiagnosticsPB: the tag path, a found flag, and a
 * diagnostic tree flattened into a list of path-and-diagnostic entries. On the way out, a
 * recursive walk from the root records each node that holds a diagnostic, together with its full
 * StringPath. On the way in, each entry is put back into a fresh DiagnosticsSample at that path,
 * so the tree is rebuilt from its paths alone. Diagnostic values go through AnyObjectSerializer,
 * and levels travel as enum numbers.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.ignition.common.protocolbuffers.TagDiagnosticsProto.DiagnosticPB;
import com.garvozo.ignition.common.protocolbuffers.TagDiagnosticsProto.DiagnosticsSamplePB;
import com.garvozo.ignition.common.protocolbuffers.TagDiagnosticsProto.TagDiagnosticsPB;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.gateway.gan.protoserializers.StringPathSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.util.ArrayList;
import java.util.List;

public class TagDiagnosticsSerializer
        implements ProtobufSerializable<TagDiagnostics, TagDiagnosticsPB> {

    /**
     * The helper serializers are created once per instance and shared by both directions of
     * conversion.
     */
    private final TagPathSerializer tagPathSerializer = new TagPathSerializer();
    private final StringPathSerializer stringPathSerializer = new StringPathSerializer();
    private final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

    @Override
    public TagDiagnosticsPB getProtoMsgInstance() {
        return TagDiagnosticsPB.getDefaultInstance();
    }

    @Override
    public TagDiagnosticsPB toProtobufMessage(TagDiagnostics tagDiagnostics)
            throws ProtobufSerializationException {

        TagDiagnosticsPB.Builder builder = TagDiagnosticsPB.newBuilder();

        builder.setPath(tagPathSerializer.toProtobufMessage(tagDiagnostics.getPath()));
        builder.setTagFound(tagDiagnostics.isTagFound());

        // Only the sample's path tree is carried across; each diagnostic stores just a level and a
        // value.
        DiagnosticsSample sample = tagDiagnostics.getDiagnostics();
        PathTree<StringPath, DiagnosticsSample.Diagnostic> tree = sample.getDiagnostics();

        List<DiagnosticsSamplePB> samples = new ArrayList<>();
        // The walk starts at StringPath.ROOT and appends to the shared list, so entries appear in
        // the order the tree returns its branches.
        collectTreeItems(tree, StringPath.ROOT, samples);

        builder.addAllSampleTree(samples);

        return builder.build();
    }

    /**
     * Depth-first walk: each branch under stringPath is checked for a diagnostic. If one exists,
     * the node is emitted as an entry and its children are not visited. Otherwise the walk
     * descends into the branch when browse finds anything beneath it. Example: with a single
     * diagnostic at a/b, the root yields branch a, get(a) is null, browse(a) is not empty, and the
     * recursive call finds b and emits path a/b.
     */
    private void collectTreeItems(
            PathTree<StringPath, DiagnosticsSample.Diagnostic> tree, StringPath stringPath,
            List<DiagnosticsSamplePB> samples) throws ProtobufSerializationException {
        List<String> branches = tree.getBranches(stringPath);
        for (String branchName : branches) {

            StringPath leafPath = StringPath.extend(stringPath, branchName);

            DiagnosticsSample.Diagnostic d = tree.get(leafPath);
            if (d != null) {
                Object obj = d.getValue();
                // Each value goes through AnyObjectSerializer, so its failures surface here as
                // ProtobufSerializationException.
                AnyObjectPB objPb = objectSerializer.toProtobufMessage(obj);

                DiagnosticPB diagnosticPb =
                        DiagnosticPB.newBuilder()
                                .setLevelValue(d.getLevel().ordinal())
                                .setValue(objPb)
                                .build();

                DiagnosticsSamplePB samplePB =
                        DiagnosticsSamplePB.newBuilder()
                                .setPath(stringPathSerializer.toProtobufMessage(leafPath))
                                .setDiagnostic(diagnosticPb)
                                .build();
                samples.add(samplePB);
            } else {
                StringPath extendedPath = StringPath.extend(stringPath, branchName);
                // browse is used only to test whether anything lies below this branch, so empty
                // subtrees are skipped without recursing into them.
                List<DiagnosticsSample.Diagnostic> list = tree.browse(extendedPath);
                if (!list.isEmpty()) {
                    collectTreeItems(tree, extendedPath, samples);
                }
            }
        }
    }

    @Override
    public TagDiagnostics fromProtobufMessage(Message theMessage)
            throws ProtobufDeserializationException {
        TagDiagnosticsPB pb = (TagDiagnosticsPB) theMessage;

        TagPath tag = tagPathSerializer.fromProtobufMessage(pb.getPath());
        boolean wasFound = pb.getTagFound();

        // The found flag is restored as sent, even when the entry list is empty.
        TagDiagnostics tagDiagnostics = new TagDiagnostics(tag, wasFound);

        DiagnosticsSample sample = DiagnosticsSample.newSample();

        List<DiagnosticsSamplePB> samples = pb.getSampleTreeList();
        for (DiagnosticsSamplePB item : samples) {
            StringPath stringPath = stringPathSerializer.fromProtobufMessage(item.getPath());

            DiagnosticPB diagnosticPB = item.getDiagnostic();
            DiagnosticsSample.DiagnosticLevel level =
                    DiagnosticsSample.DiagnosticLevel.values()[diagnosticPB.getLevel().getNumber()];
            Object value = objectSerializer.fromProtobufMessage(diagnosticPB.getValue());
            DiagnosticsSample.Diagnostic d = new DiagnosticsSample.Diagnostic(level, value);

            // Each entry carries its full path, so put restores the branch structure without any
            // explicit parent records.
            sample.getDiagnostics().put(stringPath, d);
        }

        // The sample is attached only after every entry has been added, so the returned object
        // already has its complete tree.
        tagDiagnostics.setDiagnostics(sample);

        return tagDiagnostics;
    }
}
