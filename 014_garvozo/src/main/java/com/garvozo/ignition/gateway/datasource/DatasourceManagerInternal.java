/*
 * Combines the public datasource manager API with the manager lifecycle hooks in one type.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.gateway.ManagerLifecycle;

public interface DatasourceManagerInternal extends DatasourceManager, ManagerLifecycle {
}
