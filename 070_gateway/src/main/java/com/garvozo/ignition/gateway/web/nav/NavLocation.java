/*
 * Pairs a navigation path with its mount and required permission.
 */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;

public record NavLocation(StringPath path, Mount mount, PermissionType requiredPermission) {
}
