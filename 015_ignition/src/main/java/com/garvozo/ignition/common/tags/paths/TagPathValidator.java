/*
 * Sorts raw tag path strings into quality verdicts in two passes. Each string is first parsed on
 * its own; blank or unparseable text becomes a syntax error, a glob is set aside, and anything
 * else is queued for a live check. All queued paths then go to the tag manager in a single batched
 * read, and each returned value is mapped to a quality. Finally each syntax result and its
 * existence quality are merged into one ValidatedTagPath, keyed by the original string.
 */
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class TagPathValidator {
    private final LoggerEx logger = LoggerEx.newBuilder().build(TagPathValidator.class);
    private final TagManager manager;

    public TagPathValidator(@NonNull TagManager tagManager) {
        this.manager = tagManager;
    }

    /**
     * The quality of a tag-path, indicating the state of the tag path. These do not line up
     * exactly with QualityCodes as they can cover states like "the path is not a syntactically valid tag path" or "the
     * path is a glob that doesn't exist TODAY, but may exist in the future."
     */
    public enum Quality {
        GOOD,
        UNVALIDATED,
        GLOB_PATTERN,

        PATH_DOESNT_SUPPORT_NESTED_TAGS,
        INVALID_SUBSCRIPTION_PATH,
        EXISTENCE_ERROR,
        SYNTAX_ERROR,
        VALIDATION_ERROR;

        /**
         * GOOD, UNVALIDATED and GLOB_PATTERN are the only values that are not errors.
         */
        public boolean isError() {
            return this == EXISTENCE_ERROR || this == SYNTAX_ERROR || this == VALIDATION_ERROR ||
                this == PATH_DOESNT_SUPPORT_NESTED_TAGS || this == INVALID_SUBSCRIPTION_PATH;
        }

        /**
         * The argument fills the bundle message; UNVALIDATED and SYNTAX_ERROR return fixed text
         * and ignore it.
         */
        private String description(Object args) {
            return switch (this) {
                case GOOD -> BundleUtil.i18n("TagChangeEditor.Diagnostics.TagValid", args);
                case UNVALIDATED -> "Unvalidated";
                case GLOB_PATTERN -> BundleUtil.i18n("TagChangeEditor.Diagnostics.GlobPattern", args);
                case VALIDATION_ERROR -> BundleUtil.i18n("TagChangeEditor.Diagnostics.ValidatorError", args);
                case SYNTAX_ERROR -> "Syntax Error";
                case PATH_DOESNT_SUPPORT_NESTED_TAGS -> BundleUtil.i18n("TagChangeEditor.Diagnostics.PathDoesntSupportNestedTags", args);
                case INVALID_SUBSCRIPTION_PATH -> BundleUtil.i18n("TagChangeEditor.Diagnostics.InvalidSubscriptionPath", args);
                case EXISTENCE_ERROR -> BundleUtil.i18n("TagChangeEditor.Diagnostics.TagDoesntExist", args);
            };
        }
    }

    public record ValidatedTagPath(String rawPath, TagPath tagPath, Quality quality, String message) {
        public static ValidatedTagPath valid(TagPath path) {
            // rawPath here is the parsed path's full string form, not the caller's input text.
            return new ValidatedTagPath(path.toStringFull(), path, Quality.GOOD, null);
        }

        public static ValidatedTagPath invalid(String path, Quality quality, String error) {
            return new ValidatedTagPath(path, null, quality, error);
        }

        public static ValidatedTagPath unvalidated(String path) {
            return new ValidatedTagPath(path, null, Quality.UNVALIDATED, null);
        }
    }

    /**
     * The result is a HashMap keyed by the input string, so a string repeated in the list ends up
     * as one entry.
     */
    public Map<String, ValidatedTagPath> validate(List<String> pathStrings) {
        logger.debugf("Validating tag paths: %s", pathStrings);

        List<SyntaxResult> syntaxResults = new ArrayList<>();
        // Do the syntax checks
        for (String pathString : pathStrings) {
            SyntaxResult result = checkSyntax(pathString);
            syntaxResults.add(result);
        }

        // check existence
        Map<SyntaxResult, Quality> qualityMap = checkExistence(syntaxResults);
        Map<String, ValidatedTagPath> map = new HashMap<>();
        // convert results to ValidatedTagPath
        for (SyntaxResult result : syntaxResults) {
            // Syntax errors and glob patterns are never sent for the existence check, so they have
            // no entry here and this lookup gives null for them.
            Quality existenceResult = qualityMap.get(result);
            map.put(result.rawPath, toValidatedTagPath(result, existenceResult));
        }

        return map;
    }


    private ValidatedTagPath toValidatedTagPath(SyntaxResult syntaxResult, Quality quality) {
        // A glob keeps its parsed path but is not checked for existence, because it may match tags
        // that do not exist yet.
        if (syntaxResult.quality == Quality.GLOB_PATTERN) {
            return new ValidatedTagPath(syntaxResult.rawPath, syntaxResult.tagPath, Quality.GLOB_PATTERN,
                Quality.GLOB_PATTERN.description(syntaxResult.rawPath));
        } else if (quality == null) {
            // A null quality means the string never passed the syntax stage, so its parser message
            // is kept.
            return ValidatedTagPath.invalid(syntaxResult.rawPath, Quality.SYNTAX_ERROR, syntaxResult.message);
        } else if (quality == Quality.GOOD) {
            // For a trailing-wildcard path, the valid result carries the rewritten parent path,
            // not the text that was typed.
            return ValidatedTagPath.valid(syntaxResult.tagPath);
        } else {
            String pathString = syntaxResult.tagPath != null ? syntaxResult.tagPath.toString() : syntaxResult.rawPath;
            return ValidatedTagPath.invalid(syntaxResult.rawPath, quality, quality.description(pathString));
        }
    }

    private SyntaxResult checkSyntax(String pathString) {
        if (StringUtils.isBlank(pathString))
            return new SyntaxResult(pathString, null, Quality.SYNTAX_ERROR,
                BundleUtil.i18n("TagChangeEditor.Diagnostics.InvalidPath", pathString, "Path is blank"));

        try {
            TagPath tagPath = TagPathParser.parse(pathString);
            if (TagPathUtils.isGlobPath(tagPath))
                return new SyntaxResult(pathString, tagPath, Quality.GLOB_PATTERN, null);
            else if (tagPath.getLastPathComponent().endsWith("*")) {
                var alteredTagPath = new PropertyAlteredTagPath(tagPath.getParentPath(), WellKnownTagProps.TagType);
                return new SyntaxResult(pathString, alteredTagPath, Quality.GOOD, null);
            } else {
                return new SyntaxResult(pathString, tagPath, Quality.GOOD, null);
            }
        } catch (IOException e) {
            // Parser failures arrive as IOException, and the parser's message is shown to the
            // user.
            return new SyntaxResult(pathString, null, Quality.SYNTAX_ERROR,
                BundleUtil.i18n("TagChangeEditor.Diagnostics.InvalidPath", pathString, e.getMessage()));
        }
    }

    private Map<SyntaxResult, Quality> checkExistence(List<SyntaxResult> syntaxResults) {
        Map<TagPath, SyntaxResult> goodSyntaxResults = filterGoodSyntaxResults(syntaxResults);
        List<TagPath> goodPaths = goodSyntaxResults.keySet().stream().toList();
        var map = new HashMap<SyntaxResult, Quality>();
        List<QualifiedValue> results;
        try {
            // A single batched read covers every syntactically good path; any failure marks them
            // all as VALIDATION_ERROR rather than reporting some results.
            results = Futures.getSafe(manager.readAsync(goodPaths));
        } catch (Exception e) {
            logger.error("Error reading tags", e);
            return allToValidationError(goodSyntaxResults);
        }
        // Results are paired with paths by index, so a missing list or a count mismatch makes
        // every pairing unreliable.
        if (results == null || goodPaths.size() != results.size()) {
            return allToValidationError(goodSyntaxResults);
        }

        // This assumes readAsync returns one value per path in the same order as goodPaths.
        for (int i = 0; i < results.size(); i++) {
            QualifiedValue qualifiedValue = results.get(i);
            TagPath goodPath = goodPaths.get(i);
            SyntaxResult goodSyntax = goodSyntaxResults.get(goodPath);
            String rawPath = goodSyntax.rawPath();
            map.put(goodSyntax, mapToQuality(rawPath, goodPath, qualifiedValue));
        }
        return map;
    }

    private Map<SyntaxResult, Quality> allToValidationError(Map<TagPath, SyntaxResult> goodSyntaxResults) {
        List<TagPath> goodPaths = goodSyntaxResults.keySet().stream().toList();
        var map = new HashMap<SyntaxResult, Quality>();
        for (TagPath path : goodPaths) {
            map.put(goodSyntaxResults.get(path), Quality.VALIDATION_ERROR);
        }
        return map;
    }

    private Quality mapToQuality(String rawPath, TagPath goodPath, QualifiedValue qualifiedValue) {
        logger.debugf("Validating tag      : %s", rawPath);
        logger.debugf("Qualified value     : %s", qualifiedValue);
        if (WellKnownTagProps.TagType.equals(goodPath.getProperty())) {
            // if the tag path or provider doesn't support it
            if (qualifiedValue.getValue() == TagObjectType.Provider) {
                logger.debugf("Invalid subscription with Provider: %s", rawPath);
                return Quality.INVALID_SUBSCRIPTION_PATH;
            } else if (QualityCode.Bad_Unsupported.is(qualifiedValue.getQuality()) || (
                qualifiedValue.getValue() != TagObjectType.Folder && qualifiedValue.getValue() != TagObjectType.UdtInstance
            )) {
                logger.debugf("Unsupported nesting with wildcard: %s", rawPath);
                return Quality.PATH_DOESNT_SUPPORT_NESTED_TAGS;
            } else if (qualifiedValue.getValue() == TagObjectType.Folder &&
                !rawPath.endsWith("/*") && !rawPath.endsWith("/")) {
                logger.debugf("Unsupported nesting with wildcard (syntax): %s", rawPath);
                return Quality.PATH_DOESNT_SUPPORT_NESTED_TAGS;
            } else {
                // send "good"
                logger.debugf("Good with wildcard: %s", rawPath);
                return Quality.GOOD;
            }
        } else if (QualityCode.Bad_NotFound.is(qualifiedValue.getQuality())) {
            logger.debugf("Nonexistent: %s", rawPath);
            return Quality.EXISTENCE_ERROR;
        }

        logger.debugf("Good: %s", rawPath);
        return Quality.GOOD;
    }

    /**
     * Only GOOD syntax results are kept, keyed by their parsed path; checkExistence takes both the
     * read list and the index lookup from this map.
     */
    private Map<TagPath, SyntaxResult> filterGoodSyntaxResults(List<SyntaxResult> syntaxResults) {
        Map<TagPath, SyntaxResult> map = new HashMap<>();
        for (SyntaxResult result : syntaxResults) {
            if (result.quality == Quality.GOOD) {
                map.put(result.tagPath, result);
            }
        }
        return map;
    }

    /**
     * message is filled only for syntax errors; glob and GOOD results carry null.
     */
    private record SyntaxResult(String rawPath, TagPath tagPath, Quality quality, String message) {}
}
