/*
 * Supplies three common-task links in the SYSTEMS category of the configuration overview, each
 * pointing at a page's menu location and labelled from the resource bundle.
 */
package com.garvozo.ignition.alarming.web;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.CommonTaskLink;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewCategory;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewContributor;

/**
 * The "Common Task Links" for the alarming module: alarm notification, pipeline testing
 * and the call roster pages.
 */
public class AlarmConfigOverviewContributor implements ConfigOverviewContributor {
    /**
     * Static, so one list is shared by all instances; it is built on the first getActionLinks call
     * and reused afterwards.
     */
    private static Iterable<CommonTaskLink> links;

    public Iterable<CommonTaskLink> getActionLinks() {
        if (links == null) {
            initLinks();
        }
        return links;
    }

    private void initLinks() {
        // The immutable list keeps the links in insertion order, and the i18n lookups run only
        // once, when the list is first built.
        links = ImmutableList.<CommonTaskLink>builder()
                .add(new CommonTaskLink(ConfigOverviewCategory.SYSTEMS,
                        BundleUtil.i18n("alarm.Config.Overview.Alarming.Notification"), AlarmNotificationPage.MENU_LOCATION))
                .add(new CommonTaskLink(ConfigOverviewCategory.SYSTEMS,
                        BundleUtil.i18n("alarm.Config.Overview.Alarming.TestPipeline"), AlarmNotificationPage.MENU_LOCATION))

                .add(new CommonTaskLink(ConfigOverviewCategory.SYSTEMS,
                        BundleUtil.i18n("alarm.Config.Overview.Alarming.CallRoster"), RosterTable.MENU_LOCATION))
                .build();
    }
}
