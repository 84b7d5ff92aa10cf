package com.garvozo.ignition.designer.scripteditor.component;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterators;
import com.google.common.collect.ListMultimap;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tree of script function hints, keyed by the dotted elements of their autocomplete text.
 */
public class ScriptIntelliHintsTree {

    private final Node root;
    private final Map<String, List<ScriptFunctionHint>> hintsMap;

    public ScriptIntelliHintsTree(Map<String, List<ScriptFunctionHint>> hintsMap) {
        root = new Node("", null);
        this.hintsMap = hintsMap;

        for (List<ScriptFunctionHint> hints : hintsMap.values()) {
            for (ScriptFunctionHint hint : hints) {
                String path = hint.getAutocompleteText();
                // Dots split the text into path elements, e.g. "a.b.c" gives packages "a" and
                // "a.b" and leaf "c".
                String[] pathElements = path.split("\\.");

                Node current = root;
                Iterator<String> iter = Iterators.forArray(pathElements);
                String currentPath = "";

                while (iter.hasNext()) {
                    // we need to run through the path, in the direction from the root to the leaf!
                    String pathElement = iter.next();

                    currentPath += pathElement;
                    if (iter.hasNext()) {
                        currentPath += ".";
                    }

                    // findChild returns the first node with this element, so later overloads never
                    // become parents.
                    Node child = current.findChild(pathElement);

                    if (child == null) {
                        // this will happen if this is a new addition to the future tree
                        if (iter.hasNext()) {
                            // we have to add a package
                            child = new Node(pathElement, new PackageHint(pathElement, currentPath));
                        } else {
                            child = new Node(pathElement, hint);
                        }
                        current.addChild(child);
                    } else if (child.isLeaf()) {
                        // We've already reached this far... this is an overload!
                        Node overload = new Node(pathElement, hint);
                        current.addChild(overload);
                    }

                    // we're moving towards a leaf
                    current = child;
                }
            }
        }
    }

    /**
     * @param context the dotted text typed so far
     * @return the hints under the context's package whose last element starts with the context's last element
     */
    public List<ScriptFunctionHint> getHintsForContext(String context) {
        List<ScriptFunctionHint> hints = new ArrayList<>();
        // Limit -1 keeps a trailing empty element, so "a." lists every child of "a" because all
        // names start with "".
        String[] pathElements = context.split("\\.", -1);

        Node current = root;
        Iterator<String> iter = Iterators.forArray(pathElements);

        while (iter.hasNext()) {
            String pathElement = iter.next();
            if (!iter.hasNext()) {
                // final output - this is the element to the right of the final "."
                List<Node> matches = current.searchChildren(pathElement);
                for (Node node : matches) {
                    hints.add(node.getHint());
                }
            } else {
                // intermediate combined search and move
                Node intermediate = current.findChild(pathElement);
                if (intermediate == null) {
                    // An unknown package yields no hints.
                    break;
                } else {
                    current = intermediate;
                }
            }
        }

        // Null autocomplete texts sort last; overloads sharing a name stay adjacent.
        hints.sort((o1, o2) -> TypeUtilities.compareNullHigh(o1.getAutocompleteText(), o2.getAutocompleteText()));

        return hints;
    }

    private class Node {

        /**
         * Keep track of this so we can search children efficiently by text.
         */
        private final ListMultimap<String, Node> children;

        private final ScriptFunctionHint hint;
        private final String pathElement;

        private Node(String pathElement, ScriptFunctionHint hint) {
            children = ArrayListMultimap.create();
            this.pathElement = pathElement;
            this.hint = hint;
        }

        public void addChild(Node child) {
            children.put(child.getPathElement(), child);
        }

        public Node findChild(String childPathElement) {
            List<Node> l = children.get(childPathElement);
            // Only the first of several same-named nodes is returned.
            return l.size() > 0 ? l.get(0) : null;
        }

        public List<Node> searchChildren(String startsWith) {
            List<Node> matches = new ArrayList<>();
            for (Node child : children.values()) {
                // Matching is case-sensitive and by prefix only.
                if (child.getPathElement().startsWith(startsWith)) {
                    matches.add(child);
                }
            }
            return matches;
        }

        public boolean isLeaf() {
            // A package node always gets a child, so only function nodes are leaves.
            return children.isEmpty();
        }

        /**
         * @return the text of the part of the node's path
         */
        public String getPathElement() {
            return pathElement;
        }

        public ScriptFunctionHint getHint() {
            return hint;
        }

    }

}
