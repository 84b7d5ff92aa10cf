// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** A LogicalDevice of the model. */
public class LogicalDevice extends Node {
  LogicalDevice(String name) {
    super(name);
  }

  @Override
  public i61850NodeType GetNodeType() {
    return i61850NodeType.LogicalDevice;
  }
}
