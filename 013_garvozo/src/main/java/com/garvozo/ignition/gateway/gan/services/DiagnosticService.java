/*
 * Declares the diagnostic gateway network service, whose single remote call returns a JSON tree of
 * connected gateways. The security annotation ties it to two factories:
 * DiagnosticSecurityDescriptorFactory publishes the crawler-allowed property, and
 * DiagnosticSecurityConfigFactory turns its configured value into the check run before each crawl.
 */
package com.garvozo.ignition.gateway.gan.services;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.annotations.Queue;

import java.util.List;

@ServiceDescription(
        name = "Diagnostic Services",
        description = "Provides diagnostic information about remote gateways"
)
@SecuredEntity(
        id = "diagnostic-services",
        nameKey = "gateway.network.services.security.diagnostics.name",
        configFactory = DiagnosticSecurityConfigFactory.class,
        configPropDescriptionFactory = DiagnosticSecurityDescriptorFactory.class
)
public interface DiagnosticService {
    /**
     * Boolean setting with a default of false, so crawling is refused until it is switched on.
     */
    public static final DescriptiveProperty<Boolean> PROP_CRAWLER_ALLOWED = new BasicDescriptiveProperty(
            "crawler-allowed",
            "gateway.network.services.security.diagnostics.crawlerAllowed.name",
            "",
            "gateway.network.services.security.diagnostics.crawlerAllowed.desc",
            Boolean.class,
            Boolean.FALSE
    );

    /**
     * The caller passes the connection IDs it has already visited so that the callee skips them;
     * ignoreCache tells the callee to bypass its cached crawl results.
     */
    @ServiceDescription(
            description = "Queries a remote gateway for all the other gateways connected to it"
    )
    @Queue(
            dispatch = "call",
            queue = "diagnosticInfoQueue"
    )
    public String crawlGateways(List<String> visitedGateways, boolean ignoreCache);
}
