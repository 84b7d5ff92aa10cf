/*
 * Shows a form for entering OPC UA endpoint details by hand: discovery URL, endpoint URL, host
 * override, security mode and security policy. The fields are bound straight to the connection
 * settings record taken from index 1 of the given record list, so values typed in land in that
 * record as Wicket processes the form. Submitting hands every record to a record edit form that
 * leads on to the finish panel, while cancel returns to the back panel.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettingsRecord;
import com.garvozo.ignition.gateway.opcua.server.OpcUaServerSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.models.DirectRecordListModel;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;

public class AdvancedEndpointConfig extends ConfigPanel {

    /**
     * Transient, so the logger is not written out when Wicket serializes the panel.
     */
    private transient LoggerEx logger = LoggerEx.newBuilder().build(getClass().getName());

    public AdvancedEndpointConfig(final IConfigPage configPage, final ConfigPanel backPanel, final ConfigPanel finishPanel, final DirectRecordListModel<PersistentRecord> records) {
        super(null, configPage, null);
        // toArray fills this length-2 array when the list holds two records or fewer; with only
        // one record, index 1 is set to null. The cast below expects index 1 to hold the
        // connection settings.
        final PersistentRecord[] allSettings = records.getObject().toArray(new PersistentRecord[2]);
        final OpcUaConnectionSettingsRecord settings = (OpcUaConnectionSettingsRecord) allSettings[1];

        final Form form = new CsrfPreventingForm("form") {
            @Override
            protected void onSubmitInternal() {
                try {
                    // By the time this runs, the bound fields have already written their values
                    // into settings, which is one of the records in allSettings, so the edit form
                    // receives the entered data. Any exception is logged and the current panel
                    // stays shown.
                    RecordEditForm recordEditForm = new RecordEditForm(configPage, finishPanel,
                        new RecordTypeNameModel(OpcUaServerSettingsRecord.META, "RecordActionTable.NewRecordAction.PanelTitle"),
                        allSettings);
                    configPage.setConfigPanel(recordEditForm);
                } catch (Exception e) {
                    AdvancedEndpointConfig.this.logger.error("Error notifying persistent record listeners", e);
                }
            }
        };
        add(form);

        form.add(new TextField<String>("discovery-url", new PropertyModel<>(settings, "discoveryUrl"))
            .setRequired(true)
            .setLabel(new ResourceModel("opcua.config.discovery-url.name")));

        // Empty input is stored as an empty string instead of null; the host override field below
        // does the same.
        form.add(new TextField<String>("endpoint-url", new PropertyModel<>(settings, "endpointUrl"))
            .setConvertEmptyInputStringToNull(false)
            .setLabel(new ResourceModel("opcua.config.endpoint-url.name")));

        form.add(new TextField<String>("endpoint-host-override", new PropertyModel<>(settings, "hostOverride"))
            .setConvertEmptyInputStringToNull(false)
            .setLabel(new ResourceModel("opcua.config.endpoint-host-override.name")));

        // Offers every message security mode except Invalid.
        form.add(new DropDownChoice<>("security-mode", new PropertyModel<>(settings, "securityMode"),
            Arrays.stream(MessageSecurityMode.values()).filter(s -> s != MessageSecurityMode.Invalid).collect(Collectors.toList()))
            .setLabel(new ResourceModel("opcua.config.security-mode.name")));

        form.add(new DropDownChoice<>("security-policy", new PropertyModel<>(settings, "securityPolicy"), Arrays.asList(SecurityPolicy.values()))
            .setLabel(new ResourceModel("opcua.config.security-policy.name")));

        final Label title = new Label("title", new ResourceModel("opcua.config.advanced-endpoint.title"));
        add(title);

        // Buttons
        final SubmitLink submitLink = new SubmitLink("submitLink");
        // Making the submit link the default button lets pressing Enter in a field submit the form
        // through it.
        form.setDefaultButton(submitLink);
        form.add(submitLink);

        form.add(new Link<Object>("cancelButton") {
            @Override
            public void onClick() {
                configPage.setConfigPanel(backPanel);
            }
        });
    }

    public Pair<String, String> getMenuLocation() {
        return Pair.of("opc", "connections");
    }

}
