package com.garvozo.ignition.client.jedittextarea;

import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A text area input handler that *also* handles clipboard tasks.
 * <p>
 * These key bindings are recognized:
 * <ul>
 * <li><code>C+x</code> - cut selected text to the clipboard.
 * <li><code>C+c</code> - copy selected text to the clipboard.
 * <li><code>C+v</code> - paste text in the clipboard into the text area.
 * </ul>
 */
public class CutCopyPasteInputHandler extends DefaultInputHandler {

	/**
	 * Action codes shared by the two listener classes; each class handles only its own codes and
	 * logs any other at debug level.
	 */
	private final static int TYPE_CUT = 0;
	private final static int TYPE_COPY = 1;
	private final static int TYPE_PASTE = 2;
    private final static int TYPE_TAB = 3;
    private final static int TYPE_SHIFTTAB = 4;
    private final static int TYPE_COMMENT = 5;
    private final static int TYPE_SHIFTCOMMENT = 6;

	/**
	 * Action: cut selected text to the clipboard
	 */
	public static final ActionListener CUT = new CutCopyPaste(TYPE_CUT);
	
	/**
	 * Action: copy selected text to the clipboard
	 */
	public static final ActionListener COPY = new CutCopyPaste(TYPE_COPY);
	
	/**
	 * Action: paste text in the clipboard into the text area.
	 */
	public static final ActionListener PASTE = new CutCopyPaste(TYPE_PASTE);

    public static final ActionListener TAB = new AlterText(TYPE_TAB);

    public static final ActionListener SHIFTTAB = new AlterText(TYPE_SHIFTTAB);

    public static final ActionListener COMMENT = new AlterText(TYPE_COMMENT);

    public static final ActionListener SHIFTCOMMENT = new AlterText(TYPE_SHIFTCOMMENT);
	

	
	private static final LoggerEx log = LoggerEx.newBuilder().build(CutCopyPasteInputHandler.class.getSimpleName());

    public static class AlterText implements ActionListener{

        private int type;

        public AlterText(int type)
        {
            this.type = type;
        }

        public void actionPerformed(ActionEvent evt)
        {
			// Both listener classes resolve the target text area from the event, so one shared
			// instance serves every text area.
			JEditTextArea textArea = getTextArea(evt);
			switch (type) {

				case TYPE_TAB:
					textArea.tab();
					break;
				case TYPE_SHIFTTAB:
					textArea.tabshift();
					break;
                case TYPE_COMMENT:
                    textArea.comment();
                    break;
                case TYPE_SHIFTCOMMENT:
                    textArea.commentshift();
                    break;
				default:
					log.debugf("Received unknown action type %d in AlterText", type);
			}
        }

    }

	public static class CutCopyPaste implements ActionListener {
		private int type;

		public CutCopyPaste(int type) {
			this.type = type;
		}

		public void actionPerformed(ActionEvent evt) {
			JEditTextArea textArea = getTextArea(evt);

			switch (type) {
			case TYPE_CUT:
				textArea.cut();
				break;
			case TYPE_COPY:
				textArea.copy();
				break;
			case TYPE_PASTE:
				textArea.paste();
				break;
			default:
				log.debugf("Received unknown action type %d in CutCopyPaste", type);
			}
		}
	}

	/**
	 * Adds the default key bindings to this input handler. This should not be
	 * called in the constructor of this input handler, because applications may
	 * load their key bindings from a configuration file that is parsed after
	 * this input handler is constructed.
	 */
	@Override
	public void addDefaultKeyBindings() {
		// The parent bindings are added first, so the bindings below replace any parent binding
		// for the same keys.
		super.addDefaultKeyBindings();

		addKeyBinding("C+x", CUT);
		addKeyBinding("C+c", COPY);
		addKeyBinding("C+v", PASTE);
        // TAB and S+TAB call tab and tabshift on the text area instead of inserting a tab
        // character.
        addKeyBinding("TAB", TAB);
        addKeyBinding("S+TAB", SHIFTTAB);
        // C+/ and CS+/ call comment and commentshift on the text area.
        addKeyBinding("C+/", COMMENT);
        addKeyBinding("CS+/", SHIFTCOMMENT);
	}

}
