/*
 * Picks Swing cell editors, cell renderers and starting widths for result-table columns from each
 * column's Java class. Boolean, string, number and date columns get custom editors, and other
 * classes fall back to whatever the table has registered. Every renderer handed out is wrapped in
 * ResultTableCellRenderer, which asks the DataSetTableModel for add, delete and dirty state to
 * color each cell and marks null values with an icon. All three custom editors commit when focus
 * leaves them and cancel if the commit is refused, and the formatted editor also checks its text
 * on every insert or removal.
 */
package com.garvozo.ignition.designer.querybrowser;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Resolves a specific TableCellRenderer and TableCellEditor for a column in JTable
 * based on the data type of the cell.
 */


public class ResultTableColumnResolver {

	/**
	 * Both the wrapper and the primitive boolean class get the checkbox editor, and number and
	 * date columns share FormattedCellEditor, which picks its format from the class it is given.
	 */
	public static TableCellEditor getEditorForColumn(Class<?> columnClass, JTable table) {
		if(columnClass == Boolean.class || columnClass == boolean.class){
			return new BooleanCellEditor(columnClass);
		}else if(columnClass == String.class){
			return new TextCellEditor(columnClass);
		}else if(TypeUtilities.isNumber(columnClass)){
			return new FormattedCellEditor(columnClass);
		}else if(Date.class.isAssignableFrom(columnClass)){
			return new FormattedCellEditor(columnClass);
		}else{
			return table.getDefaultEditor(columnClass);
		}
	}
	
	/**
	 * Only Date subclasses and Boolean get FormattedCellRenderer; the result is always wrapped, so
	 * row-state coloring applies to every column whatever renderer draws it.
	 */
	public static TableCellRenderer getRendererForColumn(Class<?> columnClass, JTable table, ResultTable.DataSetTableModel tableModel) {
		TableCellRenderer renderer;
		
		if(Date.class.isAssignableFrom(columnClass)||
				Boolean.class.isAssignableFrom(columnClass)){
			renderer = new FormattedCellRenderer(columnClass);
		}else{
			renderer = table.getDefaultRenderer(columnClass);
		}
		
		// Falls back to the Object renderer when none is registered for the class, so the wrapper
		// always receives a delegate.
		if(renderer == null){
			renderer = table.getDefaultRenderer(Object.class);
		}
		
		return new ResultTableCellRenderer(renderer, tableModel);
	}
	
	/**
	 * Unlike the editor choice, unknown classes get 100 here, the same as numbers, and primitive
	 * boolean shares the 50 used for Boolean.
	 */
	public static int getWidthForColumn(Class<?> columnClass){
		if(columnClass == Boolean.class || columnClass == boolean.class){
			return 50;
		}else if(columnClass == String.class){
			return 200;
		}else if(TypeUtilities.isNumber(columnClass)){
			return 100;
		}else if(Date.class.isAssignableFrom(columnClass)){
			return 150;
		}else{
			return 100;
		}
	}

	private static class FormattedCellRenderer extends DefaultTableCellRenderer {
		private Class<?> backingType;
		private Format format;
		
		public FormattedCellRenderer(Class<?> type){
			backingType = type;
			// Only date types get a format; for Boolean the format stays null and rendering is
			// handed off below.
			if(Date.class.isAssignableFrom(backingType)){
				format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				setHorizontalAlignment(SwingConstants.LEFT);
			}
		}
		
		public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, 
                boolean hasFocus, int row, int column) {
			JLabel label;
			// The superclass call sets colors, border and default text, and the text is then
			// replaced for nulls and dates.
			label = (JLabel)super.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, row, column);
			
			if(value==null) {
				label.setText("");
			}else if(format!=null){
				label.setText(format.format(value));
			}
			
			/* Boolean values are handed to the table's default Boolean renderer. */
			if(value instanceof Boolean){
				// The label configured above is discarded in this case, so the table's checkbox
				// renderer decides the look.
				TableCellRenderer booleanRenderer = table.getDefaultRenderer(Boolean.class);
				return booleanRenderer.getTableCellRendererComponent(
						table, value, isSelected, hasFocus, row, column);
			}
			
			return label;
		}
	}
		
	/**
	 * Background priority is added row, then deleted row, then dirty cell, then selection, then
	 * stripe; for example, a selected row that was added still shows ADD_BG.
	 */
	private static class ResultTableCellRenderer implements TableCellRenderer {
		
		TableCellRenderer renderer;
		ResultTable.DataSetTableModel tableModel;
		
		public static final Color ADD_BG =  new Color(185, 255, 205, 255);
		public static final Color DELETE_BG = new Color(255, 225, 225, 255);
		public static final Color DIRTY_BG = new Color(187, 187, 255, 255);
		public static final Color ODD_BG = new Color(239, 239, 239, 255);
		public static final Color REG_BG = new Color(255, 255, 255, 255);
		public static final Color SEL_BG = IgnitionLookAndFeel.Colors.Primary;
		
		public ResultTableCellRenderer(TableCellRenderer renderer, ResultTable.DataSetTableModel tableModel){
  			super();
  			this.renderer = renderer;
  			this.tableModel = tableModel;
  		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component comp;
	  		
  			// Without a delegate a plain label is built from toString, with empty text for null.
  			if(renderer!=null)
				comp = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  			else
  				comp = new JLabel(value==null?"":value.toString());
  	       
  	        if(tableModel.hasAddFlag(row)){
  	        	comp.setBackground(ADD_BG);
  	        }else if(tableModel.hasDeleteFlag(row)){
  	        	comp.setBackground(DELETE_BG);
  	        }else if(tableModel.hasDirtyCell(row, column)){
  	        	comp.setBackground(DIRTY_BG);
  	        }else if(isSelected){
  	        	comp.setBackground(SEL_BG);
  	        }else if(row%2==0){
  	        	comp.setBackground(ODD_BG);
  	        }else{
  	        	comp.setBackground(REG_BG);
  	        }
  	        
  	        // The icon is cleared for non-null values because one renderer component draws many
  	        // cells, and a null icon would otherwise carry over to the next cell.
  	        if(comp instanceof JLabel){
  	        	JLabel tmp = (JLabel)comp;
  	        	if(value==null)
  	        		tmp.setIcon(IconUtil.getRootIcon("null.png"));
  	        	else
  	        		tmp.setIcon(null);
  	        }
  	         
			return comp;
		}
	}
	

	// JTextField editor for use with strings
	private static class TextCellEditor extends DefaultCellEditor {

		private JTextField textField;

		public TextCellEditor(Class<?> type) {
			super(new JTextField());
			textField = (JTextField) getComponent();
			textField.setHorizontalAlignment(SwingConstants.LEFT);
			// Leaving the field commits the text, or cancels if the commit is refused, so the
			// editor never stays open after focus moves away.
			textField.addFocusListener(new FocusListener(){
				public void focusGained(FocusEvent e){
				}
				public void focusLost(FocusEvent e){
					if(!stopCellEditing())
						cancelCellEditing();
				}
			});
			textField.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		}
	}
	
	private static class BooleanCellEditor extends DefaultCellEditor{

		private JCheckBox checkBox;
		/**
		 * Remembers whether the column is Boolean or primitive boolean so the edited value goes
		 * back as that class.
		 */
		private Class<?> backingType;
		
		public BooleanCellEditor(Class<?> type) {
			super(new JCheckBox());
			backingType = type;
			checkBox = (JCheckBox)getComponent();
			checkBox.setHorizontalAlignment(JCheckBox.CENTER);
			checkBox.setVerticalAlignment(JCheckBox.CENTER);
			checkBox.addFocusListener(new FocusListener(){
				public void focusGained(FocusEvent e) {}
				public void focusLost(FocusEvent e) {
					if(!stopCellEditing())
						cancelCellEditing();
				}
			});
		}
		
		/**
		 * Returning false means a click that starts editing a checkbox cell does not change the
		 * table's row selection.
		 */
		public boolean shouldSelectCell(EventObject anEvent){
			return false;
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			JCheckBox cb = (JCheckBox)super.getTableCellEditorComponent(table, value, isSelected, row, column);
			// The stored value is passed through coerce so that the checkbox can be driven by it.
			cb.setSelected((Boolean)TypeUtilities.coerce(value, Boolean.class));
			return cb;
		}
		
		public Object getCellEditorValue() {
			// Converts the checkbox state back to the column's own class.
			return TypeUtilities.coerce(checkBox.isSelected(), backingType);
		}
	}
	

	/**
	 * Edits number and date columns through a JFormattedTextField whose formatter matches the
	 * column class, and listens to its own document to flag bad input while typing.
	 */
	private static class FormattedCellEditor extends DefaultCellEditor implements DocumentListener {

		private Class<?> type;
		private JFormattedTextField formattedTextField;
		private Format format;

		public FormattedCellEditor(Class<?> type) {
			super(new JFormattedTextField());
			this.type = type;
			formattedTextField = (JFormattedTextField) getComponent();

			DefaultFormatter formatter = null;
			// Set up the format for the editor and add listeners
			if (TypeUtilities.isNumber(type)) {
				// Numbers use the '#,##0.####' pattern, which in DecimalFormat terms allows
				// grouping separators and up to four fraction digits.
				format = FormatUtil.getDecimalFormat("#,##0.####");
				formatter = new NumberFormatter((NumberFormat) format);
				((NumberFormatter)formatter).setFormat(format);
			}

			if(Date.class.isAssignableFrom(type)){
				format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				formatter = new DateFormatter((SimpleDateFormat) format);
				((DateFormatter)formatter).setFormat(format);
			}

			// getEditorForColumn builds this editor only for number and date classes, so one of
			// the two branches above has set formatter and format.
			formattedTextField.setFormatterFactory(new DefaultFormatterFactory(formatter));
			// PERSIST keeps typed text on focus loss instead of committing or reverting it,
			// leaving that choice to the focus listener's stopCellEditing call below.
			formattedTextField.setFocusLostBehavior(JFormattedTextField.PERSIST);
			formattedTextField.getDocument().addDocumentListener(this);

			if(TypeUtilities.isNumber(type))
				formattedTextField.setHorizontalAlignment(SwingConstants.RIGHT);
			
			if(Date.class.isAssignableFrom(type))
				formattedTextField.setHorizontalAlignment(SwingConstants.LEFT);
			
			formattedTextField.addFocusListener(new FocusListener(){
				public void focusGained(FocusEvent e){
				}
				public void focusLost(FocusEvent e){
					if(!stopCellEditing()){
						cancelCellEditing();
					}
				}
			});
			formattedTextField.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			JFormattedTextField ftf = (JFormattedTextField) super.getTableCellEditorComponent(
					table, value, isSelected, row, column);

			// Shows the cell's current value through the formatter, replacing the text the
			// superclass set.
			ftf.setValue(value);
			return ftf;
		}

		public Object getCellEditorValue() {
			// The formatter may return a parsed type other than the column class, for example Long
			// or Double from a number format, so coerce converts it back.
			return TypeUtilities.coerce(formattedTextField.getValue(), type);
		}

		public boolean stopCellEditing() {
			JFormattedTextField ftf = (JFormattedTextField) getComponent();
			// Invalid text returns false and keeps the cell unchanged; when this runs from the
			// focus listener, editing is then cancelled and the typed text is discarded.
			if (ftf.isEditValid()) {
				try {
					// The ParseException is ignored because isEditValid has just confirmed the
					// text parses.
					ftf.commitEdit();
				}
				catch (java.text.ParseException exc) {
				}
				return super.stopCellEditing();
			}else{
				return false;
			}
		}

		// DocumentListener methods
		public void insertUpdate(DocumentEvent e) {
			// Parsing first sends bad text straight to the pink branch; valid text is committed at
			// once so the field's value follows typing, and the look-and-feel background is
			// restored.
			try {
				format.parseObject(formattedTextField.getText());
				formattedTextField.commitEdit();
				formattedTextField.setBackground(UIManager.getColor("JFormattedTextField.background"));
			}
			catch (ParseException pe) { // not a valid value
				formattedTextField.setBackground(Color.pink);
			}
			catch (NumberFormatException nfe) {
				formattedTextField.setBackground(Color.pink);
			}
		}

		public void removeUpdate(DocumentEvent e) {
			try {
				// Same check as insertUpdate, so deleting characters can turn a field pink or back
				// to normal.
				format.parseObject(formattedTextField.getText());
				formattedTextField.commitEdit();
				formattedTextField.setBackground(UIManager.getColor("JFormattedTextField.background"));
			}
			catch (ParseException exc) { // not a valid value
				formattedTextField.setBackground(Color.pink);
			}
			catch (NumberFormatException nfee) {
				formattedTextField.setBackground(Color.pink);
			}
		}

		/**
		 * Attribute changes do not alter the text, so there is nothing to check here.
		 */
		public void changedUpdate(DocumentEvent e) {
		}
	}
}
