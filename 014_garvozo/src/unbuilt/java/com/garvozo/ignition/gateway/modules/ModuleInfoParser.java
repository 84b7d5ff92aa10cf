/*
 * Turns a module.xml stream into a ModuleInfo by SAX parsing. startElement reads the scope, os,
 * arch and version attributes into pending fields and clears the text buffer. characters collects
 * the element text, and endElement stores the trimmed text in the field for that element. The
 * closing module element builds the ModuleInfo from every value gathered so far. fromXML borrows a
 * reader from a shared static pool, runs a fresh parser on the stream and hands the reader back in
 * a finally block.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for module.xml files.
 */
public class ModuleInfoParser extends DefaultHandler {

    private final Logger log = Logger.getLogger(getClass());
    
    ModuleInfo module = null;
    /**
     * Collects element text. It is emptied only in startElement, so at endElement it holds the
     * text that followed the most recent opening tag.
     */
    StringBuilder sb = new StringBuilder();
    String id, name;
    /**
     * Fields that no element sets keep these defaults when the module is built: empty strings
     * here, -1 for the numeric fields and null for the versions.
     */
    String description = "", licenseFile = "", docRoot = "";
    int vendorId = -1;
    String vendorName = "", vendorContactInfo = "";
    Version version = null, requiredIgnitionVersion=null;

    int requiredFrameworkVersion = -1;

    boolean free = false, selfSigned = false;
    Map<Integer, String> hooks = new HashMap<>();
    Map<Integer, ModuleInfo.ModuleDependency> dependencies = new HashMap<>();

    List<ModuleInfo.JarInfo> jars = new ArrayList<>();
    List<ModuleInfo.JarInfo> exports = new ArrayList<>();

    /**
     * A jarScope of -1 means no jar is open. exportScope starts at 0 and is set only by an export
     * start tag.
     */
    int jarScope = -1, exportScope;
    String jarNativeLibOS, jarNativeLibArch;

    boolean loadNative;

    /**
     * Shared by hook and depends, and reset after every closing tag, so a scope never carries over
     * to a later element.
     */
    int scope = -1;
    Version dependencyVersion = null;

    public ModuleInfoParser() {
    }

    public ModuleInfo getModule() {
        return module;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Closing tags are matched case-insensitively because the name is lowercased here.
        // startElement compares names exactly.
        String val = sb.toString().trim();
        name = name.toLowerCase();
        if ("module".equals(name)) {
            // A second closing module element in the same document fails the parse.
            if (module != null) {
                throw new SAXException("module.xml contains more than one module.");
            }
            // Only child elements closed before this point are included, because the builder reads
            // the current field values.
            module = ModuleInfo.newBuilder().setId(id).setName(this.name).setDescription(description).
                    setVendor(vendorId, vendorName, vendorContactInfo).setLicenseFile(licenseFile).
                    setDocumentationRoot(docRoot).setVersion(version).setFree(free).setSelfSigned(selfSigned).
                    setRequiredIgnitionVersion(requiredIgnitionVersion).
                    setRequiredFrameworkVersion(requiredFrameworkVersion).setHooks(hooks).setJars(jars).
                    setDependencies(dependencies).setExports(exports).build();
        } else if ("id".equals(name)) {
            id = val;
        } else if ("name".equals(name)) {
            this.name = val;
        } else if ("description".equals(name)) {
            description = val;
        } else if ("license".equals(name)) {
            this.licenseFile = val;
        } else if ("documentation".equals(name)) {
            this.docRoot = val;
        } else if ("vendorid".equals(name)) {
            // Non-numeric text throws NumberFormatException, which is not wrapped in a
            // SAXException.
            vendorId = Integer.parseInt(val);
        } else if ("vendorname".equals(name)) {
            vendorName = val;
        } else if ("vendorcontactinfo".equals(name)) {
            vendorContactInfo = val;
        } else if ("version".equals(name)) {
            version = Version.parse(val);
        } else if ("freemodule".equals(name)) {
            free = Boolean.parseBoolean(val);
        } else if ("requiredscadarailversion".equals(name)) {
            requiredIgnitionVersion = Version.parse(val);
        } else if ("requiredignitionversion".equals(name)) {
            requiredIgnitionVersion = Version.parse(val);
        } else if ("requiredframeworkversion".equals(name)) {
            requiredFrameworkVersion = Integer.parseInt(val);
        } else if ("selfsigned".equals(name)) {
            selfSigned = Boolean.parseBoolean(val);
        } else if ("jar".equals(name)) {
            assert jarScope != -1;
            // Uses the scope, os and arch captured at this jar's start tag. Resetting jarScope
            // afterwards makes the assert catch a jar end that has no matching start.
            jars.add(new ModuleInfo.JarInfo(jarScope, val, jarNativeLibOS, jarNativeLibArch));
            jarScope = -1;
        } else if ("hook".equals(name)) {
            assert scope != -1;
            // Keyed by scope, so a second hook for the same scope replaces the first. Dependencies
            // behave the same way.
            hooks.put(scope, val);
        } else if ("depends".equals(name)) {
            assert scope != -1;
            dependencies.put(scope, new ModuleInfo.ModuleDependency(val, dependencyVersion));
        } else if ("export".equals(name)) {
            exports.add(new ModuleInfo.JarInfo(exportScope, val));
            exportScope = -1;
        }
        // Clearing dependencyVersion here stops one depends element's version from being attached
        // to the next one.
        scope = -1;
        dependencyVersion = null;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if ("jar".equals(name)) {
            int scope = ApplicationScope.parseScope(attributes.getValue("scope"));
            // parseScope returning 0 is rejected for jars. Any other value is accepted, including
            // combined scopes.
            if (scope == 0) {
                throw new SAXException("Invalid scope: " + attributes.getValue("scope") + " for jar file.");
            }
            jarScope = scope;
            jarNativeLibOS = attributes.getValue("os");
            jarNativeLibArch = attributes.getValue("arch");
        } else if ("hook".equals(name) || "depends".equals(name)) {
            scope = ApplicationScope.parseScope(attributes.getValue("scope"));
            // Hooks and dependencies must name exactly one of the single scopes.
            if ((scope != 4 && scope != 1 && scope != 2)) {
                throw new SAXException("Invalid scope: " + attributes.getValue("scope") + " for <" + name + ">.");
            }

            if ("depends".equals(name)) {
                String version = attributes.getValue("version");
                if (version != null) {
                    try {
                        dependencyVersion = Version.parse(version);
                    } catch (Throwable t) {
                        log.warn(String.format("Unable to parse dependency version attribute: %s", version));
                        dependencyVersion = null;
                    }
                }
            }
        } else if ("export".equals(name)) {
            int scope = ApplicationScope.parseScope(attributes.getValue("scope"));
            if (scope == 0) {
                throw new SAXException("Invalid scope: " + attributes.getValue("scope") + " for exports element.");
            }
            exportScope = scope;
            loadNative = Boolean.parseBoolean(attributes.getValue("loadNative"));
        }
        // Clearing the buffer at each opening tag keeps the text of an earlier sibling or parent
        // out of this element's value.
        sb.setLength(0);
    }

    /**
     * One pool is shared by every fromXML call.
     */
    private static XMLReaderPool xmlReaderPool = new XMLReaderPool();

    public static ModuleInfo fromXML(InputStream is) throws SAXException, IOException {
        XMLReader reader = null;

        try {
            reader = xmlReaderPool.checkOut();
            ModuleInfoParser parser = new ModuleInfoParser();
            reader.setContentHandler(parser);
            reader.parse(new InputSource(is));

            // Returns null if the stream contained no module element.
            return parser.getModule();
        } finally {
            // The reader goes back to the pool even when parsing throws.
            xmlReaderPool.checkIn(reader);
        }

    }
}
