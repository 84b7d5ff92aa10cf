/*
 * Describes which modules and jar files a client launch needs, reads and writes that description
 * as XML, and works out which jars must be downloaded. readFrom parses a UTF-8 stream with a SAX
 * reader whose Parser builds the manifest element by element. Parser hands the jpms and
 * userClassRejectList sections to nested handlers by swapping the reader's content handler, and
 * takes it back when the section ends. storeTo writes launch, module, jar, thirdPartyModules and
 * connect elements in the form Parser reads back. newDiffAction wraps diff, which checks each
 * listed jar against a local resource folder and returns a manifest holding only the jars that
 * failed the check.
 */
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.model.JpmsModule;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;
import com.garvozo.ignition.client.launch.util.JpmsModuleUtilities;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LaunchManifest {
    protected String scope;
    protected Integer frameworkVersion;
    protected Map<String, Module> modules;
    protected String thirdPartyScriptModulesHash;
    protected boolean useSsl = false;
    /**
     * Connection defaults, kept when no connect element is read: useSsl false and port 8088.
     */
    protected int port = 8088;
    protected String jreVersion;
    protected String javaExecutable;
    protected boolean useCondensedDialogFont = false;
    /**
     * The list fields start as empty immutable lists, so their getters return a non-null list
     * until a setter replaces it; adding to these defaults throws UnsupportedOperationException.
     */
    protected List<JpmsModule> jpmsModules = Collections.emptyList();
    protected List<String> userClassRejectList = Collections.emptyList();

    /**
     * Each constructor creates its own empty module map; any field a constructor does not take
     * keeps its default, such as port 8088 and useSsl false.
     */
    public LaunchManifest(String scope, Integer frameworkVersion) {
        this.scope = scope;
        this.frameworkVersion = frameworkVersion;
        this.modules = new HashMap<>();
    }

    public LaunchManifest(String scope, String jreVersion, Integer frameworkVersion) {
        this.scope = scope;
        this.jreVersion = jreVersion;
        this.frameworkVersion = frameworkVersion;
        this.modules = new HashMap<>();
    }

    public LaunchManifest(String scope, Integer frameworkVersion, boolean useSsl, int port) {
        this.scope = scope;
        this.frameworkVersion = frameworkVersion;
        this.modules = new HashMap<>();
        this.useSsl = useSsl;
        this.port = port;
    }

    public LaunchManifest(String scope, String jreVersion, Integer frameworkVersion, boolean useSsl, int port) {
        this.scope = scope;
        this.jreVersion = jreVersion;
        this.frameworkVersion = frameworkVersion;
        this.modules = new HashMap<>();
        this.useSsl = useSsl;
        this.port = port;
    }

    /**
     * Returns a locked action that diffs the context's resource directory against this
     * manifest.
     */
    public AbstractLaunchStep.LockedAction<LaunchManifest> newDiffAction(final LaunchContextImpl context) {
        // The diff is not computed here; it runs only when the returned action's run is called,
        // and it reads context.getResourceDir() at that moment.
        return new AbstractLaunchStep.LockedAction<LaunchManifest>() {
            public LaunchManifest run() throws Exception {
                return diff(context.getResourceDir());
            }
        };
    }

    public String getScope() {
        return scope;
    }

    public String getJreVersion() {
        return jreVersion;
    }

    public boolean useCondensedDialogFont() {
        return useCondensedDialogFont;
    }

    public void setUseCondensedDialogFont(boolean useCondensedDialogFont) {
        this.useCondensedDialogFont = useCondensedDialogFont;
    }

    public List<JpmsModule> getJpmsModules() {
        return jpmsModules;
    }

    public void setJpmsModules(List<JpmsModule> jpmsModules) {
        this.jpmsModules = jpmsModules;
    }

    public List<String> getUserClassRejectList() {
        return userClassRejectList;
    }

    public void setUserClassRejectList(List<String> userClassRejectList) {
        this.userClassRejectList = userClassRejectList;
    }

    public Integer getFrameworkVersion() {
        return frameworkVersion;
    }

    public void addModule(Module module) {
        // Modules are keyed by getName, so a second module with the same name replaces the first
        // instead of being added beside it.
        modules.put(module.getName(), module);
    }

    public Collection<Module> getModules() {
        // Returns the map's values view, in HashMap iteration order, which is also the order that
        // diff walks and storeTo writes.
        return modules.values();
    }

    /**
     * @return <code>true</code> if this manifest contains no jar files.
     */
    public boolean isEmpty() {
        // Starts true, so a manifest with no modules, or only with modules that have no jars,
        // counts as empty; one jar anywhere makes it false. On a diff result, true means nothing
        // needs downloading.
        boolean empty = true;
        for (Module m : getModules()) {
            empty &= m.getJarFiles().isEmpty();
        }
        return empty;
    }

    /**
     * Compares this manifest against the resourceDir for missing or invalid jar resources.
     *
     * @return a diff manifest of missing or corrupt jars. The diff manifest will contain
     *         a module for every module of this manifest, but only with the Jar
     *         instances that must be downloaded.
     */
    private LaunchManifest diff(File resources) throws Exception {
        // Copies only scope, JRE version, framework version, SSL flag and port from this manifest;
        // the other fields of the diff keep their defaults.
        LaunchManifest diff = new LaunchManifest(getScope(), getJreVersion(), getFrameworkVersion(), isUseSsl(), getPort());

        for (Module module : modules.values()) {
            // Every module gets a counterpart even when all its jars verify, so the diff lists the
            // same module names, some possibly with empty jar lists.
            Module dModule = new LaunchManifest.Module(module.getName(), module.getBuild());

            for (Jar jar : module.getJarFiles()) {
                // BootstrapUtilities picks the per-module folder under resources; verify then
                // looks inside it for a subfolder named after the jar's CRC.
                File jarParent = BootstrapUtilities.getJarParentFolder(resources, module, jar);
                boolean verified = verify(jarParent, jar);

                if (!verified) {
                    // A new Jar with the same name, CRC and length is added, so the diff holds its
                    // own Jar objects rather than this manifest's.
                    dModule.addJar(new Jar(jar.getName(), jar.getCrc32(), jar.getLength()));
                }
            }
            diff.addModule(dModule);
        }

        return diff;
    }

    /**
     * Tests for the presence of a jar file in a given directory and verifies that its
     * contents are unchanged via two mechanisms:
     * <p>
     * <pre>
     * <ol>
     *    <li> The CRC contained in the folder's name, formatted as 16 hex digits.
     *    <li> An adjacent checksum file. The file should contain the CRC as a Java long
     *         (as written by DataOutputStream).
     * </ol>
     * </pre>
     *
     * @return
     *     <code>true</code> if the CRC is present in the folder name, a file with the
     *     given name exists, a checksum file exists, the file size matches the manifest
     *     and the local checksum matches both the manifest and the checksum file contents.
     */
    private boolean verify(File jarParent, Jar jar) {
        // Example: a CRC of 0x1A2B gives the folder name 0000000000001A2B, zero-padded to 16
        // uppercase hex digits, so each version of a jar has its own folder.
        File crcParent = BootstrapUtilities.subfile(jarParent, String.format("%016X", jar.getCrc32()));

        // If a folder for this crc can't be found locally, download the jar.
        if (!crcParent.exists() || !crcParent.isDirectory()) {
            return false;
        }

        // The checksum file is named after the jar with .chk appended, for example lib.jar.chk,
        // and sits in the same CRC folder.
        File chkFile = BootstrapUtilities.subfile(crcParent, jar.getName() + ".chk");

        // If the checksum file wasn't found, download the jar.
        if (!chkFile.exists() || !chkFile.isFile()) {
            return false;
        }

        File jarFile = BootstrapUtilities.subfile(crcParent, jar.getName());

        // If the jar couldn't be found in the local folder, download the jar.
        if (!jarFile.exists() || !jarFile.isFile()) {
            return false;
        }

        // provisionally accept the jar if it is the expected size
        if (jarFile.length() != jar.getLength()) {
            // Checking the length first avoids reading the whole file to compute a CRC when its
            // size already differs.
            return false;
        }

        try {
            long jarCrc = BootstrapUtilities.crc(jarFile);

            // The folder name alone does not prove the file's bytes, so the CRC computed from the
            // contents must also equal the manifest value.
            if (jarCrc != jar.getCrc32()) {
                return false;
            }

            DataInputStream chkIn = new DataInputStream(new FileInputStream(chkFile));

            try {
                // readLong reads eight bytes as a big-endian long, the form
                // DataOutputStream.writeLong produces. A file shorter than eight bytes throws
                // EOFException, which the catch below turns into a failed check.
                long chkCrc = chkIn.readLong();

                if (jarCrc == chkCrc) {
                    return true;
                } else {
                    return false;
                }
            } finally {
                // Closed in finally so the stream is released on both return paths and also when
                // readLong throws.
                chkIn.close();
            }
        } catch (Exception ex) {
            // Any I/O or read failure counts as unverified, so the jar is listed for download
            // instead of the whole diff failing.
            return false;
        }
    }

    public void setJavaExecutable(String javaExecutable) {
        this.javaExecutable = javaExecutable;
    }

    public String getJavaExecutable() {
        return javaExecutable;
    }

    private void setThirdPartyScriptModulesHash(String md5) {
        this.thirdPartyScriptModulesHash = md5;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    private void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public int getPort() {
        return port;
    }

    private void setPort(int port) {
        this.port = port;
    }

    public String getThirdPartyScriptModulesHash() {
        return thirdPartyScriptModulesHash;
    }

    public void storeTo(OutputStream outStream) throws IOException {
        // Closing the OutputStreamWriter at the end of the try also closes outStream, so the
        // caller cannot write to that stream afterwards.
        try (OutputStreamWriter os = new OutputStreamWriter(outStream, StandardCharsets.UTF_8)) {
            storeTo(os);
        }
    }

    public void storeTo(Writer w) throws IOException {
        // The PrintWriter is flushed but not closed, so w stays open for the caller. PrintWriter
        // reports write errors through checkError instead of throwing them.
        PrintWriter out = new PrintWriter(w);

        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // A null frameworkVersion or jreVersion prints as the text null, and Parser treats that
        // text the same as a missing attribute.
        out.printf(
            "<launch scope=\"%s\" framework=\"%s\" jreVersion=\"%s\" useCondensedDialogFont=\"%b\">",
            scope,
            frameworkVersion,
            jreVersion,
            useCondensedDialogFont
        );
        out.println();

        for (Module module : modules.values()) {
            out.printf("\t<module name=\"%s\" build=\"%d\">", module.getName(), module.getBuild());
            out.println();

            for (Jar jar : module.getJarFiles()) {
                // The CRC is written as uppercase hex without padding, for example 1A2B, and
                // Parser reads it back with Long.parseLong in radix 16; the length is written in
                // decimal.
                out.printf("\t\t<jar name=\"%s\" crc=\"%X\" length=\"%d\"/>", jar.getName(), jar.getCrc32(),
                    jar.getLength());
                out.println();
            }

            out.println("\t</module>");
        }

        out.printf("\t<thirdPartyModules md5=\"%s\"/>", thirdPartyScriptModulesHash);
        out.println();

        // The booleans print as true or false, which is the text Boolean.parseBoolean in Parser
        // turns back into the same value.
        out.printf("\t<connect usessl=\"%s\" port=\"%s\"/>", useSsl, port);
        out.println();

        out.println("</launch>");
        out.flush();
    }

    /**
     * Creates a "safe" XMLReader by disabling external entity resolution and DTD loading.
     * This prevents XXE (XML External Entity) attacks when parsing untrusted XML input.
     * Properties: http://apache.org/xml/features/disallow-doctype-decl =
     * true, http://apache.org/xml/features/nonvalidating/load-external-dtd = false,
     * http://xml.org/sax/features/external-general-entities = false,
     * http://xml.org/sax/features/external-parameter-entities = false
     */
    private static XMLReader createSafeXMLReader() throws SAXException, javax.xml.parsers.ParserConfigurationException {
        javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();

        // Each feature is set separately. A feature the parser implementation rejects is reported
        // and skipped, and the reader is still built with the features that were accepted.
        Map.of(
          "http://apache.org/xml/features/disallow-doctype-decl", true,
          "http://apache.org/xml/features/nonvalidating/load-external-dtd", false,
          "http://xml.org/sax/features/external-general-entities", false,
          "http://xml.org/sax/features/external-parameter-entities", false
        ).forEach((name, value) -> {
            try {
                factory.setFeature(name, value);
            } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
                System.out.printf("Warning: unable to set feature '%s' to '%s': %s%n", name, value, e.getMessage());
                e.printStackTrace();
            }
        });

        javax.xml.parsers.SAXParser saxParser = factory.newSAXParser();

        return saxParser.getXMLReader();
    }

    public static LaunchManifest readFrom(InputStream is)
        throws IOException, SAXException, ParserConfigurationException {
        // The reader is handed to Parser because Parser passes control to nested handlers by
        // replacing the reader's content handler partway through the document.
        XMLReader reader = createSafeXMLReader();
        Parser parser = new Parser(reader);

        reader.setContentHandler(parser);

        // The parser receives characters from the UTF-8 reader rather than bytes, so the input is
        // decoded as UTF-8 whatever encoding the XML declares.
        reader.parse(new InputSource(new InputStreamReader(is, StandardCharsets.UTF_8)));

        // Throws SAXParseException when the document contained no launch element.
        return parser.getManifest();
    }

    /**
     * A SAX-related class for parsing User Class Reject Lists.
     */
    private static class UserClassRejectListParser extends DefaultHandler {
        /**
         * exitElementName is the element whose end tag is handed back to caller, so caller can
         * take over parsing again.
         */
        private final String exitElementName;
        private final DefaultHandler caller;
        private final List<String> userClassRejectList;
        private StringBuilder patternBuilder;

        private UserClassRejectListParser(String exitElementName, DefaultHandler caller, int size) {
            this.exitElementName = exitElementName;
            this.caller = caller;
            // size only sets the list's starting capacity; the number of pattern elements actually
            // read decides its length.
            this.userClassRejectList = new ArrayList<>(size);
        }

        public List<String> getUserClassRejectList() {
            // Callers get a read-only view, so the reject list stored on the manifest cannot be
            // changed through it.
            return Collections.unmodifiableList(userClassRejectList);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("pattern".equals(qName)) {
                // Each pattern element gets a fresh builder. Text outside a pattern is ignored,
                // because characters appends only while a builder exists.
                patternBuilder = new StringBuilder();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (patternBuilder != null) {
                // SAX may deliver one element's text over several calls, so the pieces are
                // appended rather than assigned.
                patternBuilder.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Ending a pattern stores its full text, whitespace included, and clears the builder.
            // The exit element's end is forwarded to caller, whose endElement restores itself as
            // the reader's handler.
            if ("pattern".equals(qName) && patternBuilder != null) {
                String pattern = patternBuilder.toString();
                userClassRejectList.add(pattern);
                patternBuilder = null;
            } else if (exitElementName != null && exitElementName.equals(qName) && caller != null) {
                caller.endElement(uri, localName, qName);
            }
        }
    }

    private static class Parser extends DefaultHandler {
        LaunchManifest manifest;
        /**
         * module is non-null only between a module's start tag and end tag, and it collects that
         * module's jars.
         */
        Module module;

        private final XMLReader reader;
        private JpmsModuleUtilities.Parser jpmsParser = null;
        private UserClassRejectListParser userClassRejectListParser = null;

        private Parser(XMLReader reader) {
            this.reader = reader;
        }

        public void startElement(String uri, String localName, String name, Attributes attributes) {
            // launch has to come first: every other element is ignored while manifest is still
            // null, and a second launch element starts a new manifest.
            if ("launch".equals(name)) {
                String scope = attributes.getValue("scope");
                // The assert runs only when assertions are enabled; otherwise a missing scope
                // leaves the manifest's scope null.
                assert scope != null;

                String frameworkVersionStr = attributes.getValue("framework");
                Integer frameworkVersion = null;

                // The literal text null, which storeTo writes for a null value, is treated like a
                // missing attribute. A non-numeric value throws NumberFormatException and ends the
                // parse.
                if (frameworkVersionStr != null && !"null".equals(frameworkVersionStr)) {
                    frameworkVersion = Integer.parseInt(frameworkVersionStr);
                }

                String jreVersionString = attributes.getValue("jreVersion");
                String jreVersion = null;

                if (jreVersionString != null && !"null".equals(jreVersionString)) {
                    jreVersion = jreVersionString;
                }

                manifest = new LaunchManifest(scope, jreVersion, frameworkVersion);

                String useCondensedFontStr = attributes.getValue("useCondensedDialogFont");
                if (useCondensedFontStr != null && !"null".equals(useCondensedFontStr)) {
                    manifest.setUseCondensedDialogFont(Boolean.parseBoolean(useCondensedFontStr));
                }
            } else if (manifest != null) {
                if ("module".equals(name)) {
                    String modName = attributes.getValue("name");
                    // build is required: a missing or non-numeric value makes Integer.parseInt
                    // throw NumberFormatException.
                    int modBuild = Integer.parseInt(attributes.getValue("build"));

                    assert modName != null;

                    module = new Module(modName, modBuild);
                } else if ("jar".equals(name) && module != null) {
                    String jarName = attributes.getValue("name");
                    // crc is parsed as hex, matching the %X that storeTo writes; length is
                    // decimal.
                    long crc = Long.parseLong(attributes.getValue("crc"), 16);
                    long len = Long.parseLong(attributes.getValue("length"));

                    module.addJar(new Jar(jarName, crc, len));
                } else if ("thirdPartyModules".equals(name)) {
                    manifest.setThirdPartyScriptModulesHash(attributes.getValue("md5"));
                } else if ("connect".equals(name)) {
                    // A missing port makes Integer.parseInt throw NumberFormatException, while a
                    // missing usessl parses as false.
                    manifest.setPort(Integer.parseInt(attributes.getValue("port")));
                    manifest.setUseSsl(Boolean.parseBoolean(attributes.getValue("usessl")));
                } else if ("jpms".equals(name)) {
                    jpmsParser = new JpmsModuleUtilities.Parser("jpms", this);
                    // The reader's events now go to jpmsParser. When this Parser later receives
                    // the jpms end tag, its endElement installs itself as the handler again.
                    reader.setContentHandler(jpmsParser);
                } else if ("userClassRejectList".equals(name)) {
                    // size is required: a missing value throws NumberFormatException, and a
                    // present value only presizes the list.
                    int size = Integer.parseInt(attributes.getValue("size"));

                    userClassRejectListParser = new UserClassRejectListParser(
                        "userClassRejectList",
                        this,
                        size
                    );

                    // Events for the list's children now go to the nested parser, which forwards
                    // the userClassRejectList end tag back to endElement below.
                    reader.setContentHandler(userClassRejectListParser);
                }
            }
        }

        public void endElement(String uri, String localName, String name) {
            if ("module".equals(name) && module != null && manifest != null) {
                // A module is added to the manifest only when its end tag arrives, so a module
                // still open at the end of input is never added.
                manifest.addModule(module);
                module = null;
            } else if ("jpms".equals(name) && jpmsParser != null && manifest != null) {
                manifest.setJpmsModules(jpmsParser.getJpmsModules());
                // Restoring this handler resumes normal parsing for the rest of the launch
                // element.
                reader.setContentHandler(this);
            } else if ("userClassRejectList".equals(name) && userClassRejectListParser != null && manifest != null) {
                List<String> userClassRejectList = userClassRejectListParser.getUserClassRejectList();
                manifest.setUserClassRejectList(userClassRejectList);
                reader.setContentHandler(this);
                userClassRejectListParser = null;
            }
        }

        public LaunchManifest getManifest() throws SAXException {
            if (manifest == null) {
                throw new SAXParseException("No manifest found.", null);
            }

            return manifest;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only scope and the module map; ports, versions, flags, hashes and the
        // JPMS and reject lists play no part.
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (!(o instanceof LaunchManifest)) {
            return false;
        }

        LaunchManifest that = (LaunchManifest) o;

        if (scope == null) {
            if (that.scope != null) {
                return false;
            }
        } else if (!scope.equals(that.scope)) {
            return false;
        }

        if (modules == null) {
            if (that.modules != null) {
                return false;
            }
        } else if (!modules.equals(that.modules)) {
            return false;
        }

        return true;
    }

    public static class Module {
        String name;
        int build;
        List<Jar> jarFiles;

        public Module(String name, int build) {
            this.name = name;
            this.build = build;
            this.jarFiles = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public int getBuild() {
            return build;
        }

        public List<Jar> getJarFiles() {
            return jarFiles;
        }

        public void addJar(Jar file) {
            jarFiles.add(file);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            // Modules are equal only with the same build, the same name and the same jars in the
            // same order, since ArrayList equality depends on order.
            Module other = (Module) obj;
            if (build != other.build) {
                return false;
            }
            if (jarFiles == null) {
                if (other.jarFiles != null) {
                    return false;
                }
            } else if (!jarFiles.equals(other.jarFiles)) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            return true;
        }

    }

    public static class Jar {
        String name;
        long crc32;
        long length;

        public Jar(String name, long crc32, long length) {
            this.name = name;
            this.crc32 = crc32;
            this.length = length;
        }

        public String getName() {
            return name;
        }

        public long getCrc32() {
            return crc32;
        }

        public long getLength() {
            return length;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            // Jars are equal only when name, CRC and length all match.
            Jar other = (Jar) obj;
            if (crc32 != other.crc32) {
                return false;
            }
            if (length != other.length) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            return true;
        }
    }
}
