/*
 * Edits one or more alarm definitions as rows in a JIDE property table, with a side panel for
 * binding a property to a tag, an expression or a UDT parameter. The caller runs init with the tag
 * edit controller and alarm configuration, then setAlarms with the alarms to edit. setAlarms picks
 * a single definition or an IntersectedAlarmDefinition over several. It then rebuilds the table
 * from getPropertiesForTarget, wrapping each property in a PropWrapper. Table writes go through
 * PropWrapper.setValue into the alarm, fire a property change and call onModify. A shared
 * CustomEditorRenderer picks a cell editor per property and adds a binding button that opens the
 * binding dialog.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.alarms;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.AssociatedData;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty.BindType;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.EvaluationTimeProperties;
import com.garvozo.ignition.common.alarming.config.IntersectedAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.expressions.ContextDelegateFunctionFactory;
import com.garvozo.ignition.common.expressions.legacy.TagFunctionFactory;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.AbstractPropertyMenuCustomizer;
import com.garvozo.ignition.designer.gui.CustomMenu;
import com.garvozo.ignition.designer.gui.CustomMenuPopupAction;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu.ItemSelectionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.DefaultPropertyPane;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.propertyeditor.config.table.DefaultPropertyTable;
import com.garvozo.ignition.designer.tags.UtilsKt;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.editing.dialog.TagDialogHeader;
import com.garvozo.ignition.designer.tags.editing.dialog.prop.TagPropEditFrame;
import com.garvozo.ignition.designer.tags.editing.propeditors.expression.TagExpressionEditor;
import com.garvozo.ignition.designer.tags.tree.selection.ProviderFilteredRootNode;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreeModel;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideMenu;
import com.jidesoft.swing.JideMenu.PopupMenuCustomizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.CellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class AlarmEditPanel extends JPanel{

	/**
	 * A frame we should try to use as a parent if launching any property binding dialogs.
	 * Set through <code>setParentFrame()</code>, it defaults to the designer frame if not set.
	 */
	private Component parentFrame;
	/**
	 * Created on first use by events(), so every listener call goes through that null check and
	 * works whenever it is made, even before the constructor body has assigned any fields.
	 */
	private PropertyChangeSupport events;
	private final PropertyPane pane;
	private final PropertyTable table;
	private final JLabel title;
	/**
	 * The exact list given to setAlarms; refreshTitle and the inheritance checks read it, not the
	 * merged target.
	 */
	private List<AlarmDefinition> rawTargets;
	/**
	 * Null when there is nothing to edit, the sole element of rawTargets when there is one,
	 * otherwise an IntersectedAlarmDefinition over all of them; every read and write of alarm
	 * values goes through this object.
	 */
	private AlarmDefinition target;
	private final BindingPanel binding;
	
	private final DesignerContext context;
	private final Action addAssocData;
	private final Action delAssocData;
	private AlarmConfiguration config;

	private TagEditController controller;
	/**
	 * Filled by refreshDataModels and appended to every row list that getPropertiesForTarget
	 * builds.
	 */
	private Collection<AlarmProperty> extendedProps;
	
	
	/**
	 * The three pipeline models hold the same names but are kept apart, because a
	 * DefaultComboBoxModel also stores the selected item, so each pipeline combo keeps its own
	 * selection.
	 */
	private final DefaultComboBoxModel activePipelineModel = new DefaultComboBoxModel<>();
	private final DefaultComboBoxModel clearPipelineModel = new DefaultComboBoxModel<>();
	private final DefaultComboBoxModel ackPipelineModel = new DefaultComboBoxModel<>();
	private static final Icon bindingIcon = VectorIcons.get("binding");
	/**
	 * Shown on the binding button of rows whose property is already bound; unbound rows show
	 * bindingIcon.
	 */
	private static final Icon bindingActive = VectorIcons.get("binding").setColor(IgnitionLookAndFeel.Colors.Primary);     
	
	public AlarmEditPanel(DesignerContext context){
		super(new MigLayout("fill, ins 0, gap 0"));
		this.context = context;

		// Registers JIDE's default converters and editors, which the CellEditorManager.getEditor
		// fallback in getEditorForProperty relies on.
		ObjectConverterManager.initDefaultConverter();
		CellEditorManager.initDefaultEditor();
		title = TagDialogHeader.Factory.plain();
		
		// Sets the click count again on every edit request: a mouse click on the value column
		// (column 1) starts editing at once, while the name column and keyboard starts still need
		// a double click.
		table = new DefaultPropertyTable(){
			public boolean editCellAt(int row, int col, EventObject e){
				if(col == 1 && e instanceof MouseEvent && ((MouseEvent)e).getClickCount()>=1){
					setClickCountToStart(1);
				}else{
					setClickCountToStart(2);
				}
				return super.editCellAt(row, col, e);
			}
		};
		// Standard JTable client property that ends the active edit when focus leaves the table,
		// so values are not left in an open editor.
		table.putClientProperty("terminateEditOnFocusLost",Boolean.TRUE);
		pane = new DefaultPropertyPane(table);
		
		pane.setPreferredSize(new Dimension(125,300));
		table.setPreferredScrollableViewportSize(new Dimension(100,100));
		table.setRowHeight(20);
		table.setClickCountToStart(2);
		
		binding = new BindingPanel();
		
		add(title, "wrap");
		add(pane, "push, grow");
		refreshTitle();
		
		// Adds a String property named "New Data" with a null value; getPropertiesForTarget then
		// lists it as associated data because it is not a well-known alarm property.
		addAssocData = new AbstractAction(null, VectorIcons.get("add")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(target!=null){
					target.set(new PropertyValue<>(new BasicProperty<String>("New Data", String.class, null),null));
					rebuildModel();
					onModify();
				}
			}
		};
		// Stays disabled until setAlarms supplies a target.
		addAssocData.setEnabled(false);
		pane.getToolBar().add(new JideButton(addAssocData));
		
		delAssocData = new AbstractAction(null, VectorIcons.get("delete")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(target != null ){
					int row = table.getSelectedRow();
					// Only associated-data rows can be deleted; built-in alarm properties are left
					// alone.
					if(isRowAssociatedData(row)){
						AlarmProperty<?> prop = ((PropWrapper<?>)((AlarmPropertyModel) table.getModel()).getPropertyAt(row)).getAlarmProperty();
						Boolean remove = ErrorUtil.showConfirm(AlarmEditPanel.this, 
								BundleUtil.i18n("TagEditor.Alarming.Messages.DeleteAssociatedData.Message", prop.getName()) ,
								BundleUtil.i18n("TagEditor.Alarming.Messages.DeleteAssociatedData.Title"));
						// The dialog result is a Boolean that may be null, so comparing against
						// TRUE treats a closed dialog the same as a refusal.
						if(Boolean.TRUE.equals(remove)){
							target.remove(prop);
							rebuildModel();
							onModify();
						}
					}
				}
			}
		};
		delAssocData.setEnabled(false);
		pane.getToolBar().add(new JideButton(delAssocData));
	
		// With no selection getSelectedRow returns -1, which fails the range check in
		// isRowAssociatedData and disables the delete button.
		table.getSelectionModel().addListSelectionListener(e -> delAssocData.setEnabled(isRowAssociatedData(table.getSelectedRow())));
		// Deferred to a later event so it runs after the pane has finished its own setup.
		EventQueue.invokeLater(() -> {
        pane.setShowDescription(false);
    });
	}
	
	/**
	 * Hook for subclasses, called after each user edit through the add and delete actions, after
	 * every table write and after each binding commit.
	 */
	protected void onModify(){	
	}
	
	protected PropertyConfigurationController getController(){
		return controller;
	}
	
	/**
	 * Refills the pipeline models and reloads the extended properties from the controller's model,
	 * so init must set the controller first. The two reads are guarded separately: a failed
	 * pipeline read is only logged and can leave the models empty, while a failed extended read
	 * keeps the previous extendedProps.
	 */
	protected void refreshDataModels(){
		
		try{
			activePipelineModel.removeAllElements();
			clearPipelineModel.removeAllElements();
			ackPipelineModel.removeAllElements();
			
			// A set removes duplicates. For example, allowed values {"B", "_local_"} with project
			// pipelines A and B give {"A", "B"}, which is sorted and stored in each model as
			// [null, A, B].
			Set<String> nameSet = new HashSet<>(getController().getModel().getAllowedValues(TagEditResources.ALARM_PIPELINE_RESOURCE).orElse(Collections.emptyList())) ;
			// the "_local_" marker stands for the pipelines defined in the project
			if(nameSet.remove("_local_")) 
				nameSet.addAll(getPipelinesFromResources());
			List<String> names =  new ArrayList<String>(nameSet);
			Collections.sort(names);
			for(String p : names){
				
				activePipelineModel.addElement(p);
				clearPipelineModel.addElement(p);
				ackPipelineModel.addElement(p);			
			}
			// The null entry at index 0 is the "no pipeline" choice; the ComboEditor renderer
			// shows it with the NoPipelineLabel text.
			activePipelineModel.insertElementAt(null,0);
			clearPipelineModel.insertElementAt(null,0);
			ackPipelineModel.insertElementAt(null,0);

		}catch(Exception e){
			LogManager.getLogger(getClass()).error("Error reading available alarm pipelines.",e);
		}
		
		try{
			Collection<AlarmProperty> exProps = getController().getModel()
					.getAllowedValues(TagEditResources.ALARM_EXT_PROP_RESOURCE).orElse(Collections.emptyList());
			extendedProps = exProps == null ? new ArrayList<>() : new ArrayList<>(exProps);
		}catch(Exception e){
			LogManager.getLogger(getClass()).error("Error retrieving extended configuration properties.",e);
		}	
	}
	
	/**
	 * Returns the sub-path of each alarm-pipeline resource in the open project, or an empty list
	 * when there are none.
	 */
	protected List<String> getPipelinesFromResources(){
		List<String> names = new ArrayList<>();
		Collection<Resource> pipelines = 
				context.getProject().getResourcesOfType(new ResourceType("com.garvozo.alarm-notification", "alarm-pipelines"));
		if(pipelines != null && pipelines.size()>0){
			for(Resource p : pipelines) {
				names.add(ResourceUtil.subPath(p));
			}
		}
		return names;
	}
	
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		events().addPropertyChangeListener(listener);
	}
	
	@Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
		events().removePropertyChangeListener(listener);
	}
	
	/**
	 * Goes through PropertyChangeSupport, which does not notify listeners when the old and new
	 * values are equal and non-null.
	 */
	protected void fireAlarmPropertyChange(String propName,Object oldVal,Object newVal){
		events().firePropertyChange(propName, oldVal, newVal);
	}
	
	private PropertyChangeSupport events() {
		if(events == null) {
		    events = new PropertyChangeSupport(this);
		}
		return events;
	}
	
	/**
	 * The controller must be assigned before binding.init, which reads its bindables and context
	 * properties. refreshOverrideState and refreshDataModels then use the new controller and
	 * configuration.
	 */
	public void init(TagEditController controller, AlarmConfiguration cfg){
		this.controller = controller;
		
		config=cfg;
		binding.init();
		refreshOverrideState();
		refreshDataModels();
	}
	
	@SuppressWarnings("unchecked")
	public void setAlarms(List<AlarmDefinition> editTargets){
		rawTargets = editTargets;
		if(editTargets==null || editTargets.size()<=0){
			target = null;
		}else{
			target = editTargets.size() == 1 ? editTargets.get(0) : new IntersectedAlarmDefinition(editTargets);
		}
		
		// Ends any open edit and updates the title before the rows are swapped, so a pending value
		// goes to the alarm that was shown.
		showPropertyEditor();
		
		rebuildModel();
		addAssocData.setEnabled(target != null);
		refreshOverrideState();
	}
	
	/**
	 * The table is locked only when the tag inherits its alarms, there is a target, and at least
	 * one selected alarm comes from the inherited configuration. Even then it stays editable when
	 * every inherited alarm is overridden. For example, an inherited but not overridden alarm
	 * disables editing, while a purely local selection keeps it enabled.
	 */
	protected void refreshOverrideState(){
		boolean overrideVisible = controller != null 
				&& controller.getTarget().isInherited(WellKnownTagProps.Alarms)
				&& target!=null 
				&& isAnyTargetInherited();
		boolean overridden = overrideVisible && isEveryTargetOverridden();
		
		if(overrideVisible){
			table.setEnabled(overridden);
		}else{
			table.setEnabled(true);
		}
	}
	
	/**
	 * Stops any open cell edit so its value is written, then commits whatever the binding panel
	 * holds.
	 */
	public void commit(){
		if(target == null ) return;
		if(table.getCellEditor() != null){
			table.getCellEditor().stopCellEditing();
		}
		binding.commitBinding();
	}
	
	protected AlarmDefinition getAlarm(){
		return target;
	}
	
	protected boolean isAnyTargetInherited() {
		for(AlarmDefinition d : rawTargets) {
			if(config.isInherited(d)) return true;
		}
		return false;
	}
	
	/**
	 * Alarms that are not inherited never block the result; only an inherited, not overridden
	 * alarm makes it false. An empty list returns false.
	 */
	protected boolean isEveryTargetOverridden(){
		if(rawTargets.size()>0){
			for(AlarmDefinition d : rawTargets){
				if( config.isInherited(d) && !config.isOverridden(d))
					return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Cancels rather than stops any open edit before swapping models, so a half-typed value is
	 * dropped instead of being written through a row index that no longer matches.
	 */
	protected void rebuildModelInternal(){
		Collection<? extends AlarmProperty> props = getPropertiesForTarget();
		List<com.jidesoft.grid.Property> newModel = new ArrayList<>();
		if(target!=null){
			
			for(AlarmProperty<?> p : props){
				newModel.add(wrapToJideProperty(p));
			}
		}
		if (table.isEditing()){
			table.getCellEditor().cancelCellEditing();
		}
		table.setModel(new AlarmPropertyModel(newModel));
		// Expands all categories so no property row starts hidden in a collapsed group.
		table.expandAll();
	}
	
	@SuppressWarnings("deprecation")
	protected com.jidesoft.grid.Property wrapToJideProperty(AlarmProperty<?> prop){
		// The alarm name gets its own wrapper, which adds the editable rule and the duplicate-name
		// check.
		if(CommonAlarmProperties.Name.equals(prop)){
			return new NamePropWrapper();
		}
		return new PropWrapper<>(prop);
	}
	
	/**
	 * Queues the rebuild for a later event, so a rebuild asked for from inside a table write (mode
	 * change, add, rename) swaps the model only after that write has returned.
	 */
	protected void rebuildModel(){
		SwingUtilities.invokeLater(() -> rebuildModelInternal());
	}
	
	protected void refreshTitle(){
		if(target==null){
			title.setText(BundleUtil.i18n("tags.CustomEditor.Alarming.title.none"));
		}else if(rawTargets.size()>1){
			title.setText(BundleUtil.i18n("tags.CustomEditor.Alarming.title.multipleAlarms", rawTargets.size()));
		}else{
			title.setText(BundleUtil.i18n("tags.CustomEditor.Alarming.title.singleAlarm",target.getName()));
		}
	}
	
	/**
	 * Builds the row list in order. First the common config properties without any mode
	 * properties, then those of the current mode (Equality when unset), then the extended
	 * properties. Last come target properties not yet listed and not mode properties: well-known
	 * ones by their directory entry, all others as AssociatedData with the same name and type.
	 * Returns null when there is no target.
	 */
	protected Collection<? extends AlarmProperty<?>> getPropertiesForTarget(){
		if(target==null) return null;	
		List<AlarmProperty<?>> ret = new ArrayList<>(CommonAlarmProperties.CONFIG_PROPS);
		
		AlarmMode mode = target.getNonNull(AlarmModeProperties.Mode, AlarmMode.Equality);
		Collection<AlarmProperty<?>> modeProps = mode.getProperties();
		// Removes every mode's properties first so only those of the selected mode are listed;
		// switching mode therefore changes the rows, which is why PropWrapper.setValue rebuilds on
		// a mode change.
		ret.removeAll(AlarmModeProperties.MODE_PROPERTIES);
		if(modeProps != null && !modeProps.isEmpty()) {
			ret.addAll(modeProps);
		}
		
		if( extendedProps != null && !extendedProps.isEmpty() ){
			for (AlarmProperty p : extendedProps)
				ret.add(p);
		}
		
		for(Property<?> p : target.getProperties()){
			// Mode properties of other modes stored on the alarm are skipped here too, so old
			// values from a previous mode never show as associated data.
			if(!ret.contains(p) && !AlarmModeProperties.MODE_PROPERTIES.contains(p)){
				if(WellKnownAlarmPropertyDirectory.contains(p)){
					ret.add((AlarmProperty<?>) WellKnownAlarmPropertyDirectory.get(p.getName()));
				}else{
					ret.add(new AssociatedData(p.getName(), p.getType()));
				}
			}
		}
		
		return ret;
	}
	
	protected boolean isRowAssociatedData(int row){
		return ((AlarmPropertyModel)table.getModel()).isRowAssociatedData(row);
	}
	
	protected void showPropertyEditor(){
		if(table.getCellEditor()!=null){
			table.getCellEditor().stopCellEditing();
		}
		refreshTitle();
	}
	
	/**
	 * Closes the inline editor first so its value is written before the dialog reads the alarm.
	 * Uses the frame from setParentFrame when one is set, otherwise the designer frame, and
	 * repaints the table when the dialog reports back.
	 */
	protected void showBindingEditor(EditorButton button, AlarmProperty<?> property) {
		if(property != null) {
			if(table.getCellEditor() != null){
				table.getCellEditor().stopCellEditing();
			}

			TagPropEditFrame.Manager.openAlarmBinding(property,getAlarm(),controller,context,(parentFrame!=null?parentFrame:IgnitionDesigner.getFrame()),table::repaint);
		}
	}
	
	/**
	 * Two instances with separate editor caches: the editor one serves the active edit and passes
	 * on stop and cancel events, while the renderer one draws every other cell, so painting rows
	 * never reconfigures the component being edited.
	 */
	protected CustomEditorRenderer editor = new CustomEditorRenderer(true);
	protected CustomEditorRenderer renderer = new CustomEditorRenderer(false);
	

	public void setParentFrame(Component parent){
		this.parentFrame = parent;
	}
	
	/**
	 * Adapts one alarm property to a JIDE row. The row name falls back from the display name to
	 * the raw name, and a missing category goes under "Other". Every row shares the panel's editor
	 * and renderer.
	 */
	protected class PropWrapper<T> extends com.jidesoft.grid.Property{
		AlarmProperty<T> almProp;
		
		public PropWrapper(AlarmProperty<T> property){
			this.almProp = property;
			setName(property.getDisplayName()==null?property.getName():property.getDisplayName().toString());
			setCategory(property.getCategory()==null?"Other":property.getCategory().toString());
			setDescription(property.getDescription()==null?"":property.getDescription().toString());
			setCellEditor(editor);
			setTableCellRenderer(renderer);
		}
		
		protected boolean isBound(){
			return getAlarm()!=null && getAlarm().isPropertyBound(almProp);
		}
		
		public boolean isAssociatedData(){
			return almProp instanceof AssociatedData;
		}
		
		public boolean isEditable(){
			return true;
		}
		
		/**
		 * A bound property shows its binding text, such as an expression, instead of a value; with
		 * no alarm the property's default is shown.
		 */
		@Nullable
		public Object getValue() {
			if(getAlarm()==null){
				return almProp.getDefaultValue();
			}else if(isBound()){
				return getAlarm().getBoundProperty(almProp).getStringRepresentation();
			}else{
				return getAlarm().getOrDefault(almProp);
			}
		}
		
		/**
		 * Renames an associated-data entry by removing it and adding a property with the new name,
		 * the same type and the old value. It runs when the name changes and no entry with the new
		 * name exists. It also runs when the names match ignoring case, so "area" to "Area" gets
		 * through.
		 */
		public void setAssociatedDataName(String value) {
			if(isAssociatedData() && ((!TypeUtilities.equals(almProp.getName(),value) && !target.contains(new BasicProperty<>(value, Object.class))) || TypeUtilities.equalsIgnoreCase(almProp.getName(), value))){
				Object curVal = target.get(almProp);
				target.remove(almProp);
				target.set(new PropertyValue<>(new BasicProperty<>(value, almProp.getType()),curVal));
				rebuildModel();
			}
		}
		
		/**
		 * A bound row reports String so the table treats the binding text as plain text.
		 */
		public Class<?> getType(){
			return isBound()? String.class : almProp.getType();
		}
		
		public boolean isPreferred(){
			return isBound();
		}
		
		@SuppressWarnings("unchecked")
		public void setValue(Object value){
			if(getAlarm() != null && !isBound() ){
				Object newVal = TypeUtilities.coerce(value, almProp.getType());
				Object oldVal = getValue();
				getAlarm().set(almProp, (T) newVal);
				if(almProp.equals(AlarmModeProperties.Mode)) {
					rebuildModel();
				}
				fireAlarmPropertyChange(almProp.getName(), oldVal, newVal);
			}
		}
		
		public AlarmProperty<T> getAlarmProperty(){
			return almProp;
		}
	}
	
	protected class NamePropWrapper extends PropWrapper<String>{
		public NamePropWrapper(){
			super(CommonAlarmProperties.Name);
		}
		
		/**
		 * The name is editable only for an alarm that already has a non-blank name and when no
		 * selected alarm comes from the inherited configuration.
		 */
		public boolean isEditable() {
			return getAlarm() != null && !StringUtils.isBlank(getAlarm().getName()) 
					&& ! AlarmEditPanel.this.isAnyTargetInherited();
		}
		
		/**
		 * Blank names are silently ignored. A name already used by a different alarm in the
		 * configuration shows an error and leaves the name as it was. Otherwise the alarm is
		 * renamed and an "alarmName" change is fired.
		 */
		public void setValue(Object value){
			String oldName = (String) getValue();
			String newName = TypeUtilities.toString(value);
			if(!StringUtils.isBlank(newName)){
				AlarmDefinition other = config.get(newName);
				if(other != null && !other.equals(getAlarm())){
					ErrorUtil.showError("The alarm name '"+newName+"' is already defined.");
				}else{
					getAlarm().setName(newName);
					fireAlarmPropertyChange("alarmName", oldName, newName);
				}
 			}
		}
	}
	
	public class CustomEditorRenderer extends AbstractCellEditor implements TableCellEditor,TableCellRenderer,CellEditorListener{
		/**
		 * The editor most recently chosen by getCurrentComponent; getCellEditorValue and the stop
		 * and cancel forwarding both use it.
		 */
		CellEditor curEditor = null;
		CompositeEditor ret = new CompositeEditor();
		/**
		 * Editors cached per value type, created once and reused for every row of that type.
		 */
		Map<Class<?>, CellEditor> editorMap = new HashMap<>();
		/**
		 * Pipeline editors cached per property, each over its own combo model.
		 */
		Map<AlarmProperty<?>, CellEditor> customEditors = new HashMap<>();
		JLabel boundValueNonEditor = new JLabel();
		boolean isEditor;
		public CustomEditorRenderer(boolean isEditor){
			this.isEditor = isEditor;
			boundValueNonEditor.setBackground(Color.WHITE);
		}
		
		@SuppressWarnings("unchecked")
		protected CellEditor getEditorForProperty(AlarmProperty<?> property){
			CellEditor ret = null;
			boolean newEditor = false;
			if(property.equals(CommonAlarmProperties.ActivePipeline)){
				ret = customEditors.get(property);
				if(ret==null){
					ret =  new ComboEditor(activePipelineModel,true);
					newEditor = true;
					customEditors.put(CommonAlarmProperties.ActivePipeline, ret);
				}
			}else if(property.equals(CommonAlarmProperties.ClearPipeline)){
				ret = customEditors.get(property);
				if(ret==null){
					ret =  new ComboEditor(clearPipelineModel,true);
					newEditor = true;
					customEditors.put(CommonAlarmProperties.ClearPipeline, ret);
				}
			}else if(property.equals(CommonAlarmProperties.AckPipeline)){
				ret = customEditors.get(property);
				if(ret==null){
					ret =  new ComboEditor(ackPipelineModel,true);
					newEditor = true;
					customEditors.put(CommonAlarmProperties.AckPipeline, ret);
				}
			}else{
				Class<?> type;
				if(property.equals(CommonAlarmProperties.DisplayPath) || property instanceof AssociatedData){
					type = String.class;
				}else{
					type = property.getType();
				}
				
				ret = editorMap.get(type);
				// A null type, or a type the registry cannot serve, yields null, which
				// getCurrentComponent shows as "[Unknown Type]".
				if(ret==null && type!=null){
					if(type.isEnum()){
						ret = new ComboEditor(type.getEnumConstants());
					}else if(type == Boolean.class){
						ret = new ComboEditor(new Object[]{Boolean.TRUE,Boolean.FALSE});
					}else{
						ret = CellEditorManager.getEditor(type);
					}
					editorMap.put(type, ret);
					newEditor = true;
				}
			}
			if(newEditor && isEditor && ret != null){
				ret.addCellEditorListener(this);
			}
			return ret;
		}
		
		 @Override
		public Object getCellEditorValue() {
			return curEditor==null?null:curEditor.getCellEditorValue();
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table,Object value, boolean isSelected, boolean hasFocus, int row,int column) {
			return getCurrentComponent(table, value, isSelected, row, column, true);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,int column) {
			return getCurrentComponent(table, value, isSelected, row, column, false);
		}
		
		/**
		 * Bound rows show a plain label with the binding text and the active binding icon; others
		 * get the real editor's component. setCurrentProperty must run before the width is
		 * computed, since it decides whether the button is visible. For example, a 200-pixel
		 * column gives the editor 177 pixels when the button shows and 200 when it does not.
		 */
		protected Component getCurrentComponent(JTable table, Object value, boolean isSelected, int row,int column,boolean renderer) {
			final Component editComp;
			PropertyTableModel<?> model = (PropertyTableModel<?>)table.getModel();
			com.jidesoft.grid.Property property = model.getPropertyAt(row);
			if(((PropWrapper<?>)property).isBound()){
				boundValueNonEditor.setText(value==null?"":value.toString());
				boundValueNonEditor.setOpaque(true);
				editComp = boundValueNonEditor;
				ret.b.setIcon(bindingActive);
			}else{
				curEditor = getEditorForProperty(((PropWrapper<?>)property).getAlarmProperty());
				if(curEditor==null){
					LogManager.getLogger(getClass()).error(String.format("Editor not registered for property type '%s'",property.getType()));
					editComp = new JLabel("[Unknown Type]");
				}else{
					editComp = ((TableCellEditor)curEditor).getTableCellEditorComponent(table, value, isSelected, row, column); 
				}
				ret.b.setIcon(bindingIcon);
			}
			ret.setCurrentProperty(property);
			ret.setPreferredSize(new Dimension(table.getColumnModel().getColumn(column).getWidth(), 20));
			// Mirrors the table's enabled state, which refreshOverrideState turns off for
			// inherited alarms that are not overridden.
			editComp.setEnabled(table.isEnabled());
			ret.b.setEnabled(table.isEnabled());
			editComp.setPreferredSize(new Dimension(table.getColumnModel().getColumn(column).getWidth()-(ret.b.isVisible()?23:0), 20));
			ret.setComponent(editComp);
			return ret;
		}
		
		@Override
		public void editingCanceled(ChangeEvent e) {
			// Only events from the editor now in use and only on the editor instance are passed to
			// the table, so cached editors for other rows cannot end the current edit.
			if(e.getSource()==curEditor && isEditor){
				fireEditingCanceled();
			}
		}
		
		@Override
		public void editingStopped(ChangeEvent e) {
			if(e.getSource()==curEditor && isEditor){
				fireEditingStopped();
			}
		}

	    @Override
		public boolean stopCellEditing() {
	    	// Stops the inner editor first so its typed value is final before the table reads
	    	// getCellEditorValue.
	    	if(curEditor != null && isEditor){
	    		curEditor.stopCellEditing();
	    	}
			return super.stopCellEditing();
		}
	}
	
	/**
	 * Wraps one cell: a holder for the value component plus the binding button. The "hidemode 3"
	 * constraint makes a hidden button take no space.
	 */
	protected class CompositeEditor extends JPanel implements ActionListener{
		JPanel holder;
		EditorButton b;
		AlarmProperty<?> curProp;
		
		public CompositeEditor(){
			super(new MigLayout("ins 0,fill,hidemode 3"));
			setFocusable(false);
			holder = new JPanel(new BorderLayout());
			add(holder, "growx, push, wmax pref");
			b = new EditorButton(bindingIcon);
			b.setBackground(Color.WHITE);
			setBackground(Color.WHITE);
			add(b);
			b.addActionListener(this);
		}
	
		/**
		 * The button is shown only for bindable alarm properties; any other row leaves curProp
		 * null.
		 */
		public void setCurrentProperty(com.jidesoft.grid.Property prop){
			AlarmProperty<?> almProp = prop != null && prop instanceof PropWrapper<?> ? ((PropWrapper<?>)prop).getAlarmProperty() : null;
			b.setVisible(almProp != null && almProp.isBindable());
			curProp = almProp;
		}
		
		public void setComponent(Component c){
			holder.removeAll();
			if(c != null){
				holder.add(c, BorderLayout.CENTER);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			showBindingEditor(b, curProp);
		}
	}
	
	/**
	 * Toolbar-style button without focus; after each click it clears its own rollover look.
	 */
	public static class EditorButton extends JideButton implements ActionListener{
		public EditorButton(String text){
			super(text);
			init();
		}
		public EditorButton(Icon icon){
			super(icon);
			init();
		}
		protected void init(){
			setMargin(new Insets(1, 1, 1, 1));
			setFocusable(false);
			addActionListener(this);
		}
				
		@Override
		public void actionPerformed(ActionEvent e) {
			// clear the rollover state of the button after it was clicked
			Component source = (Component)e.getSource();
			// Sends a synthetic mouse-exited event to each registered mouse listener, last
			// registered first, so the button stops drawing as hovered after the click.
			MouseListener[] listeners = source.getMouseListeners();
			MouseEvent me = new MouseEvent(source,MouseEvent.MOUSE_EXITED,System.currentTimeMillis(),0,0,0,0,false); 
			for(int i = listeners.length -1 ; i >= 0; i--){
				listeners[i].mouseExited(me);
			}
		}
	}
	
	/**
	 * Wraps a combo box as a cell editor. Only editable combos can take focus. A null item is
	 * rendered with the no-pipeline label.
	 */
	protected class ComboEditor extends DefaultCellEditor{
		public ComboEditor(Object[] options){
			this(new DefaultComboBoxModel<Object>(options),false);
		}
		public ComboEditor(ComboBoxModel model,boolean editable){
			super(editable?new EditableComboBox(model):new JComboBox<>(model));
			JComboBox<?> comp = (JComboBox<?>)getComponent();
			comp.setFocusable(editable);
			comp.setEditable(editable);
			comp.setBorder(null);
			comp.setBackground(Color.WHITE);
			
			comp.setRenderer(new ComboListCellRenderer(){
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if(value == null)
						setText(BundleUtil.get().getStringLenient("SQLTags.Alarms.NoPipelineLabel"));
					return this;
				}
			});
			
			
			AlarmEditPanel.this.setFocusable(false);
		}
	}
	private static class EditableComboBox extends JComboBox {

	    public EditableComboBox(ComboBoxModel aModel) {
	        super(aModel);
	    }

	    @Override
	    public void setSelectedItem(Object anObject) {
	        super.setSelectedItem(anObject);
	        ((JTextField) getEditor().getEditorComponent()).setCaretPosition(0);
	    }
	}
	/**
	 * Holds one editor per binding kind and shows the one picked by the mode buttons. configure
	 * loads a property's current binding, and commitBinding writes the chosen binding back to the
	 * alarm.
	 */
	protected class BindingPanel extends JPanel {

		AlarmProperty<?> currentProp;
		ModeButton noBinding;
		ModeButton tagBinding;
		ModeButton exprBinding;
		ModeButton paramBinding;
		JPanel bindEditPanel;
		/**
		 * The mode now on display; commitBinding uses it to decide what to write, with null
		 * meaning no binding.
		 */
		BindType lastMode = null;
		TagExpressionEditor expressionComp;
		TagSelectionComponent tagSelComp;
		JComboBox<String> paramList;
		JPanel paramComponent;
		
		public BindingPanel(){
			super(new MigLayout("ins 0","[]3px!:push[][][][]"));
			initComponents();
		}
		
		protected void initComponents(){

			// The back link saves the binding rather than discarding it.
			Action doneAction = new AbstractAction(BundleUtil.get().getStringLenient("words.back"), VectorIcons.get("arrow-left")) {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					commitBinding();
				}
			};
			
			LinkButton done = new LinkButton(doneAction);
			ActionListener buttonListener = e -> {
                ModeButton source = (ModeButton)e.getSource();
                selectBindDisplay(source.getMode());
            };
            
			ButtonGroup grp = new ButtonGroup();
			noBinding = new ModeButton("TagEditor.Alerting.PropertyBinding.Mode.None", VectorIcons.get("disabled"),null);
			noBinding.addActionListener(buttonListener);
			
			tagBinding = new ModeButton("TagEditor.Alerting.PropertyBinding.Mode.Tag", VectorIcons.get("tag"),BindType.Tag);
			tagBinding.addActionListener(buttonListener);
			tagSelComp = TagSelectionTreePanel.gatewayTagsTree(context);
			
			expressionComp = new TagExpressionEditor(
					tagSelComp, 
					new TagFunctionFactory(new ContextDelegateFunctionFactory(context),null),
                    new RelativePathProvider() {

						@Override
						public boolean restrictToSameSource() {
							return false;
						}

						@Override
						public TagPath getTagPath() {
							return getTargetPath();
						}
                    }
                );
			
			JideMenu.PopupMenuCustomizer customizer = new AlarmPropMenu(new ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(expressionComp.getCodeEditor()));
			expressionComp.addContextMenu(new CustomMenu("TagEditor.Alarming.AlarmPropReference.Name", VectorIcons.get("property"),customizer));
			
			expressionComp.addToolbarAction(new CustomMenuPopupAction("TagEditor.Alarming.AlarmPropReference",VectorIcons.get("property"),customizer));
			
			exprBinding = new ModeButton("TagEditor.Alerting.PropertyBinding.Mode.Expression", VectorIcons.get("expressions"),BindType.Expression);
			exprBinding.addActionListener(buttonListener);
			
			paramList = new JComboBox<>();
			paramComponent = new JPanel(new MigLayout("","[]","[][grow]"));
			paramComponent.add(new JLabel("Parameter:"));
			paramComponent.add(paramList,"growx, push");
			
			paramBinding = new ModeButton("TagEditor.Alerting.PropertyBinding.Mode.UDTParam", VectorIcons.get("parameter"),BindType.UDTParameter);
			paramBinding.addActionListener(buttonListener);
			
			grp.add(noBinding);
			grp.add(tagBinding);
			grp.add(exprBinding);
			grp.add(paramBinding);
			
			
			add(done);
			add(noBinding);
			add(tagBinding);
			add(exprBinding);
			add(paramBinding,"hidemode 2, wrap");
			add(new JSeparator(),"span 5, growx,pushx,wrap");
			bindEditPanel = new JPanel(new BorderLayout());
			add(bindEditPanel,"span 5, grow, push");
			
			
		}
		
		/**
		 * Resets the displayed mode and loads parameter names from the controller. The parameter
		 * mode is hidden when the controller has none. The tag picker becomes a tabbed panel when
		 * the context supplies a tag tree model and the gateway tree otherwise, and is handed to
		 * the expression editor.
		 */
		public void init() {
			lastMode = null;
			String[] expandibles = controller.getBindables();
			paramBinding.setVisible(expandibles != null);
			paramList.setModel(expandibles==null? new DefaultComboBoxModel<>() : new DefaultComboBoxModel<>(expandibles));
			expressionComp.setParameters(expandibles);
			
			DefaultTreeModel model = controller.getContextProperties().get(TagEditController.TAG_TREE_MODEL);
			if(model != null && !(tagSelComp instanceof TagSelectionTreePanel.TSTabbedPanel))
				tagSelComp = TagSelectionTreePanel.tabbedPanel(context);
			else if( model == null && (tagSelComp instanceof TagSelectionTreePanel.TSTabbedPanel))
				tagSelComp = TagSelectionTreePanel.gatewayTagsTree(context);

			UtilsKt.resetModel(tagSelComp);
			CustomPropertyEditor.updateTagsPanelRoot(context, model, tagSelComp);
			expressionComp.setTagSelectionComponent(tagSelComp);
		}
		
		/**
		 * Writes the binding for the shown mode. An expression is stored as its text; a tag path
		 * is stored relative to the parent path; a parameter is stored in braces, so "Area"
		 * becomes "{Area}". With no mode, an existing binding is removed. Afterwards it clears the
		 * current property and display and returns to the property editor.
		 */
		public void commitBinding(){
			if(currentProp == null) return;
			if(lastMode == BindType.Expression){
				getAlarm().setBoundProperty(currentProp, new BoundAlarmProperty(expressionComp.getExpression(),lastMode));
			}else if(lastMode==BindType.Tag){
				TagPath sel = tagSelComp.getSelectedTagPath();
				sel = TagPathParser.relativize(sel,controller.getParentPath());
				getAlarm().setBoundProperty(currentProp, new BoundAlarmProperty(sel==null?null:sel.toStringFull(),lastMode));
			} else if(lastMode==BindType.UDTParameter){
				String selParam = TypeUtilities.toString(paramList.getSelectedItem());
				getAlarm().setBoundProperty(currentProp, new BoundAlarmProperty("{" + selParam + "}",lastMode));
			} else if(getAlarm().isPropertyBound(currentProp)){
				getAlarm().remove(currentProp);
			}
			onModify();
			currentProp = null;
			selectBindDisplay(null);
			AlarmEditPanel.this.showPropertyEditor();
		}
		
		protected void selectButton(BindType type){
			if(type==BindType.Tag){ 
				tagBinding.setSelected(true);
			} else if(type == BindType.Expression){
				exprBinding.setSelected(true);
			} else if(type == BindType.UDTParameter){
				paramBinding.setSelected(true);
			}else{
				noBinding.setSelected(true);
			}
			selectBindDisplay(type);
		}
		
		/**
		 * Loads the existing binding into the matching editor only, leaving the others blank. A
		 * stored tag path is resolved against the tag's own path and, unless that path is a type
		 * path, the tag tree is limited to that path's provider. A parameter binding "{Area}" is
		 * stripped to "Area" to select it in the list.
		 */
		public void configure(AlarmProperty<?> prop){
			currentProp = prop;
			BoundAlarmProperty boundVal = getAlarm().isPropertyBound(prop)?getAlarm().getBoundProperty(prop):null;
			BindType type = boundVal==null?null:boundVal.getBindType();
			
			String exprString = type==BindType.Expression?boundVal.getStringRepresentation():"";
			TagPath tagPath = type==BindType.Tag?TagPathParser.parseSafe(boundVal.getStringRepresentation()):null;
			String udtProp = type==BindType.UDTParameter?boundVal.getStringRepresentation():"";
			
			expressionComp.setExpression(exprString);
			if(tagPath != null){
				TagPath targetPath = getTargetPath();
				tagPath = TagPathParser.derelativize(tagPath, targetPath);
				tagSelComp.setSelectedTagPath(tagPath);
				if(!TagConstants.isTypePath(targetPath) && tagSelComp instanceof TagSelectionTreePanel){
					String src = tagPath.getSource();
					((TagSelectionTreePanel)tagSelComp).setModel(new TagSelectionTreeModel(context, () ->{
						return ProviderFilteredRootNode.filterFor(context,Collections.singletonList(src));
					}));
				}	
					
			}
			if(udtProp != null && udtProp.startsWith("{")){
				udtProp = udtProp.substring(1);
				if(udtProp.endsWith("}")){
					udtProp = udtProp.substring(0, udtProp.length() - 1);
				}
			}			
			paramList.setSelectedItem(udtProp);
			selectButton(type);
		}
		
		/**
		 * Returns early when the mode is unchanged, so reselecting the same button keeps the
		 * editor as it is; init and commitBinding reset the mode to null so the next selection
		 * always rebuilds.
		 */
		protected void selectBindDisplay(BindType mode){
			if(lastMode == mode)
				return;
			lastMode = mode;
			bindEditPanel.removeAll();
			final Component comp;
			if(mode==BindType.Expression){
				comp = expressionComp;
			}else if(mode==BindType.Tag){
				comp = (Component)tagSelComp;
			}else if(mode == BindType.UDTParameter){
				comp = paramComponent;
			}else{
				comp = new JPanel();
			}
			bindEditPanel.add(comp, BorderLayout.CENTER);
			
			bindEditPanel.revalidate();
			bindEditPanel.repaint();
		}
		
		protected class ModeButton extends JToggleButton{
			
			BindType mode;
			
			/**
			 * The label comes from the bundle key; a null mode stands for "no binding".
			 */
			public ModeButton(String key,Icon icon, BindType mode){
				super(BundleUtil.get().getStringLenient(key),icon);
				this.mode = mode;
			}
			
			public BindType getMode(){
				return mode;
			}
		}
	}

	/**
	 * Builds the edited tag's path from the parent path in the controller's context properties
	 * plus the tag name, or returns null when no parent path is set. It is the base for resolving
	 * relative tag bindings and expression paths.
	 */
	private TagPath getTargetPath(){
		TagPath p = controller.getContextProperties().get(TagEditController.PARENT_PATH);
		return p == null ? null : p.getChildPath(controller.getTarget().getOrDefault(WellKnownTagProps.Name));
	}
	
	protected class AlarmPropertyModel extends PropertyTableModel<com.jidesoft.grid.Property> implements StyleModel{
		CellStyle style = new CellStyle();
		
		public AlarmPropertyModel(List<com.jidesoft.grid.Property> newModel){
			super(newModel);
		}
		
		/**
		 * Out-of-range rows, such as -1 for no selection, and category rows count as not
		 * associated data.
		 */
		protected boolean isRowAssociatedData(int row){
			PropWrapper<?> pw = row >= 0 && row < getRowCount() && !isCategoryRow(row) ? (PropWrapper<?>)getPropertyAt(row) : null;
			return pw == null ? false : pw.isAssociatedData();
		}
		
		@Override
		public CellStyle getCellStyleAt(int row, int col) {
			if(col<=0 && !isCategoryRow(row)){
				if(isRowAssociatedData(row)){
					style.setForeground(Color.BLUE);
				}else{
					style.setForeground(IgnitionLookAndFeel.Colors.Base900);
				}
				return style;
			}
			return null;
		}
		
		public boolean isCellEditable(int row,int col){
			// The name column is editable only for associated-data rows, which is how those
			// entries are renamed.
			if(col==0 && isRowAssociatedData(row)){
				return true;
			}
			return super.isCellEditable(row, col);
		}
		
		/**
		 * Column 0 writes rename an entry, and a null name is ignored. onModify runs after every
		 * write, even one that changed nothing.
		 */
		public void setValueAt(Object value,int row,int col){
			if(col == 0){
				if(value != null)
					((PropWrapper<?>)getPropertyAt(row)).setAssociatedDataName(TypeUtilities.toString(value));
			}else{
				super.setValueAt(value, row, col);
			}
			onModify();
		}
		
		@Override
		public boolean isCellStyleOn() {
			return true;
		}
		
	}
	
	/**
	 * Inserts a clicked menu item as "{name}" over the editor's selection, using the item's
	 * component name and falling back to its label. Nothing is inserted when both are blank.
	 */
	protected abstract class CustomEditorReferenceMenuCustomizer  implements PopupMenuCustomizer, ActionListener{
		CodeEditor editor;
		public CustomEditorReferenceMenuCustomizer(CodeEditor editor){
			this.editor = editor;
		}
		
		public void actionPerformed(ActionEvent e){
			JMenuItem src = (JMenuItem)e.getSource();
			String val = src.getName();
			if(StringUtils.isBlank(val)){
				val = src.getText();
			}
			if(!StringUtils.isBlank(val)){
				editor.setSelectedText("{"+val+"}");
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	protected class AlarmPropMenu extends AbstractPropertyMenuCustomizer{

		public AlarmPropMenu(ItemSelectionHandler handler) {
			super(handler);
		}

		/**
		 * Lists the properties offered in the expression editor's reference menu: the current
		 * rows, then the evaluation-time properties under their own category, then the
		 * informational alarm properties.
		 */
		@Override
		protected Collection<Property<?>> getProperties() {
			List<Property<?>> ret = new ArrayList<>();
			Collection<? extends AlarmProperty> props = getPropertiesForTarget();
			for (AlarmProperty p : props){
				ret.add(p);
			}
			
			for(Property<?> p : EvaluationTimeProperties.getProperties()) {
				ret.add(new BasicDescriptiveProperty(p, "TagEditor.Alarming.AlarmPropReference.EvaluationProperties"));
			}
			
			for(AlarmProperty p : CommonAlarmProperties.INFO_PROPERTIES)
				ret.add(p);
			return ret;
		}
		
	}
}
