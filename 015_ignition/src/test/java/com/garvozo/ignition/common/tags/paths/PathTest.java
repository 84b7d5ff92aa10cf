/*
 * Tests tag path and qualified path parsing and formatting, the paths that are refused,
 * case-insensitive equality of qualified paths, an explicit Value property matching a plain path,
 * and the parent chains of the legacy path types.
 */
package com.garvozo.ignition.common.tags.paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;

class PathTest {

    @Test
    void parsesAndFormatsTagPath() throws Exception {
        // The bracketed index stays part of the item name, and the trailing .quality is parsed as
        // the Quality property.
        TagPath path = TagPathParser.parse("[default]Line 1/Tank[2].quality");
        assertEquals("default", path.getSource());
        assertEquals("Tank[2]", path.getItemName());
        assertEquals(WellKnownTagProps.Quality, path.getProperty());
        assertEquals("[default]Line 1/Tank[2].quality", path.toStringFull());
        assertEquals("[default]Line 1/Tank", TagPathParser.derelativize(TagPathParser.parse("[.]../Tank"),
            TagPathParser.parse("[default]Line 1/Pump")).toStringFull());
    }

    @Test
    void parsesAndFormatsQualifiedPath() throws Exception {
        QualifiedPath qp = QualifiedPath.parse("prov:default:/tag:Line 1/Tank");
        // The tag component holds everything after "tag:", slash included.
        assertEquals("Line 1/Tank", qp.getPathComponent("tag"));
        assertEquals("prov:default:/tag:Line 1/Tank", qp.toString());
        assertEquals("[default]Line 1/Tank", QualifiedPathUtils.toTagPathNew(qp).toStringFull());
        // Converting the parsed tag path back gives a qualified path equal to the one parsed
        // above.
        assertEquals(qp, QualifiedPathUtils.fromTagPathNew(TagPathParser.parse("[default]Line 1/Tank")));
    }

    @Test
    void refusesBadTagPath() {
        // A property followed by further path segments is refused.
        assertThrows(IOException.class, () -> TagPathParser.parse("[default]Tank.Value/More"));
        assertThrows(IOException.class, () -> TagPathParser.parse("[default]Tank/[unclosed"));
        // A bracketed source that comes after a folder is refused too, and parseSafe answers null
        // instead of throwing.
        assertNull(TagPathParser.parseSafe("Folder/[default]Tank"));
    }

    @Test
    void qualifiedPathsDifferingInCaseHashAlike() throws Exception {
        QualifiedPath a = QualifiedPath.parse("prov:default:/tag:Line 1/Tank");
        QualifiedPath b = QualifiedPath.parse("prov:Default:/tag:LINE 1/tank");
        // The provider names and paths differ only in letter case.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    @Test
    void valuePropertyPathSortsAsEqualToPlainPath() throws Exception {
        TagPath plain = TagPathParser.parse("[default]Line 1/Tank");
        TagPath value = new BasicTagPath("default", List.of("Line 1", "Tank"), TagProp.Value);
        // Naming the Value property explicitly gives a path that both equals and sorts level with
        // the path that names no property.
        assertEquals(plain, value);
        assertEquals(0, plain.compareTo(value));
    }

    @Test
    void legacyPathParentsEndAtTheRoot() throws Exception {
        var path = com.garvozo.ignition.common.sqltags.parser.TagPathParser.parse("[default]Line 1/Tank");
        assertNull(path.getParentPath().getParentPath().getParentPath());
    }

    @Test
    void legacySourceAlteredPathParentsEndAtTheRoot() throws Exception {
        var path = new com.garvozo.ignition.common.sqltags.tagpaths.SourceAlteredTagPath(
            com.garvozo.ignition.common.sqltags.parser.TagPathParser.parse("[default]Line 1/Tank"), "other");
        // A copy of the same path with its source changed to "other" ends its parent chain the
        // same way.
        assertNull(path.getParentPath().getParentPath().getParentPath());
    }
}
