/*
 * Swing action that opens an OK/Cancel dialog holding a tag selection component and writes the
 * chosen tag path into a text-like component. The selection component is either passed in directly
 * or built lazily from a supplier the first time it is needed, and is then reused for every later
 * show. show() clears it and, in direct style, seeds it from the current text, then blocks on the
 * dialog. On OK it may relativize the chosen path against a provider's tag path, wrap it with the
 * style's delimiters and write it back. Setters and reset change the output form, style and target
 * component between shows.
 */
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.JideUtilsKt;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * An action for selecting tags from a UI component.
 */
@SuppressWarnings("serial")
public class TagReferenceAction extends BaseAction {

  /**
   * Consulted only while component is null; it stays null when the constructor that takes a ready
   * selector is used.
   */
  private Supplier<TagSelectionComponent> componentGenerator;
  protected TagSelectionComponent component;
  protected TextlikeComponent comp;
  /**
   * True writes tagPath.toStringFull(), false writes toStringPartial().
   */
  private boolean toStringFull = true;
  private RelativePathProvider relativeProv;
  /**
   * The default style adds no delimiters, and it is the only style under which the current text is
   * parsed to seed the selection.
   */
  private ReferenceStyle style = ReferenceStyle.DirectTagReference;

  /**
   * Property name fired on the selection component after a path has been inserted.
   */
  public static final String SELECTION_PROP = "selection";

  public TagReferenceAction(TextlikeComponent comp) {
    this(comp, null);
  }

  public TagReferenceAction(final TextlikeComponent comp, final RelativePathProvider relProvider) {
    // This supplier returns null, so the selection component stays null unless
    // setSelectionComponent is called before show().
    this(comp, relProvider, () -> null);
  }

  public TagReferenceAction(final TextlikeComponent comp, RelativePathProvider relProvider,
                            Supplier<TagSelectionComponent> componentGenerator) {
    super("Actions.InsertTag", VectorIcons.get("tag"));

    this.comp = comp;
    this.componentGenerator = componentGenerator;
    this.relativeProv = relProvider;
  }

  public TagReferenceAction(final TextlikeComponent comp, final RelativePathProvider relProvider,
                            TagSelectionComponent selector) {
    super("Actions.InsertTag", VectorIcons.get("tag"));

    this.comp = comp;
    this.component = selector;
    this.relativeProv = relProvider;
  }

  /**
   * The button shows only the icon; the action's short description becomes its tooltip, with a
   * 2-pixel margin on every side.
   */
  public JButton createButton() {
    JButton btn = new JideButton(this);
    btn.setText("");
    btn.setToolTipText((String) getValue(SHORT_DESCRIPTION));
    btn.setMargin(new Insets(2, 2, 2, 2));
    return btn;
  }

  protected void init() {
    putValue(SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("Actions.InsertTag.Name"));
  }

  /**
   * Lazy initialization so that the component isn't initialized until we actually use it.
   *
   * @return the tag selection component to reference when selecting tags.
   */
  public final TagSelectionComponent getSelectionComponent() {
    // Once component is non-null the generator is not called again, so every show reuses the same
    // instance.
    if (component == null && componentGenerator != null) {
      component = componentGenerator.get();
    }
    return component;
  }

  /**
   * Explicitly sets the choice component.
   *
   * @param component the component.
   */
  public void setSelectionComponent(TagSelectionComponent component) {
    this.component = component;
  }

  /**
   * Focus returns to the edited component once the text is written.
   */
  protected void setText(String s) {
    comp.setText(s);
    comp.requestFocus();
  }

  /**
   * Only the target component changes; the selection component and its state are kept.
   */
  public void reset(TextlikeComponent area) {
    this.comp = area;
  }

  /**
   * Implementation of the parent class, and this class if it's used as an action.
   *
   * @param evt the event
   */
  @Override
  public void actionPerformed(ActionEvent evt) {
    show();
  }

  public void show() {
    TagSelectionComponent tsc = getSelectionComponent();
    assert tsc != null;

    // Clears any selection left over from the previous show before seeding a new one.
    tsc.reset();
    // Under the Expression and EventScript styles the existing text is not parsed, so the dialog
    // opens with nothing selected.
    if (style == ReferenceStyle.DirectTagReference && !StringUtils.isBlank(comp.getText())) {
      // parseSafe may return null for text that is not a path; the selection then stays cleared.
      TagPath curPath = TagPathParser.parseSafe(comp.getText());
      if (curPath != null) {
        tsc.setSelectedTagPath(curPath);
      }
    }

    // wrap the component to deal with dialog sizing
    JPanel wrapper = new JPanel(new MigLayout("ins 0, fill"));
    // The selection component must also be an AWT Component, otherwise this cast throws.
    wrapper.add((Component) tsc, "push, grow");

    JOptionPane pane = new JOptionPane(wrapper, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
    JDialog dialog = pane.createDialog(
            getParentComponent(),
            BundleUtil.get().getStringLenient("TagReferenceChooser.Title"));
    JideUtilsKt.suppressDialogClosingPopup(dialog, comp.getInternalComponent());

    // Read before the dialog opens, so the relative base is the tag path the provider reported at
    // that moment.
    TagPath referenceTag = relativeProv == null ? null : relativeProv.getTagPath();

    dialog.setResizable(true);
    dialog.setAlwaysOnTop(true);
    dialog.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
    dialog.setName("choosetagdialog");
    // The dialog from JOptionPane.createDialog is modal, so this call blocks until the user closes
    // it; the code below then reads the pressed button.
    dialog.setVisible(true);
    dialog.dispose();

    // Closing the window without a button leaves the value null, so only the OK button leads to an
    // insert.
    if (pane.getValue() != null && (Integer)pane.getValue() == JOptionPane.OK_OPTION) {
      TagPath tagPath = tsc.getSelectedTagPath();
      if (tagPath != null) {
        if (relativeProv != null && referenceTag != null) {
          // When sources must match and do not, a warning is shown but the path is still inserted,
          // in its absolute form.
          if (relativeProv.restrictToSameSource()
                  && !tagPath.getSource().equals(referenceTag.getSource())) {
            ErrorUtil.showWarning(
                    BundleUtil.get().getStringLenient("TagReferenceChooser.Messages.DifferentSourceWarning"),
                    BundleUtil.get().getStringLenient("words.warning"));
          } else {
            // The base is the reference tag's parent folder, not the tag itself, so sibling tags
            // are written relative to the folder they share.
            tagPath = TagPathParser.relativize(tagPath, referenceTag.getParentPath());
          }
        }

        // For a path text P, Expression gives {P}, EventScript gives "P" and DirectTagReference
        // gives P unchanged.
        String pathValue = style.format(toStringFull ? tagPath.toStringFull() : tagPath.toStringPartial());
        setText(pathValue);

        // Checks the field rather than tsc; both are the same object once getSelectionComponent
        // has run. The old and new values -1L and 0L differ, so the event is always delivered.
        if (component instanceof Component) {
          // Notify listeners that a selection was made
          ((Component) component).firePropertyChange(SELECTION_PROP, -1L, 0L);
        }
      } else {
        // Pressing OK with nothing selected shows an error and leaves the text unchanged.
        ErrorUtil.showError(
                BundleUtil.get().getStringLenient("TagReferenceChooser.Messages.MustChooseTag"),
                BundleUtil.get().getStringLenient("words.error"));
      }
    }
  }

  protected Component getParentComponent() {
    // Falls back to the designer's main frame when there is no target component or it has no
    // internal component.
    Component c = comp == null ? null : comp.getInternalComponent();
    return c == null ? IgnitionDesigner.getFrame() : c;
  }

  public void setToStringFull(boolean toStringFull) {
    this.toStringFull = toStringFull;
  }

  /**
   * Returns this so that construction and setStyle can be chained.
   */
  public TagReferenceAction setStyle(ReferenceStyle style) {
    this.style = style;
    return this;
  }

  /**
   * How to display the tag reference to the user, for example what brackets to add.
   */
  public enum ReferenceStyle {
    DirectTagReference("", ""),
    Expression("{", "}"),
    EventScript("\"", "\"");

    private String openDelim, closeDelim;

    ReferenceStyle(String openDelim, String closeDelim) {
      this.openDelim = openDelim;
      this.closeDelim = closeDelim;
    }

    public String format(String reference) {
      return String.format("%s%s%s", openDelim, reference, closeDelim);
    }
  }
}
