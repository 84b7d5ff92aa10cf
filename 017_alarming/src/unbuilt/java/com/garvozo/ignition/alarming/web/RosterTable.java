/*
 * Shows roster records as an action table under the alarming configuration category, with a
 * computed member-count column. Each row gets edit, manage and delete actions, and manage opens
 * RosterManagementPanel for that roster. When a roster is deleted, its RosterEntryRecord rows are
 * queried and deleted through the same persistence session. That entry table is also declared as
 * an exempt foreign key.
 */
package com.garvozo.ignition.alarming.web;

import com.google.common.collect.Lists;
import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.roster.RosterEntryRecord;
import com.garvozo.ignition.alarming.roster.RosterRecord;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.cluster.ClusterNotMasterException;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SQuery;

public class RosterTable extends RecordActionTable<RosterRecord> {

    /**
     * Shared with RosterManagementPanel so both panels report the same menu location.
     */
    public static final Pair<String,String> MENU_LOCATION =
            Pair.of(ConfigCategory.ALARMING.getName(), "roster");

    /**
     * Built lazily on first request and then reused for the life of this table.
     */
    List<ICalculatedField<RosterRecord>> calcFields;

    public RosterTable(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected List<ICalculatedField<RosterRecord>> getCalculatedFields() {
        // The single column is created once. Later calls return the same list.
        if (calcFields == null) {
            calcFields = new ArrayList<>(1);
            calcFields.add(new ICalculatedField<RosterRecord>() {

                @Override
                public String getHeaderKey() {
                    return "alarm.Roster.Manage.MemberCount";
                }

                @Override
                public Object getFieldvalue(RosterRecord record) {
                    AlarmNotificationGatewayHook hook = AlarmNotificationGatewayHook.get();
                    // Asks the roster manager for the roster by name each time the value is
                    // computed, so the count reflects stored members.
                    List<User> list = hook.getRosterManager().getRoster(record.getName());
                    return list.size();
                }
            });
        }
        return calcFields;
    }

    @Override
    protected  void doDeleteRelatedRecords (PersistenceSession session, RosterRecord record) {
        try
        {
            // Checks that this gateway is the redundancy master, and records the exception message
            // as an error if it is not.
            checkClusterStatus(((IgnitionWebApp) Application.get()).getContext());
        } catch (ClusterNotMasterException e)
        {
            error(e.getMessage());
        }

        // Find all the entries for this roster and delete them.
        SQuery<RosterEntryRecord> findEntries = new SQuery(RosterEntryRecord.META)
            .eq(RosterEntryRecord.Roster, record);
        // The query matches every entry whose Roster field references this record.
        List<RosterEntryRecord> entries = session.query(findEntries);
        for(RosterEntryRecord entry : entries)
        {
            // Each matching entry is deleted individually.
            entry.deleteRecord();
        }
    }

    @Override
    protected Collection<RecordMeta<? extends PersistentRecord>> getExemptForeignKeys() {
        // roster entries are deleted along with the roster, so their foreign key is exempt.
        Collection<RecordMeta<? extends PersistentRecord>> ret = Lists.newArrayList();
        // Roster entries reference the roster, and their foreign key is listed so the table does
        // not treat it as a reference that blocks deletion.
        ret.add(RosterEntryRecord.META);
        return ret;
    }

    @Override
    protected RecordMeta<RosterRecord> getRecordMeta() {
        return RosterRecord.META;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_LOCATION;
    }

    @Override protected String getTipLabelKey() {
        // Edge editions get their own tip text key.
        if (PlatformEdition.isEdge()) return "alarm.Roster.EdgeTip";
        else return "alarm.Roster.Tip";
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, RosterRecord record) {
        // Actions are added in the order edit, manage, delete, each with a fresh child id from the
        // repeater.
        view.add(newEditRecordAction(view.newChildId(), record));
        view.add(new ManageAction(view.newChildId(), configPage, getActionParentPanel(), record));
        view.add(newDeleteRecordAction(view.newChildId(), record));
    }

    private static class ManageAction extends AbstractRecordInstanceAction<RosterRecord> {
        public ManageAction(String id, IConfigPage configPage, ConfigPanel parentPanel, RosterRecord instance) {
            super(id, configPage, parentPanel, instance);
        }

        @Override protected ConfigPanel createPanel(RosterRecord instance) {
            // The parent panel is passed on so RosterManagementPanel can switch back to it after
            // saving.
            return new RosterManagementPanel(configPage, parentPanel, instance);
        }

        @Override protected String getCssClass() {
            return "manage-roster";
        }

        @Override
        public IModel getLabel() {
            return new LenientResourceModel("alarm.Roster.Manage.Link");
        }
    }


    /**
     * Throws with the localized NonMasterEdit message when this gateway is not the redundancy
     * master.
     */
    private void checkClusterStatus(GatewayContext context)
        throws ClusterNotMasterException {
        if (!context.getRedundancyManager().isMaster()) {
            throw new ClusterNotMasterException(
                BundleUtil.i18n("NonMasterEdit"));
        }
    }
}
