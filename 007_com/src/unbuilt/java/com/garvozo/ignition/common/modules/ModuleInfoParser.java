/*
 * Builds a single ModuleInfo from a module.xml stream by acting as a SAX content handler.
 * startElement reads the attributes of jar, hook, depends, export and require elements into
 * temporary fields and clears the text buffer. characters collects element text. endElement trims
 * that text and stores it in the field or list chosen by the lowercased element name; on the
 * closing module element it builds the ModuleInfo from everything gathered so far. A parser holds
 * per-document state, so fromXML creates a new one for each stream and borrows the XML reader from
 * a shared pool.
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
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ModuleInfoParser extends DefaultHandler {
    private final LoggerEx log = new LoggerEx.Builder().build("gateway.ModuleManager.ModuleInfoParser");

    /**
     * Stays null until the closing module element is handled, and a second closing module element
     * is rejected with a SAXException.
     */
    ModuleInfo module = null;
    /**
     * Holds the text seen since the most recent start tag, because only startElement clears it.
     */
    StringBuilder sb = new StringBuilder();

    //Atributes for the entire module
    String id;
    String name;
    String description = "";
    String licenseFile = "";
    String docRoot = "";
    int vendorId = -1;
    String vendorName = "";
    String vendorContactInfo = "";
    Version version = null;
    Version requiredIgnitionVersion = null;
    int requiredFrameworkVersion = -1;
    boolean free = false;
    boolean selfSigned = false;

    /**
     * Keyed by scope, so two hook elements parsed with the same scope keep only the later class
     * text.
     */
    Map<Integer, String> hooks = new HashMap<Integer, String>();
    List<ModuleInfo.ModuleDependency> dependencies = new ArrayList<ModuleInfo.ModuleDependency>();
    List<ModuleInfo.JarInfo> jars = new ArrayList<ModuleInfo.JarInfo>();
    List<ModuleInfo.JarInfo> exports = new ArrayList<ModuleInfo.JarInfo>();
    List<ModuleInfo.LibraryInfo> requiredPlatformLibs = new ArrayList<ModuleInfo.LibraryInfo>();


    //Temp variables
    int jarScope = -1;
    /**
     * Overwritten at every jar start tag with the os and arch attributes, or with null when an
     * attribute is absent, and passed to the JarInfo built at the matching end tag.
     */
    String jarNativeLibOS;
    String jarNativeLibArch;

    int exportScope;
    boolean loadNative;

    /**
     * Shared by hook, depends and require: it is set at the start tag, read at the end tag and
     * reset to -1 after every end tag, so it never carries over to a sibling element.
     */
    int scope = -1;

    Version dependencyVersion = null;


    public ModuleInfoParser() {
    }

    //Primary interface

    public ModuleInfo getModule() {
        return module;
    }


    //Parse operations

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {

        String val = sb.toString().trim();
        // Lowercased so end tags match regardless of case; for example, VendorId is handled as
        // vendorid.
        name = name.toLowerCase();

        if ("module".equals(name)) {
            if (module != null) throw new SAXException("module.xml contains more than one module.");
            module = ModuleInfo.newBuilder().setId(id).
                    setName(this.name).
                    setDescription(description).
                    setVendor(vendorId, vendorName, vendorContactInfo).
                    setLicenseFile(licenseFile).
                    setDocumentationRoot(docRoot).
                    setVersion(version).
                    setSelfSigned(this.selfSigned).
                    setRequiredIgnitionVersion(requiredIgnitionVersion).
                    setRequiredFrameworkVersion(requiredFrameworkVersion).
                    setHooks(hooks).
                    setJars(jars).
                    setDependencies(dependencies).
                    setExports(exports).
                    setRequire(requiredPlatformLibs).
                    build();
        } else if ("id".equals(name)) {
            id = val;
        } else if ("name".equals(name)) {
            this.name = val;
        } else if ("description".equals(name)) {
            this.description = val;
        } else if ("license".equals(name)) {
            licenseFile = val;
        } else if ("documentation".equals(name)) {
            docRoot = val;
        } else if ("vendorid".equals(name)) {
            // Integer.parseInt throws NumberFormatException on non-numeric text, and that
            // unchecked exception leaves this method instead of a SAXException.
            vendorId = Integer.parseInt(val);
        } else if ("vendorname".equals(name)) {
            vendorName = val;
        } else if ("vendorcontactinfo".equals(name)) {
            vendorContactInfo = val;
        } else if ("version".equals(name)) {
            version = Version.parse(val);
        } else if ("requiredscadarailversion".equals(name)) {
            requiredIgnitionVersion = Version.parse(val);
        } else if ("requiredignitionversion".equals(name)) {
            requiredIgnitionVersion = Version.parse(val);
        } else if ("requiredframeworkversion".equals(name)) {
            requiredFrameworkVersion = Integer.parseInt(val);
        } else if ("selfsigned".equals(name)) {
            selfSigned = Boolean.parseBoolean(val);
        } else if ("jar".equals(name)) {
            // These assert statements run only when assertions are enabled; otherwise nothing is
            // checked here.
            assert (jarScope != -1);
            jars.add(new ModuleInfo.JarInfo(jarScope, val, jarNativeLibOS, jarNativeLibArch));
            jarScope = -1;
        } else if ("hook".equals(name)) {
            assert (scope != -1);
            hooks.put(scope, val);
        } else if ("depends".equals(name)) {
            assert (scope != -1);
            // dependencyVersion is null when the start tag had no version attribute or when its
            // version failed to parse.
            dependencies.add(new ModuleInfo.ModuleDependency(scope, val, dependencyVersion));
        } else if ("export".equals(name)) {
            this.exports.add(new ModuleInfo.JarInfo(exportScope, val));
            this.exportScope = -1;
        } else if ("require".equals(name)) {
            assert (scope != -1);
            requiredPlatformLibs.add(new ModuleInfo.LibraryInfo(val, scope));
            scope = -1;
        }

        // Runs after every element, including names not handled above, so the scope and dependency
        // version of one element never reach the next.
        scope = -1;
        dependencyVersion = null;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {
        if ("jar".equals(name)) {
            int scope = ApplicationScope.parseScope(attributes.getValue("scope"));
            if (scope == 0) {
                throw new SAXException(
                        "Invalid scope: " + attributes.getValue("scope") + " for jar file.");
            }
            jarScope = scope;
            jarNativeLibOS = attributes.getValue("os");
            jarNativeLibArch = attributes.getValue("arch");
        } else if ("hook".equals(name)) {
            this.scope = ApplicationScope.parseScope(attributes.getValue("scope"));
            // Only the exact parsed values 4, 1 or 2 are accepted for a hook, so a combined value
            // such as 3 is rejected.
            if (this.scope != 4 && this.scope != 1
                    && this.scope != 2) {
                throw new SAXException(
                        "Invalid scope: " + attributes.getValue("scope") + " for <hook>.");
            }
        } else if ("depends".equals(name)) {
            this.scope = ApplicationScope.parseScope(attributes.getValue("scope"));
            String version = attributes.getValue("version");

            // A missing attribute leaves dependencyVersion at the null set by the previous end
            // tag. An unparseable one is logged and also becomes null, and the parse goes on.
            if (version != null) {
                try {
                    dependencyVersion = Version.parse(version);
                } catch (Throwable t) {
                    log.warn(String.format("Unable to parse dependency version attribute: %s", version));
                    dependencyVersion = null;
                }
            }
        } else if ("export".equals(name)) {
            int scope = ApplicationScope.parseScope(attributes.getValue("scope"));
            if (scope == 0) {
                throw new SAXException(
                        "Invalid scope: " + attributes.getValue("scope") + " for exports element.");
            }
            this.exportScope = scope;
            this.loadNative = Boolean.parseBoolean(attributes.getValue("loadNative"));

        } else if ("require".equals(name)) {
            this.scope = ApplicationScope.parseScope(attributes.getValue("scope"));
            // Accepts only values whose bits lie within 6: 0, 2, 4 and 6 pass, while 1 gives
            // 1&6=0, which differs from 1, and so throws.
            if ((this.scope & 6) != this.scope)
                throw new SAXException(
                        "Invalid scope: " + attributes.getValue("scope") + " for <require>.");
        }

        // Clearing the buffer here means that, at an end tag, it holds only the text written since
        // the latest start tag; for a leaf element that is just its own content.
        sb.setLength(0);
    }

    //XML pool

    private static XMLReaderPool xmlReaderPool = new XMLReaderPool();

    /**
     * Borrows an XMLReader from the static pool shared by all calls and parses with a new handler.
     * It returns that handler's module, which is null if no closing module element was seen. The
     * finally block hands the reader back even when parsing throws.
     */
    public static ModuleInfo fromXML(InputStream is) throws SAXException, IOException {
        XMLReader reader = null;
        try {
            reader = xmlReaderPool.checkOut();
            ModuleInfoParser parser = new ModuleInfoParser();
            // The pooled reader is reused across calls, so its content handler is set on every
            // checkout to point at this call's parser.
            reader.setContentHandler(parser);
            reader.parse(new InputSource(is));
            return parser.getModule();
        } finally {
            xmlReaderPool.checkIn(reader);
        }
    }

}
