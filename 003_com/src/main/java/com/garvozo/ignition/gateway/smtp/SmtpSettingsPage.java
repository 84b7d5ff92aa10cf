/*
 * Shows SMTP profile records in an editable table driven by SmtpSettings.META and places it in the
 * network section of the configuration menu. Each row also gets a test action whose panel sends a
 * trial email through that profile and links back to this table.
 */
package com.garvozo.ignition.gateway.smtp;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

public class SmtpSettingsPage extends RecordActionTable<SmtpSettings> {

    /**
     * Static so TestSmtpServerPanel can report the same menu location, which keeps both screens
     * under one menu entry.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.NETWORK)
            .name("smtp")
            .i18n("Config.SMTP.MenuTitle")
            .page(SmtpSettingsPage.class)
            .terms("email", "smtp profile", "notification")
            .build();
    
    public SmtpSettingsPage(IConfigPage parentPage) {
        super(parentPage);
    }

    @Override
    protected RecordMeta<SmtpSettings> getRecordMeta() {
        return SmtpSettings.META;
    }

    @Override
    public Pair<String,String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation(); 
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView actions, SmtpSettings record) {
        // Calling super first keeps the standard row actions and places the test action after
        // them; newChildId gives it an id that is unique within the repeating view.
        super.addRecordInstanceActions(actions, record);
        actions.add(new TestServerAction(actions.newChildId(), configPage, record));
    }

    /**
     * Non-static so it can pass the enclosing table page as the owner and as the screen the test
     * panel returns to.
     */
    private class TestServerAction extends AbstractRecordInstanceAction<SmtpSettings> {
        public TestServerAction(
                String id, IConfigPage configPage,
                SmtpSettings record
        ) {
            super(id, configPage, SmtpSettingsPage.this, record);
        }

        @Override
        protected ConfigPanel createPanel(SmtpSettings record) {
             return new TestSmtpServerPanel(configPage, SmtpSettingsPage.this, record);
        }

        @Override
        protected String getCssClass() {
            return "test";
        }

        @Override
        public IModel getLabel() {
            return new LenientResourceModel("Config.Conf.SMTP.TestLink");
        }
    }
}
