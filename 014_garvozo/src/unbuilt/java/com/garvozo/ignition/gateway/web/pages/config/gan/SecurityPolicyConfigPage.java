/*
 * Builds an editing panel for the security policy of one network zone. The constructor loads the
 * zone's policy model, which is a list of per-entity policies, sorts it by localized entity name
 * and keeps it as the panel's default model. initComponents then builds one table per entity, with
 * one editor row per available property. Each editor is bound through PropertySetModel straight to
 * that entity's PropertySet, so submitting the form writes the values into the same zone model.
 * onSubmit then saves that model through the network security manager and switches to the
 * destination panel.
 */
package com.garvozo.ignition.gateway.web.pages.config.gan;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.gan.security.config.SecuredEntityPolicyModel;
import com.garvozo.ignition.gateway.gan.security.config.ZoneSecurityPolicyModel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.TransparentWebMarkupContainer;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class SecurityPolicyConfigPage extends ConfigPanel {
  
  private static final long serialVersionUID = 1L;
  
  private final String zone;

  IConfigPage configPage;
  ConfigPanel destinationPanel;
  
  public SecurityPolicyConfigPage(IConfigPage configPage, ConfigPanel destinationPanel, String zone) {
    super(null);
    this.configPage = configPage;
    this.destinationPanel = destinationPanel;
    this.zone = zone;
    
    ZoneSecurityPolicyModel zoneModel = IgnitionGateway.get()
        .getGatewayNetworkSecurityManager()
        .getZonePolicyModel(zone);
    
    // Sorts in place by the entity name as rendered in the session locale, so the tables appear
    // alphabetically for the user. Collections.sort only accepts a List, so the zone model itself
    // is the list that is edited and saved.
    Collections.sort(zoneModel, (first, second) -> first.getEntityName()
        .toString(getLocale())
        .compareTo(second.getEntityName().toString(getLocale())));

    // The sorted zone model becomes the panel's state; onSubmit and initComponents both read it
    // back through getDefaultModelObject.
    setDefaultModel(new Model<>(zoneModel));
    initComponents();
  }

  protected String getTipLabelKey() {
    return "Config.Gan.Security.ZonePolicy.Tip";
  }

  @Override
  public IModel<String> getTitleModel() {
    return Model.of(BundleUtil.get()
        .getStringLenient(getLocale(), "Config.Gan.Security.PolicyDefinition", zone));
  }

  @Override
  public Pair<String, String> getMenuLocation() {
    return SecurityConfigPage.MENU_ENTRY.getMenuLocation();
  }

  @SuppressWarnings("serial")
  protected void initComponents() {
    Form<RedundancySettings> form = new Form<RedundancySettings>("form") {
      @Override
      protected void onSubmit() {
        // By the time onSubmit runs, the bound editors have already pushed their values into this
        // model's property sets, so saving it persists the edits.
        ZoneSecurityPolicyModel m = (ZoneSecurityPolicyModel) SecurityPolicyConfigPage.this.getDefaultModelObject();
        try {
          IgnitionGateway.get().getGatewayNetworkSecurityManager().savePolicyModelFor(m);
          configPage.setConfigPanel(destinationPanel);
        } catch (Exception e) {
          // On failure the exception is reported on the form and the method returns early, so the
          // panel is not switched and the user stays on the edited values.
          error(e);
          return;
        }
        // This runs only when the save succeeded, after the panel has been switched.
        IgnitionSession.get().info(BundleUtil.get().getString(getLocale(), "Config.Gan.Security.ZonePolicy.EditSuccess", "\""+m.getZoneName()+"\""));
      }
    };

    RepeatingView tableRepeater = new RepeatingView("category-table");
    // The default model object is the zone model, which is a list, so this gives one table per
    // entity in sorted order.
    buildEditTables(tableRepeater, (List<SecuredEntityPolicyModel>) getDefaultModelObject());
    form.add(tableRepeater);

    Button submit = new Button("submit-button", new LenientResourceModel("words.save", "Save Changes"));
    form.add(submit);
    
    add(form);
  }

  protected void buildEditTables(RepeatingView tableRepeater, List<SecuredEntityPolicyModel> models) {
    for (SecuredEntityPolicyModel model : models) {
      Component tbl = buildEditTable(tableRepeater.newChildId(), model);
      tableRepeater.add(tbl);
    }
  }
  
  /**
   * Each table has a localized header and a repeater with one editor row per property the entity
   * offers. Every row is bound to the entity's policy PropertySet.
   */
  protected WebMarkupContainer buildEditTable(String id, SecuredEntityPolicyModel policy) {
    WebMarkupContainer tbl = new WebMarkupContainer(id);
    Label header = new Label("category-header", Model.of(policy.getEntityName().toString(getLocale())));
    tbl.add(header);

    RepeatingView editors = new RepeatingView("field");

    for (DescriptiveProperty<?> dp : policy.getAvailableProps()) {
      editors.add(createEditComponentFor(dp, editors.newChildId(), new PropertySetModel(policy.getPolicy(), dp)));
    }
    tbl.add(editors);
    return tbl;
  }
  
  /**
   * Chooses the editor from the property's value type. An enum property gets a drop-down of all
   * its constants, a Boolean gets a checkbox whose tag is forced to type=checkbox, and anything
   * else, such as a String or Integer, falls through to a text field.
   */
  protected Component createEditComponentFor(DescriptiveProperty<?> property, String id, IModel componentModel) {
    Class type = property.getType();
    
    Component component;
    Fragment editorFragment = null;

    component = null;
    if (type.isEnum()) {
      editorFragment = new EnumEditorFragment("field-body");
      component = new DropDownChoice(
          "editor", 
          Arrays.asList(type.getEnumConstants()));
    } else if (Boolean.class.isAssignableFrom(type)) {
      editorFragment = new TextEditorFragment("field-body");
      component = new CheckBox("editor") {
        protected void onComponentTag(final ComponentTag tag) {
          tag.put("type", "checkbox");
          super.onComponentTag(tag);
        }
      };
    }
    
    if (component == null) {
      editorFragment = new TextEditorFragment("field-body");
      component = new TextField("editor");
    }
    
    // All three editors are FormComponents, so each one receives the PropertySetModel. This
    // binding is what lets form submission write into the policy.
    if (component instanceof FormComponent) {
      ((FormComponent) component).setModel(componentModel);
    }
    editorFragment.add(component);
    
    Fragment row = new FieldRowFragment(id);
    WebMarkupContainer fieldRow = new TransparentWebMarkupContainer("field-row");
    fieldRow.add(new Label("field-title", Model.of(property.getDisplayName().toString(getLocale()))));
    fieldRow.add(editorFragment);
    // A null description becomes an empty string. The label is hidden when the text is blank, so
    // no empty description block is rendered.
    String desc = property.getDescription() == null ? null : property.getDescription().toString(getLocale());
    Component descComp;
    descComp = new MultiLineLabel("field-description", Model.of(StringUtils.defaultString(desc)));
    descComp.setVisible(!StringUtils.isBlank(desc));
    fieldRow.add(descComp);
    
    row.add(fieldRow);
    return row;
  }
  
  /**
   * Adapts a single property of a PropertySet to a Wicket model without copying it. Reads use
   * getOrDefault, so an unset property shows its default value. Writes call set on the same
   * PropertySet, so edits land directly in the zone model. detach has nothing to release because
   * the model holds no loaded state.
   */
  protected static class PropertySetModel<T> implements IModel<T> {
    
    PropertySet ps;
    Property<T> prop;

    public PropertySetModel(PropertySet sourceModel, Property<T> prop) {
      this.ps = sourceModel;
      this.prop = prop;
    }

    @Override
    public void detach() {
    }

    @Override
    public T getObject() {
      return ps.getOrDefault(prop);
    }

    @Override
    public void setObject(T object) {
      ps.set(prop, object);
    }
    
  }
  
  /**
   * Each fragment picks a markup section by id from this panel's markup, and the editor method
   * places them into the row.
   */
  protected class FieldRowFragment extends Fragment {
    public FieldRowFragment(String id) {
      super(id, "field-row-fragment", SecurityPolicyConfigPage.this);
    }
  }

  protected class EnumEditorFragment extends Fragment {
    public EnumEditorFragment(String id) {
      super(id, "enum-editor-fragment", SecurityPolicyConfigPage.this);
    }
  }

  protected class TextEditorFragment extends Fragment {
    public TextEditorFragment(String id) {
      super(id, "text-editor-fragment", SecurityPolicyConfigPage.this);
    }
  }
  
  protected class BooleanEditorFragment extends Fragment {
    public BooleanEditorFragment(String id) {
      super(id, "boolean-editor-fragment", SecurityPolicyConfigPage.this);
    }
        
    @Override
    protected void onComponentTag(final ComponentTag tag) {
      tag.put("type", "checkbox");
      super.onComponentTag(tag);
    }
  }

}
