/*
 * Displays one FlowCell as a FlowCellInput strip on the left and a FlowCellBody filling the rest.
 * It listens to the cell's property changes and pushes the cell's data again whenever the "data"
 * property fires. setRenderInfo maps render info to the strip's mode and to the body's connector
 * stubs. Selection, hover and enabled state are passed down, and bounds are reported in this
 * component's coordinates.
 */
package com.garvozo.ignition.designer.gui.flowpane.render;

import com.garvozo.ignition.designer.gui.flowpane.FlowCell;
import com.garvozo.ignition.designer.gui.flowpane.FlowCellData;
import com.garvozo.ignition.designer.gui.flowpane.render.FlowCellInput.InputType;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FlowCellRenderComponent<E> extends JPanel {

    private final FlowCellBody body;
    private final FlowCellInput input;
    private FlowCell<E> cell;

    /**
     * Field initializers run before the constructor calls setFlowCell, so the listener is ready to
     * attach; other property names are ignored.
     */
    private final PropertyChangeListener changeListener = e -> {
        FlowCell<E> source = (FlowCell<E>) e.getSource();
        switch (e.getPropertyName()) {
            case "data" -> {
                setFlowCellData(source.getData());
            }
            default -> {
                // no-op
            }
        }
    };
    
    public FlowCellRenderComponent(FlowCell<E> cell) {
        this.body = new FlowCellBody();
        this.input = new FlowCellInput(InputType.HIDDEN);
        this.setLayout(new BorderLayout());

        add(this.input, BorderLayout.WEST);
        add(this.body, BorderLayout.CENTER);

        setFlowCell(cell);
        this.setOpaque(false);
    }

    /**
     * Divider wins over input: a cell that has both gets DIVIDER and no arrow.
     */
    private InputType toInputType(RenderInfo info) {
        if (info.hasDivider()) {
            return InputType.DIVIDER;
        }
        if (info.hasInput()) {
            return InputType.STANDARD;
        }
        return InputType.HIDDEN;
    }

    public void setFlowCell(FlowCell<E> cell) {
        // Detaches from the previous cell first so it no longer pushes data here.
        if (this.cell != null) {
            this.cell.removePropertyChangeListener(changeListener);
        }
        
        this.cell = cell;

        if (cell != null) {
            cell.addPropertyChangeListener(changeListener);
        }

        // A null cell still renders, using empty data.
        FlowCellData data = cell == null ? FlowCellData.empty() : cell.getData();
        setFlowCellData(data);
    }

    public FlowCell<E> getFlowCell() {
        return cell;
    }

    private void setFlowCellData(FlowCellData data) {
        this.body.setFlowCellData(data);
        // In the input strip, the enabled flag only decides whether the arrow head is drawn.
        this.input.setEnabled(data.enabled());
    }

    public void setRenderInfo(RenderInfo renderInfo) {
        this.body.setRenderInfo(renderInfo);
        this.input.setType(toInputType(renderInfo));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.body.setEnabled(enabled);
        this.input.setEnabled(enabled);
    }

    public void setSelected(boolean selected) {
        this.body.setSelected(selected);
    }

    public void setMouseOver(boolean mouseOver) {
        this.body.setMouseOver(mouseOver);
    }

    public Rectangle getSelectionBounds() {
        // The body reports content bounds in its own coordinates; convertRectangle shifts them by
        // the body's offset, which includes the input strip's width.
        return SwingUtilities.convertRectangle(this.body, body.getSelectionBounds(), this);        
    }

    public Rectangle getMouseOverBounds() {
        return SwingUtilities.convertRectangle(this.body, body.getMouseOverBounds(), this);
    }
    
}
