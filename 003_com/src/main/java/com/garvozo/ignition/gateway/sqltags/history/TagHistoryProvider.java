/*
 * Defines what a tag history provider adds to the inherited query operations: start and stop
 * hooks, a name, status and status details, and browsing of historical tags under a qualified
 * path.
 */
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.gateway.model.ProfileStatus;

public interface TagHistoryProvider extends TagHistoryQueryInterface {

    void startup();

    void shutdown();

    String getName();

    ProfileStatus getStatus();

    TagHistoryProviderInformation getStatusInformation();

    Results<Result> browse(QualifiedPath path, BrowseFilter filter);
}
