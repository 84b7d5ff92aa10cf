// Stand-in for the engine's partition key of a partitioned cookie (the protocol message in
// 005_com stands for it).
package com.teamdev.jxbrowser.cookie;

/**
 * The top-level site a partitioned cookie belongs to.
 */
public interface PartitionKey {
}
