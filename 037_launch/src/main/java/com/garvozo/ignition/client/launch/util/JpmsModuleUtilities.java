/*
 * Checks at run time whether modules in the boot layer open or export given packages to a target
 * module, and parses XML describing those requirements. Parser is a SAX handler that collects one
 * JpmsModule per "module" or "unnamed" element, together with the add-opens and add-exports
 * mappings read inside it. allModuleConditionsMet walks those records and calls the isOpened and
 * isExported overloads. Each overload resolves names to Module objects, then compares package by
 * package. A module name that cannot be found raises the unchecked UnknownModuleException.
 */
package com.garvozo.ignition.client.launch.util;

import com.garvozo.ignition.client.launch.model.JpmsModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class contains utility methods used to check that the JPMS module opens and exports required by the client
 * are satisfied.
 */
public final class JpmsModuleUtilities {

    /**
     * Module is in java.base, so this is the boot layer; findModule only sees modules resolved at
     * startup.
     */
    private static final ModuleLayer MODULE_LAYER = Module.class.getModule().getLayer();
    private static final Logger LOGGER = Logger.getLogger("JPMSModuleUtilities");

    /**
     * Accepts exactly one slash between a module and a package made of word characters, dots and
     * underscores, e.g. "java.base/java.lang".
     */
    private static final Predicate<String> MODULE_PACKAGE_PREDICATE = Pattern.compile("^[\\w._]+/[\\w._]+$").asMatchPredicate();

    /**
     * Determines that all required modules have satisfied the add-opens and add-exports sections they contain.
     *
     * @param modules the required modules to check for satisfaction.
     * @return {@code true} if all modules satisfy the packages necessary for successful execution.
     */
    public static boolean allModuleConditionsMet(List<JpmsModule> modules) {
        // Stops at the first unmet mapping and logs which one failed; an empty list returns true,
        // and UnknownModuleException from a lookup propagates to the caller.
        for (JpmsModule module : modules) {
            for (JpmsModule.Mapping mapping : module.addOpens) {
                if (!isOpened(module.moduleName, mapping.sourceModule, mapping.packages)) {
                    LOGGER.log(Level.WARNING, String.format(
                        "JPMS Module %s Does not open the correct packages to %s.",
                        mapping.sourceModule, module.moduleName
                    ));
                    return false;
                }
            }


            for (JpmsModule.Mapping mapping : module.addExports) {
                if (!isExported(module.moduleName, mapping.sourceModule, mapping.packages)) {
                    LOGGER.log(Level.WARNING, String.format(
                        "JPMS Module %s Does not export the correct packages to %s.",
                        mapping.sourceModule, module.moduleName
                    ));
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isOpenedToUnnamed(String openFromModule, List<String> packages) throws UnknownModuleException {
        // Uses the unnamed module of the current thread's context class loader as the target.
        final Module openTo = Thread.currentThread().getContextClassLoader().getUnnamedModule();
        return isOpened(openTo, openFromModule, packages);
    }

    public static boolean isOpened(
        String openToModule, String openFromModule, List<String> packages
    ) throws UnknownModuleException {
        // "ALL-UNNAMED" is routed to the unnamed-module check instead of a layer lookup.
        if ("ALL-UNNAMED".equals(openToModule)) {
            return isOpenedToUnnamed(openFromModule, packages);
        }

        final Optional<Module> openFrom = MODULE_LAYER.findModule(openFromModule);
        final Optional<Module> openTo = MODULE_LAYER.findModule(openToModule);
        // If either module is missing from the boot layer, UnknownModuleException is thrown.
        if (openFrom.isPresent() && openTo.isPresent()) {
            return isOpened(openTo.get(), openFrom.get(), packages);
        } else {
            throw new UnknownModuleException(String.format("The module '%s' could not be located", openFromModule));
        }
    }

    public static boolean isOpened(
        Module openToModule, String openFromModule, List<String> packages
    ) throws UnknownModuleException {
        final Optional<Module> openFrom = MODULE_LAYER.findModule(openFromModule);
        if (openFrom.isPresent()) {
            return isOpened(openToModule, openFrom.get(), packages);
        } else {
            throw new UnknownModuleException(String.format("The module '%s' could not be located", openFromModule));
        }
    }

    public static boolean isOpened(
        Module openToModule, Module openFromModule, List<String> packages
    ) {
        for (String p : packages) {
            // A package the source module does not contain counts as satisfied; only a package
            // that is present but not open fails. Example: for [a.b, x.y], a module holding only
            // a.b and opening it returns true.
            if (openFromModule.getPackages().contains(p) && !openFromModule.isOpen(p, openToModule)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isExportedToUnnamed(String exportFromModule, List<String> packages) throws UnknownModuleException {
        Module exportTo = Thread.currentThread().getContextClassLoader().getUnnamedModule();
        return isExported(exportTo, exportFromModule, packages);
    }

    public static boolean isExported(
        String exportToModule, String exportFromModule, List<String> packages
    ) throws UnknownModuleException {
        if ("ALL-UNNAMED".equals(exportToModule)) {
            return isExportedToUnnamed(exportFromModule, packages);
        }

        final Optional<Module> exportFrom = MODULE_LAYER.findModule(exportFromModule);
        final Optional<Module> exportTo = MODULE_LAYER.findModule(exportToModule);
        if (exportFrom.isPresent() && exportTo.isPresent()) {
            return isExported(exportTo.get(), exportFrom.get(), packages);
        } else {
            throw new UnknownModuleException(String.format("The module '%s' could not be located", exportFromModule));
        }
    }

    public static boolean isExported(
        Module exportToModule, String exportFromModule, List<String> packages
    ) throws UnknownModuleException {
        Optional<Module> optionalModule = MODULE_LAYER.findModule(exportFromModule);
        if (optionalModule.isPresent()) {
            return isExported(exportToModule, optionalModule.get(), packages);
        } else {
            throw new UnknownModuleException(String.format("The module '%s' could not be located", exportFromModule));
        }
    }

    public static boolean isExported(
        Module exportToModule, Module exportFromModule, List<String> packages
    ) {
        for (String p : packages) {
            // As with isOpened, packages absent from the source module are not treated as
            // failures.
            if (exportFromModule.getPackages().contains(p) && !exportFromModule.isExported(p, exportToModule)) {
                return false;
            }
        }
        return true;
    }

    public static boolean moduleHasPackage(String module, String pkg) {
        Optional<Module> optionalModule = MODULE_LAYER.findModule(module);
        if (optionalModule.isPresent()) {
            return optionalModule.get().getPackages().contains(pkg);
        } else {
            // Throws the unchecked exception even though no throws clause is declared.
            throw new UnknownModuleException(String.format("The module '%s' could not be located", module));
        }
    }

    private JpmsModuleUtilities() {
        // Throwing also blocks instantiation through reflection.
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Unchecked, so methods such as moduleHasPackage can raise it without declaring it.
     */
    public static class UnknownModuleException extends RuntimeException {
        public UnknownModuleException(String message) {
            super(message);
        }
    }

    /**
     * Holds the state of the module element currently open and resets it after each "module" or
     * "unnamed" end tag. When exitElementName closes, it forwards that endElement call to caller.
     */
    public static class Parser extends DefaultHandler {

        /**
         * The public field and getJpmsModules expose the same mutable list.
         */
        public final List<JpmsModule> allJpmsModules = new ArrayList<>();

        /**
         * Collects text since the last end tag and is cleared after every closing tag, so
         * add-opens and add-exports must hold their text directly.
         */
        private final StringBuilder currentField = new StringBuilder();
        private       String        moduleName;
        /**
         * Defaults are empty lists, so a module without add-opens or add-exports records empty
         * mappings.
         */
        private       List<JpmsModule.Mapping>       opensMapping    = Collections.emptyList();
        private       List<JpmsModule.Mapping>       exportsMapping = Collections.emptyList();

        private final String exitElementName;
        private final DefaultHandler caller;

        public Parser(String exitElementName, DefaultHandler caller) {
            this.exitElementName = exitElementName;
            this.caller = caller;
        }

        public List<JpmsModule> getJpmsModules() {
            return allJpmsModules;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {
            if ("module".equals(name)) {
                // Kept until the matching module end tag builds the named JpmsModule.
                moduleName = attributes.getValue("name");
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            // The add-opens and add-exports end tags come before their parent's end tag, so their
            // mappings are already stored when the module is built here.
            if ("unnamed".equals(name)) {
                allJpmsModules.add(JpmsModule.unnamed(opensMapping, exportsMapping));
                opensMapping = Collections.emptyList();
                exportsMapping = Collections.emptyList();
            } else if ("module".equals(name)) {
                allJpmsModules.add(JpmsModule.named(moduleName, opensMapping, exportsMapping));
                moduleName = null;
                opensMapping = Collections.emptyList();
                exportsMapping = Collections.emptyList();
            } else if ("add-opens".equals(name)) {
                opensMapping = getMappings(currentField.toString());
            } else if ("add-exports".equals(name)) {
                exportsMapping = getMappings(currentField.toString());
            } else if (exitElementName != null && exitElementName.equals(name) && caller != null) {
                // Only the exit element is forwarded; other unknown end tags are ignored.
                caller.endElement(uri, localName, name);
            }

            currentField.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int end) {
            // The third argument is passed to StringBuilder.append as a character count, matching
            // the SAX length argument.
            currentField.append(ch, start, end);
        }

        private static List<JpmsModule.Mapping> getMappings(String csvModulePackagePairs) {
            if (csvModulePackagePairs != null) {
                // Blank entries and entries that fail the pattern are dropped. For example, "a/x,
                // a/y" yields one mapping a -> [x, y], because each entry is trimmed before
                // matching.
                return Arrays.stream(csvModulePackagePairs.trim().split(",")).map(String::trim).filter(MODULE_PACKAGE_PREDICATE)
                    .map(modulePackagePair -> modulePackagePair.split("/"))
                    .collect(COLLECT_MODULE_MAPPINGS)
                    .entrySet().stream().map(moduleToPackage ->
                        JpmsModule.Mapping.of(moduleToPackage.getKey(), moduleToPackage.getValue())
                    ).collect(Collectors.toList());
            } else {
                return Collections.emptyList();
            }
        }

        /**
         * Keyed by module name; the merge function appends packages, so "m/a,m/b" becomes m -> [a,
         * b]. The ArrayList copy keeps values mutable for that merge. No order of the resulting
         * mappings is guaranteed.
         */
        private static final Collector<String[], ?, Map<String, List<String>>> COLLECT_MODULE_MAPPINGS =
            Collectors.toMap(pairs -> pairs[0], pairs -> new ArrayList<>(List.of(pairs[1])), (module, packages) -> {
                module.addAll(packages);
                return module;
            });
    }


}
