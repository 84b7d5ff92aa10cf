/*
 * Names the two folders a browse may start from.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

enum class BrowseOrigin {
    OBJECTS_FOLDER,
    ROOT_FOLDER
}
