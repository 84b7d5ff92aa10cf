/*
 * A subclass calls a constructor and then initComponents with its fields. One
 * LoadableDetachableModel wraps getItems and is shared by the row list and the empty-table
 * placeholder, so the list is loaded once per request for both. Each row renders one escaped cell
 * per field, followed by instance actions from addInstanceActions. Table-wide actions from
 * addActions and a footer are added after the table.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.InvisibleContainer;
import com.garvozo.ignition.gateway.web.components.NbspLabel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.convert.IConverter;
import org.apache.wicket.util.io.IClusterable;
import org.apache.wicket.util.string.Strings;

/**
 * Abstract <code>ConfigPanel</code> implementation that handles listing a set
 * of items in a table. Provides columns of fields, instance actions, and
 * actions that apply to the whole table.
 * 
 * Additional actions can be added by inner classes such as <code>AddAction</code>,
 * <code>EditAction</code> and <code>DeleteAction</code>. The items shown are
 * supplied by <code>getItems()</code>.
 */
public abstract class ActionTable<R> extends ConfigPanel {

	/**
	 * The inner action classes read this to build their links, so it must be set before any of
	 * them is constructed.
	 */
	protected IConfigPage configPage;
	/**
	 * This is null until initComponents runs; rows read it through getFields at render time.
	 */
	protected List<IField<R>> fields;
	
	/**
	 * Creates a new ActionTable whose items are supplied by <code>getItems()</code>.
	 * @param configPage
	 * @param id
	 * @param titleKey
	 */
	public ActionTable(IConfigPage configPage, String id, String titleKey) {
		super(id, titleKey);
		this.configPage = configPage;
	}
	
	/**
	 * Creates a new ActionTable. The given model is not used; items are
	 * supplied by <code>getItems()</code>.
	 * 
	 * @param configPage
	 * @param id
	 * @param titleKey
	 * @param model
	 */
	public ActionTable(IConfigPage configPage, String id, String titleKey, IModel<List<R>> model) {
		super(id, titleKey);
		this.configPage = configPage;
	}
	
	/**
	 * Override to change where rows come from. The default loads getItems lazily and drops the
	 * list on detach.
	 */
	protected IModel<List<R>> createModel() {
		
		return new LoadableDetachableModel<List<R>>() {

			@Override
			protected List<R> load() {
				return getItems();
			}
		};
	}
	
	protected abstract List<R> getItems();

	protected List<IField<R>> getFields() {
		return fields;
	}
	
	/**
	 * The inner action classes use this as their parent panel; override to attach them elsewhere.
	 */
	protected ConfigPanel getActionParentPanel() {
		return this;
	}
	
	/**
	 * Builds the table components for the given fields. Only call this after
	 * calling the super constructor.
	 */
	protected void initComponents(IField<R>... fields) {
		
		// The varargs are copied into a new list, so later changes to the caller's array do not
		// affect the table.
		this.fields = new ArrayList<IField<R>>();
		for(IField<R> field : fields)
			this.fields.add(field);
		
		// A single instance is used for both rows and norows, so both check the same loaded list.
		IModel<List<R>> model = createModel();
		
		WebMarkupContainer table = new WebMarkupContainer("table");
		
		RepeatingView headers = new RepeatingView("field-header");
		
		int totalFields = this.fields.size();
		
		for(int i=0; i<totalFields; i++) {
			IField<R> field = this.fields.get(i);

			String key = field.getHeaderKey();
			
			Label lbl = new Label(headers.newChildId(), new LenientResourceModel(key));
			// Only the final header gets "last"; with 3 fields that is i == 2.
			if(i == totalFields - 1)
				lbl.add(new CSSAttributeAppender("last"));
			
			headers.add(lbl);
		}
		
		ListView<R> rows = new ListView<R>("rows", model) {

			@Override
			protected void populateItem(ListItem<R> item) {

				// Headers are built from the fields list directly, but rows go through getFields,
				// so an override of getFields changes only the cells.
				List<IField<R>> fields = getFields();
				
				int totalFields = fields.size();
				
				R record = item.getModelObject();
				RepeatingView values = new RepeatingView("field");
				for(int i=0; i<totalFields; i++) {
					IField<R> field = fields.get(i);
				
					// Escaping is off because getCalculatedFieldDisplayValue escapes values itself
					// and may return bullet-list HTML.
					Component lbl = new NbspLabel(values.newChildId(), new Model(getCalculatedFieldDisplayValue(field.getFieldValue(record)))).setEscapeModelStrings(false);
					// The index is zero-based, so the second, fourth and later rows get "odd".
					if(item.getIndex() % 2 == 1)
						lbl.add(new CSSAttributeAppender("odd"));
					if(i == totalFields - 1)
						lbl.add(new CSSAttributeAppender("last"));							
					values.add(lbl);
				}
				// After every getInstanceActionMaxRowCount rendered children, the counter writes a
				// list break. With the default 3 and 7 actions, breaks follow the third and sixth,
				// giving lines of 3, 3 and 1. With exactly 6 actions, a break still follows the
				// sixth.
				RepeatingView actions = new RepeatingView("instance-action") {

					int idx = 0;
					
					@Override
					protected void renderChild(Component child) {
						super.renderChild(child);
						idx++;
						if(idx % getInstanceActionMaxRowCount() == 0) {
							idx = 0;
							// terrible hack to force line breaks to create multiple rows
							getResponse().write("</ul><ul>");
						}
					}

					@Override
					protected void onBeforeRender() {
						super.onBeforeRender();
						// The counter is reset before each render, so a count left from an earlier
						// render cannot shift where the breaks fall.
						idx = 0;
					}
				};
				// Subclasses add their components using ids from actionContainer.newChildId().
				addInstanceActions(actions, record);
				
				item.add(values);
				item.add(actions);
			}			
		};
		
		WebMarkupContainer noRows = new WebMarkupContainer("norows", model) {

			@Override
			public boolean isVisible() {
				List<?> list = (List<?>)getDefaultModelObject();
				// The placeholder shows for a null or empty list and hides as soon as there is one
				// row.
				boolean visible = list == null || list.size() == 0;
				return visible;
			}
		};
		
		Label noRowsLabel = new Label("norows-cell", new LenientResourceModel(getNoRowsKey()));
		// The colspan equals the field count, so the message spans the full row; for example, 4
		// fields give "4".
		noRowsLabel.add(new AttributeModifier("colspan", Integer.toString(totalFields)));
		noRows.add(noRowsLabel);
		
		RepeatingView recordActionsContainer = new RepeatingView("action");
		// Table-wide actions are built here, and the inner action classes can be constructed
		// because configPage is already set.
		addActions(recordActionsContainer);
		
		table.add(headers);
		table.add(rows);
		table.add(noRows);
		add(table);
		add(recordActionsContainer);
		add(createFooter("footer"));
	}
	
	private static final String defaultNoRowsKey = "ActionTable.NoRows";
	
	protected String getNoRowsKey() {
		return defaultNoRowsKey;
	}
	
	/**
	 * This value is used as a modulus in renderChild, so it must be above zero.
	 */
	protected int getInstanceActionMaxRowCount() {
		return 3;
	}
	
	/**
	 * Null becomes "" and a String is escaped directly. Each element of a Collection is formatted
	 * by a recursive call and wrapped in li inside a bulletlist ul. Any other value goes through
	 * the component's converter for its class and is then escaped. A null conversion result is
	 * returned as null.
	 */
	protected String getCalculatedFieldDisplayValue(Object value) {
		if(value == null)
			return "";
		
		// treat as one object
		if(value.getClass() == String.class) {
			return Strings.escapeMarkup((String)value).toString();
		} else if(Collection.class.isAssignableFrom((Class<?>)value.getClass())) {
			// treat as a collection of display objects
			Collection<?> collection = (Collection<?>)value;
			StringBuilder sb = new StringBuilder();
			sb.append("<ul class=\"bulletlist\">");
			for(Object o : collection) {
				sb.append("<li>");
				sb.append(Strings.escapeMarkup(getCalculatedFieldDisplayValue(o)));
				sb.append("</li>");
			}
			sb.append("</ul>");
			return sb.toString();
		} else {
			// getConverter looks up a converter by the value's runtime class.
			IConverter converter = getConverter(value.getClass());
			String converted = converter.convertToString(value, getLocale());
			return converted == null ? null : Strings.escapeMarkup(converted).toString();
		}
	}
	
	protected Component createFooter(String id) {
		return new InvisibleContainer(id);
	}
	
	protected abstract void addInstanceActions(RepeatingView actionContainer, R instance);

	
	/**
	 * resourceKey is assigned only after the super constructor has built the label. This works
	 * because the label reaches getLabel through the method name and reads it later.
	 */
	protected abstract class AddAction extends AbstractLinkAction {

		String resourceKey;
		
		public AddAction(String id, String resourceKey) {
			// The outer configPage and getActionParentPanel are used, so instances can only be
			// created inside an ActionTable.
			super(id, configPage, getActionParentPanel());
			this.resourceKey = resourceKey;
		}
		
		@Override
		public IModel getLabel() {
			return new LenientResourceModel(resourceKey);
		}

		@Override
		protected String getCssClass() {
			return "new";
		}
	}
	
	protected abstract void addActions(RepeatingView actionContainer);
	
	/**
	 * This provides the delete label and CSS class. Subclasses still implement getPanel from
	 * IConfigLinkHandler.
	 */
	protected abstract class DeleteAction extends AbstractLinkAction {
		public DeleteAction(String id) {
			super(id, configPage, getActionParentPanel());
		}

		@Override
		public IModel getLabel() {
			return new LenientResourceModel("words.delete");
		}

		@Override
		protected String getCssClass() {
			return "delete";
		}		
	}
	
	/**
	 * This provides the edit label and CSS class. Subclasses still implement getPanel.
	 */
	protected abstract class EditAction extends AbstractLinkAction {
		public EditAction(String id) {
			super(id, configPage, getActionParentPanel());
		}

		@Override
		public IModel getLabel() {
			return new LenientResourceModel("words.edit");
		}

		@Override
		protected String getCssClass() {
			return "edit";
		}
	}
	
	
	
	/**
	 * The header key is resolved through LenientResourceModel. getFieldValue's result goes through
	 * getCalculatedFieldDisplayValue. IClusterable lets fields be serialized with the page.
	 */
	public interface IField<R> extends IClusterable {
		public String getHeaderKey();
		public Object getFieldValue(R record);
	}
}
