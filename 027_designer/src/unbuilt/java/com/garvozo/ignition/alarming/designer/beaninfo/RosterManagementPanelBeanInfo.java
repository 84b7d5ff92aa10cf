/*
 * Designer bean info for RosterManagementPanel. It names and describes the component and points
 * term searches at RosterManagementPanelTermFinder. It also declares five script extension
 * functions: two filters that decide which rosters and available users are shown, and three hooks
 * on save, create and delete that can reject the action. The inherited property list is trimmed of
 * five styling properties and extended with the panel's own. 16-pixel and 32-pixel icons are
 * supplied, and no tag drop handler is installed.
 */
package com.garvozo.ignition.alarming.designer.beaninfo;

import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.alarming.components.RosterManagementPanel;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class RosterManagementPanelBeanInfo extends CommonBeanInfo {

    public RosterManagementPanelBeanInfo() {
        // Passes the component class with a single customizer, the dynamic property provider's
        // value descriptor.
        super(RosterManagementPanel.class, new CustomizerDescriptor[]{
            DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR
        });
    }

    protected void initDesc() {
        VisionBeanDescriptor desc = getBeanDescriptor();
        desc.setDisplayName("Roster Management");
        desc.setName("Roster Management");
        desc.setShortDescription("Manage alarm notification rosters from the client.");

        // Stored under "term-finder-class" so that term searches on this component go through
        // RosterManagementPanelTermFinder.getTermsFor.
        getBeanDescriptor().setValue("term-finder-class", RosterManagementPanelTermFinder.class);

        List<ExtensionFunctionDescriptor> extensions = new ArrayList<ExtensionFunctionDescriptor>();

        // Returns Boolean and, per its description, hides a roster when it returns false; the
        // default body returns 1, not false, so with no user code nothing is hidden.
        extensions.add(ExtensionFunctionDescriptor.newFunction("filterRoster").returns(Boolean.class)
            .description("Called for each roster loaded into the management table. Return false to hide this roster from the " +
                "management table. This code is executed in a background thread.")
            .arg("roster", "The name of the roster. ")
            .defaultImpl("return 1")
            .build()
        );

        // Receives roster, userSource and user in that order and uses the same default body as
        // filterRoster, so every user stays available until a body is written.
        extensions.add(ExtensionFunctionDescriptor.newFunction("filterAvailableUser").returns(Boolean.class)
            .description("Called for each user in a user source to be shown as an available user for the roster currently " +
                "being edited. Return false to hide this user so that it cannot be added to the roster. This code is " +
                "executed in a background thread.")
            .arg("roster", "The name of the roster being edited.")
            .arg("userSource", "The name of the user source being used to populate the list of available users.")
            .arg("user", "The user object itself. Call user.get('propertyName') to inspect. Common properties: " +
                "'username', 'schedule', 'language'. Call user.getRoles() for a list of rolenames.")
            .defaultImpl("return 1")
            .build()
        );

        // Unlike the two filters, the three hooks return Void and have no default body; their
        // first argument is the context object through which the action is rejected.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onSaveRoster").returns(Void.class)
            .description("Called when the save button is pressed when editing a roster. This code is executed " +
                "in a background thread.")
            .arg("saveContext", "An object that can be used to reject the edit by calling saveContext.rejectSave('reason')")
            .arg("rosterName", "The name of the roster being edited.")
            .build());

        extensions.add(ExtensionFunctionDescriptor.newFunction("onCreateRoster").returns(Void.class)
            .description("Called when the add button is pressed. This code is executed " +
                "in a background thread.")
            .arg("createContext", "An object that can be used to reject the creation by calling createContext.rejectCreate('reason')")
            .arg("rosterName", "The name of the roster being created.")
            .build());

        // Takes a list of names because one delete can cover several rosters, unlike save and
        // create, which receive a single name.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onDeleteRoster").returns(Void.class)
            .description("Called when the delete button is pressed. This code is executed " +
                "in a background thread.")
            .arg("deleteContext", "An object that can be used to reject the deletion by calling deleteContext.rejectDelete('reason')")
            .arg("rosterNames", "A list of the roster names being deleted.")
            .build());

        // All five descriptors are attached to the bean descriptor under one
        // "vision-extension-functions" key.
        desc.setValue("vision-extension-functions", extensions);
    }

    /**
     * This empty override replaces the inherited behavior, so the panel gets no tag drop handler.
     */
    protected void installTagDropHandler() {
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The inherited properties must exist before removeProp can strip the five styling
        // properties below.
        super.initProperties();

        removeProp("foreground");
        removeProp("background");
        removeProp("toolTipText");
        removeProp("opaque");
        removeProp("font");

        // Listed under the Behavior category, with text saying it limits added users to the given
        // user source.
        addProp("addFromUserSource", "User Source", "If specified, users will only be able to be added from the given user source.", "Behavior");

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);

        addDataQuality();
    }

    public Image getIcon(int kind) {
        // Color and mono kinds share one image at each size; any other kind returns null.
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getRootIcon(getClass(), "phone_conference_16.png").getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getRootIcon(getClass(), "phone_conference_32.png").getImage();
            default:
                return null;
        }
    }
}
