package com.garvozo.ignition.gateway.tags.config.storage.resource

private object TagConfigLoaderUdtTreeClosure {
    /**
     * Property reference used to key dependency nodes by their type path.
     */
    val typePath = TagConfigLoader.DependencyNode::typePath
}
