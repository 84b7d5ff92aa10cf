/*
 * Implements the gateway-scope alarm script functions by delegating each call to the alarm manager
 * of the GatewayContext given to the constructor. The static block registers this class's resource
 * bundle. A journal query with a blank profile falls back to the only available journal profile,
 * if there is exactly one. Shelving is recorded under a fixed "gateway-script" user. acknowledge
 * turns string ids into UUIDs and builds acknowledgement data from the optional user and notes.
 */
package com.garvozo.ignition.gateway.script;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.script.builtin.AbstractAlarmUtilities;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the system alarm library Jython functions for the Gateway scope.
 */
@SystemLibrary(
    mountPath = "system.alarm"
)
public class GatewayAlarmUtilities extends AbstractAlarmUtilities {
    static {
        // Load up the bundle file for this class
        BundleUtil util = BundleUtil.get();
        // Registers the bundle under the simple class name and locates it by the class name with
        // dots turned into slashes, so it is found at
        // "com/garvozo/ignition/gateway/script/GatewayAlarmUtilities".
        util.addBundle(
            GatewayAlarmUtilities.class.getSimpleName(),
            GatewayAlarmUtilities.class.getClassLoader(),
            GatewayAlarmUtilities.class.getName().replace('.', '/')
        );

        util.addBundle(
            GatewayAlarmUtilities.class.getSimpleName(),
            GatewayAlarmUtilities.class.getClassLoader(),
            GatewayAlarmUtilities.class.getName().replace('.', '/')
        );
    }

    /**
     * Supplies the alarm manager for every method; it is set once by the constructor.
     */
    GatewayContext context;

    public GatewayAlarmUtilities(GatewayContext context) {
        this.context = context;
    }

    @JythonElement(docBundlePrefix = "GatewayAlarmUtilities")
    public List<ShelvedPath> getShelvedPaths() throws Exception {
        return context.getAlarmManager().getShelvedPaths();
    }

    @Override
    protected List<AlarmEvent> queryStatusImpl(AlarmFilter filter) throws Exception {
        return context.getAlarmManager().queryStatus(filter);
    }

    @Override
    protected List<AlarmEvent> queryJournalImpl(String profile, AlarmFilter filter) throws Exception {
        // A null, empty or whitespace-only profile is replaced only when exactly one journal
        // profile is available. With zero or several profiles, the blank value is passed on
        // unchanged.
        if (StringUtils.isBlank(profile)) {
            List<String> profiles = context.getAlarmManager().getAvailableJournalProfiles();
            if (profiles.size() == 1)
                profile = profiles.get(0);
        }

        return context.getAlarmManager().queryJournal(profile, filter);
    }

    @Override
    protected void shelveImpl(Collection<Path> paths, int timeoutSeconds) throws Exception {
        // The shelve is attributed to the fixed user "gateway-script" and not to any script
        // caller.
        QualifiedPath userId = new QualifiedPath.Builder().setUser("gateway-script").build();
        context.getAlarmManager().shelve(paths, timeoutSeconds, userId);
    }

    @Override
    protected void cancelImpl(Set<UUID> almIds) throws Exception {
        // Looks up the events for the given ids and sets EventCanceled to true on each returned
        // event; ids with no matching event are simply absent from the list.
        List<AlarmEvent> events = context.getAlarmManager().getEvents(almIds);
        for (AlarmEvent alarmEvent : events) {
            alarmEvent.set(new PropertyValue(CommonAlarmProperties.EventCanceled, true));
        }


    }

    /**
     * A null alarmIds array acknowledges nothing, and duplicate ids collapse in the set. A
     * malformed id makes UUID.fromString throw IllegalArgumentException before the alarm manager
     * is called. A blank user or blank notes leaves that property out of the acknowledgement data.
     */
    @JythonElement(docBundlePrefix = "GatewayAlarmUtilities")
    public Set<UUID> acknowledge(@ScriptArg("alarmIds") String[] alarmIds, @ScriptArg("notes") String notes, @ScriptArg("user") String username) throws Exception {
        Set<UUID> almIds = new HashSet<>();
        if (alarmIds != null) {
            for (String id : alarmIds) {
                almIds.add(UUID.fromString(id));
            }
        }

        EventData data = new EventData();
        if (StringUtils.isNotBlank(username)) {
            data.set(CommonAlarmProperties.AckUser, QualifiedPath.of("usr", username));
        }
        if (StringUtils.isNotBlank(notes)) {
            data.set(CommonAlarmProperties.AckNotes, notes);
        }

        return context.getAlarmManager().acknowledgeBulk(Lists.newArrayList(almIds), data);
    }
}
