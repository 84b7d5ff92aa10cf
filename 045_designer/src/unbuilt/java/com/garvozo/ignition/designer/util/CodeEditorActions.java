/*
 * Supplies shared cut, copy and paste listeners for a CodeEditor; each finds its editor by walking
 * up from the event's source component and hands the work to the editor's own clipboard methods.
 */
package com.garvozo.ignition.designer.util;

import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.JPopupMenu;

public class CodeEditorActions {

	private static final int TYPE_CUT = 0;
	private static final int TYPE_COPY = 1;
	private static final int TYPE_PASTE = 2;

	/**
	 * Each listener holds only its type code, so one instance can serve every menu item or button.
	 */
	public static final ActionListener CUT = new CutCopyPaste(TYPE_CUT);
	public static final ActionListener COPY = new CutCopyPaste(TYPE_COPY);
	public static final ActionListener PASTE = new CutCopyPaste(TYPE_PASTE);
	
	public static class CutCopyPaste implements ActionListener {
		private int type;
		public CutCopyPaste(int type) {
			this.type = type;
		}
		public void actionPerformed(ActionEvent evt) {
			CodeEditor codeEditor = getCodeEditor(evt);
			switch (type) {
			case TYPE_CUT:
				codeEditor.clipboardCut();
				break;
			case TYPE_COPY:
				codeEditor.clipboardCopy();
				break;
			case TYPE_PASTE:
				codeEditor.clipboardPaste();
				break;
			default:
			}
		}
	}

	/**
	 * Returns null when the event is null, its source is not a Component, or no CodeEditor is
	 * found.
	 */
	public static CodeEditor getCodeEditor(EventObject evt) {
		if (evt != null) {
			Object o = evt.getSource();
			if (o instanceof Component) {
				Component c = (Component)o;
				// A popup menu is not inside the editor, so the walk moves to the component that
				// opened it instead of its parent.
				while (!(c instanceof CodeEditor)) {
					if (c == null)
						return null;
					else if (c instanceof JPopupMenu)
						c = ((JPopupMenu)c).getInvoker();
					else
						c = c.getParent();
				}
				return (CodeEditor)c;
			}
		}
		return null;
	}
}
