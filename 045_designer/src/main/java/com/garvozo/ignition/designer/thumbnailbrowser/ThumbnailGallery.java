/*
 * Mirrors the gallery model's items into its own list model and keeps the list's single selection
 * in step with the shared selection model. Gallery changes arrive through reload, model selections
 * through selectFromModel, and user selections leave through the list selection listener. The
 * shared syncing flag stops a change copied from one side being echoed back. Zoom scales the fixed
 * cell width and each thumbnail as it is painted.
 */
package com.garvozo.ignition.designer.thumbnailbrowser;

import java.awt.Component;
import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

/**
 * The grid of thumbnails of a gallery: the items of the gallery model, each as its thumbnail with
 * its name below, laid out in rows that wrap to the width available. A single item can be
 * selected; the selection is kept in step with the selection model both ways. Items are dragged
 * out through the browsable transfer handler. {@link #setZoom(float)} scales the thumbnails.
 */
public class ThumbnailGallery<T extends Browsable> extends JList<T> {

    /**
     * Cell width at zoom 1; at zoom 1.5 cells are 165 wide.
     */
    private static final int BASE_CELL_WIDTH = 110;

    private final GalleryModel<T> galleryModel;
    private final BrowsableSelectionModel<T> selectionModel;
    private final DefaultListModel<T> listModel = new DefaultListModel<>();
    private float zoom = 1f;
    /**
     * True while this class itself changes the list or the selection, so listeners ignore the
     * resulting events.
     */
    private boolean syncing = false;

    public ThumbnailGallery(GalleryModel<T> galleryModel,
                            BrowsableSelectionModel<T> selectionModel,
                            BrowsableTransferHandler<T> transferHandler) {
        this.galleryModel = galleryModel;
        this.selectionModel = selectionModel;

        setModel(listModel);
        // With a visible row count of -1, Swing fits as many cells per row as the width allows.
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        setVisibleRowCount(-1);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new ThumbnailRenderer());
        updateCellSize();

        galleryModel.addChangeListener(e -> reload());
        selectionModel.addChangeListener(e -> selectFromModel());
        addListSelectionListener(e -> {
            // Skips events while the selection is still adjusting and those caused by this class's
            // own syncing.
            if (!e.getValueIsAdjusting() && !syncing) {
                T selected = getSelectedValue();
                // Only a real difference is pushed, so the selection model does not get a change
                // it already holds.
                if (!Objects.equals(selected, selectionModel.getSelected())) {
                    syncing = true;
                    try {
                        selectionModel.setSelected(selected);
                    } finally {
                        syncing = false;
                    }
                }
            }
        });

        // Without a handler the gallery offers no drag.
        if (transferHandler != null) {
            setDragEnabled(true);
            setTransferHandler(new GalleryTransferHandler(transferHandler));
        }

        reload();
    }

    /**
     * Scales the thumbnails; 1 is their own size.
     */
    public void setZoom(float zoom) {
        // Zero or negative values are ignored, as is the current value.
        if (zoom > 0 && zoom != this.zoom) {
            this.zoom = zoom;
            updateCellSize();
            revalidate();
            repaint();
        }
    }

    private void updateCellSize() {
        setFixedCellWidth(Math.round(BASE_CELL_WIDTH * zoom));
    }

    private void reload() {
        // Clearing the model fires list selection events; the flag keeps them from setting the
        // selection model to null.
        syncing = true;
        try {
            listModel.clear();
            if (galleryModel.getBrowsables() != null) {
                listModel.addAll(new ArrayList<>(galleryModel.getBrowsables()));
            }
        } finally {
            syncing = false;
        }
        // Runs after syncing is reset, since selectFromModel returns early while it is set.
        selectFromModel();
    }

    private void selectFromModel() {
        if (syncing) {
            return;
        }
        syncing = true;
        try {
            T selected = selectionModel.getSelected();
            // indexOf matches by equals; a selection no longer among the items clears the list
            // selection.
            int index = selected == null ? -1 : listModel.indexOf(selected);
            if (index < 0) {
                clearSelection();
            } else {
                setSelectedIndex(index);
                ensureIndexIsVisible(index);
            }
        } finally {
            syncing = false;
        }
    }

    private class ThumbnailRenderer extends DefaultListCellRenderer {
        ThumbnailRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            if (value instanceof Browsable browsable) {
                label.setText(browsable.getName());
                label.setToolTipText(browsable.getName());
                label.setIcon(scaled(browsable.getThumbnail()));
            } else {
                label.setIcon(null);
            }
            return label;
        }

        private ImageIcon scaled(ImageIcon icon) {
            // Null icons, zoom 1 and icons without a known size are returned unscaled.
            if (icon == null || zoom == 1f || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
                return icon;
            }
            // A 64 by 48 icon at zoom 0.5 becomes 32 by 24; the minimum of 1 keeps tiny results
            // drawable.
            int w = Math.max(1, Math.round(icon.getIconWidth() * zoom));
            int h = Math.max(1, Math.round(icon.getIconHeight() * zoom));
            return new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
        }
    }

    private class GalleryTransferHandler extends TransferHandler {
        private final BrowsableTransferHandler<T> handler;

        GalleryTransferHandler(BrowsableTransferHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public int getSourceActions(JComponent c) {
            T selected = getSelectedValue();
            // Nothing selected means nothing can be dragged; otherwise the browsable handler
            // decides.
            return selected == null ? NONE : handler.getSourceActions(selected);
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            T selected = getSelectedValue();
            return selected == null ? null : handler.createTransferable(selected);
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // The selection is read again when the export ends, and the handler is told only if
            // one remains.
            T selected = getSelectedValue();
            if (selected != null) {
                handler.exportDone(selected, data, action);
            }
        }
    }
}
