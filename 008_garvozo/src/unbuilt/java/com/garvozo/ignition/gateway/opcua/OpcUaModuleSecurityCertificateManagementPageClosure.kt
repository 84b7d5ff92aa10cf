/*
 * React component whose element script is a jQuery lookup yielding the DOM element with id
 * configcontents.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.gateway.web.components.react.ReactComponent

class OpcUaModuleSecurityCertificateManagementPageClosure internal constructor(cl: String, js: String, comp: String) :
    ReactComponent(cl, js, comp) {
    override fun getElementScript(): String = "\$('#configcontents').get(0)"
}
