/*
 * Indexes OpcConnection objects by name and lets callers reach them through a numeric id or any
 * alias, each resolving to the name that keys the connection itself. Every method is synchronized
 * on the instance, so the three maps change together. The id map is a BiMap, so each name has at
 * most one id and removal by connection can find the id from the name.
 */
package com.garvozo.ignition.gateway.opc;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A map of known {@link OpcConnection} instances.
 */
class ConnectionMap
{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * HashBiMap.put throws IllegalArgumentException when the name is already bound to a different
     * id.
     */
    private final BiMap<Long, String> nameById = HashBiMap.create();
    private final Map<String, String> nameByAlias = Maps.newHashMap();
    private final Map<String, OpcConnection> connectionByName = Maps.newHashMap();

    synchronized List<OpcConnection> getConnections()
    {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(connectionByName.values());
    }

    @Nullable
    synchronized OpcConnection getConnection(@Nonnull String aliasOrName)
    {
        // A string that is not an alias is tried as a name, so both resolve here; an alias equal
        // to another connection's name wins over that name.
        String name = nameByAlias.getOrDefault(aliasOrName, aliasOrName);
        return connectionByName.get(name);
    }

    @Nullable
    synchronized OpcConnection getConnectionById(@Nonnull Long id)
    {
        String name = nameById.get(id);
        return name != null ? connectionByName.get(name) : null;
    }

    @Nullable
    synchronized OpcConnection getConnectionByName(@Nonnull String name)
    {
        return connectionByName.get(name);
    }

    synchronized void addConnection(@Nonnull Long id, @Nonnull OpcConnection connection)
    {
        String name = connection.getName();
        List<String> aliases = connection.getAliases();

        nameById.put(id, name);
        // A later connection with the same alias takes it over.
        aliases.forEach(alias -> nameByAlias.put(alias, name));
        connectionByName.put(name, connection);

        logger.debug("Added connection name={} type={}", name, connection.getType());
    }

    synchronized void removeConnection(@Nonnull OpcConnection connection)
    {
        String name = connection.getName();

        nameById.inverse().remove(name);
        // The two-argument remove drops an alias only while it still points at this name, so
        // aliases taken over by another connection survive.
        connection.getAliases().forEach(alias -> nameByAlias.remove(alias, name));
        connectionByName.remove(name);

        logger.debug("Removed connection name={} type={}", name, connection.getType());
    }

    @Nullable
    synchronized OpcConnection removeConnection(@Nonnull Long id)
    {
        // Returns null when the id is unknown; the aliases removed are the ones the removed
        // connection reports now.
        String name = nameById.remove(id);

        if (name != null) {
            OpcConnection connection = connectionByName.remove(name);

            if (connection != null) {
                connection.getAliases().forEach(alias -> nameByAlias.remove(alias, name));
            }

            return connection;
        }

        return null;
    }

}
