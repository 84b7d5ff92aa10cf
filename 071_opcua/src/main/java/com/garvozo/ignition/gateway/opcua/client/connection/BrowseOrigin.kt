/*
 * Chooses whether browsing begins at the Objects folder or the Root folder.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

enum class BrowseOrigin {
    OBJECTS_FOLDER,
    ROOT_FOLDER,
}
