package com.garvozo.ignition.launcher.common.model;

import com.garvozo.ignition.launcher.common.utils.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A Java Platform Module System module that the gateway's client needs opened or exported to it,
 * as the gateway lists them at /system/clientJavaModules:
 *
 * <pre>{@code
 * <config launcherAPIVersion="5">
 *     <unnamed><add-opens>java.base/java.lang,...</add-opens><add-exports>...</add-exports></unnamed>
 *     <module name="some.module"><add-opens>...</add-opens><add-exports>...</add-exports></module>
 * </config>
 * }</pre>
 * The launcher turns each into --add-opens / --add-exports arguments of the client's JVM.
 */
public class JpmsModule {

    /**
     * The JVM's token for the unnamed modules, used as the target of the generated arguments.
     */
    public static final String UNNAMED_MODULES = "ALL-UNNAMED";
    private static final String EXPORT_PREFIX = "--add-exports=";
    private static final String OPEN_PREFIX = "--add-opens=";
    /**
     * One "module/package" pair of word characters and dots; pairs() drops any entry that does not
     * match.
     */
    private static final Pattern MODULE_PACKAGE = Pattern.compile("^[\\w._]+/[\\w._]+$");

    /**
     * The module the packages are opened or exported to.
     */
    public final String moduleName;
    /**
     * "source-module/package" pairs to open.
     */
    public final List<String> addOpens;
    /**
     * "source-module/package" pairs to export.
     */
    public final List<String> addExports;

    private JpmsModule(String moduleName, List<String> addOpens, List<String> addExports) {
        this.moduleName = moduleName;
        // Read-only views, so the lists cannot be changed after parsing.
        this.addOpens = Collections.unmodifiableList(addOpens);
        this.addExports = Collections.unmodifiableList(addExports);
    }

    /**
     * Reads the modules of a /system/clientJavaModules response.
     */
    public static List<JpmsModule> readFrom(InputStream is)
        throws ParserConfigurationException, SAXException, IOException {
        Handler handler = new Handler();
        XMLUtil.createSafeParser().parse(is, handler);
        return handler.modules;
    }

    /**
     * @return "--add-opens=source/package=module" for each pair whose package the source module of
     * this JVM holds (the client runs on the same runtime the launcher does)
     */
    public Set<String> openToJvmArgs() {
        return toJvmArgs(OPEN_PREFIX, addOpens);
    }

    /**
     * @return "--add-exports=source/package=module" for each pair whose package the source module
     * of this JVM holds
     */
    public Set<String> exportToJvmArgs() {
        return toJvmArgs(EXPORT_PREFIX, addExports);
    }

    private Set<String> toJvmArgs(String prefix, List<String> pairs) {
        // LinkedHashSet keeps the gateway's order and drops repeated pairs.
        Set<String> arguments = new LinkedHashSet<>();
        for (String pair : pairs) {
            // There are exactly two parts, since pairs() admits only strings matching
            // MODULE_PACKAGE.
            String[] parts = pair.split("/");
            // Looked up in this JVM's boot layer, so no argument names a module or package that
            // this runtime lacks.
            Optional<Module> source = ModuleLayer.boot().findModule(parts[0]);
            if (source.isPresent() && source.get().getPackages().contains(parts[1])) {
                arguments.add(prefix + pair + "=" + moduleName);
            }
        }
        return arguments;
    }

    private static class Handler extends DefaultHandler {
        private final List<JpmsModule> modules = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();
        private String moduleName;
        private List<String> opens = Collections.emptyList();
        private List<String> exports = Collections.emptyList();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("module".equals(qName)) {
                moduleName = attributes.getValue("name");
            }
            // Text is cleared at every start and end tag, so on endElement it holds only the
            // character data of the element just closed.
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            switch (qName) {
                case "add-opens" -> opens = pairs(text.toString());
                case "add-exports" -> exports = pairs(text.toString());
                case "unnamed", "module" -> {
                    // A module element without a name attribute targets the unnamed modules as
                    // well.
                    String target = "unnamed".equals(qName) || moduleName == null ? UNNAMED_MODULES : moduleName;
                    modules.add(new JpmsModule(target, opens, exports));
                    // Reset so the next element does not inherit this one's name, opens or
                    // exports; an element without add-opens gets an empty list.
                    moduleName = null;
                    opens = Collections.emptyList();
                    exports = Collections.emptyList();
                }
                default -> { }
            }
            text.setLength(0);
        }

        /**
         * Blank entries and entries that are no "module/package" pair are dropped.
         */
        private static List<String> pairs(String csv) {
            return Arrays.stream(csv.split(","))
                .map(String::trim)
                .filter(it -> MODULE_PACKAGE.matcher(it).matches())
                .toList();
        }
    }
}
