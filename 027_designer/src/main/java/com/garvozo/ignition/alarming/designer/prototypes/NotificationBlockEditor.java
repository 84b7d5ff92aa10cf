/*
 * Edits a notification pipeline block's property set in a Swing panel with three tabs:
 * notification, contacts and throttling. The constructor first upgrades a version-1 block to
 * version 2. It then builds the tabs and controls from the upgraded block and attaches listeners.
 * The throttling controls write into the shared block on every change, converting the seconds
 * shown to stored milliseconds. commitEdit forwards only to the notification tab.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.ignition.alarming.common.pipelines.NotificationBlockProperties;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockEditor;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class NotificationBlockEditor extends JPanel implements NotificationBlockProperties, PipelineBlockEditor {
    DesignerContext context;
    /**
     * Passed to both tabs and written directly by the throttling listeners, so every part of the
     * editor works on the same set.
     */
    PropertySet block;

    RosterTab contactTab;
    NotificationTab notificationTab;
    JCheckBox throtEnabled;
    JSpinner throtDelay;
    JSpinner throtFrequency;

    public NotificationBlockEditor(DesignerContext context, PropertySet block) {
        super(new MigLayout("fill, ins 0px"));
        this.context = context;
        this.block = block;

        // Must run before initComponents so the tabs and throttling controls read the upgraded
        // layout rather than the version-1 keys.
        updateBlock();
        
        initComponents();
        // Listeners are attached after initComponents because they dereference the throttling
        // fields it creates; attaching them earlier would throw a NullPointerException.
        initEvents();
    }

    private void updateBlock() {
        int version = block.getOrDefault(BLOCK_VERSION);
        // Only version 1 is upgraded; a block with any other version is left untouched.
        if (version == 1) {
            // do the upgrade
            String profile = block.get(NOTIFICATION_PROFILE);
            // A blank or null profile skips moving the settings, but the version is still bumped
            // below.
            if (StringUtils.isNotBlank(profile)) {
                // creates copy
                PropertySet copy = new BasicPropertySet(block);
                copy.remove(NOTIFICATION_PROFILE);
                copy.remove(BLOCK_VERSION);
                copy.remove(THROTTLING_ENABLED);
                copy.remove(THROTTLING_DELAY);
                copy.remove(THROTTLING_FREQUENCY);
                copy.remove(ON_CALL_ROSTER);

                // For example, profile "Email" yields a property named settingsFor_Email holding
                // the copy, alongside NOTIFICATION_PROFILES = {"Email"}.
                Property<PropertySet> propsProperty = new BasicProperty<>("settingsFor_" + profile, PropertySet.class);
                String[] profileList = {profile};

                block.set(NOTIFICATION_PROFILES, profileList);
                block.set(propsProperty, copy);
            }

            // Set even when no profile was present, so the upgrade runs at most once per block.
            block.set(BLOCK_VERSION, 2);
        }
    }

    private void initEvents() {
        throtEnabled.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                block.set(THROTTLING_ENABLED, throtEnabled.isSelected());
            }
        });
        throtDelay.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Number delay = (Number) throtDelay.getValue();
                // The spinner shows seconds and the block stores milliseconds, so 15.5 becomes
                // Math.round(15500.0) = 15500L.
                block.set(THROTTLING_DELAY, Math.round(delay.doubleValue() * 1000.0));
            }
        });
        throtFrequency.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Number frequency = (Number) throtFrequency.getValue();
                // Same seconds-to-milliseconds conversion as the delay: 60 seconds is stored as
                // 60000.
                block.set(THROTTLING_FREQUENCY, Math.round(frequency.doubleValue() * 1000.0));
            }
        });
    }


    @Override
    public void commitEdit() {
        // Only the notification tab is committed here; the throttling values are already written
        // by the listeners from initEvents.
        notificationTab.commitEdit();
    }

    private void initComponents() {
        notificationTab = new NotificationTab(context, block);
        contactTab = new RosterTab(context, block);

        // Missing values fall back to disabled, a 15 second delay and a 60 second frequency;
        // stored milliseconds are divided by 1000.0 so the spinners work in seconds.
        boolean en = block.getNonNull(THROTTLING_ENABLED, false);
        double delay = block.getNonNull(THROTTLING_DELAY, 15_000L) / 1000.0;
        double freq = block.getNonNull(THROTTLING_FREQUENCY, 60_000L) / 1000.0;

        throtEnabled = new JCheckBox(BundleUtil.i18n("alarm.NotificationBlock.Throttling.Enabled"), en);
        throtEnabled.setFont(HeaderLabel.FONT);
        throtEnabled.setToolTipText(BundleUtil.i18n("alarm.NotificationBlock.Throttling.Enabled.Desc"));

        // Accepts seconds from 0 up to Integer.MAX_VALUE, stepping 10 per click; the frequency
        // spinner below steps by 60.
        throtDelay = new JSpinner(new SpinnerNumberModel(delay, 0.0, Integer.MAX_VALUE, 10));
        throtDelay.setToolTipText(BundleUtil.i18n("alarm.NotificationBlock.Throttling.Delay.Desc"));

        throtFrequency = new JSpinner(new SpinnerNumberModel(freq, 0.0, Integer.MAX_VALUE, 60));
        throtFrequency.setToolTipText(BundleUtil.i18n("alarm.NotificationBlock.Throttling.Frequency.Desc"));

        JPanel throttling = new JPanel(new MigLayout());
        throttling.add(throtEnabled, "pad 0 -5 0 0, wrap u");

        JLabel delayLabel;
        throttling.add(delayLabel = HeaderLabel.forKey("alarm.NotificationBlock.Throttling.Delay"), "wrap r");
        throttling.add(throtDelay, "gapleft 1mm, wrap u");

        JLabel frequencyLabel;
        throttling.add(frequencyLabel = HeaderLabel.forKey("alarm.NotificationBlock.Throttling.Frequency"), "wrap r");
        throttling.add(throtFrequency, "gapleft 1mm");

        // Registers the checkbox together with both labels and both spinners that make up the
        // throttling options.
        EnablerItemListener.install(throtEnabled, false, new JComponent[]{delayLabel, throtDelay, frequencyLabel, throtFrequency});



        JTabbedPane tabPane = new JTabbedPane();
        tabPane.addTab(BundleUtil.i18n("alarm.NotificationBlock.NotificationTab"), notificationTab);
        tabPane.addTab(BundleUtil.i18n("alarm.NotificationBlock.ContactsTab"), contactTab);
        tabPane.addTab(BundleUtil.i18n("alarm.NotificationBlock.ThrottlingTab"), throttling);

        setBorder(new CategorySectionBorder("alarm.NotificationBlock.Header"));
        // The push,grow constraint lets the tab pane fill this panel, whose zero-inset fill layout
        // was set in the constructor.
        add(tabPane, "push,grow");
    }
}
