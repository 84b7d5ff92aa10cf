/*
 * Turns a module.xml stream into one ModuleInfo by handling SAX events. startElement reads the
 * attributes of jar, hook, depends, export and require into scratch fields and empties the text
 * buffer. characters appends element text to that buffer. endElement takes the trimmed text and
 * either stores it in a field or pairs it with the scratch values in a new list entry. When the
 * module element closes, everything collected is built into the ModuleInfo. fromXML uses a pooled
 * XMLReader but a fresh parser on each call, so parsing state from one call does not carry into
 * another.
 */
package com.garvozo.ignition.common.modules;

import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An event-based document parser for module.xml files.
 */
public class ModuleInfoParser extends DefaultHandler {
	public static final String SCOPE_STRING = "scope";
	/**
	 * Prefix for every scope rejection message thrown by startElement.
	 */
	public static final String INVALID_SCOPE = "Invalid scope: ";

	private final LoggerEx log = new LoggerEx.Builder().build("gateway.ModuleManager.ModuleInfoParser");

    /**
     * Stays null until the closing module tag; a second closing module tag is rejected, and
     * getModule returns null for a document that has none.
     */
    ModuleInfo module = null;
    /**
     * Holds the current element's text; it is cleared at every start tag, so endElement sees only
     * the text after the most recent start tag.
     */
    StringBuilder sb = new StringBuilder();

    String id;
    String name;
    String description = "";
    String licenseFile = "";
    String docRoot = "";
    /**
     * -1 remains when the document has no vendorid element; requiredFrameworkVersion behaves the
     * same way.
     */
    int vendorId = -1;
    String vendorName = "";
    String vendorContactInfo = "";
    Version version = null;
    Version requiredIgnitionVersion = null;
    int requiredFrameworkVersion = -1;
    boolean free = false;
    boolean selfSigned = false;

    /**
     * Keyed by hook scope, so a second hook with the same scope replaces the earlier value.
     */
    Map<Integer, String> hooks = new HashMap<>();
    List<ModuleInfo.ModuleDependency> dependencies = new ArrayList<>();
    List<ModuleInfo.JarInfo> jars = new ArrayList<>();
    List<ModuleInfo.JarInfo> exports = new ArrayList<>();
    List<ModuleInfo.LibraryInfo> requiredPlatformLibs = new ArrayList<>();

    //Store the jar scope so we can start tracking nested elements as a <jar> starts.
    int jarScope = -1;
    String jarNativeLibOS;
	String jarNativeLibArch;

    /**
     * Set by each export start tag and reset to -1 once the export entry is stored.
     */
    int exportScope;
	boolean loadNative;
    // multi purpose
    int scope = -1;

	/**
	 * Set from the depends required attribute and, unlike scope and dependencyVersion, not reset
	 * after each element.
	 */
	boolean required = false;
    Version dependencyVersion = null;

    public ModuleInfo getModule() {
        return module;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so text is appended rather than
        // assigned.
        sb.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        String val = sb.toString().trim();
        // Matching uses the lowercased qualified name, so VendorId and vendorid reach the same
        // branch; the parameter shadows the name field, which is why this.name is used below.
        name = name.toLowerCase(Locale.ROOT);

        if ("module".equals(name)) {
            if (module != null) {
                throw new SAXException("module.xml contains more than one module.");
            } else {
                // Anything the document never set keeps its field default, for example an empty
                // description or vendorId -1.
                module = ModuleInfo.newBuilder()
                        .setId(id)
                        .setName(this.name)
                        .setDescription(description)
                        .setVendor(vendorId, vendorName, vendorContactInfo)
                        .setLicenseFile(licenseFile)
                        .setDocumentationRoot(docRoot)
                        .setVersion(version)
                        .setSelfSigned(selfSigned)
                        .setRequiredIgnitionVersion(requiredIgnitionVersion)
                        .setRequiredFrameworkVersion(requiredFrameworkVersion)
                        .setHooks(hooks)
                        .setJars(jars)
                        .setDependencies(dependencies)
                        .setExports(exports)
                        .setRequire(requiredPlatformLibs)
                        .build();
            }

        } else if ("id".equals(name)) {
            id = val;

        } else if ("name".equals(name)) {
            // Without this., the assignment would only overwrite the lowercased element name.
            this.name = val;

        } else if ("description".equals(name)) {
            this.description = val;

        } else if ("license".equals(name)) {
            licenseFile = val;

        } else if ("documentation".equals(name)) {
            docRoot = val;

        } else if ("vendorid".equals(name)) {
            // A non-numeric value throws NumberFormatException out of the parse.
            vendorId = Integer.parseInt(val);

        } else if ("vendorname".equals(name)) {
            vendorName = val;

        } else if ("vendorcontactinfo".equals(name)) {
            vendorContactInfo = val;

        } else if ("version".equals(name)) {
            version = Version.parse(val);

        } else if ("requiredscadarailversion".equals(name)) {
            // Both element spellings fill the same field; if both are present, the later one wins.
            requiredIgnitionVersion = Version.parse(val);
		} else if ("requiredignitionversion".equals(name)) {
            requiredIgnitionVersion = Version.parse(val);

        } else if ("requiredframeworkversion".equals(name)) {
            requiredFrameworkVersion = Integer.parseInt(val);

        } else if ("selfsigned".equals(name)) {
            selfSigned = Boolean.parseBoolean(val);

        } else if ("jar".equals(name)) {
            assert(jarScope != -1);
            // os and arch are null when those attributes are absent; jarScope is reset so that a
            // jar end with no matching start trips the assert when assertions are enabled.
            jars.add(new ModuleInfo.JarInfo(jarScope, val, jarNativeLibOS, jarNativeLibArch));
            jarScope = -1;
        } else if ("hook".equals(name)) {
            assert(scope != -1);
            hooks.put(scope, val);
        } else if ("depends".equals(name)) {
            assert(scope != -1);
            // Uses the version parsed at the start tag, or null if it was absent or could not be
            // parsed.
            dependencies.add(new ModuleInfo.ModuleDependency(scope, val, dependencyVersion, required));
        } else if ("export".equals(name)) {
            exports.add(new ModuleInfo.JarInfo(exportScope, val));
            exportScope = -1;
        } else if ("require".equals(name)) {
            assert(scope != -1);
            requiredPlatformLibs.add(new ModuleInfo.LibraryInfo(val, scope));
            scope = -1;
        }

        // clear the last scope value for anything that relies on it
        scope = -1;
        // Clearing it means a depends element without a version attribute does not inherit the
        // previous dependency's version.
        dependencyVersion = null;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if ("jar".equals(name)) {
            // The local scope shadows the shared field, leaving that field untouched; a parseScope
            // result of 0 is rejected for jars.
            int scope = ApplicationScope.parseScope(attributes.getValue(SCOPE_STRING));
            if (scope == 0) {
                throw new SAXException(INVALID_SCOPE + attributes.getValue(SCOPE_STRING) + " for jar file.");
            }
            jarScope = scope;
            jarNativeLibOS = attributes.getValue("os");
            jarNativeLibArch = attributes.getValue("arch");
        } else if ("hook".equals(name)) {
            scope = ApplicationScope.parseScope(attributes.getValue(SCOPE_STRING));
            // Only the values 1, 2 and 4 are accepted for a hook.
            if (scope != 4 && scope != 1 && scope != 2) {
                throw new SAXException(INVALID_SCOPE + attributes.getValue(SCOPE_STRING) + " for <hook>.");
            }
        } else if ("depends".equals(name)) {
            scope = ApplicationScope.parseScope(attributes.getValue(SCOPE_STRING));
            String version = attributes.getValue("version");
            required = Boolean.parseBoolean(attributes.getValue("required"));

            if (version != null) {
                try {
                    dependencyVersion = Version.parse(version);
                } catch (Throwable t) {
                    log.warn(String.format("Unable to parse dependency version attribute: %s", version));
                    dependencyVersion = null;
                }
            }
        } else if ("export".equals(name)) {
            int scope = ApplicationScope.parseScope(attributes.getValue(SCOPE_STRING));
            if (scope == 0) {
                throw new SAXException(INVALID_SCOPE + attributes.getValue(SCOPE_STRING) + " for exports element.");
            }
            exportScope = scope;
            loadNative = Boolean.parseBoolean(attributes.getValue("loadNative"));
        } else if ("require".equals(name)) {
            scope = ApplicationScope.parseScope(attributes.getValue(SCOPE_STRING));
            final int legal = 6;
            // Rejects any bit outside 6: scope 2 gives 2&6 = 2 and passes, scope 1 gives 0 and is
            // rejected, and scope 0 passes because 0&6 = 0.
            if ((scope & legal) != scope) {
                throw new SAXException(INVALID_SCOPE + attributes.getValue(SCOPE_STRING) + " for <require>.");
            }
        }
        // Runs for every start tag, so whitespace or text gathered before this element is dropped.
        sb.setLength(0);
    }

	/**
	 * Shared across all calls; each parse holds its reader exclusively between checkOut and
	 * checkIn.
	 */
	private static XMLReaderPool xmlReaderPool = new XMLReaderPool();
    public static ModuleInfo fromXML(InputStream is) throws SAXException, IOException {
	    XMLReader reader = null;
	    try {
		    reader = xmlReaderPool.checkOut();
		    ModuleInfoParser parser = new ModuleInfoParser();
		    reader.setContentHandler(parser);
		    reader.parse(new InputSource(is));
		    return parser.getModule();
	    } finally {
		    // Runs even when parsing throws, so the reader always goes back to the pool.
		    xmlReaderPool.checkIn(reader);
	    }
    }
}
