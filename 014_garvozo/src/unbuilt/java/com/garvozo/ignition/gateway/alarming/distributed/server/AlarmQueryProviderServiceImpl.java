/*
 * Serves incoming Gateway Network alarm requests by checking edition and configuration
 * permissions, then handing each call to the local alarm manager or to a subscription manager this
 * class owns. Most methods first call isEditionAllowed and throw SecurityException when it fails;
 * acknowledgement and shelving then also read the class security config and throw when the
 * matching flag is off. Queries, acknowledgements and shelving go to the AlarmManagerImpl taken
 * from the context, while subscription calls go to the AlarmSubscriptionManager built in the
 * constructor, which shutdown stops.
 */
package com.garvozo.ignition.gateway.alarming.distributed.server;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmManagerImpl;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AlarmQueryProviderServiceImpl implements AlarmQueryProviderService, SecuredEntityImplementation<ConfigPropFactory.AlarmConfigProps, Void>
{
    AlarmManagerImpl ami;
    GatewayContext context;
    AlarmSubscriptionManager subscriptionManager;


    public AlarmQueryProviderServiceImpl(GatewayContext context)
    {
        this.context = context;

        subscriptionManager = new AlarmSubscriptionManager(context,
            LoggerEx.newBuilder().build("GatewayNetwork.Local.Alarms.SubscriptionManager"));
        // The cast means a context whose alarm manager is another implementation fails here with
        // ClassCastException.
        ami = (AlarmManagerImpl)context.getAlarmManager();
    }

    @Override
    public boolean isRemote()
    {
        return true;
    }

    public void shutdown()
    {
        // Stops the subscription manager, the only component this class creates itself; the alarm
        // manager comes from the context and is not touched.
        subscriptionManager.shutdown();
    }

    @Override
    public Set<UUID> acknowledge(Collection<UUID> alarmIds, EventData data)
    {
        // The edition check runs first, so on a gateway without a qualifying edition or plugin the
        // ack-allowed setting is never read.
        if (!isEditionAllowed())
            throw new SecurityException("Plugin missing: an Edge plugin that allows remote alarm access is not available " +
                "on this Edge gateway.");

        // Even when the edition is allowed, remote acks are refused unless the security config
        // enables them; the config is fetched on every call rather than held in a field.
        ConfigPropFactory.AlarmConfigProps alarmProps = getClassSecurityConfig();
        boolean isAckAllowed = alarmProps.isAckAllowed();

        if (!isAckAllowed)
            throw new SecurityException("Remote alarm acknowledgement is not allowed on this Gateway.");

        return ami.getLocalProvider().acknowledge(alarmIds, data);
    }

    @Override
    public boolean acknowledge(UUID id, EventData data)
    {
        if (!isEditionAllowed())
            throw new SecurityException("Plugin missing: an Edge plugin that allows remote alarm access is not available " +
                "on this Edge gateway.");

        ConfigPropFactory.AlarmConfigProps alarmProps = getClassSecurityConfig();
        boolean isAckAllowed = alarmProps.isAckAllowed();

        if (!isAckAllowed)
            throw new SecurityException("Remote alarm acknowledgement is not allowed on this Gateway.");

        return ami.getLocalProvider().acknowledge(id, data);
    }

    @Override
    public AlarmQueryResult query(AlarmFilter filter)
    {
        if (!isEditionAllowed())
            throw new SecurityException("Plugin missing: an Edge plugin that allows remote alarm access is not available " +
                "on this Edge gateway.");

        // Queries pass only the edition check; no configuration flag gates them.
        return ami.getLocalProvider().query(filter);
    }

    @Override
    public UUID createSubscription(ServerId sourceServer, String callbackIntent, String targetTagProvider)
    {
        if (!isEditionAllowed())
            throw new SecurityException("Plugin missing: an Edge plugin that allows remote alarm subscriptions is not available " +
                "on this Edge gateway.");

        return subscriptionManager.createSubscription(sourceServer, callbackIntent, targetTagProvider);
    }

    @Override
    public boolean validateSubscription(UUID subscriptionId)
    {
        if (!isEditionAllowed())
            throw new SecurityException("Plugin missing: an Edge plugin that allows remote alarm access is not available " +
                "on this Edge gateway.");

        return subscriptionManager.validateSubscription(subscriptionId);
    }

    @Override
    public void cancelSubscription(UUID subscriptionId)
    {
        // Cancellation goes straight to the subscription manager, with no edition or config check
        // first.
        subscriptionManager.cancelSubscription(subscriptionId);
    }

    @Override
    public Boolean shelve(Collection<Path> paths, int timeoutSeconds, QualifiedPath userId)
    {
        if (!isEditionAllowed())
            throw new SecurityException("Plugin missing: an Edge plugin that allows remote alarm shelving is not available " +
                "on this Edge gateway.");

        // Shelving has its own config flag, separate from the acknowledgement flag, and is refused
        // with SecurityException when that flag is off.
        ConfigPropFactory.AlarmConfigProps alarmProps = getClassSecurityConfig();
        boolean isShelvingAllowed = alarmProps.isShelvingAllowed();

        if (!isShelvingAllowed)
            throw new SecurityException("Remote shelving is not allowed on this Gateway.");

        return ami.shelve(paths, timeoutSeconds, userId);
    }

    @Override
    public List<ShelvedPath> getShelvedPaths()
    {
        if (!isEditionAllowed())
            throw new SecurityException("Plugin missing: an Edge plugin that allows remote alarm access is not available " +
                "on this Edge gateway.");

        // Reading shelved paths needs only the edition check, unlike shelve itself.
        return ami.getShelvedPaths(false);
    }



    protected boolean isEditionAllowed()
    {
        // Passes on a Standard or Maker edition; otherwise one of the ENTERPRISE, SYNC or IIOT
        // Edge plugins must be available in the context. The checks short-circuit, so plugin
        // availability is looked up only when neither edition test holds.
        return PlatformEdition.isStandard()
            || PlatformEdition.isMaker()
            || EdgePlugin.ENTERPRISE.isAvailable(context)
            || EdgePlugin.SYNC.isAvailable(context)
            || EdgePlugin.IIOT.isAvailable(context);
    }
}
