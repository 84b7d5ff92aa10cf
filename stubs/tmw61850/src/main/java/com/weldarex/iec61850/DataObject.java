// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** A DataObject of the model. */
public class DataObject extends Node {
  DataObject(String name) {
    super(name);
  }

  @Override
  public i61850NodeType GetNodeType() {
    return i61850NodeType.DataObject;
  }
}
