// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** A LogicalNode of the model. */
public class LogicalNode extends Node {
  LogicalNode(String name) {
    super(name);
  }

  @Override
  public i61850NodeType GetNodeType() {
    return i61850NodeType.LogicalNode;
  }
}
