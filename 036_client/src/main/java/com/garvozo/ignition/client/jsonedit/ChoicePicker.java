package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.ignition.client.util.gui.popup.PopupLocation;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.LogUtil;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import org.apache.commons.lang3.StringUtils;

/**
 * A popup where a user can pick from a set of dynamic or static choices. Dynamic choices are
 * gathered from a path into the document, while static choices are given up front.
 */
public class ChoicePicker extends JideToolbarButton {

    private final Map<String, JsonElement> choices;
    private final transient DocumentNode node;

    private DocumentNode dynamicChoiceCollection;
    private List<String> dynamicChoiceChildPath;

    /**
     * Construct a ChoicePicker that contains a static set of choices that are pre-calculated.
     *
     * @param node    the node whose inspector this ChoicePicker is for
     * @param choices the choices to show in the popup
     */
    public ChoicePicker(DocumentNode node, Map<String, JsonElement> choices) {
        super(JsonEditor.EXPANDED, null);
        this.node = node;
        this.choices = choices;
        // Static choices never change, so the popup is built once and reused.
        init(true);
    }

    /**
     * Construct a ChoicePicker that generates choices dynamically based on a configuration string.
     *
     * @param node                 the node whose inspector this ChoicePicker is for
     * @param dynamicSuggestionPath the path that yields collection of dynamic choices
     */
    public ChoicePicker(DocumentNode node, String dynamicSuggestionPath) {
        super(JsonEditor.EXPANDED, null);
        this.node = node;

        // Checked before stripping, because strip removes the leading slash. A leading "/"
        // resolves from the document root; otherwise the path resolves from this node.
        boolean startFromRoot = dynamicSuggestionPath.startsWith("/");

        // Removes leading and trailing slashes, spaces and tabs.
        StringPath path = StringPath.parse(StringUtils.strip(dynamicSuggestionPath, "/ \t"));
        List<String> list = Arrays.asList(path.getParts());
        int star = list.indexOf("*");
        if (star >= 0) {
            List<String> pathToCollection = list.subList(0, star);
            List<String> pathToChoices = list.subList(star + 1, list.size());
            DocumentNode start = node;
            if (startFromRoot) {
                // find root
                while (!start.isRoot()) {
                    start = start.getParent();
                }
            }
            choices = new HashMap<>();
            try {
                // If the collection is not found, this stays null and the popup shows only the
                // empty map.
                dynamicChoiceCollection = find(start, pathToCollection).orElse(null);
                dynamicChoiceChildPath = pathToChoices;
            } catch (Exception ex) {
                LogUtil.getLogger(ChoicePicker.class.getSimpleName()).warnf(
                    "Could not evaluate dynamic suggestion path '%s'",
                    dynamicSuggestionPath,
                    ex
                );
            }
        } else {
            choices = Collections.emptyMap();
        }
        // Dynamic choices are not memoized, so the popup is rebuilt on each opening from the
        // current document.
        init(false);
    }

    /**
     * ".." moves to the parent, and any other part selects a child by name. An empty path returns
     * the start node. Stepping above the root or naming a missing child yields empty.
     */
    private Optional<DocumentNode> find(DocumentNode node, List<String> path) {
        for (String s : path) {
            if ("..".equals(s)) {
                // moves up the hierarchy one level
                if (node.isRoot()) {
                    return Optional.empty();
                }
                node = node.getParent();
            } else {
                Optional<DocumentNode> found = node.findChild(s);
                if (found.isPresent()) {
                    node = found.get();
                } else {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(node);
    }

    private void gatherDynamicChoices(DocumentNode collection, List<String> pathToChoices) {
        // Cleared on each rebuild so that values removed from the document disappear. Choices are
        // keyed by their string form, so equal values collapse into one entry.
        choices.clear();
        collection.getChildren().forEachRemaining(
            child -> find(child, pathToChoices)
                .filter(node -> !node.isNull() && node.getType() == NodeType.Value)
                .ifPresent(choice -> {
                    String stringValue = choice.getValue().toString();
                    if (StringUtils.isNotBlank(stringValue)) {
                        choices.put(stringValue, choice.toJson());
                    }
                })
        );
    }

    private void init(boolean memoize) {
        JPopupMenuHelper helper = new JPopupMenuHelper(this, this::makePopup);
        helper.setMemoizePopup(memoize);
        helper.setLocation(PopupLocation.UnderneathRightAlign);
        helper.bind();
        setMargin(new Insets(3, 0, 3, 0));
    }

    private JPopupMenu makePopup() {
        if (dynamicChoiceCollection != null) {
            gatherDynamicChoices(dynamicChoiceCollection, dynamicChoiceChildPath);
        }
        JPopupMenu menu = new JPopupMenu();
        choices.entrySet().forEach(c -> menu.add(new ChoiceAction(c)));
        return menu;
    }

    private class ChoiceAction extends AbstractAction {
        private final transient Map.Entry<String, JsonElement> choice;

        private ChoiceAction(Map.Entry<String, JsonElement> choice) {
            super(choice.getKey());
            this.choice = choice;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Editability is checked at click time, because the popup may have been built before
            // the node became read-only.
            if (node.isValueEditable()) {
                node.setValueJson(choice.getValue());
            }
        }
    }

}
