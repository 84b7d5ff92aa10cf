/*
 * Wicket wizard step that picks the host used to query an OPC UA server for its endpoints: either
 * the host taken from the temporary discovery URL or a host the user types in. The radio group and
 * the text field write directly into this step's two fields through property models. On next(),
 * the chosen host is copied into the shared EndpointDataModel. An opc.tcp URL is then built from
 * that host and the port of the discovery URL, and endpoints are fetched with the Milo
 * DiscoveryClient. The wizard moves to SelectEndpointStep only if at least one endpoint came back.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.wizardsteps;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDataModel;
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.SimpleEndpointDescription;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.extensions.wizard.IWizard;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;

/**
 * Set endpoint host override for endpoints that may not be compatible with the
 * discovery server host for multiple host connections.
 */
public class ManualEndpointConfigStep extends AbstractDiscoveryWizardStep {

  /**
   * Bound by the string name "manualEndpointOverride" through a PropertyModel, so the field, its
   * getter/setter and that string must be renamed together; false selects the discovery host, true
   * the typed host.
   */
  private Boolean manualEndpointOverride = Boolean.FALSE;
  /**
   * Filled from the host-override text field and read in next() only when manualEndpointOverride
   * is true.
   */
  private String hostOverride = "";
  private EndpointDataModel model;
  private Form form;

  public ManualEndpointConfigStep(DynamicWizardStep previousStep, String title, EndpointDataModel dataModel, IWizard wizard) {
    super(previousStep, title, dataModel, wizard);
    model = dataModel;
    form = new Form("form");
    add(form);

    // Radio group choosing between the discovery host and a manually entered host
    RadioGroup<Boolean> radioGroup = new RadioGroup<>("group",
        new PropertyModel<Boolean>(this, "manualEndpointOverride"));
    form.add(radioGroup);

    WebMarkupContainer useDiscoveryIpContainer = new WebMarkupContainer("useDiscoveryIpContainer");
    useDiscoveryIpContainer.setOutputMarkupId(true);
    // The discovery-host option is marked selected from the start, matching the FALSE default of
    // manualEndpointOverride.
    useDiscoveryIpContainer.add(AttributeModifier.replace("class", "selected"));
    useDiscoveryIpContainer.add(addSelectedClassBehavior(useDiscoveryIpContainer.getMarkupId()));
    useDiscoveryIpContainer.add(
        new Radio("use-discovery-ip", Model.of(false), radioGroup));
    useDiscoveryIpContainer.add(new Label("use-discovery-ip-label",
        EndpointUtil.getHost(((EndpointDataModel.EndpointData) dataModel.getObject()).getTempDiscoveryUrl())));
    radioGroup.add(useDiscoveryIpContainer);

    WebMarkupContainer manualOverrideContainer = new WebMarkupContainer("manualOverrideContainer");
    manualOverrideContainer.setOutputMarkupId(true);
    manualOverrideContainer.add(addSelectedClassBehavior(manualOverrideContainer.getMarkupId()));
    manualOverrideContainer.add(new Radio("override", Model.of(true), radioGroup));
    manualOverrideContainer.add(new TextField<String>("host-override",
        new PropertyModel<String>(this, "hostOverride")));
    radioGroup.add(manualOverrideContainer);
  }

  @Override
  public boolean isLastStep() {
    return false;
  }

  @Override
  public IDynamicWizardStep next() {
    // The model's host override is always written before getEndpoints runs, because that method
    // reads it back from the model rather than from this step's fields.
    if (this.manualEndpointOverride) {
      model.getObject().setHostOverride(hostOverride);
    } else {
      String tempDiscoveryUrl = model.getObject().getTempDiscoveryUrl();
      model.getObject().setHostOverride(EndpointUtil.getHost(tempDiscoveryUrl));
    }
    if (getEndpoints()) {
      return new SelectEndpointStep(this, BundleUtil.get().getString("opcua.config.select-endpoint.title"),
          model, getWizard());
    } else {
      // Staying on this step keeps the form error raised by getEndpoints visible and lets the user
      // choose another host.
      return this;
    }
  }

  @Override
  public String getStepButtonResourceKey() {
    return "override";
  }

  /**
   * Returns true only when the lookup succeeds with at least one endpoint. On an exception the
   * model's endpoint list is left untouched. A successful but empty reply still stores an empty
   * list and returns false.
   */
  private boolean getEndpoints() {
    List<SimpleEndpointDescription> availableEndpoints = new ArrayList<>();
    try {
      String hostOverride = model.getObject().getHostOverride();
      String fullDiscoverEndpointUrl =
          String.format("opc.tcp://%s:%d", hostOverride,
              EndpointUtil.getPort(model.getObject().getDiscoveryUrl()));
      List<EndpointDescription> endpointDescriptions = DiscoveryClient
          .getEndpoints(fullDiscoverEndpointUrl).get();
      for (EndpointDescription endpoint : endpointDescriptions) {
        SimpleEndpointDescription sed = new SimpleEndpointDescription();
        sed.setUrl(endpoint.getEndpointUrl());
        // Each entry keeps both the URL the server advertises and the URL actually queried through
        // the chosen host.
        sed.setEndpointOverrideUrl(fullDiscoverEndpointUrl);
        sed.setSecurityMode(endpoint.getSecurityMode().getValue());
        sed.setSecurityPolicyUri(endpoint.getSecurityPolicyUri());
        sed.setCertificate(endpoint.getServerCertificate());
        availableEndpoints.add(sed);
      }
      model.getObject().setEndpointList(availableEndpoints);
    } catch (Exception e) {
      // The form error is what the page shows to the user; the full exception goes only to the
      // log.
      form.error("Error getting endpoint");
      LoggerEx.newBuilder().build(getClass().getName()).error("Error looking up endpoint", e);
    }
    return !availableEndpoints.isEmpty();
  }


  public Boolean getManualEndpointOverride() {
    return manualEndpointOverride;
  }

  public void setManualEndpointOverride(Boolean manualEndpointOverride) {
    this.manualEndpointOverride = manualEndpointOverride;
  }

  public String getHostOverride() {
    return hostOverride;
  }

  public void setHostOverride(String hostOverride) {
    this.hostOverride = hostOverride;
  }

}
