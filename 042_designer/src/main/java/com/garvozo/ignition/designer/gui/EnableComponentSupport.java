/*
 * Enables or disables every component nested under one root component, except JLabels. The list of
 * targets is built on the first setEnabled call and cached after that.
 */
package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Simple class to enable/disable all non-label components nested within a component.
 *
 */
public class EnableComponentSupport {

    private final JComponent component;

    private List<Component> enabledComponentList;

    public EnableComponentSupport(JComponent component) {
        this.component = component;
    }

    /**
     * Built once and cached, so components added to the tree after the first setEnabled call are
     * never toggled.
     */
    private List<Component> getEnabledComponentList() {
        if (enabledComponentList == null) {
            enabledComponentList = getAllComponents(component).stream()
                .filter(it -> !(it instanceof JLabel))
                .toList();
        }
        return enabledComponentList;
    }

    public void setEnabled(boolean enabled) {
        getEnabledComponentList().forEach(it -> it.setEnabled(enabled));
    }

    /**
     * Recursive depth-first walk that returns every descendant, labels included, but not the root
     * itself. Only JComponent children are searched further.
     */
    public static List<Component> getAllComponents(JComponent component) {
        var list = new ArrayList<Component>();
        for (var child : component.getComponents()) {
            list.add(child);
            if (child instanceof JComponent c) {
                list.addAll(getAllComponents(c));
            }
        }
        return list;
    }
}
