/*
 * Wraps tag selection components in Swing containers (a scroll pane, a border-layout panel or a
 * tabbed pane) that themselves implement TagSelectionComponent, so a caller can use the container
 * in place of the selector it holds. The scroll pane and the panel pass every selection call to
 * their one wrapped component. The tabbed pane spreads a selection across its tabs: the first tab
 * that holds the path gets it, and every other tab is cleared. Each wrapped component must also be
 * a java.awt.Component, because it is cast to one when it is added.
 */
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class TagSelectionComponentBuilder {
    public static TagSelectionComponent makeScrollPane(TagSelectionComponent comp) {
        return new TSScrollPane(comp);
    }

    public static TagSelectionComponent makePanel(TagSelectionComponent comp) {
        return new TSPanel(comp);
    }

    /**
     * Tabs and titles are paired by index, so both lists need the same length and order.
     */
    public static TagSelectionComponent makeTabPane(List<TagSelectionComponent> tabs, List<String> titles) {
        return new TSTabbedPanel(tabs, titles);
    }

    /**
     * The wrapped view becomes the scroll pane's viewport content, and each selection call is
     * forwarded to it unchanged.
     */
    protected static class TSScrollPane extends JScrollPane implements TagSelectionComponent {
        TagSelectionComponent view;

        public TSScrollPane(TagSelectionComponent view) {
            super((Component) view);
            this.view = view;
        }

        public TagPath getSelectedTagPath() {
            return view.getSelectedTagPath();
        }

        public void setSelectedTagPath(TagPath value) {
            view.setSelectedTagPath(value);
        }

        public List<TagPath> getSelectedTagPaths() {
            return view.getSelectedTagPaths();
        }

        public void setSelectedTagPaths(List<TagPath> value) {
            view.setSelectedTagPaths(value);
        }

        public boolean hasPath(TagPath path) {
            return view.hasPath(path);
        }

        public void reset() {
            view.reset();
        }
    }

    protected static class TSPanel extends JPanel implements TagSelectionComponent {
        TagSelectionComponent component;

        public TSPanel(TagSelectionComponent component) {
            super(new BorderLayout());
            add((Component) component);
            this.component = component;
        }

        /**
         * Reads child 0 of the panel, not the field, so it returns the wrapped component only
         * while that component stays the first child added.
         */
        protected TagSelectionComponent delegate() {
            return (TagSelectionComponent) getComponent(0);
        }

        public TagPath getSelectedTagPath() {
            return delegate().getSelectedTagPath();
        }

        public void setSelectedTagPath(TagPath value) {
            delegate().setSelectedTagPath(value);
        }

        public List<TagPath> getSelectedTagPaths() {
            return delegate().getSelectedTagPaths();
        }

        public void setSelectedTagPaths(List<TagPath> value) {
            delegate().setSelectedTagPaths(value);
        }

        public boolean hasPath(TagPath path) {
            return delegate().hasPath(path);
        }

        public void reset() {
            component.reset();
        }
    }

    /**
     * Builds one tab per component and keeps the list for lookups. Whichever tab is currently
     * selected decides what the getters report.
     */
    protected static class TSTabbedPanel extends JTabbedPane implements TagSelectionComponent {
        List<TagSelectionComponent> tsComponents;

        /**
         * The size check runs only when assertions are enabled. Otherwise a shorter title list
         * throws IndexOutOfBoundsException in the loop, and extra titles are ignored.
         */
        public TSTabbedPanel(List<TagSelectionComponent> tabComponents, List<String> tabTitles) {
            assert tabComponents.size() == tabTitles.size();

            tsComponents = tabComponents;
            for (int i = 0; i < tabComponents.size(); i++) {
                Component c = (Component) tabComponents.get(i);
                addTab(tabTitles.get(i), c);
            }
        }

        /**
         * A null value with a tab selected clears only that tab. Any other value goes to the first
         * tab whose hasPath is true, and every other tab is set to null. For example, with tabs A,
         * B and C where B and C both hold the path, B receives it, A and C are cleared, and index
         * 1 is selected. If no tab holds it, all tabs are cleared and tab 0 is selected.
         */
        public void setSelectedTagPath(TagPath value) {
            if (value == null && getSelectedComponent() != null) {
                ((TagSelectionComponent) getSelectedComponent()).setSelectedTagPath(null);
            } else {
                int tabToSel = -1;

                for (int i = 0; i < tsComponents.size(); i++) {
                    TagSelectionComponent c = tsComponents.get(i);
                    if (tabToSel < 0 && c.hasPath(value)) {
                        c.setSelectedTagPath(value);
                        tabToSel = i;
                    } else {
                        c.setSelectedTagPath(null);
                    }
                }
                setSelectedIndex(Math.max(tabToSel, 0));
            }
        }

        /**
         * Only the first path is applied, so multi-selection collapses to one. A null or empty
         * list clears the selection.
         */
        public void setSelectedTagPaths(List<TagPath> value) {
            setSelectedTagPath(value != null && !value.isEmpty() ? value.get(0) : null);
        }

        public TagPath getSelectedTagPath() {
            Component c = getSelectedComponent();
            return c == null ? null : ((TagSelectionComponent) c).getSelectedTagPath();
        }

        /**
         * Returns at most one path. The one-element result from Arrays.asList is fixed-size, while
         * the empty result is a growable ArrayList.
         */
        public List<TagPath> getSelectedTagPaths() {
            TagPath p = getSelectedTagPath();
            return p == null ? new ArrayList<TagPath>() : Arrays.asList(new TagPath[]{p});
        }

        /**
         * True as soon as any tab holds the path, whether or not that tab is selected.
         */
        public boolean hasPath(TagPath path) {
            for (TagSelectionComponent c : tsComponents) {
                if (c.hasPath(path)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Resets every tab, not only the visible one.
         */
        public void reset() {
            for (TagSelectionComponent tsComponent : tsComponents) {
                tsComponent.reset();
            }
        }
    }

}
