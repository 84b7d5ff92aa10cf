/*
 * Renders the value column of a tag browse tree table as a single reusable panel that holds a
 * value component and a quality-status icon. For each cell, getTableCellRendererComponent picks
 * colors, resolves the node's QualifiedValue, and asks prepareRenderer for either a text label or
 * a checkbox. installRenderer then swaps that component into the panel. Datasets, arrays, dates,
 * booleans and numbers each get their own display, with dates and numbers formatted from the tag's
 * display format. A row index set through setHighlightedRow gets a highlight background unless the
 * row is selected.
 */
package com.garvozo.ignition.designer.tags.tree.treetable;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.FolderNode;
import com.garvozo.ignition.client.tags.tree.node.InfoNode;
import com.garvozo.ignition.client.tags.tree.node.ValueNode;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringUtils;

class ValueRenderer extends JPanel implements TableCellRenderer {

    public static Color HIGHLIGHT_COLOR = new Color(0xcce9ff);
    public static Color SELECTION_COLOR = new Color(0x3a97e0);

    private static final String defNumPattern = WellKnownTagProps.FormatString.getDefaultValue();
    private static final String defDatePattern = "yyyy-MM-dd h:mm:ss a";

    /**
     * Pending icons are loaded here, but statusFrom only ever picks the bad and unknown icons.
     */
    static Icon statusPending = ClientIconUtil.getRootIcon("tags/quality-pending.png");
    static Icon statusPendingSelected = ClientIconUtil.getRootIcon("tags/selected/quality-pending.png");

    static Icon statusUnknown = IgnitionLookAndFeel.StatusIcons.UnknownIcon;
    /**
     * The selected variants recolor a copy, so the shared look-and-feel icon keeps its original
     * color.
     */
    static Icon statusUnknownSelected = IgnitionLookAndFeel.StatusIcons.UnknownIcon.copy()
            .setColor(IgnitionLookAndFeel.Colors.Base100);

    static Icon statusBad = IgnitionLookAndFeel.StatusIcons.ErrorIcon;
    static Icon statusBadSelected = IgnitionLookAndFeel.StatusIcons.ErrorIcon.copy()
            .setColor(IgnitionLookAndFeel.Colors.Base100);

    private final GridBagConstraints rendererConstraints;

    private final Color textSelectionColor;
    private final Color backgroundSelectionColor;
    private final Color textNonSelectionColor;
    private final Color backgroundNonSelectionColor;

    /**
     * Both formatters are shared across every cell and reconfigured on each use, because each
     * branch in prepareRenderer applies a pattern before formatting.
     */
    DecimalFormat numberFormat = new DecimalFormat();
    SimpleDateFormat dateFormat = new SimpleDateFormat();

    JCheckBox booleanRenderer;
    JLabel valueRenderer;
    JLabel statusRenderer;
    DesignerContext context;
    /**
     * Table rows start at 0, so -1 means no row is highlighted.
     */
    private int highlightedRow = -1;

    ValueRenderer(DesignerContext context) {
        super(new GridBagLayout());
        setOpaque(true);
        setBorder(new EmptyBorder(1, 1, 1, 1));
        this.context = context;
        valueRenderer = new JLabel();
        valueRenderer.setOpaque(false);
        valueRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

        booleanRenderer = new JCheckBox();
        booleanRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // The value component takes all extra width (weightx 1, horizontal fill), with a 4 px gap
        // before the status label, which is added with default constraints.
        rendererConstraints = new GridBagConstraints();
        rendererConstraints.fill = GridBagConstraints.HORIZONTAL;
        rendererConstraints.insets = new Insets(0, 0, 0, 4);
        rendererConstraints.weightx = 1;
        rendererConstraints.anchor = GridBagConstraints.EAST;

        statusRenderer = new JLabel();
        // The fixed 16x18 size keeps the icon column the same width when no icon is set, so values
        // stay aligned across rows.
        statusRenderer.setPreferredSize(new Dimension(16, 18));
        statusRenderer.setMinimumSize(new Dimension(16, 18));

        textSelectionColor = Color.white;
        backgroundSelectionColor = SELECTION_COLOR;
        textNonSelectionColor = UIManager.getColor("Tree.textForeground");
        backgroundNonSelectionColor = UIManager.getColor("Tree.textBackground");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        // Selection wins over the highlight, and the highlight wins over the normal background.
        Color background;
        if (isSelected) background = backgroundSelectionColor;
        else if (row == highlightedRow) background = HIGHLIGHT_COLOR;
        else background = backgroundNonSelectionColor;

        Color foreground = isSelected ? textSelectionColor : textNonSelectionColor;

        setBackground(background);
        setFont(table.getFont());

        // Only BrowseTreeNode values carry browse info; for anything else info is null and no
        // status is shown.
        NodeBrowseInfo info = value instanceof BrowseTreeNode ? ((BrowseTreeNode) value).getInfo() : null;
        boolean showStatus = info != null && shouldDisplayQuality(info);


        // Folder nodes are excluded even when they are ValueNodes, so they only get a value
        // through the browse-info fallback when status is shown.
        QualifiedValue qv = value instanceof ValueNode && !(value instanceof FolderNode) ?
                            ((ValueNode) value).getValue() : null;
        if (showStatus) {
            // fall back to the value carried by the browse info
            if (qv == null) qv = info.getCurrentValue();
        }

        // prepareRenderer must run before installRenderer, because it decides which component
        // (label or checkbox) is passed in.
        JComponent renderer = installRenderer(prepareRenderer(qv, info));

        if (showStatus && qv != null) {
            QualityCode quality = qv.getQuality();

            statusRenderer.setIcon(statusFrom(quality, isSelected));
            statusRenderer.setToolTipText(quality.toString());
        }
        else {
            statusRenderer.setIcon(null);
            statusRenderer.setToolTipText(null);
        }

        renderer.setForeground(foreground);
        // The child takes the panel's background and border so that it blends into the row's
        // selection or highlight color.
        renderer.setBackground(getBackground());
        renderer.setBorder(getBorder());

        return this;
    }

    private boolean isBooleanType(Object node) {
        if (node instanceof InfoNode) {
            NodeBrowseInfo info = ((InfoNode) node).getInfo();
            return info != null && info.getDataType() == DataType.Boolean;
        }
        return false;
    }

    private JComponent installRenderer(JComponent renderer) {
        // The component is re-added only when it has no parent. For example, after a Boolean cell
        // the checkbox is installed; the next text cell finds the label parentless, so the panel
        // is cleared and refilled with the label and then the status icon.
        if (renderer.getParent() == null) {
            removeAll();
            add(renderer, rendererConstraints);
            add(statusRenderer);
        }
        return renderer;
    }

    protected JComponent prepareRenderer(QualifiedValue qval, NodeBrowseInfo info) {
        boolean showStatus = false;
        boolean returnVR = true;
        // A null value renders as empty text in the label, never as the checkbox.
        if (qval == null) {
            valueRenderer.setText("");
        }
        else {
            try {
                Object val = qval == null ? null : qval.getValue();

                // Disabled quality is checked before the value itself, so a disabled tag shows the
                // italic HTML text whatever its value is.
                if (qval != null && QualityCode.Bad_Disabled.equals(qval.getQuality())) {
                    valueRenderer.setText("<HTML><I>disabled</I>");
                }
                else if (val == null) {
                    valueRenderer.setText(showStatus ? "<HTML><I>null</I>" : "");
                }
                else if (Dataset.class.isAssignableFrom(val.getClass())) {
                    Dataset ds = (Dataset) val;
                    // For example, a dataset with 3 rows and 2 columns shows "Dataset [3R x 2C]".
                    valueRenderer.setText(String.format("Dataset [%dR x %dC]", ds.getRowCount(), ds.getColumnCount()));
                }
                else if (val.getClass().isArray()) {
                    // Array.getLength also handles primitive arrays, so an int[5] shows
                    // "Array[5]".
                    valueRenderer.setText(String.format("Array[%d]", Array.getLength(val)));
                }
                else {
                    if (val instanceof Date) {
                        // Without browse info the format is empty, which selects the default date
                        // pattern.
                        String format = info == null ? "" : info.getDisplayFormat();
                        try {
                            // the default number format is not a date pattern, so it falls back to the date default
                            String pattern = StringUtils.isNotBlank(format) && !defNumPattern.equals(format) ?
                                format : defDatePattern;
                            dateFormat.applyPattern(pattern);
                        }
                        catch (IllegalArgumentException ex) {
                            dateFormat.applyPattern(defDatePattern);
                        }
                        valueRenderer.setText(dateFormat.format(TypeUtilities.toDate(val)));
                    }
                    else if (val instanceof Boolean) {
                        // Booleans are the only case that returns the checkbox; its selected state
                        // mirrors the value.
                        booleanRenderer.setSelected((Boolean) val);
                        returnVR = false;
                    }
                    else if (TypeUtilities.isNumber(val.getClass())) {
                        String format = info == null ? "" : info.getDisplayFormat();
                        try {
                            // A blank display format falls back to the tag default format string;
                            // an invalid one throws and is also replaced by that default below.
                            numberFormat.applyPattern(StringUtils.isNotBlank(format) ? format : defNumPattern);
                        }
                        catch (IllegalArgumentException ex) {
                            numberFormat.applyPattern(defNumPattern);
                        }
                        valueRenderer.setText(numberFormat.format(val));
                    }
                    else {
                        valueRenderer.setText(val.toString());
                    }
                }
            }
            catch (Exception ex) {
                // Any failure while formatting is reported through ErrorUtil, and the cell shows
                // "-error-" rather than stopping the table paint.
                ErrorUtil.showError("Error displaying tag value.", ex);
                valueRenderer.setText("-error-");
            }
        }

        return returnVR ? valueRenderer : booleanRenderer;
    }

    private Icon statusFrom(QualityCode quality, boolean selected) {
        // Disabled quality is tested before the bad/error check, so a disabled value gets no icon
        // whatever that check would return; good qualities also return null.
        if (QualityCode.Bad_Disabled.equals(quality)) return null;
        else if (quality.isBadOrError()) return selected ? statusBadSelected : statusBad;
        else if (quality.isUncertain()) return selected ? statusUnknownSelected : statusUnknown;
        else return null;
    }

    private boolean shouldDisplayQuality(NodeBrowseInfo info) {
        // Atomic tags always show quality; other node types show it only when their current value
        // reports a configuration error.
        if (TagObjectType.AtomicTag == info.getObjectType()) {
            return true;
        }

        if (info.getCurrentValue() != null) {
            QualityCode qc = info.getCurrentValue().getQuality();
            // The numeric codes are compared, so any QualityCode with the same code as
            // Error_Configuration matches, whatever instance it is.
            return QualityCode.Error_Configuration.getCode() == qc.getCode();
        }

        return false;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // Points at or right of the status label's x position get the quality text as tooltip,
        // while points to its left get the value label's tooltip.
        if (event.getX() >= statusRenderer.getX()) {
            return statusRenderer.getToolTipText();
        }

        return valueRenderer.getToolTipText();
    }

    public int getHighlightedRow() {
        return highlightedRow;
    }

    /**
     * Takes effect only on the next repaint, since the background is chosen inside
     * getTableCellRendererComponent.
     */
    public void setHighlightedRow(int highlightedRow) {
        this.highlightedRow = highlightedRow;
    }
}
