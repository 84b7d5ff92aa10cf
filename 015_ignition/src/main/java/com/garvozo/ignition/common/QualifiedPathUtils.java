package com.garvozo.ignition.common;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities for QualifiedPaths.
 */
public class QualifiedPathUtils {

    /**
     * Translate a tag path to a Qualified Path.
     * @param path the tag path to translate.
     * @return the qualified path representation of the tag path.
     * @deprecated - Use {@link #fromTagPathNew(TagPath)}
     */
    @Deprecated
    public static QualifiedPath fromTagPath(TagPath path) {
        QualifiedPath.Builder builder = new QualifiedPath.Builder();

        if (!StringUtils.isBlank(path.getSystem())) {
            builder = builder.setSystem(path.getSystem());
        }
        if (!StringUtils.isBlank(path.getSource())) {
            builder = builder.setProvider(path.getSource());
        }
        builder = builder.setTag(path.toStringPartial());

        // The Value property is the default, so it is left out of the qualified path. Only other
        // properties are added.
        if (path.getProperty() != TagProp.Value) {
            builder = builder.setProperty(path.getProperty().toString());
        }

        return builder.build();
    }

    /**
     * Translate a tag path to a Qualified Path.
     * @param path the tag path to translate.
     * @return the qualified path representation of the tag path.
     * @deprecated - Use {@link #fromHistoricalTagPathNew(TagPath)}
     */
    @Deprecated
    public static QualifiedPath fromHistoricalTagPath(TagPath path) {
        QualifiedPath.Builder builder = new QualifiedPath.Builder();

        if (!StringUtils.isBlank(path.getSource())) {
            // In historical paths the tag path source maps to histprov and the system maps to drv,
            // not to prov and sys.
            builder = builder.set("histprov", path.getSource());
        }
        if (!StringUtils.isBlank(path.getSystem())) {
            builder = builder.setDriver(path.getSystem());
        }

        builder = builder.setTag(path.toStringPartial());

        if (path.getProperty() != TagProp.Value) {
            builder = builder.setProperty(path.getProperty().toString());
        }

        return builder.build();
    }

    /**
     * Create a TagPath from a QualifiedPath, assuming it is of the 'tag' variety.
     * @param path the qualified path.
     * @return a TagPath, or null if the path cannot be easily transformed.
     * @deprecated - Use {@link #toTagPathNew(QualifiedPath)}
     */
    @Deprecated
    public static TagPath toTagPath(QualifiedPath path) {
        if (!path.hasPathComponent("prov") &&
                !path.hasPathComponent("histprov") && !path.hasPathComponent("tag")) {
            return null;
        }

        // When histprov is present it is the source for TagPathParser and prov is read only as
        // part of the system below.
        boolean isHist = path.hasPathComponent("histprov");
        boolean hasDrv = path.hasPathComponent("drv");
        boolean hasSys = path.hasPathComponent("sys");
        boolean hasProv = path.hasPathComponent("prov");

        String prov = path.getPathComponent(isHist ? "histprov" : "prov");
        String tag = StringUtils.defaultString(path.getPathComponent("tag"));
        String sys = "";

        // Historian with driver: a "db" driver plus prov "p" gives system "db:p". A driver already
        // holding a colon is used as is.
        if (isHist && hasDrv) {
            sys = path.getPathComponent("drv");
            if (StringUtils.isNotBlank(sys)) {
                if (sys.contains(":")) {
                    // driver already has both sys and prov part.
                }
                else if (hasProv) {
                    sys += ":" + path.getPathComponent("prov");
                }
            }
        }
        else if (!isHist && hasDrv) {
            // Path is in the standard tagpath style as driver+qualifier.
            // Just translate string to tagpath.
            String drv = path.getPathComponent("drv");
            // A standard drv "sys:prov" is split at the first colon into system "sys" and provider
            // "prov", overriding any prov component.
            if (StringUtils.isNotBlank(drv) && drv.contains(":")) {
                int colonIdx = drv.indexOf(':');
                sys = drv.substring(0, colonIdx);
                prov = drv.substring(colonIdx + 1);
            }
            else if (StringUtils.isNotBlank(drv)) {
                // Not a valid driver+qualifier, may be a plain single word system name
                // in the old style system + provider.
                prov = drv;
                if (hasSys) {
                    sys = path.getPathComponent("sys");
                }
            }
        }
        else if (isHist && hasSys && hasProv){
            // Historian path that uses separate sys and prov components (instead of driver)
            sys = path.getPathComponent("sys");
            prov = path.getPathComponent("prov");
        }
        else if (!isHist && hasSys){
            // Plain system component without a driver.
            sys = path.getPathComponent("sys");
        }

        TagPath ret = null;
        // Any parse failure yields null, as documented.
        try {
            ret = TagPathParser.parse(prov, sys, tag);
        } catch (Exception e) {}
        return ret;
    }

    /**
     * Notes: Convienence method to parse a value that may or may not be a well formed QualifiedPath and returns a
     * QualifiedPath.  For example it will translate "[default]Task1/Ramp" into "prov=default/tag=Task1/Ramp"
     * @deprecated - Use {@link #parsePossibleTagpathNew(String)}
     */
    @Deprecated
    public static QualifiedPath parsePossibleTagpath(String value) {
        QualifiedPath p;
        try {
            // Only an IOException from the QualifiedPath parser triggers the tag path fallback. If
            // that also fails, both error messages go into the RuntimeException.
            p = QualifiedPath.parse(value);
        } catch (IOException igEx) {
            try {
                com.garvozo.ignition.common.tags.model.TagPath tp = com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parse(value);
                p = fromTagPathNew(tp);
            } catch (Exception tpEx) {
                throw new RuntimeException(String.format("Invalid path. The path is not a valid object path, nor tag path. Errors: %s \n %s", igEx.getMessage(), tpEx.getMessage()));
            }
        }
        return p;
    }

    public static String toStringFromHistoricalPath(QualifiedPath path) {
        com.garvozo.ignition.common.tags.model.TagPath tp = toTagPathNew(path);
        // If we can't convert the QualifiedPath into a TagPath just
        // return the QualifiedPath formatted string.
        if(tp == null){
            return path.toString();
        }
        return tp.toStringFull();
    }

    /**
     * Translate a string style historical tag path into a QualifiedPath. This method
     * does not provide defaults when system name or tag prov is not specified.
     * @param histPath the historical path.
     * @return a corresponding QualifiedPath representation of the string path.
     */
    public static QualifiedPath toPathFromHistoricalString(String histPath) {
        return toPathFromHistoricalString(histPath, null, null, null);
    }

    /**
     * Translate a string style historical tag path into a QualifiedPath. The default values are used
     * to fill in the values for the corresponding path pieces in the resulting QualifiedPath
     * if they are omitted from the input string.
     * @param historicalPath the historical path.
     * @param defaultHistoryProvider default value for the history provider
     * @param defaultSystem default value for the historical database system
     * @param defaultTagProvider default value for the tag provider.
     * @return a corresponding QualifiedPath representation of the string path.
     */
    public static QualifiedPath toPathFromHistoricalString(String historicalPath,
                                                           String defaultHistoryProvider,
                                                           String defaultSystem,
                                                           String defaultTagProvider) {
        return toPathFromStringPath(historicalPath, defaultHistoryProvider, defaultSystem, defaultTagProvider, true);
    }

    /**
     * Translate a string style tag path into a QualifiedPath.
     * @param tagPath the tag path string.
     * @return a corresponding QualifiedPath representation of the string path.
     */
    public static QualifiedPath toPathFromTagString(String tagPath,
                                                           String defaultHistoryProvider,
                                                           String defaultSystem,
                                                           String defaultTagProvider) {
        return toPathFromStringPath(tagPath, defaultHistoryProvider, defaultSystem, defaultTagProvider, false);
    }
    /**
     * Translate a string style tag path into a QualifiedPath. The default values are used
     * to fill in the values for the corresponding path pieces in the resulting QualifiedPath
     * if they are omitted from the input string.
     * @param defaultHistoryProvider default value for the history provider
     * @param defaultSystem default value for the historical database system
     * @param defaultTagProvider default value for the tag provider.
     * @param isHistoricalPathSyntax true if path string syntax is for historical path, else false for plain tag path
     */
    public static QualifiedPath toPathFromStringPath(String stringPath,
                                                     String defaultHistoryProvider,
                                                     String defaultSystem,
                                                     String defaultTagProvider,
                                                     boolean isHistoricalPathSyntax) {

        // Blank or null input yields null rather than an empty path.
        if (StringUtils.isBlank(stringPath)) {
            return null;
        }

        // beautifying additions to ensure that default values get inserted into the
        // historical path where they are not found in the provided path.
        //
        // First, do we appear to have an object path already?
        QualifiedPath qp = QualifiedPath.parseSafe(stringPath);
        // parseSafe can return null, so a null qp counts as having neither component and goes to
        // the string parser below.
        boolean noProvider = qp == null || !qp.hasPathComponent("prov");
        boolean noHistorian = qp == null || !qp.hasPathComponent("histprov");

        // Only when neither prov nor histprov is present is the input treated as a bracketed tag
        // path string; otherwise the parsed path is kept and only missing pieces are filled in.
        if (noProvider && noHistorian) {
            return createFromStringPath(stringPath, defaultHistoryProvider, defaultSystem, defaultTagProvider, isHistoricalPathSyntax);
        }

        // else we have a path already so fill in default values where missing.
        if (noHistorian && !StringUtils.isBlank(defaultHistoryProvider)) {
            // Be nice and insert the default historical provider if none was specified.
            //                    [histprv]
            qp.prepend("histprov", defaultHistoryProvider);
        }
        // The default prov is placed immediately before tag, so a path without a tag component
        // gets no provider.
        if (noProvider && !StringUtils.isBlank(defaultTagProvider) && qp.hasPathComponent("tag")) {
            // Be nice and insert the default source provider if none was specified and there is a 'tag' component to work with.
            //                                   [srcprv]      [tag]
            qp.insert("prov", defaultTagProvider, "tag");
        }
        // noProvider still reflects the input, so a drv is added only when the caller's path had
        // its own prov, never in front of a prov filled in above. It goes before prov, giving e.g.
        // histprov=h/drv=db/prov=p/tag=T.
        if (!noProvider && !qp.hasPathComponent("drv") && !StringUtils.isBlank(defaultSystem)) {
            // Be nice and insert the default driver before the prov if none were specified.
            //                                      [drv]       [prov]
            qp.insert("drv", defaultSystem, "prov");
        }

        return qp;
    }

    /**
     * Convenience method to support converting a stringTagPath to a QualifiedPath
     * without having to check the validity of path before supporting conversion.
     */
    private static QualifiedPath createFromStringPath(String path,
                                                      String defaultHistProvider,
                                                      String defaultSystem,
                                                      String defaultProv,
                                                      boolean isHistoricalPathSyntax) {
        // Now try to create an object path based on string rep.
        int start = path.trim().indexOf("[");

        String hprov = defaultHistProvider;
        String tprov = null;
        String drv = null;
        String tag = path;
        boolean newStyle = false;

        if (start == 0) {
            // Looks like we have an object path that needs to be handled.
            //                                  [
            int end = path.indexOf("]", start);

            if (end > 0) {
                String tmpPrv = path.substring(start + 1, end);
                if (isHistoricalPathSyntax) {
                    // This attempts to handle more loosey goosey tag paths that include either a
                    // tag provider and/or the [histprov/:(Driver:tag)]) construct.
                    start = tmpPrv.indexOf("/");
                    if (start >= 0) {
                        hprov = tmpPrv.substring(0, start);
                        drv = tmpPrv.substring(start + 1);
                        // A leading '.' or ':' means no system was given: "[hist/:prov]" with
                        // default system "db" gives drv "db:prov". With no default system drv
                        // becomes null and "prov" is used as a prov component instead.
                        if (drv.startsWith(".") || drv.startsWith(":")) {
                            tprov = drv.substring(1);
                            drv = StringUtils.isBlank(defaultSystem) ? null : defaultSystem + ":" + StringUtils.defaultString(tprov);
                        } else {
                            start = drv.indexOf(":");
                            // A driver with no colon, as in "[hist/db]", is kept unchanged as the
                            // drv value.
                            if (start > 0) {
                                String tmpDrv = drv.substring(0, start);
                                tprov = drv.substring(start + 1);
                                if (StringUtils.isBlank(tmpDrv) && !StringUtils.isBlank(defaultSystem)) {
                                    tmpDrv = defaultSystem;
                                }
                                drv = StringUtils.defaultString(tmpDrv) + ":" + StringUtils.defaultString(tprov);
                            }
                        }
                    } else {
                        hprov = tmpPrv;
                    }
                } else {
                    // Plain tag syntax: the bracket holds only the tag provider, and an empty "[]"
                    // falls back to the default provider.
                    tprov = StringUtils.defaultIfBlank(tmpPrv, defaultProv);
                }

                // "~" marks a new-style path with no explicit history provider. It is cleared so
                // the default history provider applies, and it enables the default drv built
                // below.
                if ("~".equals(hprov)) {
                    newStyle = true;
                    hprov = null;
                }
                // After this hprov is never null. A blank value becomes the default, or "" when
                // there is no default.
                hprov = StringUtils.defaultString(StringUtils.isBlank(hprov) ? defaultHistProvider : hprov);

                // Everything after ']' is the tag, with no further parsing.
                tag = path.substring(end + 1);
            }
        }

        QualifiedPath ret = new QualifiedPath();
        if (!StringUtils.isBlank(hprov)) {
            ret = ret.extend("histprov", hprov);
        }
        // Use a driver component if driver settings were found in the path, or if the path is
        // new style ("~") and default system or provider values are provided. Otherwise fall
        // back to a provider component.
        if (StringUtils.isNotBlank(drv) || (newStyle && (StringUtils.isNotBlank(defaultSystem) || StringUtils.isNotBlank(defaultProv)))) {
            String dflt = StringUtils.defaultString(defaultSystem) + ":" + StringUtils.defaultString(defaultProv);
            ret = ret.extend("drv", StringUtils.defaultString(drv, dflt));
        } else if (StringUtils.isBlank(drv) && (StringUtils.isNotBlank(tprov) || !StringUtils.isBlank(defaultProv))) {
            ret = ret.extend("prov", StringUtils.isBlank(tprov) ? defaultProv : tprov);
        }

        // Leave tag section untouched
        ret = ret.extend("tag", tag);
        return ret;
    }

    /*
     * New tag path conversions.
     */

    /**
     * Create a TagPath from a QualifiedPath, assuming it is of the 'tag' variety.
     * @param path the qualified path.
     * @return a TagPath, or null if the path cannot be easily transformed.
     */
    public static com.garvozo.ignition.common.tags.model.TagPath toTagPathNew(QualifiedPath path) {
        if (!path.hasPathComponent("tag")) {
            return null;
        }

        boolean isHist = path.hasPathComponent("histprov");
        boolean hasDrv = path.hasPathComponent("drv");

        String prov = path.getPathComponent(isHist ? "histprov" : "prov");
        String tag = StringUtils.defaultString(path.getPathComponent("tag"));
        String source;

        // The source becomes "histprov/drv", e.g. "hist/db:p", with "~" for a blank histprov, or
        // "~" when both parts are blank.
        if (hasDrv) {
            String drv = path.getPathComponent("drv");
            if (StringUtils.isBlank(prov) && StringUtils.isBlank(drv)) {
                source = "~";
            }
            else {
                source = String.format("%s/%s", StringUtils.defaultIfBlank(prov, "~"), drv);
            }
        }
        // Historian path with separate sys and prov components.
        else if (isHist &&
                (path.hasPathComponent("sys") || path.hasPathComponent("prov"))) {
            String system = path.getPathComponent("sys");
            String provider = path.getPathComponent("prov");
            // Separate sys and prov are joined as a driver: sys "db" and prov "p" give
            // "hist/db:p", prov alone gives "hist/p", and sys alone gives "hist/db".
            String providerString = StringUtils.isBlank(provider)? "": ":" + StringUtils.defaultString(provider);
            String driver = StringUtils.isNotBlank(system) ? system + providerString: StringUtils.defaultString(provider);
            source = "%s/%s".formatted(prov, driver);
        }
        else {
            // Only a provider is available as the source.
            source = prov;
        }

        com.garvozo.ignition.common.tags.model.TagPath ret = null;
        // Unparseable sources or tags give null instead of an exception.
        try {
            ret = com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parse(source, tag);
        } catch (Exception e) {
            // Unparseable paths yield null.
        }

        return ret;
    }


    public static QualifiedPath parsePossibleTagpathNew(String value) {
        QualifiedPath p;
        try {
            p = QualifiedPath.parse(value);
        } catch (IOException igEx) {
            try {
                com.garvozo.ignition.common.tags.model.TagPath tp = com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parse(value);
                p = fromTagPathNew(tp);
            } catch (Exception tpEx) {
                throw new RuntimeException(String.format("Invalid path. The path is not a valid object path, nor tag path. Errors: %s \n %s", igEx.getMessage(), tpEx.getMessage()));
            }
        }
        return p;
    }

    public static QualifiedPath fromTagPathNew(com.garvozo.ignition.common.tags.model.TagPath path) {

        QualifiedPath.Builder builder = new QualifiedPath.Builder();

        if (!StringUtils.isBlank(path.getSource())) {
            builder = builder.setProvider(path.getSource());
        }

        builder = builder.setTag(path.toStringPartial());

        Property<?> property = path.getProperty();
        // A null or Value property adds no property component.
        if(property != null && property != WellKnownTagProps.Value){
            builder = builder.setProperty(String.valueOf(property));
        }

        return builder.build();
    }

    public static QualifiedPath fromHistoricalTagPathNew(com.garvozo.ignition.common.tags.model.TagPath path) {
        QualifiedPath.Builder builder = new QualifiedPath.Builder();

        if (!StringUtils.isBlank(path.getSource())) {
            builder = builder.set("histprov", path.getSource());
        }
        builder = builder.setTag(path.toStringPartial());

        if (path.getProperty() != null && path.getProperty() != WellKnownTagProps.Value) {
            builder = builder.setProperty(path.getProperty().toString());
        }

        return builder.build();
    }

    ////////////////////////////////////////////////////////////
    // Historical QualifiedPath helper methods
    ////////////////////////////////////////////////////////////

    public static boolean isQualifiedHistorianProviderPath(QualifiedPath qp) {
        // This depends on histprov being the first component of the string form. A path with a tag
        // is a tag path, not a provider path.
        return (qp.toString().startsWith("histprov")
        		&& !qp.hasPathComponent("tag"));
    }
    /**
     * Naive path to systemNamePath function that assumes the path component may container a ":" delimited
     * driver:provider or simple name already. Will always return a "newStyle" driver:provider path or null
     * @param driverSchemaData any string, which may or may not be a drv:prov form.
     * @param systemNameSupplier fallback
     * @param defaultProvider fallback provider
     */
    public static QualifiedPath systemSchemaFromDriverSchema(String driverSchemaData, Supplier<String> systemNameSupplier, String defaultProvider) {
        String system = null;
        String provider = null;

        if (StringUtils.isBlank(driverSchemaData)) {
            // Not enough information to find any matching symbols to replace some place holders.
            return null;
        }

        provider = defaultProvider;
        // The separators are '/', '|' and ':'. "db:prov" gives system "db" and provider "prov",
        // while "db" keeps the default provider.
        String[] parts = driverSchemaData.split("[/|:]");
        if (parts.length > 0) {
            system = parts[0];
            if (parts.length > 1) {
                provider = parts[1];
            }
        }
        else {
            system = systemNameSupplier.get();
        }

        return QualifiedPath.newBuilder().setSystem(system).setProvider(provider).build();
    }

    /**
     * Deal with both old driver schema (which do not include a specified driver) and
     * newer moder schema.
     */
    public static boolean isModerHistorianPath(QualifiedPath path) {
        // True for a bare histprov, or histprov with prov and no drv. Such paths are returned
        // unchanged by toModernHistoricalPath.
        return (path.hasPathComponent("histprov") && path.getPathLength() == 1) ||
               (path.hasPathComponent("histprov") && !path.hasPathComponent("drv") && path.hasPathComponent("prov"));
    }

    /**
     * Converts a non-moder schema to a modern form.
     */
    public static QualifiedPath toModernHistoricalPath(QualifiedPath path) {
        if(isModerHistorianPath(path))
            return path;

        // Only histprov, drv, sys, prov and tag are carried over. Any other component, such as a
        // property, is dropped.
        QualifiedPath.Builder builder = QualifiedPath.newBuilder();

        if (path.hasPathComponent("histprov")) {
            builder.set("histprov", path.getPathComponent("histprov"));
        }

        if (path.hasPathComponent("drv")) {
            String driver = path.getPathComponent("drv");
            if (driver != null && driver.contains(":")) {
                // "db:p" becomes sys=db/prov=p. With ":p" only prov is set, and parts after a
                // second colon are ignored.
                String[] parts = driver.split(":");
                String provider = null;
                if (parts.length > 1) {
                    provider = parts[1];
                }
                String system = parts[0];
                if (StringUtils.isNotBlank(system)) {
                    builder.setSystem(system);
                }
                if (StringUtils.isNotBlank(provider)) {
                    builder.setProvider(provider);
                }
            } else {
                builder.setDriver(driver);
            }
        }
        else {
            if (path.hasPathComponent("sys")) {
                builder.set("sys", path.getPathComponent("sys"));
            }
            if (path.hasPathComponent("prov")) {
                builder.set("prov", path.getPathComponent("prov"));
            }
        }

        if (path.hasPathComponent("tag")) {
            builder.set("tag", path.getPathComponent("tag"));
        }

        return builder.build();
    }

}
