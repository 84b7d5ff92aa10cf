/*
 * Hosts the endpoint discovery wizard and a link to the manual endpoint form, both working on the
 * same record array. The panel owns the wizard's data model. The link opens the manual form with
 * this panel as its back target and the given return panel as its finish target.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.DirectRecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Arrays;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.ResourceModel;

public class EndpointDiscoveryPanel extends ConfigPanel {

    /**
     * Created once per panel and passed to the wizard, so the wizard steps share one EndpointData
     * instance.
     */
    EndpointDataModel model = new EndpointDataModel();

    public EndpointDiscoveryPanel(IConfigPage configPage,
                                  final ConfigPanel returnPanel,
                                  final PersistentRecord[] records) {
        super(null, null, configPage, null);

        final EndpointDiscoveryWizard wizard = new EndpointDiscoveryWizard("wizard", configPage, returnPanel, getDataModel(), records);
        add(wizard);

        final ConfigPanel backPanel = this;
        add(new Link("advancedLink") {
            @Override
            public void onClick() {
                // The array is wrapped as a list, and the manual form reads the connection
                // settings from index 1 of it.
                configPage.setConfigPanel(new AdvancedEndpointConfig(configPage, backPanel, returnPanel, new DirectRecordListModel<PersistentRecord>(Arrays.asList(records))));
            }
        }.add(new Label("advancedLinkLabel", new ResourceModel("opcua.config.advanced-endpoint-setup-link.label"))));
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of("opc", "connections");
    }

    private EndpointDataModel getDataModel() {
        return model;
    }
}
