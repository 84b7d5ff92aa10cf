/*
 * Names a list type holding OPC tree nodes; it adds no members.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import java.util.List;

public interface ListOfOPCTreeNodes extends List<OPCTreeNode> {
}
