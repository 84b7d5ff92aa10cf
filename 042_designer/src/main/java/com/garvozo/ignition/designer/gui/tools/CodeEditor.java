package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.NamedTheme;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;

import org.fife.rsta.ui.CollapsibleSectionPanel;
import org.fife.rsta.ui.GoToDialog;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.folding.FoldManager;
import org.fife.ui.rsyntaxtextarea.parser.TaskTagParser;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

/**
 * A panel wrapping a {@link RSyntaxTextArea} with code folding, an error strip, a theme popup menu and
 * find/replace/go-to dialogs.
 */
@SuppressWarnings("serial")
public class CodeEditor extends JPanel {
  /**
   * Resolved once per class load; on macOS this is the Command key, elsewhere usually Control, so
   * the find/replace/go-to shortcuts follow the platform convention.
   */
  private static final int MENU_SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

  protected DisplayTrackingSyntaxTextArea textArea;
  protected RTextScrollPane              rTextScrollPane;
  protected CollapsibleSectionPanel      collapsingSectionPanel;

  private ErrorStrip errorStrip;

  /**
   * Leaves every field null; getText and setFont guard against that, but the getters return null
   * until a subclass builds the components itself.
   */
  public CodeEditor() {
    super(new BorderLayout());
  }

  /**
   * Only this constructor installs the find, replace and go-to dialogs and their key bindings,
   * since the dialogs need a parent frame to belong to.
   */
  public CodeEditor(JFrame parent, DesignerContext context) {
    this(context);
    initNavigationDialogs(parent, this.textArea);
  }

  public CodeEditor(DesignerContext context) {
    this();
    // Must run before the adds below, because collapsingSectionPanel and errorStrip are created
    // inside initComponents.
    initComponents();

    add(collapsingSectionPanel, BorderLayout.CENTER);
    add(errorStrip, BorderLayout.LINE_END);
  }

  /**
   * Create the text area, its scroll pane, popup menu and the collapsible panel holding them.
   */
  private void initComponents() {

    this.textArea = new DisplayTrackingSyntaxTextArea();
    // Runs before the scroll pane is built, since initTextAreaDefaults also creates errorStrip,
    // which the constructor adds after this method returns.
    initTextAreaDefaults(textArea);
    initRTextScrollPane(textArea);
    setupPopupMenu(textArea.getPopupMenu());

    collapsingSectionPanel = new CollapsibleSectionPanel(true);
    collapsingSectionPanel.add(rTextScrollPane);
  }

  /**
   * Wire up dialogs for find, replace and go-to line, and bind the key strokes that bring them up.
   */
  private void initNavigationDialogs(JFrame parent, final RSyntaxTextArea textArea) {
    // Binding keys for the dialogs
    InputMap iMap = textArea.getInputMap();
    ActionMap aMap = textArea.getActionMap();
    // Re-maps the slash key on non-Windows systems before the dialog shortcuts are bound on the
    // same input map.
    fixCommentAction(textArea);

    // Hook search and replace functionality onto the search engine
    SearchListener listener = new SearchListener() {
      @Override
      public void searchEvent(SearchEvent e) {
        SearchContext context = e.getSearchContext();
        switch (e.getType()) {
          case MARK_ALL:
            SearchEngine.markAll(textArea, context);
            break;

          case FIND:
            SearchResult localResult = SearchEngine.find(textArea, context);
            if (!localResult.wasFound()) {
              JOptionPane.showMessageDialog(
                  textArea,
                  BundleUtil.i18n("CodeEditor.Search.NoOccurrences"));
            }
            break;

          case REPLACE:

            localResult = SearchEngine.replace(textArea, context);
            if (!localResult.wasFound()) {
              JOptionPane.showMessageDialog(
                  textArea,
                  BundleUtil.i18n("CodeEditor.Search.NoOccurrences"));
            }
            break;

          // Any search type other than the three above is treated as replace-all.
          default: // REPLACE_ALL

            SearchEngine.replaceAll(textArea, context);
            break;
        }
      }

      @Override
      public String getSelectedText() {
        return textArea.getSelectedText();
      }
    };

    // Group each dialog to make them easy to switch
    final FindDialog finder = new FindDialog(parent, listener);
    final ReplaceDialog replacer = new ReplaceDialog(parent, listener);
    final GoToDialog goToDialog = new GoToDialog(parent);

    // Share the search context between the find and replace dialogs
    replacer.setSearchContext(finder.getSearchContext());

    // Find: bind f to the Key map and then switch out for dialog
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, MENU_SHORTCUT_KEY_MASK), "showFind");
    aMap.put("showFind", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Only one of find and replace is shown at a time; opening one hides the other.
        replacer.setVisible(false);
        finder.setLocationRelativeTo(textArea);
        finder.setVisible(true);
      }
    });

    // Replace: same as above but now r
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, MENU_SHORTCUT_KEY_MASK), "showReplace");
    aMap.put("showReplace", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        finder.setVisible(false);
        replacer.setLocationRelativeTo(textArea);
        replacer.setVisible(true);
      }
    });

    // Goto Line: same as above but now g
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU_SHORTCUT_KEY_MASK), "showGoTo");
    aMap.put("showGoTo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        finder.setVisible(false);
        replacer.setVisible(false);
        // Caps input at the current line count, read each time the dialog opens, because the
        // document may have grown or shrunk since last use.
        goToDialog.setMaxLineNumberAllowed(textArea.getLineCount());
        goToDialog.setLocationRelativeTo(textArea);
        // Code after this line reads the chosen line, so it relies on the dialog being modal and
        // blocking until it closes.
        goToDialog.setVisible(true);
        int line = goToDialog.getLineNumber();
        // A value of zero or less means no line was chosen. Lines are 1-based in the dialog but
        // 0-based in the text area, so line 5 maps to getLineStartOffset(4).
        if (line > 0) {
          try {
            textArea.setCaretPosition(textArea.getLineStartOffset(line - 1));
          } catch (BadLocationException ble) {
          }
        }
      }
    });
  }

  /**
   * On platforms other than Windows, move the toggle-comment action from the plain slash key to ctrl-slash and
   * restore the default slash behavior, so that typing a slash inserts it normally.
   */
  public static void fixCommentAction(RSyntaxTextArea textArea) {
    if (Platform.getCurrent().getOperatingSystem() != Platform.OperatingSystem.Windows) {
      InputMap iMap = textArea.getInputMap();
      // The plain slash mapping is removed first so the key no longer toggles comments; it is then
      // mapped back to the default key-typed action so the character is inserted.
      iMap.remove(KeyStroke.getKeyStroke('/'));
      iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, KeyEvent.CTRL_DOWN_MASK), "RSTA.ToggleCommentAction");
      iMap.put(KeyStroke.getKeyStroke('/'), new DefaultEditorKit.DefaultKeyTypedAction());
    }
  }

  /**
   * Setup of the scroll pane around the text area, with fold indicator, icon row header and gutter settings.
   */
  private void initRTextScrollPane(RSyntaxTextArea textArea) {
    // The second argument turns on line numbers.
    rTextScrollPane = new RTextScrollPane(textArea, true);
    rTextScrollPane.setFoldIndicatorEnabled(true);
    rTextScrollPane.setIconRowHeaderEnabled(false);
    rTextScrollPane.setAutoscrolls(true);
    Gutter gutter = rTextScrollPane.getGutter();
    gutter.setBookmarkingEnabled(false);
  }

  private void initTextAreaDefaults(RSyntaxTextArea textArea) {
    textArea.setMarkOccurrences(true);
    textArea.setCodeFoldingEnabled(true);
    textArea.setTabSize(4);
    // Only takes effect once the component is showing; before that the request does nothing.
    textArea.requestFocusInWindow();
    textArea.setClearWhitespaceLinesEnabled(false);
    errorStrip = new ErrorStrip(textArea);

    // Its findings are shown on the error strip created above.
    textArea.addParser(new TaskTagParser());

    // Enable code folding in the fold manager as well
    FoldManager foldManager = textArea.getFoldManager();
    foldManager.setCodeFoldingEnabled(true);
  }

  private void setupPopupMenu(JPopupMenu menu) {
    // Some text areas have no popup menu; in that case the theme menu is simply not added.
    if (menu != null) {
      menu.addSeparator();
      JMenu themeMenu = new JMenu(BundleUtil.i18n("CodeEditor.PopupItem.Themes"));
      for (final NamedTheme nt : NamedTheme.userValues()) {
        themeMenu.add(new AbstractAction(nt.getName()) {
          @Override
          public void actionPerformed(ActionEvent e) {
            setCurrentTheme(nt);
          }
        });
      }

      menu.addSeparator();
      menu.add(themeMenu);
    }
  }

  public NamedTheme getCurrentTheme() {
    return this.textArea.getCurrentTheme();
  }

  public void setCurrentTheme(NamedTheme namedTheme) {
    this.textArea.setCurrentTheme(namedTheme);
  }

  public CollapsibleSectionPanel getCollapsingSectionPanel() {
    return collapsingSectionPanel;
  }

  public RTextScrollPane getrTextScrollPane() {
    return rTextScrollPane;
  }

  public ErrorStrip getErrorStrip() {
    return errorStrip;
  }

  public DisplayTrackingSyntaxTextArea getTextArea() {
    return textArea;
  }

  public String getText() {
    // Returns an empty string instead of throwing when the no-argument constructor left the text
    // area unset.
    return this.textArea == null ? "" : this.textArea.getText();
  }

  @Override
  public void setFont(Font font) {
    // Calls from the JPanel constructor happen before textArea is assigned, so the null check is
    // required; the font goes to the text area, not to this panel.
    if (this.textArea != null) {
      this.textArea.setFont(font);
    }
  }
}
