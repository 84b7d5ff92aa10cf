package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Everything the multi-instance wizard needs to make its UDT instances: the folder they go in, the
 * UDT type, the base instance name with its {name} references, the ranges of those references (in
 * the order the references first appear in the name) and the parameter rows.
 * <p>
 * One instance is made for every combination of reference values, the first reference varying
 * slowest; each {name} in the base name is replaced by its value. The parameter rows that are
 * checked ({@link ParameterEntry#isEditable()}) override the parameter in every instance, instance
 * n taking the n-th value of the row's pattern.
 */
public record TagInstanceConfiguration(TagPath basePath,
                                       String typeId,
                                       String baseInstanceName,
                                       List<Reference> references,
                                       List<ParameterEntry> parameters) {

    /**
     * The reference syntax of the base name, as the instances tab parses it.
     */
    private static final Pattern REF_PATTERN = Pattern.compile("\\{([a-zA-Z0-9_]+)}");

    /**
     * The names of the instances, in order. A base name without references gives one instance; a
     * reference without a complete range gives none.
     */
    public List<String> generateInstanceNames() {
        // A null name counts as empty; that gives one blank name, which is dropped below, so there
        // are no instances.
        String base = baseInstanceName == null ? "" : baseInstanceName;
        // The set drops repeats and keeps first-appearance order, so "{a}-{b}-{a}" has two
        // references, references.get(0) fills both {a}, and references.get(1) fills {b}.
        List<String> refNames = REF_PATTERN.matcher(base)
            .results()
            .map(m -> m.group(1))
            .collect(Collectors.toCollection(LinkedHashSet::new))
            .stream()
            .toList();

        List<Map<String, String>> combinations = new ArrayList<>();
        // One empty combination to start from, so a name without references still gives exactly
        // one name.
        combinations.add(new LinkedHashMap<>());
        for (int i = 0; i < refNames.size(); i++) {
            // A list shorter than the distinct references leaves the later ones without a range,
            // which gives no instances.
            Reference reference = references != null && i < references.size() ? references.get(i) : null;
            List<String> values = reference == null ? null : reference.getValues();
            if (values == null || values.isEmpty()) {
                return List.of();
            }
            // Each pass multiplies the count. For example, a with values 1 and 2 and b with x, y
            // and z give 6 names: 1x, 1y, 1z, 2x, 2y, 2z. The first reference varies slowest.
            List<Map<String, String>> next = new ArrayList<>(combinations.size() * values.size());
            for (Map<String, String> combination : combinations) {
                for (String value : values) {
                    Map<String, String> extended = new LinkedHashMap<>(combination);
                    extended.put(refNames.get(i), value);
                    next.add(extended);
                }
            }
            combinations = next;
        }

        List<String> names = new ArrayList<>(combinations.size());
        for (Map<String, String> combination : combinations) {
            Matcher matcher = REF_PATTERN.matcher(base);
            StringBuilder name = new StringBuilder();
            while (matcher.find()) {
                // quoteReplacement makes "$" and "\" in a value literal. get never returns null
                // here, because every distinct name was put in each combination.
                matcher.appendReplacement(name, Matcher.quoteReplacement(combination.get(matcher.group(1))));
            }
            matcher.appendTail(name);
            // Blank names are skipped, so the list can be shorter than the combinations, and
            // parameter value n goes to the n-th kept name.
            if (!name.toString().isBlank()) {
                names.add(name.toString());
            }
        }
        return names;
    }

    /**
     * For every checked parameter row, by parameter name, the values of the first {@code count}
     * instances; a row whose pattern makes no values maps to an empty list.
     */
    public Map<String, List<?>> generateParameterMap(int count) {
        // Insertion order follows the rows; a later row with the same parameter name replaces an
        // earlier one.
        Map<String, List<?>> ret = new LinkedHashMap<>();
        for (ParameterEntry entry : checkedParameters()) {
            ret.put(entry.getParameter().name(), values(entry, count));
        }
        return ret;
    }

    /**
     * The new UDT instances, one tag configuration each, with their parameter overrides; overrides
     * of a member's parameters go in a child configuration of that member.
     */
    public List<TagConfiguration> create() {
        List<String> names = generateInstanceNames();
        List<ParameterEntry> checked = checkedParameters();
        List<List<?>> values = new ArrayList<>(checked.size());
        for (ParameterEntry entry : checked) {
            // Each row's values are computed once for all instances, not once per instance.
            values.add(values(entry, names.size()));
        }

        // Without a folder, the instances go under an empty path.
        TagPath folder = basePath != null ? basePath : new BasicTagPath("");
        List<TagConfiguration> ret = new ArrayList<>(names.size());
        for (int n = 0; n < names.size(); n++) {
            String name = names.get(n);
            BasicTagConfiguration instance = BasicTagConfiguration.createNew(folder.getChildPath(name), new BasicBoundPropertySet());
            instance.setType(TagObjectType.UdtInstance);
            instance.set(WellKnownTagProps.TypeId, typeId);

            for (int p = 0; p < checked.size(); p++) {
                List<?> entryValues = values.get(p);
                // When a pattern has fewer values than there are instances, the later instances
                // get no override from that row.
                if (n >= entryValues.size()) {
                    continue;
                }
                ParameterEntry entry = checked.get(p);
                // Without a member id, the override goes on the instance itself.
                TagConfiguration target = entry.getMemberId() == null ? instance : memberConfig(instance, entry.getMemberId());
                setParameter(target, entry.getProp(), new ParameterValue(entry.getDataType(), entryValues.get(n)));
            }
            ret.add(instance);
        }
        return ret;
    }

    private List<ParameterEntry> checkedParameters() {
        if (parameters == null) {
            return List.of();
        }
        return parameters.stream().filter(ParameterEntry::isEditable).toList();
    }

    private static List<?> values(ParameterEntry entry, int count) {
        if (entry.getParameter() == null || count <= 0) {
            return List.of();
        }
        // limit caps the stream at count values.
        return entry.getParameter().getValues().limit(count).toList();
    }

    @SuppressWarnings("unchecked")
    private static void setParameter(TagConfiguration config, Property<?> prop, ParameterValue value) {
        BoundPropertySet params = config.get(WellKnownTagProps.Parameters);
        // A new configuration has no parameter set yet.
        if (params == null) {
            params = new BasicBoundPropertySet();
        }
        // The cast lets a ParameterValue be stored under a property of any declared type.
        params.set((Property<Object>) prop, value);
        // Written back so that a set created above is stored too.
        config.set(WellKnownTagProps.Parameters, params);
    }

    /**
     * The child configuration of the member at the given path under the instance (created as edits
     * of the members the UDT already has).
     */
    private static TagConfiguration memberConfig(TagConfiguration instance, TagPath memberPath) {
        TagConfiguration current = instance;
        for (int i = 0; i < memberPath.getPathLength(); i++) {
            String part = memberPath.getPathComponent(i);
            TagConfiguration child = null;
            if (current.getChildren() != null) {
                for (TagConfiguration c : current.getChildren()) {
                    // Names match without regard to case; reusing a found child lets several
                    // overrides on one member share a single child configuration.
                    if (c.getName() != null && c.getName().equalsIgnoreCase(part)) {
                        child = c;
                        break;
                    }
                }
            }
            if (child == null) {
                // The child's path is just its own name; the nesting comes from addChild.
                child = BasicTagConfiguration.createEdit(new BasicTagPath("", List.of(part)));
                child.setName(part);
                current.addChild(child);
            }
            current = child;
        }
        return current;
    }
}
