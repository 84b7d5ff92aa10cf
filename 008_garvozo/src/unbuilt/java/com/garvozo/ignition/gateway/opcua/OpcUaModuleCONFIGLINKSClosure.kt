/*
 * Supplies the configuration overview with one action link in the CONNECTIONS category, labelled
 * from the i18n key "opcua.config.links.device" and pointing at the menu location of
 * OpcUaModule.DEVICES_CONFIG_TAB; a fresh list is built on each call.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.CommonTaskLink
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewCategory
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewContributor

class OpcUaModuleCONFIGLINKSClosure internal constructor() : ConfigOverviewContributor {
    override fun getActionLinks(): Iterable<CommonTaskLink> =
        listOf(
            CommonTaskLink(
                ConfigOverviewCategory.CONNECTIONS,
                BundleUtil.i18n("opcua.config.links.device"),
                OpcUaModule.DEVICES_CONFIG_TAB.menuLocation,
            ),
        )
}
