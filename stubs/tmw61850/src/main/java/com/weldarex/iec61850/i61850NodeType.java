// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** Kind of a node in the IEC 61850 data model. */
public enum i61850NodeType {
  RootNode,
  LogicalDevice,
  LogicalNode,
  DataObject,
  DataAttribute,
  Control,
  ReportControl
}
