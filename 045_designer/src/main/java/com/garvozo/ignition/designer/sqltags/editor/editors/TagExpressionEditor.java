/*
 * Expression editor for tag properties that adds two actions: inserting a tag reference into the
 * code editor, and a UDT parameter reference action that pops up a sorted menu of the controller's
 * expandible names. The UDT action starts disabled and becomes usable only once init supplies a
 * TagEditController whose getExpandibles is non-null. The popup reads the names from that
 * controller each time it opens. Choosing an item passes its text to a selection handler bound to
 * the code editor.
 */
package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideMenu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A small extension of the {@link ExpressionEditor} that adds tag reference and
 * UDT parameter reference actions.
 */
public class TagExpressionEditor extends ExpressionEditor {


	/** If the contents of the expression editor have been modified */
	boolean changed = false;
	
	Action insertTagAction;
	TagEditController controller;
	Action udtRef;

	public TagExpressionEditor(TagReferenceSelectionFactory selectionFactory, DesignerContext context, FunctionFactory functionFactory, RelativePathProvider relativeProv) {
		super(functionFactory);
		
		// Picked tags are inserted as expression-style references, and the picker component comes
		// from the selection factory.
		addAction(new TagReferenceAction(TextlikeComponent.of(getCodeEditor()), relativeProv, selectionFactory::createComponent).setStyle(TagReferenceAction.ReferenceStyle.Expression));
		
		udtRef = new BaseAction("TagEditor.Alarming.UDTPropReference", IconUtil.getRootIcon("sqltags/tag_orange_16.png")) {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JPopupMenu m = new JPopupMenu();
				new UdtParamMenu(new ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(getCodeEditor())).customize(m);
				// A toolbar button shows the menu just below itself (x 0, y equal to the button
				// height); any other source anchors the menu to the caret position in the code
				// editor instead.
				Component source = ((JComponent)e.getSource());
				int x = 0;
				int y = ((JComponent)source).getHeight();
				if(!(source instanceof JButton)) {
					source = getCodeEditor();
					x = getCodeEditor().getCaretLocation().x;
					y = getCodeEditor().getCaretLocation().y + 16; // +16 to show the menu below the caret line
					
				} 
				m.show(source, x, y);
			}
		};
		udtRef.setEnabled(false);
		addAction(udtRef);
		
	}
	
	protected TagEditController getController() {
		return controller;
	}
	
	public void init(TagEditController controller) {
		this.controller = controller;
		// This is evaluated again on every init, so switching to a controller without expandibles
		// disables the action again.
		udtRef.setEnabled(controller.getExpandibles() != null);
	}
	
	
	protected class UdtParamMenu implements JideMenu.PopupMenuCustomizer, ActionListener {
		ExpressionEditorContextMenu.ItemSelectionHandler handler;

		public UdtParamMenu(ExpressionEditorContextMenu.ItemSelectionHandler handler) {
			this.handler = handler;

		}
		
		@Override
		public void customize(JPopupMenu menu) {

			// With a null controller, null names or an empty list, the popup gets no items.
			String[] values = getController() == null ? null : getController().getExpandibles();
			
			if (values != null && values.length > 0) {
				// sort the values here before building the menu so the final output is in order
				Arrays.sort(values);
				
				for (String s : values) {
					JMenuItem itm = new JMenuItem(s);
					itm.addActionListener(this);
					menu.add(itm);
				}
			} 
			
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The menu item text is the parameter name, so that text is what reaches the handler.
			handler.itemSelected(((JMenuItem)e.getSource()).getText());
			
		}
		
	}
	
}
