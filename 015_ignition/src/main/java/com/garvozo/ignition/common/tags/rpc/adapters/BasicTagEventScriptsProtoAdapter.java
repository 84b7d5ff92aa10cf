/*
 * Converts a BasicTagEventScripts set to and from protobuf for tag RPC traffic. encode sorts each
 * defined event into one of two repeated lists. Events for which supportsChangeTypes is true also
 * carry their change types, and the rest carry only script text and the enabled flag. decode
 * replays the plain list first and the change-type list second into a fresh BasicTagEventScripts,
 * mapping change types through the toProto and fromProto switches.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.tags.TagEventScriptsProto;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.EnumSet;

public class BasicTagEventScriptsProtoAdapter
    implements TagProto.Adapter<TagEventScriptsProto.TagEventScriptsPB, BasicTagEventScripts> {
    @Override
    public TagEventScriptsProto.TagEventScriptsPB parse(ByteString serialized)
        throws Exception {
        return TagEventScriptsProto.TagEventScriptsPB.parseFrom(serialized);
    }

    @Override
    public TagEventScriptsProto.TagEventScriptsPB encode(BasicTagEventScripts value,
        TagProto.EncodeContext context) throws Exception {

        TagEventScriptsProto.TagEventScriptsPB.Builder builder =
            TagEventScriptsProto.TagEventScriptsPB.newBuilder();

        for (String eventId : value.getDefinedEvents()) {
            // This branch decides which list the event lands in, and decode picks the matching set
            // overload per list, so change types are carried only for events taking this branch.
            if (value.supportsChangeTypes(eventId)) {
                TagEventScriptsProto.ChangeTypeScriptEntryPB.Builder entryBuilder =
                    TagEventScriptsProto.ChangeTypeScriptEntryPB.newBuilder();
                entryBuilder.setEventId(eventId);
                entryBuilder.setScript(value.get(eventId));
                entryBuilder.setEnabled(value.isEventEnabled(eventId));
                for (TagEventScripts.ChangeType ct : value.getChangeTypes(eventId)) {
                    entryBuilder.addChangeTypes(toProto(ct));
                }
                builder.addChangeTypeScripts(entryBuilder);
            } else {
                TagEventScriptsProto.ScriptEntryPB.Builder entryBuilder =
                    TagEventScriptsProto.ScriptEntryPB.newBuilder();
                entryBuilder.setEventId(eventId);
                entryBuilder.setScript(value.get(eventId));
                entryBuilder.setEnabled(value.isEventEnabled(eventId));
                builder.addScripts(entryBuilder);
            }
        }

        return builder.build();
    }

    @Override
    public BasicTagEventScripts decode(TagEventScriptsProto.TagEventScriptsPB message,
        TagProto.DecodeContext context) throws Exception {
        BasicTagEventScripts scripts = new BasicTagEventScripts();

        // Order within each list is kept, but plain events are always replayed before change-type
        // events, whatever their original interleaving.
        for (TagEventScriptsProto.ScriptEntryPB entry : message.getScriptsList()) {
            scripts.set(entry.getEventId(), entry.getScript(), entry.getEnabled());
        }

        for (TagEventScriptsProto.ChangeTypeScriptEntryPB entry : message.getChangeTypeScriptsList()) {
            // Starts empty, so an entry with no change types decodes to an empty set rather than
            // null.
            EnumSet<TagEventScripts.ChangeType> changeTypes =
                EnumSet.noneOf(TagEventScripts.ChangeType.class);
            for (TagEventScriptsProto.ChangeTypePB ct : entry.getChangeTypesList()) {
                changeTypes.add(fromProto(ct));
            }
            scripts.set(entry.getEventId(), entry.getScript(), changeTypes,
                entry.getEnabled());
        }

        return scripts;
    }

    /**
     * Covers all three ChangeType constants with no default, so adding a constant to ChangeType
     * stops this switch compiling until the new constant is mapped.
     */
    private static TagEventScriptsProto.ChangeTypePB toProto(TagEventScripts.ChangeType ct) {
        return switch (ct) {
            case VALUE -> TagEventScriptsProto.ChangeTypePB.VALUE;
            case QUALITY -> TagEventScriptsProto.ChangeTypePB.QUALITY;
            case TIMESTAMP -> TagEventScriptsProto.ChangeTypePB.TIMESTAMP;
        };
    }

    private static TagEventScripts.ChangeType fromProto(TagEventScriptsProto.ChangeTypePB ct) {
        return switch (ct) {
            case VALUE -> TagEventScripts.ChangeType.VALUE;
            case QUALITY -> TagEventScripts.ChangeType.QUALITY;
            case TIMESTAMP -> TagEventScripts.ChangeType.TIMESTAMP;
            // Any constant of the protobuf enum other than the three mapped ends decoding with
            // IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unknown ChangeTypePB: " + ct);
        };
    }
}
