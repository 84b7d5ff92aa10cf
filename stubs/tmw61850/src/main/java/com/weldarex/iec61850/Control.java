// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** A control block of the model (report, log, GOOSE, setting group control). */
public class Control extends Node {
  Control(String name) {
    super(name);
  }

  @Override
  public i61850NodeType GetNodeType() {
    return i61850NodeType.Control;
  }
}
