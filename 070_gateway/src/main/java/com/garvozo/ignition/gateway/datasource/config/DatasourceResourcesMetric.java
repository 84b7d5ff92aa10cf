/*
 * Reports the gateway's datasources as a ratio of VALID ones to all of them, plus an error value
 * counting FAULTED ones. Both methods fetch the list from the context's datasource manager on
 * every call, so each reading reflects the status at that moment.
 */
package com.garvozo.ignition.gateway.datasource.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.metrics.DescriptiveRatioGauge;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

public class DatasourceResourcesMetric extends DescriptiveRatioGauge {
    final GatewayContext context;

    public DatasourceResourcesMetric(GatewayContext context) {
        super(locale -> BundleUtil.i18n(locale, "ResourceStatus.ActiveResources.Description"),
                locale -> BundleUtil.i18n(locale, "ResourceStatus.ActiveResources.Units")
        );

        this.context = context;
    }

    @Override
    public Ratio getRatio() {
        List<Datasource> sources = context.getDatasourceManager().getDatasources();
        // E.g. 3 valid among 5 datasources gives 3 of 5; a datasource in any other status adds
        // only to the total.
        return Ratio.of(
                sources.stream().filter(d -> d.getStatus() == DatasourceStatus.VALID).count(),
                sources.size()
        );
    }

    @Override
    public Double getErrorValue() {
        List<Datasource> sources = context.getDatasourceManager().getDatasources();
        // Counts FAULTED datasources only, so other non-VALID statuses appear in neither this
        // value nor the ratio's numerator.
        return (double) sources.stream().filter(d -> d.getStatus() == DatasourceStatus.FAULTED).count();
    }
}
