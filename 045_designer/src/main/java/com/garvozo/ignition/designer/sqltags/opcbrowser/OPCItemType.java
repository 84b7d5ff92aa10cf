/*
 * Node kinds; OPCTreeModel's comparator orders different kinds by this declaration order.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

public enum OPCItemType {
    SERVER,
    BRANCH,
    ITEM
}
