/*
 * Pairs a Codahale Metrics throughput timer with a list of expensive-query records. Both are
 * stored as passed in and returned directly, not copied.
 */
package com.garvozo.ignition.common.datasource;

import com.codahale.metrics.Timer;

import java.util.List;

public class DatasourceMetrics {

    Timer throughput;
    List<QueryMetric> expensiveQueries;

  public DatasourceMetrics(Timer throughput, List<QueryMetric> expensiveQueries) {
    this.throughput = throughput;
    this.expensiveQueries = expensiveQueries;
  }

  public Timer getThroughput() {
    return throughput;
  }

  public List<QueryMetric> getExpensiveQueries() {
    return expensiveQueries;
  }
}
