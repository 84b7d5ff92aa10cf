/*
 * Shows two tabs, one for schedule profiles and one for holidays, under a single alarming menu
 * entry. MENU_ENTRY registers the page under the alarming category with search terms. This panel,
 * its holiday table, ScheduleTable and ScheduleEditor all report MENU_ENTRY's menu location.
 */
package com.garvozo.ignition.gateway.web.pages.config.schedule;

import com.garvozo.ignition.gateway.alarming.schedule.HolidayRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

public class ScheduleTabs extends TabbedConfigPanel {
    
    /**
     * This is a public static field, so other panels read their menu location from this one
     * builder result.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.ALARMING)
            .name("schedule")
            .i18n("Config.Alarming.Schedule.MenuTitle")
            .page(ScheduleTabs.class)
            .terms("schedules", "holidays", "composite schedule")
            .build();
    
    
    public ScheduleTabs() {
        super("Config.Alarming.ScheduleTabs.Title");
        
        addTab(new AbstractNamedTab("Schedules", "Config.Alarming.Schedule.MenuTitle") {

            @Override
            public Panel getPanel(String panelID) {
                // Builds a new ScheduleTable on each call and ignores panelID. The tabs panel
                // itself serves as the table's config page.
                return new ScheduleTable(ScheduleTabs.this);
            }
        });
        
        addTab(new AbstractNamedTab("Holidays", "Config.Alarming.Schedule.Holidays.TabTitle") {

            @Override
            public Panel getPanel(String panelID) {
                return new HolidayTable(ScheduleTabs.this);
            }
        });
    }
    
    /**
     * A generic record table driven only by HolidayRecord.META. Its title is hidden because the
     * tab already labels it.
     */
    private class HolidayTable extends RecordActionTable<HolidayRecord> {

        public HolidayTable(IConfigPage configPage) {
            super(configPage);
        }

        @Override
        protected RecordMeta<HolidayRecord> getRecordMeta() {
            return HolidayRecord.META;
        }

        @Override
        public Pair<String, String> getMenuLocation() {
            return ScheduleTabs.MENU_ENTRY.getMenuLocation();
        }

        @Override
        protected boolean isTitleVisible() {
            return false;
        }
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }
}
