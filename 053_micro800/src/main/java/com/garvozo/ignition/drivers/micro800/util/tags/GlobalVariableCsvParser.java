/*
 * Turns an exported global variable CSV into a flat list of tag records. parse reads each row's
 * name, data type, string size and attribute and inserts it into a GlobalVariableTreeNode tree
 * keyed by the parts of the name, then walks the tree once with a visitor. The visitor emits a
 * record for each leaf of an atomic type and for each array whose elements are all atomic leaves
 * of one type, and it descends into every other node to look for such nodes.
 */
package com.garvozo.ignition.drivers.micro800.util.tags;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.tags.Micro800DataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.EnumUtils;

/**
 * Parses Connected Components Workbench's Global Variable Export tag file format.
 */
public class GlobalVariableCsvParser {

    private static final LoggerEx logger = LoggerEx.newBuilder().build(GlobalVariableCsvParser.class);

    /**
     * Columns the parser looks up in each record; each constant carries the exact header text of
     * the export.
     */
    private enum Headers {
        Name("Name"),
        DataType("Data Type"),
        StringSize("String Size"),
        Attribute("Attribute");

        public final String headerName;

        Headers(String headerName) {
            this.headerName = headerName;
        }

        /**
         * CSVRecord.get(Enum) finds the column by the constant's toString, so returning the header
         * text is what makes "Data Type" and "String Size" resolve; the default would yield the
         * constant names.
         */
        @Override
        public String toString() {
            return headerName;
        }
    }

    /**
     * Lines starting with '#' are dropped, the first remaining line becomes the header row, and
     * spaces around each value are trimmed.
     */
    private static final CSVFormat FORMAT = CSVFormat.DEFAULT
        .withCommentMarker('#')
        .withFirstRecordAsHeader()
        .withIgnoreSurroundingSpaces();

    public static List<Micro800TagRecord> parse(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);

        Iterator<CSVRecord> it = FORMAT.parse(reader).iterator();

        // The first record after the header is always discarded; input with no such record makes
        // next() throw NoSuchElementException.
        it.next(); // skip first record - tag folder; we are creating a tag root level only for this parsing

        var root = new GlobalVariableTreeNode();

        while (it.hasNext()) {
            CSVRecord csvRecord = it.next();

            // A record whose address fails to parse, or which lacks one of the four columns, is
            // logged and skipped, and parsing goes on with the next record.
            try {
                root.insert(
                    csvRecord.get(Headers.Name),
                    csvRecord.get(Headers.DataType),
                    csvRecord.get(Headers.StringSize),
                    csvRecord.get(Headers.Attribute)
                );
            } catch (Exception e) {
                logger.debugf("Skipping record due to exception: ", csvRecord, e);
            }
        }

        // Records are collected in visit order, which follows the tree's insertion order.
        var visitor = new TagRecordBuildingVisitor();
        root.accept(visitor);

        return visitor.getTagRecords();
    }

    private static class TagRecordBuildingVisitor implements GlobalVariableTreeNode.Visitor {
        private final List<Micro800TagRecord> tags = new ArrayList<>();

        /**
         * Returning false once a record is built stops the walk below this node, so the elements
         * of an atomic array are not also emitted as separate tags; aggregates and invalid records
         * return true so their children are still examined.
         */
        @Override
        public boolean visit(String path, GlobalVariableTreeNode node) {
            Micro800TagRecord tag;

            if (canCreateAtomicTag(node)) {
                tag = new Micro800TagRecord(
                    path,
                    node.getDataType(),
                    node.getDimension(),
                    node.getStringSize(),
                    node.getReadWrite()
                );
            } else if (canCreateAtomicArrayTag(node)) {
                // arrays of atomic values
                GlobalVariableTreeNode firstChildNode = node.getChild(0);
                assert firstChildNode != null;
                // The element type comes from the first child; canCreateAtomicArrayTag has already
                // checked that every child shares it, and it returns false when there is no first
                // child, so the assertion holds.
                String childDataType = firstChildNode.getDataType();

                tag = new Micro800TagRecord(
                    path,
                    childDataType,
                    node.getDimension(),
                    node.getStringSize(),
                    node.getReadWrite()
                );
            } else {
                // skipping aggregate tags
                logger.debugf("Skipping '%s' due to non-atomic data type: %s", path, node.getDataType());
                return true;
            }

            if (tag.isValid()) {
                tags.add(tag);
                return false;
            } else {
                logger.debugf("Skipping '%s' due to potential collision with device browse: %s", path, tag);
                return true;
            }
        }

        private boolean isAtomicDataType(GlobalVariableTreeNode node) {
            // A type counts as atomic only when its upper-cased text exactly matches the name of a
            // Micro800DataType constant.
            return EnumUtils.isValidEnum(Micro800DataType.class, node.getDataType().toUpperCase());
        }

        private boolean canCreateAtomicTag(GlobalVariableTreeNode node) {
            return isAtomicDataType(node) && node.getChildren().isEmpty();
        }

        /**
         * Checks whether this node represents an array of atomic data types.
         */
        private boolean canCreateAtomicArrayTag(GlobalVariableTreeNode node) {
            // An array node needs children and a dimension that reports itself as an array, which
            // insert derives from the index components it passes through on this node.
            if (node.getChildren().isEmpty() || !node.getDimension().isArray()) {
                return false;
            }

            GlobalVariableTreeNode firstChildNode = node.getChild(0);
            if (firstChildNode != null) {
                return isAtomicDataType(firstChildNode)
                    // Definitely an atomic array if all children's data types match
                    && node.getChildren().values().stream()
                    .allMatch(c ->
                        firstChildNode.getDataType().equals(c.getDataType()) && c.getChildren().isEmpty()
                    );
            } else {
                return false;
            }
        }

        public List<Micro800TagRecord> getTagRecords() {
            return tags;
        }
    }
}
