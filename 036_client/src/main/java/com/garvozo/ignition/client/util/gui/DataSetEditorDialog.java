/*
 * Shows a modal dialog that lets the user edit a Dataset in a table and then returns the edited
 * copy. editDataSet hands the input to the panel's editModel, which copies it into three parallel
 * lists (column names, column types, and one value list per column). The DSTableModel reads those
 * lists, and toolbar actions, key bindings and cell editors change them in place. After each
 * structural change the code calls model.update and updateEnabled. On OK, getDataSet builds a new
 * BasicDataset from the lists; editModel must run before any action or getDataSet, since model and
 * the lists are only set there.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.jidesoft.grid.BooleanCellEditor;
import com.jidesoft.grid.ByteCellEditor;
import com.jidesoft.grid.DoubleCellEditor;
import com.jidesoft.grid.FloatCellEditor;
import com.jidesoft.grid.IntegerCellEditor;
import com.jidesoft.grid.LongCellEditor;
import com.jidesoft.grid.ShortCellEditor;
import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Both buttons hide the dialog instead of disposing it, so the same instance and its panel can be
 * reused by later editDataSet calls.
 */
public class DataSetEditorDialog extends JDialog {

    private static final int MIN_COLUMN_WIDTH=100;
	
    private final DatasetEditorPanel editor;
    /**
     * True means the last showing ended without OK; only the OK action sets it to false.
     */
    private boolean cancel=true;
    
    public DataSetEditorDialog(JComponent parent) {
    	// The owner is the Frame that contains parent, and the true flag makes the dialog modal,
    	// so setVisible(true) blocks the caller.
    	super((Frame)SwingUtilities.getAncestorOfClass(Frame.class,parent), "Dataset Editor", true);
    	setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    	editor = new DatasetEditorPanel();
    	
    	JButton okButton = new JButton(new BaseAction("Actions.OK") {
    	    public void actionPerformed(ActionEvent e) {
    	        // Commits or drops any in-progress cell edit first, so a value still being typed
    	        // is written to the lists before getDataSet reads them.
    	        editor.stopTableEditing();
    	    	cancel=false;
    	        DataSetEditorDialog.this.setVisible(false);
    	    }
    	});
    	JButton cancelButton = new JButton(new BaseAction("Actions.Cancel") {
    	    public void actionPerformed(ActionEvent e) {
                editor.stopTableEditing();
    	        cancel=true;
    	        DataSetEditorDialog.this.setVisible(false);
    	    }
    	});
    	
    	JPanel pane = new JPanel(new MigLayout());
    	pane.add(editor, "push, grow, wrap");
    	pane.add(okButton, "ax 50%, split");
    	pane.add(cancelButton);
    	
    	setContentPane(pane);
    	setSize(500,500);
    	ErrorUtil.centerComponent(this, parent);
    	// Pressing Enter in the dialog triggers OK.
    	getRootPane().setDefaultButton(okButton);
    }
    
    /**
     * Launches the editor and returns the DataSet.
     * @param dataSet the initial contents of the DataSet
     * @return the DataSet, or null if editing was cancelled
     */
    public Dataset editDataSet(Dataset dataSet) {
    	// Reset on every call so that closing the window through its decoration, which runs
    	// neither button action, counts as a cancel.
    	cancel=true;
    	editor.editModel(dataSet);
    	// Blocks here until OK or Cancel hides the modal dialog.
    	super.setVisible(true);
    	if( cancel ) return null;
    	return editor.getDataSet();
    }

    /* Override setLocation to prevent the dialog from being offscreen. */
    @Override
    public void setLocation(int x, int y) {

	// Uses the bounds and insets (taskbars, docks) of the screen the dialog is currently on, so
	// the clamping works on multi-monitor setups.
	GraphicsConfiguration gc = MultiMonitorUtil.getDeviceAt(MultiMonitorUtil.findScreen(this)).getDefaultConfiguration();
	Rectangle bounds = gc.getBounds();
	Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

	/* Top of screen */
	if (y < bounds.y + screenInsets.top) {
	    y = bounds.y+screenInsets.top;
	}
	/* Bottom of screen */
	else if ((y + this.getHeight()) > (bounds.y + bounds.height - screenInsets.bottom)) {
	    y = (bounds.y + bounds.height - this.getHeight() - screenInsets.bottom);
	}

	/* Left of screen */
	if (x < bounds.x + screenInsets.left) {
	    x = bounds.x+screenInsets.left;
	}
	/* Right of screen */
	else if ((x + this.getWidth()) > (bounds.x + bounds.width - screenInsets.right)) {
	    x = (bounds.x + bounds.width - this.getWidth() - screenInsets.right);
	}
	

	super.setLocation(x, y);
    }
    
    /**
     * This is the component which is used by the dialog above.
     */
    public static class DatasetEditorPanel extends JPanel {

        /**
         * The types offered in the Add Column popup; the list shows them by simple name through
         * ClassListCellRenderer.
         */
        private static final Class[] COLUMN_CLASSES = new Class[] {Date.class, String.class, Integer.class, Long.class, Short.class, Float.class, Double.class, Boolean.class};

        private final JTable table;
        private DSTableModel model;
        /**
         * Dataset mode allows column changes; Array mode disables Add Column and Delete Column in
         * updateEnabled.
         */
        private Mode mode = Mode.Dataset;
        private JLabel colName;
        private JLabel colType;
        private List<String> columnNames;
        private List<Class<?>> columnTypes;
        /**
         * Column-major storage: data.get(c) holds every value of column c. All inner lists must
         * keep the same length, because the row count is read from the first one.
         */
        private List<List<Object>> data;

        private final Action addRow;
        private final Action delRow;
        private final Action clear;
        private final JButton addCol;
        private final Action delCol;

        public enum Mode {
            Dataset,
            Array
        }

        public DatasetEditorPanel() {
            // A column type taken from the dataset can be null; the override makes such columns
            // use the Object renderer instead of getting no renderer.
            table = new JTable() {
                @Override
                public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
                    if( columnClass == null ) return getDefaultRenderer(Object.class);
                    else return super.getDefaultRenderer(columnClass);
                }
            };

            // The renderer gets its own editor from a separate createTableCellEditor call, so
            // drawing cells does not reuse the component of the editor that is actually editing.
            table.setDefaultRenderer(Color.class, new ArbitraryEditorTableCellRenderer(ColorEditor.createTableCellEditor()));
            table.setDefaultEditor(Color.class, ColorEditor.createTableCellEditor());
            setPrimitiveEditors();
            table.setDefaultRenderer(Date.class, new DateCellRenderer());
            table.setDefaultEditor(Date.class, new DateCellEditor());
            // Listens to both row and column selection so the indicators and enabled states
            // refresh whichever way the selection changes. The field is non-null here because
            // instance field initializers run before the constructor body.
            table.getSelectionModel().addListSelectionListener(selectionListener);
            table.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);
            table.getTableHeader().setReorderingAllowed(false);
            table.setCellSelectionEnabled(true);
            // With this on, every fireTableStructureChanged from model.update rebuilds the table
            // columns from the model.
            table.setAutoCreateColumnsFromModel(true);
            table.setRowHeight(18);
            
            DefaultToolBar tbar = new DefaultToolBar(SwingConstants.VERTICAL);
            tbar.setRollover(true);
            tbar.setFloatable(false);
            addRow = new AbstractAction("Add Row", VectorIcons.get("row-add")) {
                public void actionPerformed(ActionEvent e) {
                    addRow();
                }
            };
            delRow = new AbstractAction("Delete Row", VectorIcons.get("row-delete")) {
                public void actionPerformed(ActionEvent e) {
                    deleteRow();
                }
            };
            addCol = new AbstractJidePopupButton(VectorIcons.get("column-add")) {
                protected void initPopup(JidePopup popup) {
                    stopTableEditing();
                    new AddColumnPanel().init(popup, this);
                }
            };
            delCol = new AbstractAction("Delete Column", VectorIcons.get("column-delete")) {
                public void actionPerformed(ActionEvent e) {
                    deleteCol();
                }
            };
            clear = new AbstractAction("Clear DataSet", VectorIcons.get("clear-erase")) {
                public void actionPerformed(ActionEvent e) {
                    clear();
                }
            };
            
            Action copy = new AbstractAction("Copy DataSet", VectorIcons.get("copy")) {
                public void actionPerformed(ActionEvent e) {
                    copy();
                }
            };
            
            Action paste = new AbstractAction("Paste DataSet", VectorIcons.get("paste")) {
                public void actionPerformed(ActionEvent e) {
                    paste();
                }
            };
            
			// Delete goes through delRow, so it asks for the same confirmation as the toolbar
			// button.
			table.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0), "delete");
			table.getActionMap().put("delete",delRow);

			table.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "escape");
			table.getActionMap().put("escape",new AbstractAction("escape") {
                public void actionPerformed(ActionEvent ae) {
                    table.clearSelection();
                }
            });

			table.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ctrl A"), "selectAll");
			table.getActionMap().put("selectAll",new AbstractAction("selectAll") {
                public void actionPerformed(ActionEvent ae) {
                    table.selectAll();
                }
            });
			
			addRow.putValue(Action.SHORT_DESCRIPTION,"Add row");
            delRow.putValue(Action.SHORT_DESCRIPTION,"Delete selected rows");
            addCol.setToolTipText("Add column");
            delCol.putValue(Action.SHORT_DESCRIPTION,"Delete selected column");
            clear.putValue(Action.SHORT_DESCRIPTION,"Delete all rows");
            copy.putValue(Action.SHORT_DESCRIPTION,"Copy to clipboard");
            paste.putValue(Action.SHORT_DESCRIPTION,"Paste from clipboard");
		    	
			tbar.add(addRow);
			tbar.add(delRow);
			tbar.add(addCol);
			tbar.add(delCol);
			tbar.add(clear);
			tbar.add(copy);
			tbar.add(paste);
			
			JPanel columnIndicators=new JPanel();
			colName = new JLabel("Column Name: ----");
			colType = new JLabel("Column Type: ----");
			columnIndicators.add(colName);
			columnIndicators.add(colType);
			
			setLayout(new BorderLayout());
			add(new JScrollPane(table), BorderLayout.CENTER);
			add(tbar, BorderLayout.EAST);
            add(columnIndicators, BorderLayout.SOUTH);
			
			// Runs while model is still null; the null checks in updateEnabled leave Add Row and
			// Clear disabled until editModel is called.
			updateEnabled();
        }

	private final ListSelectionListener selectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    int col=table.getSelectedColumn();
			// Name and type are shown only for exactly one selected column; otherwise the
			// placeholders are restored.
			if( table.getSelectedColumnCount()!=1 ) { // no column or several columns selected
				colName.setText("Column Name: ----");
				colType.setText("Column Type: ----");
					}
			else if (col<model.getColumnCount()) {
					colName.setText("Column Name: "+model.getColumnName(col));
					String typeName=model.getColumnClass(col).getSimpleName();
					colType.setText("Column Type: "+typeName);
			}
		    updateEnabled();
		}
	};

    /**
     * Make sure that any editing on a cell has stopped. This leads to smoother use when a user clicks
     * a button after editing a field.
     */
    public void stopEditing() {
        TableCellEditor editor = table.getCellEditor();
        if( editor != null ) editor.stopCellEditing();
    }

    public JTable getTable() {
        return table;
    }

    /**
     * Rules: rows can be added only when there is at least one column, deleted only when rows are
     * selected, and cleared only when rows exist. Columns can be added or deleted only in Dataset
     * mode.
     */
    void updateEnabled() {
		addRow.setEnabled(model!=null && model.getColumnCount()>0);
		delRow.setEnabled(table.getSelectedRowCount()>0);
		delCol.setEnabled(mode==Mode.Dataset && table.getColumnModel().getSelectedColumnCount()>0);
		addCol.setEnabled(mode==Mode.Dataset);
		clear.setEnabled(model!=null && model.getRowCount()>0);
	}
	
	/**
	 * Inserts a row of default values just below the selected row, or appends one when nothing is
	 * selected. Example: with row 2 selected the new row goes to index 3.
	 */
	void addRow() {
            stopTableEditing();
	    int index = table.getSelectedRow();
	    if( index==-1 ) {
		    index = model.getRowCount();
	    } else {
		    index++;
	    }
	    for( int c=0;c<model.getColumnCount();c++ ) {
		    List<Object> column = data.get(c);
		    // Each column gets the default for its own type, so all column lists grow by one and
		    // stay the same length.
		    column.add(index, TypeUtilities.getInitValueForClass(columnTypes.get(c)));
	    }
            model.update();
            updateEnabled();
	}
	/**
	 * Removes every selected row after a confirmation, doing nothing when none is selected or the
	 * user declines.
	 */
	void deleteRow() {
            stopTableEditing();
	    int[] sel = table.getSelectedRows();
	    if( sel.length>0 ) {
		    String message = sel.length>1 ?
		    		"<HTML>Are you sure you want to<BR>delete these "+sel.length+" rows?" :
		    		"Are you sure you want to delete this row?";
		    // Only an explicit TRUE counts as consent; a null answer is treated like No.
		    Boolean confirm = ErrorUtil.showConfirm(this, message, "Confirm");			    
		    if( Boolean.TRUE.equals(confirm) ) {
		    	// getSelectedRows gives ascending indices, so removal runs from the last one to
		    	// keep earlier indices valid. Example: for {1,3}, row 3 goes first; removing 1
		    	// first would shift the old row 4 to index 3.
		    	for( int i=sel.length-1;i>=0;i-- ) {
		    		for( int c=0;c<model.getColumnCount();c++ ) {
				    List<Object> column = data.get(c);
				    column.remove(sel[i]);
		    		}
		    	}
		    	model.update();
		    	updateEnabled();
		    }
	    }
	}
	/**
	 * Empties every column list but keeps the columns, names and types.
	 */
	void clear() {
            stopTableEditing();
	    String message = "<HTML>Are you sure you want to delete all rows?";
	    Boolean confirm = ErrorUtil.showConfirm(this, message, "Confirm");			    
	    if( Boolean.TRUE.equals(confirm) ) {
		for( int c=0;c<model.getColumnCount();c++ ) {
			data.get(c).clear();
		}
		    model.update();
		    updateEnabled();
	    }
	}
	/**
	 * Puts the current contents on the clipboard as CSV text produced by
	 * DatasetUtilities.toCSVJava.
	 */
	void copy() {
		Dataset ds = getDataSet();
		if (ds != null) {
			ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(DatasetUtilities.toCSVJava(ds, false, true, false)));
		}
	}
	/**
	 * Parses clipboard text as CSV and replaces the whole table with the result. Parse failures
	 * are reported in an error dialog and leave the current data unchanged.
	 */
	void paste() {
		String clipBrd = ClipboardUtil.doPasteTransferableFromClipboard();
		if (clipBrd != null) {
			try {
			Dataset dataset = DatasetUtilities.fromCSVJava(clipBrd);
			if (dataset != null) {
				// The one-argument editModel switches the panel to Dataset mode, even if it was in
				// Array mode before the paste.
				editModel(dataset);
			}
			} catch (Exception ex) {
				ErrorUtil.showError("Error pasting dataset from clipboard.", ex);
			}
		}
	}
	
	/**
	 * Lists column types by their simple name (for example "Integer") instead of the full class
	 * name.
	 */
	static class ClassListCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if( value instanceof Class ) {
				String typeName = ((Class) value).getSimpleName();
				setText(typeName);
			}
			return this;
		}
	}
	
	/**
	 * Popup content for adding a column: a name, an insert position and a type. It is built fresh
	 * each time the popup opens, so positions and the default reflect the current columns and
	 * selection.
	 */
	private class AddColumnPanel extends JPanel {
		AbstractJidePopupButton popupButton;
		JTextField nameField;
		ValidatedTextField nameValidator;
		JComboBox<Integer> position;
		JList<Class> list;
		JButton okButton;
		AddColumnPanel() {
			super(new MigLayout());
			int col = table.getSelectedColumn();
			
			nameField = new JTextField(15);
			nameValidator = new ValidatedTextField(nameField) {
			    protected String validate(String textValue) {
			        if(StringUtils.isBlank(textValue))
			            return "Column name must not be blank";
			        // A name that is blank or already used keeps nameValidator invalid, which
			        // keeps Add Column disabled.
			        if(columnNames.contains(textValue)) return "Column name is already in use.";
			        return null;
			    }
			};
			// Positions run from 0 to the column count, so the last one appends. Example: with 3
			// columns and column 1 selected, the choices are 0..3 and 2 is preselected.
			Integer[] positions = new Integer[model.getColumnCount()+1 /*could be added to end*/];
			for( int i=0;i<positions.length;i++ ) positions[i] = i;
			position = new JComboBox<Integer>(positions); 
			position.setEditable(false);
			position.setSelectedIndex(col==-1?model.getColumnCount():col+1);
			
			list = new JList<Class>(COLUMN_CLASSES);
			list.setCellRenderer(new ClassListCellRenderer());
			
			// okAction is already set here because field initializers run before the constructor
			// body.
			okButton = new JButton(okAction);
			
			add(new HeaderLabel("Name"));
			add(nameValidator, "gapright 16px");
			add(new HeaderLabel("Position"));
			add(position, "wrap");
			
			add(new HeaderLabel("Type"), "ay 0%");
			add(new JScrollPane(list), "push, grow, spanx 3, wrap");
			add(okButton, "spanx 4, ax 50%");
			
			nameField.requestFocusInWindow();
			updateEnabled();

		        // Each listener re-checks the OK button whenever the name's validity, the type
		        // selection or the position changes.
		        Listen.toProperty(nameValidator, "dataValid", v -> updateEnabled());
		        list.addListSelectionListener(e -> updateEnabled());
		        Listen.toCombobox(position, p -> updateEnabled());
		}
		/**
		 * Must be called after construction: it installs the panel in the popup and keeps the
		 * button so okAction can hide the popup.
		 */
		void init(JidePopup popup, AbstractJidePopupButton button) {
			this.popupButton = button;
			popup.setContentPane(this);
			popup.setDefaultFocusComponent(nameField);
			popup.getRootPane().setDefaultButton(okButton);
		}
		private void updateEnabled() {
			okAction.setEnabled(list.getSelectedIndex()>=0 && nameValidator.isDataValid() && position.getSelectedIndex()>=0);
		}
		private final Action okAction = new AbstractAction("Add Column") {
		    {
                // Starts disabled until a valid name, a type and a position are all present.
                setEnabled(false);
            }

            public void actionPerformed(ActionEvent e) {
				String name = nameField.getText();
				Integer location = (Integer)position.getSelectedItem();
				Class colClass = list.getSelectedValue();
				assert location!=null;
				assert colClass!=null;
				// The new column gets one default value per existing row, so its length matches
				// the other columns.
				List<Object> newCol = new ArrayList<Object>(model.getRowCount());
				for( int i=0;i<model.getRowCount();i++) {
					Object value = TypeUtilities.getInitValueForClass(colClass);
					newCol.add(value);
				}
				// Name, type and values are inserted at the same index so the three lists stay
				// aligned.
				columnNames.add(location, name);
				columnTypes.add(location, colClass);
				data.add(location, newCol);
				model.update();
				// Calls the outer panel's updateEnabled, not this popup's method of the same name.
				DatasetEditorPanel.this.updateEnabled();
				popupButton.hidePopup();
			}
		};
	}
	/**
	 * Deletes the single selected column after a confirmation, warning instead when zero or
	 * several columns are selected.
	 */
	void deleteCol() {
            stopTableEditing();
	    int col = table.getSelectedColumn();
	    if( table.getSelectedColumnCount()!=1 ) {
	    	ErrorUtil.showWarning("Please select exactly one column to delete.", "Select a column");
	    } else {
				Boolean confirm = ErrorUtil.showConfirm(this, "Are you sure you want to delete column '"+model.getColumnName(col)+"'?", "Confirm");
		    if( Boolean.TRUE.equals(confirm)) {
		    	// Clearing the selection first means the selection listener sees no selected
		    	// column, rather than the index of a column about to be removed.
		    	table.clearSelection();
		    	// The name, type and value list are removed at the same index, keeping the three
		    	// lists aligned.
		    	columnNames.remove(col);
		    	columnTypes.remove(col);
		    	data.remove(col);
		    	model.update();
		    	updateEnabled();
		    }
	    }
	}
	/**
	 * @param dataSet the dataset to edit
	 */
	public void editModel(@NotNull Dataset dataSet) {
		editModel(dataSet, Mode.Dataset);
	}
	/**
	 * @param dataSet the dataset to edit
	 * @param mode Dataset allows adding and deleting columns as well as adding and deleting rows. Array allows only adding and deleting rows.
	 */
	public void editModel(@NotNull Dataset dataSet, Mode mode) {
		setMode(mode);
		columnNames = new ArrayList<String>(dataSet.getColumnNames());
		columnTypes = new ArrayList<Class<?>>(dataSet.getColumnTypes());
		data = new ArrayList<List<Object>>(dataSet.getColumnCount());
		for( int c=0;c<dataSet.getColumnCount();c++ ) {
		    // Collects every value of column c, in row order.
		    List<Object> row = new ArrayList<Object>(dataSet.getRowCount());
			data.add(row);
			for( int r=0;r<dataSet.getRowCount();r++ ) {
				row.add(dataSet.getValueAt(r, c));
			}
		}
		if( model==null ) {
			model = new DSTableModel();
			table.setModel(model);
		} else {
			model.update();
		}
		
		// Before the panel has been laid out its width is 0, so any dataset with columns turns
		// auto-resize off.
		int windowWidth = getWidth();
		// Example: 6 columns need 600 pixels; in a 500-pixel panel auto-resize is turned off and
		// the table scrolls sideways.
		if( model.getColumnCount() * MIN_COLUMN_WIDTH > windowWidth ) {
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		} else {
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		}
		// Widths are set after the structure change because that change rebuilds the table columns
		// and drops earlier widths.
		for( int c=0;c<model.getColumnCount();c++ ) {
			table.getColumnModel().getColumn(c).setPreferredWidth(MIN_COLUMN_WIDTH);
		}
		
		updateEnabled();
		
	}
	/**
	 * @return the current {@link Dataset}
	 */
	public Dataset getDataSet() {
		// The array is indexed column first, [c][r], to match the column-major lists.
		Object[][] objData = new Object[model.getColumnCount()][model.getRowCount()];
		for( int c=0;c<model.getColumnCount();c++ ) {
			for( int r=0;r<model.getRowCount();r++ ) {
				objData[c][r] = model.getValueAt(r, c);
			}
		}
		// The names and types lists are passed in as they are, along with the freshly built value
		// array.
		return new BasicDataset(columnNames, columnTypes, objData);
	}

	/**
	 * Commits the current cell edit and, if the editor rejects its value, cancels it so the table
	 * always leaves editing mode.
	 */
	private void stopTableEditing() {
		if( table.isEditing() ) {
			TableCellEditor cellEditor = table.getCellEditor();
			if (cellEditor != null) {
				if( !cellEditor.stopCellEditing() ) {
					cellEditor.cancelCellEditing();
				}
			}
		}
	}
	
	/**
	 * A live view over the panel's shared lists with no storage of its own; callers mutate the
	 * lists and then call update.
	 */
	private class DSTableModel extends AbstractTableModel {

	    public int getColumnCount() {
	    	return columnNames.size();
	    }
	    public void update() {
	    	// Always reports a structure change, even for row edits, which rebuilds the table
	    	// columns and refreshes everything.
	    	fireTableStructureChanged();
	    }
		public int getRowCount() {
			// With no columns there are no rows; otherwise the first column's length stands for
			// all columns.
			if( data==null || data.isEmpty() ) return 0;
			else return data.get(0).size();
		}
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return data.get(columnIndex).get(rowIndex);
		}
        @Override
        public Class<?> getColumnClass(int col) {
			return columnTypes.get(col);
		}
		@Override
		public String getColumnName(int column) {
			return columnNames.get(column);
		}
		@Override
		public boolean isCellEditable(int row, int col) {
			return true;
		}
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Writes straight into the column list, so a cell edit needs no update call.
			data.get(columnIndex).set(rowIndex, aValue);
		}
		
	}
	/**
	 * Most table cell editors don't return an appropriate cell renderer by default. 
	 * This class is used to return a renderer that uses the editor's getTableCellEditorComponent method for better looks.
	 */
	private static class ArbitraryEditorTableCellRenderer implements TableCellRenderer {
    	TableCellEditor editor;
    	ArbitraryEditorTableCellRenderer(TableCellEditor editor) {
    		this.editor = editor;
    	}
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Draws each cell with the editor's own component, so cells look the same whether or
			// not they are being edited.
			return editor.getTableCellEditorComponent(table,value,isSelected,row,column);
		}
    }

    public Mode getMode() {
        return mode;
    }
    public void setMode(Mode m) {
        // Refreshes the toolbar at once, since column actions depend on the mode.
        mode = m;
        updateEnabled();
    }

    /**
     * These editors are keyed by primitive classes, so they apply only to columns whose type is
     * the primitive itself. Boxed types such as Integer.class fall back to JTable's standard
     * editors.
     */
    protected void setPrimitiveEditors() {
        table.setDefaultEditor(int.class, new IntegerCellEditor());
        table.setDefaultEditor(short.class, new ShortCellEditor());
        table.setDefaultEditor(long.class, new LongCellEditor());
        table.setDefaultEditor(float.class, new FloatCellEditor());
        table.setDefaultEditor(double.class, new DoubleCellEditor());
        table.setDefaultEditor(boolean.class, new BooleanCellEditor());
        table.setDefaultEditor(byte.class, new ByteCellEditor());
    }

    public void valueChanged(ListSelectionEvent e) {

    }

    /** Renders dates with a short date and medium time format. */
    private static class DateCellRenderer extends DefaultTableCellRenderer {

        /**
         * The format depends on the default locale, and editor and renderer use the same pattern,
         * so a rendered value can be parsed back.
         */
        private final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);


        /*
         *  (non-Javadoc)
         * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // A null cell keeps the text the default renderer already set.
            Date d = (Date) value;
            if (d != null) {
                // format only if the date isn't null
                String formattedDate = dateFormatter.format(d);
                setText(formattedDate);
            }

            return l;
        }

}

    /** A wrapper class for {@link DateFormat} so we can use it to edit Dates in a DataSet. */
    private static class DateCellEditor extends DefaultCellEditor {

        /**
         * Holds the same pattern as the renderer so the text shown for editing parses back to a
         * Date.
         */
        private final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

        private final LineBorder clearBorder = new LineBorder(Color.WHITE);
        /**
         * Marks a value that could not be parsed; stopCellEditing sets it and
         * getTableCellEditorComponent clears it.
         */
        private final LineBorder errorBorder = new LineBorder(Color.RED);

        public DateCellEditor() {
            // the text field is the editing component
            super(new JTextField());
        }


        /* (non-Javadoc)
         * @see javax.swing.DefaultCellEditor#getCellEditorValue()
         */
        public Object getCellEditorValue() {
            // Empty text becomes null and parsable text becomes a Date. Unparsable text is
            // returned as the raw String so stopCellEditing can reject it.
            String cellEditorValue = (String) super.getCellEditorValue();
            try {
                if (cellEditorValue == null || cellEditorValue.equals(""))
                    return null;
                else
                    return dateFormatter.parse(cellEditorValue);
            } catch (ParseException e) {
                return cellEditorValue;
            }
        }


        /* (non-Javadoc)
         * @see javax.swing.DefaultCellEditor#isCellEditable(java.util.EventObject)
         */
        public boolean isCellEditable(EventObject anEvent) {
            // DefaultCellEditor built on a text field normally starts only on a double click;
            // returning true lets any event start editing.
            return true;
        }


        /* (non-Javadoc)
         * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

            Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);

            JTextField dateEditor = (JTextField) editor;
            // Resets the border in case an earlier rejected edit left it red.
            dateEditor.setBorder(clearBorder);

            if (value != null) {
                // Replaces the default toString text with the formatted date so the user edits
                // text that will parse back.
                dateEditor.setText(dateFormatter.format(value));
            }
            return editor;
        }


        /* (non-Javadoc)
         * @see javax.swing.DefaultCellEditor#stopCellEditing()
         */
        public boolean stopCellEditing() {
            Object result = this.getCellEditorValue();
            // Only a Date or an empty value is committed. Anything else keeps the editor open with
            // a red border, and stopTableEditing then cancels the edit.
            if (result instanceof Date || result == null) {
                ((JTextField) this.getComponent()).setBorder(clearBorder);
                return super.stopCellEditing();
            } else {
                ((JTextField) this.getComponent()).setBorder(errorBorder);
                return false;
            }
        }

    }

}
}
