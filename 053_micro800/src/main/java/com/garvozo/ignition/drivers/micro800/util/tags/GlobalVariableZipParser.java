/*
 * Turns a zip archive of .isaxml project files into Micro800 tag records for global variables.
 * parse buffers the whole stream in memory, opens it as a zip, and feeds every .isaxml entry
 * through one pooled SAX reader bound to a single IsaxmlHandler, so definitions from all entries
 * are gathered before anything is built. While parsing, the handler records user-defined Struct
 * and Array data types by name and global Variables in document order. Only after every entry is
 * read does buildTagRecords walk each global, expanding non-atomic arrays into indexed names and
 * structs into dotted member names, until atomic leaves become records filtered by
 * Micro800TagRecord.isValid.
 */
package com.garvozo.ignition.drivers.micro800.util.tags;

import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.tags.Micro800DataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Dimension;
import com.garvozo.ignition.drivers.micro800.tags.Micro800ElementRange;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GlobalVariableZipParser {

    private static final LoggerEx logger = LoggerEx.newBuilder().build(GlobalVariableZipParser.class);
    /**
     * Shared by all calls; each parse checks out one reader and returns it in its finally block,
     * even when parsing throws.
     */
    private static final XMLReaderPool xmlReaderPool = new XMLReaderPool();

    /**
     * Reads the whole stream into memory because ZipFile needs a seekable channel rather than a
     * forward-only stream. The channel is closed by try-with-resources, while the zip and the
     * reader are released in finally. A SAX error in any entry aborts the whole call, and no
     * records are returned.
     */
    public static List<Micro800TagRecord> parse(InputStream is) throws IOException, SAXException {
        ZipFile zipFile = null;
        XMLReader xmlReader = null;

        try (SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(is.readAllBytes())) {
            // Check out a pooled reader and attach a fresh handler
            zipFile = new ZipFile(channel);
            xmlReader = xmlReaderPool.checkOut();
            // One handler spans every entry, so a global in one file can refer to a data type
            // defined in a later file.
            final IsaxmlHandler isaxmlHandler = new IsaxmlHandler();
            xmlReader.setContentHandler(isaxmlHandler);

            // Parse each isaxml entry for globals and user-defined data types
            var start = System.currentTimeMillis();
            final Enumeration<ZipArchiveEntry> enumeration = zipFile.getEntries();
            while (enumeration.hasMoreElements()) {
                ZipArchiveEntry entry = enumeration.nextElement();
                // String.endsWith is case-sensitive, so an entry ending in .ISAXML is skipped.
                if (entry.getName().endsWith(".isaxml")) {
                    logger.debugf("Parsing %s", entry.getName());
                    xmlReader.parse(new InputSource(zipFile.getInputStream(entry)));
                }
            }
            logger.debugf("Finished parsing *.isaxml files in %d ms", System.currentTimeMillis() - start);

            // Tag records can now be built
            return isaxmlHandler.buildTagRecords();

        } finally {
            IOUtils.closeQuietly(zipFile);
            xmlReaderPool.checkIn(xmlReader); // Check-in parser
        }
    }


    /**
     * Builds a light tree of the parsed elements and keeps only what tag building needs: named
     * data types and global variables.
     */
    private static class IsaxmlHandler extends DefaultHandler {

        private static final String QNAME_DATA_TYPE = "DataType";
        private static final String QNAME_STRUCT = "Struct";
        private static final String QNAME_ARRAY = "Array";
        private static final String QNAME_GLOBAL_VARIABLE = "GlobalVars";
        private static final String QNAME_VARIABLE = "Variable";
        private static final String QNAME_DIMENSION = "Dimension";

        private static final String ATTR_NAME = "Name";
        private static final String ATTR_STRING_SIZE = "StringSize";
        private static final String ATTR_DATA_TYPE = "DataType";
        private static final String ATTR_LOWER_DIMENSION = "Lower";
        private static final String ATTR_UPPER_DIMENSION = "Upper";
        private static final String ATTR_ACCESS_RIGHTS = "AccessRights";

        /**
         * Enum constant names of Micro800DataType; buildTagRecords upper-cases a DataType
         * attribute before looking it up, so a value of Bool matches BOOL.
         */
        private static final Set<String> ATOMIC_DATA_TYPES =
                new HashSet<>(Arrays.stream(Micro800DataType.values()).map(Enum::name).toList());

        /**
         * Currently open elements, with the newest at the head: push and iteration both work from
         * the head, so findAncestor meets the nearest enclosing element first.
         */
        private final LinkedList<IsaxmlElement> elementStack;
        /**
         * Struct and Array definitions keyed by the Name of their enclosing DataType; a later
         * definition with the same name replaces an earlier one.
         */
        private final Map<String, IsaxmlElement> dataTypes;
        /**
         * Globals in the order they are met across entries; IsaxmlElement keeps identity equality,
         * so two globals with the same name are both kept.
         */
        private final Set<IsaxmlElement> globalVariables;

        public IsaxmlHandler() {
            elementStack = new LinkedList<>();
            dataTypes = new HashMap<>();
            globalVariables = new LinkedHashSet<>();
        }

        /*
         * 1. Parses each isaxml entry for data type, struct, array, and variable definitions
         * 2. Both data types and global variables are the roots of each tree
         * 3. Maintains ordering of global variables; dependent data types may be nested, given primitive types are atomic
         * 4. Builds Map of user-defined data type, e.g., GlomGlomType -> IsaxmlElement (tree)
         * 5. Builds set of global variables, some with a combination of non-primitive data types and ancestor tree
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Every element gets a wrapper, including ones the switch ignores, because each must
            // be pushed below to stay paired with the pop in endElement.
            IsaxmlElement currentElement = new IsaxmlElement(qName, attributes);

            switch (qName) {
                case QNAME_STRUCT, QNAME_ARRAY -> {
                    // Associate name, pushing back to ancestor
                    IsaxmlElement ancestorElement = findAncestor(List.of(QNAME_DATA_TYPE));
                    // A Struct or Array outside any DataType is not registered, but it is still
                    // pushed and can act as an ancestor for Variables and Dimensions.
                    if (ancestorElement != null) {
                        currentElement.putAttr(ATTR_NAME, ancestorElement.name()); //Struct has no Name attribute
                        dataTypes.put(currentElement.name(), currentElement); //key: GlomGlomType
                    }
                }
                case QNAME_VARIABLE -> {
                    // The nearest Struct or GlobalVars wins; a Variable under neither is pushed
                    // but never collected.
                    IsaxmlElement ancestorElement =
                            findAncestor(List.of(QNAME_STRUCT, QNAME_GLOBAL_VARIABLE));
                    if (ancestorElement != null) {
                        if (QNAME_STRUCT.equals(ancestorElement.qName)) {
                            // Variables on Struct are children
                            ancestorElement.children.add(currentElement);
                        } else if (QNAME_GLOBAL_VARIABLE.equals(ancestorElement.qName)) {
                            // Maintain order
                            globalVariables.add(currentElement);
                        }
                    }
                }
                case QNAME_DIMENSION -> {
                    IsaxmlElement ancestorElement = findAncestor(List.of(QNAME_ARRAY, QNAME_VARIABLE));
                    if (ancestorElement != null) {
                        // Lower=0 and Upper=9 give "0..9"; a second Dimension on the same element
                        // is appended, and the StringJoiner then renders both as "[0..9,1..3]".
                        String lower = currentElement.getAttr(ATTR_LOWER_DIMENSION);
                        String upper = currentElement.getAttr(ATTR_UPPER_DIMENSION);
                        var start_end = "%s..%s".formatted(lower, upper);
                        // Multiple dimensions may exist on Array
                        ancestorElement.dimension.add(start_end);
                    }
                }
            }

            elementStack.push(currentElement);
        }


        @Override
        public void endElement(String uri, String localName, String qName) {
            // Removes the element pushed by the matching startElement, so the stack depth mirrors
            // the XML nesting.
            elementStack.pop();
        }

        @Nullable
        private IsaxmlElement findAncestor(List<String> qNames) {
            // Called before the current element is pushed, so an element never finds itself.
            for (IsaxmlElement element : elementStack) {
                if (qNames.contains(element.qName)) {
                    return element;
                }
            }
            return null;
        }

        // Builds global variable tag records with ancestry applied
        private List<Micro800TagRecord> buildTagRecords() {
            // Top-level globals start from ReadWrite, which buildTagRecord maps to RW unless the
            // element's own AccessRights overrides it.
            var start = System.currentTimeMillis();
            final List<Micro800TagRecord> records = new ArrayList<>();
            for (var globalVariable : globalVariables) {
                // 1. Atomic global variable
                // 2. Top-level struct: optionally fan out, recursively, then construct tag records
                // 3. Top-level array: optionally fan out then construct tag records
                buildTagRecords(records, globalVariable, globalVariable.name(), "ReadWrite");
            }
            logger.debugf("Finished building %s tag records in %d ms", records.size(), System.currentTimeMillis() - start);
            return records;
        }

        /**
         * Recursively resolves one element into records under the given address. The resolved
         * access rights pass down to struct members and array elements unless those carry their
         * own AccessRights.
         */
        private void buildTagRecords(List<Micro800TagRecord> records,
                                     IsaxmlElement globalVariable,
                                     String name,
                                     String ancestorAccessRights) {

            // Use the element's own AccessRights if present, otherwise inherit from the ancestor
            var accessRights = globalVariable.getAttr(ATTR_ACCESS_RIGHTS) != null
                    ? globalVariable.getAttr(ATTR_ACCESS_RIGHTS)
                    : ancestorAccessRights;

            // The atomic test comes first, so an atomic array stays a single record that carries
            // its Dimension; only non-atomic types are expanded below.
            if (ATOMIC_DATA_TYPES.contains(globalVariable.getAttr(ATTR_DATA_TYPE).toUpperCase())) {
                // 1. Atomic global variable with or without Dimension
                var tagRecord = buildTagRecord(globalVariable, name, accessRights);
                // Skip tag records that may collide with browse tag address
                if (tagRecord.isValid()) {
                    records.add(tagRecord);
                } else {
                    logger.debugf("Skipping '%s' due to potential collision with device browse: %s", name, tagRecord);
                }
            } else if (!globalVariable.dimension.toString().isBlank()) {
                // 2. Top-level array of struct or atomic, enumerate then build tag records
                var enumeratedElement = new IsaxmlElement(globalVariable.qName, globalVariable.attributesMap);
                // The copy keeps qName and attributes but starts with an empty dimension, so each
                // indexed name such as Tanks[2] comes back in as a single element and takes branch
                // 1 or 3 rather than being enumerated again.
                enumerateArrayElements(name, globalVariable).forEach(arrayElementName -> {
                    buildTagRecords(records, enumeratedElement, arrayElementName, accessRights);
                });
            } else {
                // 3. Top-level struct, recursively build tag records
                String qualifiedDataType = globalVariable.getAttr(ATTR_DATA_TYPE);
                // Example: global M of type MotorT, a Struct with member Variables Speed and On,
                // yields M.Speed and M.On; each member is resolved again in case it is itself a
                // struct or array.
                if (dataTypes.containsKey(qualifiedDataType)) {
                    var dataType = dataTypes.get(qualifiedDataType);
                    if (QNAME_STRUCT.equals(dataType.qName)) {
                        dataType.children
                                .forEach(child -> buildTagRecords(records, child, name + "." + child.name(), accessRights));
                    } else if (QNAME_ARRAY.equals(dataType.qName)) {
                        // An Array data type comes back in under the same name, and its own
                        // DataType attribute and Dimensions then decide whether it is enumerated.
                        buildTagRecords(records, dataType, name, accessRights);
                    }
                } else {
                    logger.debugf("Skipping '%s' due to program-scoped or undefined data type: %s", name, qualifiedDataType);
                }
            }
        }


        /**
         * Maps the resolved rights to a short code: Read gives R, Write gives W, and anything
         * else, including ReadWrite, gives RW. A blank or absent StringSize becomes 0, and a
         * non-numeric one throws NumberFormatException.
         */
        private Micro800TagRecord buildTagRecord(IsaxmlElement globalVariable, String name, String ancestorAccessRights) {
            // Access rights may come from the Variable itself or be inherited from an ancestor
            String readWrite = switch (ancestorAccessRights) {
                case "Read" -> "R";
                case "Write" -> "W";
                default -> "RW";
            };
            String dataType = globalVariable.getAttr(ATTR_DATA_TYPE);
            var dimension = Micro800Dimension.parse(globalVariable.dimension.toString());
            int stringSize = StringUtils.isBlank(globalVariable.getAttr(ATTR_STRING_SIZE))
                    ? 0
                    : Integer.parseInt(globalVariable.getAttr(ATTR_STRING_SIZE));
            return new Micro800TagRecord(name, dataType, dimension, stringSize, readWrite);
        }

        /**
         * Expands one, two or three ranges into element names, with the last index changing
         * fastest: ranges 0..1 and 1..2 on A give A[0,1], A[0,2], A[1,1], A[1,2]. Any other count
         * of ranges throws IllegalArgumentException, which leaves parse.
         */
        private List<String> enumerateArrayElements(String name, IsaxmlElement array) {
            List<String> arrayElementNames = new ArrayList<>();
            var dimension = Micro800Dimension.parse(array.dimension.toString());
            var elementRanges = dimension.getElementRanges();
            switch (elementRanges.length) {
                case 1 -> {
                    for (int i = elementRanges[0].getStart(); i <= elementRanges[0].getEndInclusive(); i++) {
                        arrayElementNames.add("%s[%s]".formatted(name, i));
                    }
                }
                case 2 -> {
                    for (int i = elementRanges[0].getStart(); i <= elementRanges[0].getEndInclusive(); i++) {
                        for (int j = elementRanges[1].getStart(); j <= elementRanges[1].getEndInclusive(); j++) {
                            arrayElementNames.add("%s[%s,%s]".formatted(name, i, j));
                        }
                    }
                }
                case 3 -> {
                    for (int i = elementRanges[0].getStart(); i <= elementRanges[0].getEndInclusive(); i++) {
                        for (int j = elementRanges[1].getStart(); j <= elementRanges[1].getEndInclusive(); j++) {
                            for (int k = elementRanges[2].getStart(); k <= elementRanges[2].getEndInclusive(); k++) {
                                arrayElementNames.add("%s[%s,%s,%s]".formatted(name, i, j, k));
                            }
                        }
                    }
                }
                default -> throw new IllegalArgumentException("Dimension: %s".formatted(dimension));
            }
            return arrayElementNames;
        }

        /**
         * Mutable tree node. Its dimension renders as an empty string until a Dimension child is
         * added, and that is how buildTagRecords tells arrays from scalars.
         */
        private static class IsaxmlElement {
            private final String qName;
            private final Map<String, String> attributesMap = new HashMap<>();
            private final StringJoiner dimension = new StringJoiner(",", "[", "]").setEmptyValue("");
            private final List<IsaxmlElement> children = new LinkedList<>();

            public IsaxmlElement(String qName, Attributes attributes) {
                this.qName = qName;
                for (int i = 0; i < attributes.getLength(); i++) {
                    attributesMap.put(attributes.getQName(i), attributes.getValue(i));
                }
            }

            /**
             * Used for array enumeration; copies attributes only, leaving dimension and children
             * empty.
             */
            public IsaxmlElement(String qName, Map<String, String> attributesMap) {
                this.qName = qName;
                this.attributesMap.putAll(attributesMap);
            }

            public String getAttr(String attributeName) {
                return attributesMap.get(attributeName);
            }

            public void putAttr(String attributeName, String value) {
                attributesMap.put(attributeName, value);
            }

            public String name() {
                return attributesMap.get(ATTR_NAME);
            }
        }

    }

}
