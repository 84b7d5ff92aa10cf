/*
 * Feeds the designer's translation term search for RosterManagementPanel. getTermsFor first adds
 * the base component-property terms, and for a RosterManagementPanel it then appends one
 * TermDescriptor per piece of panel text. Each descriptor pairs an English label with a lenient
 * bundle lookup of its key. Any other component gets only the base terms.
 */
package com.garvozo.ignition.alarming.designer.beaninfo;

import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.alarming.components.RosterManagementPanel;
import com.garvozo.ignition.common.BundleUtil;

import java.util.List;

import javax.swing.JComponent;

public class RosterManagementPanelTermFinder extends ComponentPropertyTermFinder {


    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        // Terms are appended to the caller's list, never cleared, so the base property terms come
        // before the panel-specific ones.
        super.getTermsFor(component, results);

        // Non-panel components stop here with only the inherited terms.
        if (component instanceof RosterManagementPanel) {
            // Roster-specific text uses keys under alarm.RosterManagementPanel, while generic
            // words further down reuse shared words.* and CRUDTable.* keys; every lookup goes
            // through getStringLenient.
            results.add(new TermDescriptor("On-Call Rosters", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Rosters")));
            results.add(new TermDescriptor("On-Call Roster", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Roster")));

            results.add(new TermDescriptor("Name", BundleUtil.get().getStringLenient("words.name")));
            results.add(new TermDescriptor("Count", BundleUtil.get().getStringLenient("words.count")));

            // Title and prompt of the add dialog, followed by the editor's heading, source chooser
            // label and available-users list label.
            results.add(new TermDescriptor("Add Roster", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.AddDialog.Title")));
            results.add(new TermDescriptor("New roster name", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.AddDialog.Message")));

            results.add(new TermDescriptor("Edit Roster", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.EditRoster")));
            results.add(new TermDescriptor("Add From", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.AddFrom")));
            results.add(new TermDescriptor("Available Users", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.AvailableUsers")));

            // The delete confirmation reuses the shared CRUDTable single-item key, and its answers
            // reuse words.yes and words.no.
            results.add(new TermDescriptor("Really delete?", BundleUtil.get().getStringLenient("CRUDTable.ConfirmDeleteOne")));

            results.add(new TermDescriptor("Yes", BundleUtil.get().getStringLenient("words.yes")));
            results.add(new TermDescriptor("No", BundleUtil.get().getStringLenient("words.no")));

            results.add(new TermDescriptor("Refresh", BundleUtil.get().getStringLenient("words.refresh")));
            results.add(new TermDescriptor("Add", BundleUtil.get().getStringLenient("CRUDTable.Add")));
            results.add(new TermDescriptor("Edit", BundleUtil.get().getStringLenient("CRUDTable.Edit")));
            results.add(new TermDescriptor("Delete", BundleUtil.get().getStringLenient("CRUDTable.Delete")));

            // Ordering and transfer actions; note that the Right and AllRight keys are labeled
            // "Add user" and "Add all".
            results.add(new TermDescriptor("Top", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Actions.Top")));
            results.add(new TermDescriptor("Bottom", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Actions.Bottom")));
            results.add(new TermDescriptor("Move up", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Actions.Up")));
            results.add(new TermDescriptor("Move down", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Actions.Down")));
            results.add(new TermDescriptor("Remove", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Actions.Remove")));
            results.add(new TermDescriptor("Add user", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Actions.Right")));
            results.add(new TermDescriptor("Add all", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Actions.AllRight")));

            // Outcome messages for create and delete; delete has separate success keys for one
            // roster and for many, matching the list that onDeleteRoster receives.
            results.add(new TermDescriptor("Create success", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Create.Success")));
            results.add(new TermDescriptor("Create exists", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Create.Exists")));
            results.add(new TermDescriptor("Create failed", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Create.Fail")));
            results.add(new TermDescriptor("Delete one success", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Delete.SuccessOne")));
            results.add(new TermDescriptor("Delete many success", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Delete.SuccessMany")));
            results.add(new TermDescriptor("Delete failed", BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.Delete.Fail")));
        }
    }
}
