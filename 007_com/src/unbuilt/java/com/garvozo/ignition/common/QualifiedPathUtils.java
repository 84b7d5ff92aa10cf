package com.garvozo.ignition.common;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains helper methods for manipulating and converting common QualifiedPaths.
 */
public class QualifiedPathUtils {

    /**
     * Creates a QualifiedPath object from the specified TagPath object.
     * 
     * @param path the path to convert
     * @return the new QualifiedPath
     * 
     * @deprecated Use {@link #fromTagPathNew} instead
     */
    @Deprecated
    public static QualifiedPath fromTagPath(TagPath path) {
        // The system and source become components only when non-blank, so a path without them has
        // neither 'sys' nor 'prov'.
        QualifiedPath.Builder builder = new QualifiedPath.Builder();
        if (!StringUtils.isBlank(path.getSystem()))
            builder = builder.setSystem(path.getSystem());
        if (!StringUtils.isBlank(path.getSource()))
            builder = builder.setProvider(path.getSource());
        builder = builder.setTag(path.toStringPartial());

        // The Value property is the default and is left out, so a plain value path has no property
        // component.
        if (path.getProperty() != TagProp.Value) {
            builder = builder.setProperty(path.getProperty().toString());
        }
        return builder.build();
    }

    /**
     * Creates a historical QualifiedPath object from the specified TagPath object.
     * The tag path source becomes the 'histprov' component and the tag path
     * system becomes the 'drv' component.
     * 
     * @param path the path to convert
     * @return the new QualifiedPath
     *
     * @deprecated Use {@link #fromHistoricalTagPathNew} instead
     */
    @Deprecated
    public static QualifiedPath fromHistoricalTagPath(TagPath path) {
        QualifiedPath.Builder builder = new QualifiedPath.Builder();
        // The source goes into 'histprov' and the system into 'drv'. Neither appears when blank.
        if (!StringUtils.isBlank(path.getSource()))
            builder = builder.set("histprov", path.getSource());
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
     * Converts a QualifiedPath into a TagPath. The 'histprov' component is used as the provider
     * if present, otherwise 'prov'. For historical paths the system is taken from 'drv' (joined with
     * 'prov' when 'drv' has no colon); for non-historical paths it is taken from 'sys'.
     *
     * @param path the path with possible drv/prov components
     * @return tag path, or null if the path has none of 'prov', 'histprov' or 'tag', or can't be parsed
     * 
     * @deprecated Use {@link #toTagPathNew} instead
     */
    @Deprecated
    public static TagPath toTagPath(QualifiedPath path) {
        // A path with only 'drv' or 'sys' yields null here, before any parsing is tried.
        if (!(path.hasPathComponent("prov") || path.hasPathComponent("histprov") || path.hasPathComponent("tag")))
            return null;

        // The presence of 'histprov' alone makes the path historical. 'prov' is then used only to
        // complete 'drv'.
        boolean isHist = path.hasPathComponent("histprov");

        // This may be null when the chosen component is absent. A missing tag becomes the empty
        // string.
        String prov = path.getPathComponent(isHist ? "histprov" : "prov");
        String tag = StringUtils.defaultString(path.getPathComponent("tag"));

        String sys = "";
        if (isHist && path.hasPathComponent("drv")) {
            sys = path.getPathComponent("drv");
            // A driver without a colon is joined with 'prov', e.g. drv "sys1" and prov "default"
            // give "sys1:default". A driver that already has a colon is kept as is.
            if (!StringUtils.isBlank(sys) && !sys.contains(":") && path.hasPathComponent("prov")) {
                sys += ":" + path.getPathComponent("prov");
            }
        } else if (!isHist && path.hasPathComponent("sys")) {
            sys = path.getPathComponent("sys");
        }

        // Any parse failure becomes a null return, never an exception.
        try {
            return TagPathParser.parse(prov, sys, tag);
        } catch (Exception ignored) { }

        return null;
    }

    /**
     * Creates a new QualifiedPath by parsing the (lenient) string version of it first,
     * and falling back to tag path if that doesn't succeed. Only if they both fail will it give up.
     *
     * @param value the string that is the path
     * @return the new QualifiedPath
     * @throws RuntimeException if an unparsable path
     * @deprecated Use {@link #parsePossibleTagpathNew} instead
     */
    @Deprecated
    public static QualifiedPath parsePossibleTagpath(String value) {
        QualifiedPath p;
        // Only an IOException from the qualified parse leads to the tag path attempt. Other
        // exceptions propagate unchanged.
        try {
            // First parse the qualified path
            p = QualifiedPath.parse(value);
        } catch (IOException igEx) {
            try {
                // If it's not a qualified path,
                // check if it's a tagpath first, and then convert to qualifiedpath
                com.garvozo.ignition.common.tags.model.TagPath tp = com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parse(value);
                p = fromTagPathNew(tp);
            } catch (Exception tpEx) {
                // Both parse errors are reported so the caller sees why each form was rejected.
                throw new RuntimeException(String.format("Invalid path. The path is not a valid object path, nor tag path. Errors: %s \n %s", igEx.getMessage(), tpEx.getMessage()));
            }
        }
        return p;
    }

    /**
     * Creates a String from a QualifiedPath object that represents historical data and was created by
     * {@link #toPathFromHistoricalString(String, String, String, String) toPathFromHistoricalString()}
     * or {@link #toPathFromHistoricalString(String) toPathFromHistoricalString()}.
     * The path is converted with {@link #toTagPathNew(QualifiedPath)}; if that isn't possible,
     * the plain string form of the path is returned.
     *
     * @param path the path to convert
     * @return histpath (e.g. string)
     */
    public static String toStringFromHistoricalPath(QualifiedPath path) {
        // This is null when there is no 'tag' component or the path can't be parsed. The raw
        // qualified string is then returned instead.
        com.garvozo.ignition.common.tags.model.TagPath tp = toTagPathNew(path);
        if (tp == null)
            return path.toString();

        return tp.toStringFull();
    }

    /**
     * Creates a QualifiedPath stemming from a Historical Qualified Path String.
     *
     * @param histPath is the hist. Qualified Path String
     * @return the histPath converted to a QualifiedPath
     */
    public static QualifiedPath toPathFromHistoricalString(String histPath) {
        return toPathFromHistoricalString(histPath, null, null, null);
    }

    /**
     * Creates a QualifiedPath stemming from a Historical Qualified Path String and the supplied defaults.
     * The historical path String may be in either of the following formats:
     *  1)Historical path. eg. "[histprov/provider]tags/ClockOne".
     *  or 2)Qualified path with historical components. eg. "histprov=provider,drv=driver,tag=tags/ClockOne".
     * Every given value except for the histPath value may be null, if so the resulting QualifiedPath component
     * will take the default value only if one is given.
     * For example: when parsing "[histProvider]myTag" it will yield {histprov=histProvider, tag=myTag}
     *
     * If the historical path String contains additional path components, the resulting QualifiedPath object
     * will also have those extra components.
     *
     * @param histPath       String of the historical path   eg "[histProvider/System:Provider]myTag" or "[~/System:Provider]myTag"
     *                               or for non-historical only "[System:Provider]myTag")
     *                               or Qualified Path (eg. histprov=provider,drv=Driver,tag=tags/ClockOne)
     * @param defaultHistProvider default historical provider to use of none is in the TagPath.
     * @param defaultSystem       default System to use of none is in the TagPath.
     * @param defaultProv         default Provider to use of none is in the TagPath.
     *
     * @return the resulting QualifiedPath, or null if histPath is blank
     */
    public static QualifiedPath toPathFromHistoricalString(String histPath, String defaultHistProvider, String defaultSystem, String defaultProv) {

        // A blank input returns null, and the defaults are not applied.
        if (StringUtils.isBlank(histPath)) {
            return null;
        }

        // test for Qualified Path form. eg. histprov=Provider,drv=Driver,prov=Provider,tag=/route
        if (histPath.startsWith("prov") || histPath.startsWith("histprov")) {
            QualifiedPath p = QualifiedPath.parseSafe(histPath);
            // An unparsable string gives null. A path without 'tag' is returned without any
            // defaults added.
            if (p == null || !p.hasPathComponent("tag")) {
                return p;
            }

            // set default provider to historical if it wasn't set.
            if (!p.hasPathComponent("histprov") && !StringUtils.isBlank(defaultHistProvider)) {
                p = p.prepend("histprov", defaultHistProvider);
            }
            // set defaultProv if there's a value to provide and the prov value doesn't exist in the given path.
            if (!p.hasPathComponent("prov") && !StringUtils.isBlank(defaultProv)) {
                p = p.insert("prov", defaultProv, "tag");
            }
            // set default drv if missing
            if (p.hasPathComponent("prov") && !p.hasPathComponent("drv") && !StringUtils.isBlank(defaultSystem)) {
                p = p.insert("drv", defaultSystem, "prov");
            }

            return p;
        }

        // Tag path form
        // pull the bits out, with the intent of putting them into a QualifiedPath
        String hprov, tprov, drv, histPathRoute;
        tprov = drv = null;
        // hprov starts as the default and is replaced only by a non-blank, non-"~" bracket value.
        hprov = defaultHistProvider;
        histPathRoute = histPath;

        boolean newStyle = false;
        // handle "[]" content if it exists
        int start = histPath.trim().indexOf("[");  // grab first
        if (start == 0) {
            int end = histPath.indexOf("]", start);
            if (end > 0) {
                String tmpPrv = histPath.substring(start + 1, end);
                // A slash separates the historical provider from the driver part, e.g.
                // "[hist/sys:prov]tag" gives hprov "hist" and drv "sys:prov".
                start = tmpPrv.indexOf("/");
                if (start >= 0) {
                    hprov = tmpPrv.substring(0, start);
                    drv = tmpPrv.substring(start + 1);
                    // test if only a provider exists
                    if (drv.startsWith(".") || drv.startsWith(":")) {
                        // only the provider exists, it is basically the same as "~:" or "".
                        tprov = drv.substring(1);  // don't include the starting '.' or ':'
                        // For example, "[hist/:prov]" gives tprov "prov" and drv
                        // "defaultSystem:prov". With no default system, drv is null and "prov" is
                        // used later as 'prov'.
                        drv = StringUtils.isBlank(defaultSystem) ? null : (defaultSystem + ":" + StringUtils.defaultString(tprov));

                    } else {
                        start = drv.indexOf(":");
                        // The leading-separator case is handled above, so the colon here always
                        // follows a system name. A driver part without a colon is kept whole as
                        // drv.
                        if (start > 0) {
                            String tmpDrv = drv.substring(0, start);
                            tprov = drv.substring(start + 1);
                            if (StringUtils.isBlank(tmpDrv) && !StringUtils.isBlank(defaultSystem)) {
                                tmpDrv = defaultSystem;
                            }
                            //  Driver = getDefaultString(tmpDrv) : getDefaultString(Provider)
                            drv = StringUtils.defaultString(tmpDrv) + ":" + StringUtils.defaultString(tprov);
                        }
                    }
                } else {
                    // only the provider exists
                    hprov = tmpPrv;
                }

                // "~" stands for no historical provider. It switches to the default
                // system/provider handling below.
                if ("~".equals(hprov)) {
                    newStyle = true;  // indicates the histPath does not have any actual historical data; thus use defaults, if any.
                    hprov = null;
                }

                // A blank value falls back to defaultHistProvider, and null becomes "" so the
                // check below skips it.
                hprov = StringUtils.defaultString(StringUtils.isBlank(hprov) ? defaultHistProvider : hprov);

                // Without a closing ']' this line is not reached, and the tag route keeps the
                // whole string including '['.
                histPathRoute = histPath.substring(end + 1);
            }
        }

        // use defaults if no '[...]'
        // Populate the qualified path, creating a new instance with each extension.
        QualifiedPath ret = new QualifiedPath();

        if (!StringUtils.isBlank(hprov)) {
            ret = ret.extend("histprov", hprov);
        }
        // 'prov' is written only when there is no driver, and then only for old-style paths or
        // when no defaults exist. Otherwise a 'drv' is written that already carries the provider,
        // e.g. "[~]myTag" with defaults "s" and "p" gives {drv=s:p, tag=myTag}.
        if (StringUtils.isBlank(drv) && (!newStyle || (StringUtils.isBlank(defaultSystem) && StringUtils.isBlank(defaultProv)))) {
            if (StringUtils.isBlank(drv) && (!StringUtils.isBlank(tprov) || !StringUtils.isBlank(defaultProv))) {
                // A provider parsed from the brackets wins over defaultProv.
                ret = ret.extend("prov", StringUtils.isBlank(tprov) ? defaultProv : tprov);
            }
        } else {
            ret = ret.extend("drv", StringUtils.defaultString(drv, StringUtils.defaultString(defaultSystem) + ":" + StringUtils.defaultString(defaultProv)));
        }
        // 'tag' is always the last component and is added even when the route is empty.
        ret = ret.extend("tag", histPathRoute);

        return ret;
    }


    /**
     * Creates a TagPath object from the specified QualifiedPath object, assuming
     * there exists a component named 'tag'.
     *
     * <p>The source is the 'histprov' component if it exists, otherwise 'prov'. If a 'drv'
     * component exists, the source becomes "provider/drv", or "~" when both are blank.
     *
     * @param path the path with possible historical driver components
     * @return tag path; null if no 'tag' component exists or the path can't be parsed.
     */
    public static com.garvozo.ignition.common.tags.model.TagPath toTagPathNew(QualifiedPath path) {
        // Unlike the deprecated converter, 'prov' or 'histprov' alone is not enough. 'tag' is
        // required.
        if (!path.hasPathComponent("tag"))
            return null;

        boolean isHist = path.hasPathComponent("histprov");
        boolean hasDrv = path.hasPathComponent("drv");

        String prov = path.getPathComponent(isHist ? "histprov" : "prov");
        String tag = StringUtils.defaultString(path.getPathComponent("tag"));

        // source is either the historical provider, or provider or empty (tags),
        // or is the combination of provider and system (driver)
        String source;
        // With a driver the source takes the form "provider/driver", e.g. prov "hist" and drv
        // "sys:prov" give "hist/sys:prov".
        if (hasDrv) {
            String drv = path.getPathComponent("drv");
            if (StringUtils.isBlank(prov) && StringUtils.isBlank(drv)) {
                // Historical provider without driver.
                source = "~";
            } else {
                // standard processing of drv and sys and provider
                source = String.format("%s/%s", StringUtils.defaultIfBlank(prov, "~"), drv);
            }
        } else {
            source = prov;
        }

        com.garvozo.ignition.common.tags.model.TagPath ret = null;

        // Parse failures are swallowed, and the method returns null.
        try {
            ret = com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parse(source, tag);
        } catch (Exception ignored) { }

        return ret;
    }


    /**
     * Creates a new QualifiedPath by parsing the (lenient) string version of it first,
     * and falling back to tag path if that doesn't succeed. Only if they both fail will it give up.
     *
     * @param value the string that is the path
     * @return the new QualifiedPath
     * @throws RuntimeException if an unparsable path
     */
    public static QualifiedPath parsePossibleTagpathNew(String value) {
        QualifiedPath p;
        try {
            // First parse the qualified path
            p = QualifiedPath.parse(value);
        } catch (IOException igEx) {
            // Only an IOException from the qualified parse leads here. Other exceptions from the
            // first parse propagate.
            try {
                // If it's not a qualified path,
                // check if it's a tagpath first, and then convert to qualifiedpath
                com.garvozo.ignition.common.tags.model.TagPath tp = com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parse(value);
                p = fromTagPathNew(tp);
            } catch (Exception tpEx) {
                throw new RuntimeException(String.format(
                    "Invalid path. The path is not a valid object path, nor tag path. Errors: %s \n %s",
                    igEx.getMessage(), tpEx.getMessage()));
            }
        }
        return p;
    }

    /**
     * Creates a QualifiedPath object from the specified TagPath object.
     *
     * @param path the path to convert
     * @return the new QualifiedPath
     */
    public static QualifiedPath fromTagPathNew(com.garvozo.ignition.common.tags.model.TagPath path) {
        QualifiedPath.Builder builder = new QualifiedPath.Builder();

        // only the source is used as the provider
        if (!StringUtils.isBlank(path.getSource())) {
            builder = builder.setProvider(path.getSource());
        }

        builder = builder.setTag(path.toStringPartial());

        Property<?> property = path.getProperty();
        // Both a missing property and the default Value property are left out of the path.
        if (property != null && property != WellKnownTagProps.Value) {
            builder = builder.setProperty(String.valueOf(property));
        }
        return builder.build();
    }

    /**
     * Creates a historical QualifiedPath object from the specified TagPath object.
     * The tag path source becomes the 'histprov' component.
     *
     * @param path the path to convert
     * @return the new QualifiedPath
     */
    public static QualifiedPath fromHistoricalTagPathNew(com.garvozo.ignition.common.tags.model.TagPath path) {
        QualifiedPath.Builder builder = new QualifiedPath.Builder();
        // Only the source is carried over, as 'histprov'. No 'drv' component is written.
        if (!StringUtils.isBlank(path.getSource()))
            builder = builder.set("histprov", path.getSource());
        builder = builder.setTag(path.toStringPartial());

        if (path.getProperty() != null && path.getProperty() != WellKnownTagProps.Value) {
            builder = builder.setProperty(path.getProperty().toString());
        }
        return builder.build();
    }


}
