// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

import java.util.ArrayList;

/** A node of the IEC 61850 data model: named, with one parent and ordered children. */
public class Node {
  private final String name;
  private Node parent;
  private final ArrayList<Node> children = new ArrayList<>();

  Node(String name) {
    this.name = name;
  }

  void addChild(Node child) {
    child.parent = this;
    children.add(child);
  }

  public String GetName() {
    return name;
  }

  public Node GetParent() {
    return parent;
  }

  public ArrayList<Node> GetChildren() {
    return new ArrayList<>(children);
  }

  /** The functional constraint; only data attributes have one. */
  public String GetFC() {
    return "";
  }

  public i61850NodeType GetNodeType() {
    return i61850NodeType.RootNode;
  }

  /** The logical node this node stands in, or null above the logical node level. */
  public LogicalNode GetLogicalNode() {
    for (Node n = this; n != null; n = n.parent) {
      if (n instanceof LogicalNode) return (LogicalNode) n;
    }
    return null;
  }

  /**
   * The object reference of this node: the names from the logical node down, joined by delim,
   * preceded by the logical device name and '/' when includeLogicalDevice is set.
   */
  public String GetFullName(boolean includeLogicalDevice, char delim) {
    StringBuilder sb = new StringBuilder();
    for (Node n = this; n != null && !(n instanceof i61850RootNode); n = n.parent) {
      if (n instanceof LogicalDevice) {
        if (includeLogicalDevice) sb.insert(0, n.name + "/");
        break;
      }
      sb.insert(0, sb.length() == 0 ? n.name : n.name + delim);
    }
    return sb.toString();
  }

  /** The child of the given name, or null. */
  Node child(String childName) {
    for (Node c : children) {
      if (c.name.equals(childName)) return c;
    }
    return null;
  }
}
