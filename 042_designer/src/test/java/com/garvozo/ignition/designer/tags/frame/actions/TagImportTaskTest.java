/*
 * Checks that importing a JSON tag export file sends its contents gzipped to the tag manager with
 * format JSON, the target path and the collision policy, and that those bytes parse back into the
 * exported folder under the target. The proxied tag manager records the first five arguments of
 * importTagsZippedAsync and answers with one Good quality; every other call on either proxy
 * throws, so the task can only reach the tag manager through getTagManager and that one method.
 */
package com.garvozo.ignition.designer.tags.frame.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.GzipUtil;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagImportTaskTest {

    /**
     * One folder, Pumps, holding two memory tags, Run and Speed; the test expects exactly this
     * folder back with those two children.
     */
    private static final String EXPORT = """
        {
          "name": "Pumps",
          "tagType": "Folder",
          "tags": [
            {"name": "Run", "tagType": "AtomicTag", "valueSource": "memory", "dataType": "Boolean", "value": true},
            {"name": "Speed", "tagType": "AtomicTag", "valueSource": "memory", "dataType": "Float8", "value": 42.5}
          ]
        }
        """;

    @Test
    void jsonExportIsSentAsJsonAndParsesIntoItsTags(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("pumps.json");
        Files.writeString(file, EXPORT);
        // Slots hold the target path, the gzipped bytes, the format name and the collision policy
        // in that order; the fifth is copied but not checked.
        Object[] sent = new Object[5];
        ClientTagManager tags = proxy(ClientTagManager.class, (method, args) -> {
            if (method.equals("importTagsZippedAsync")) {
                System.arraycopy(args, 0, sent, 0, 5);
                return CompletableFuture.completedFuture(List.of(QualityCode.Good));
            }
            throw new UnsupportedOperationException(method);
        });
        DesignerContext context = proxy(DesignerContext.class, (method, args) -> {
            if (method.equals("getTagManager")) {
                return tags;
            }
            throw new UnsupportedOperationException(method);
        });
        TagPath target = TagPathParser.parse("[default]Area1");

        // The no-op progress listener leaves only the calls reaching the tag manager to observe.
        new TagImportTask(context, file.toFile(), target, CollisionPolicy.Overwrite).run(TaskProgressListener.NO_OP);

        assertEquals(target, sent[0]);
        assertEquals("JSON", sent[2]);
        assertEquals(CollisionPolicy.Overwrite, sent[3]);
        // Decompresses the sent bytes and parses them against the sent target, so the exported
        // folder ends up under Area1.
        String received = GzipUtil.getUncompressedString((byte[]) sent[1]);
        List<TagConfiguration> configs = TagUtilities.toTagConfiguration(received, (TagPath) sent[0]);
        assertEquals(1, configs.size());
        assertEquals("[default]Area1/Pumps", configs.get(0).getPath().toString());
        // Child names are sorted before comparing, so their order in the parsed result does not
        // matter.
        assertEquals(List.of("Run", "Speed"),
            configs.get(0).getChildren().stream().map(TagConfiguration::getName).sorted().collect(Collectors.toList()));
    }

    interface Handler {
        Object handle(String method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(TagImportTaskTest.class.getClassLoader(), new Class<?>[]{type},
            (p, m, a) -> handler.handle(m.getName(), a)));
    }
}
