/*
 * Migrates proxy rules from the deprecated database table into one configuration resource. migrate
 * reads every row, orders the rows by rank, turns each into a rule, and writes the collected rules
 * as JSON under config.json in the core resource collection. It returns a single create operation
 * together with the migrated table names.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.metro.impl.ProxyRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

public class ProxyRulesMigrationStrategy implements IdbMigrationStrategy {

    /**
     * Output is pretty-printed and keeps null members instead of dropping them. ProxyRule values
     * are written through the registered adapter.
     */
    private static final Gson GSON = new GsonBuilder()
                                         .setPrettyPrinting()
                                         .serializeNulls()
                                         .registerTypeAdapter(ProxyRule.class, new ProxyRule.GsonAdapter())
                                         .create();

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {

        List<ProxyRulesRecord> records = context.getPersistenceSession()
            .query(new SQuery<>(ProxyRulesRecord.META, SSelectMode.SALL));

        var changes = new ArrayList<ChangeOperation>();
        ResourceBuilder builder = Resource.newBuilder()
                            .setResourceCollectionName("core")
                            .setResourcePath(ProxyRulesResource.RESOURCE_TYPE.rootPath());

        // An insertion-ordered set, so rules come out in the order they were added. A rule equal
        // to an earlier one is kept only at its first position.
        var proxyRules = new LinkedHashSet<ProxyRule>();

        // Keep the rules ordered by rank
        records.sort(Comparator.comparingInt(r -> r.getInt(ProxyRulesRecord.RANK)));

        // Runs after the sort, so with ranks 3, 1 and 2 the rules are added in rank order 1, 2, 3.
        // The rank itself is not passed to the rule; only its position in the set reflects it.
        records.forEach(r -> {
            var proxyRule = new ProxyRule(r.getString(ProxyRulesRecord.SOURCE_GATEWAYS),
                r.getString(ProxyRulesRecord.DESTINATION_GATEWAYS),
                r.getEnum(ProxyRulesRecord.ACTION),
                r.getString(ProxyRulesRecord.DESCR));
            proxyRules.add(proxyRule);
        });

        var rules = new ProxyRulesResource(proxyRules);
        builder.putData("config.json",
            GSON.toJson(JsonUtilities.createDeterministicCopy(GSON.toJsonTree(rules))));
        // Exactly one create operation is added even when the table is empty, in which case the
        // resource holds an empty rule set.
        changes.add(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration")));

        return new MigrationResult(changes, getTableNames());
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(ProxyRulesRecord.META);
    }

    @Override
    public @NonNull String getStrategyName() {
        return "Gateway Network Proxy Configuration Migrator";
    }
}
