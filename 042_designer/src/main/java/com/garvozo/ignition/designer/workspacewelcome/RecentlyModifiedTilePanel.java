/*
 * Shows up to six recently modified local resources of one type as a grid of clickable tiles,
 * three per row. Each tile has a thumbnail, a name label and a last-edit tooltip. The Tiles panel
 * holds the current list, and the reloader replaces every tile whenever the project reports
 * resources of that type created, deleted or modified. Each Tile loads its image from the caller's
 * extractor in a SwingWorker and paints the placeholder until an image arrives. The panel hides
 * itself whenever the list is empty, and pressing a tile passes its path to the open callback.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.WordUtils;
import org.jspecify.annotations.NonNull;

public class RecentlyModifiedTilePanel extends RoundRectPanel {

    /**
     * Short date and short time style in the default locale. It is used only in the tile tooltips.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT
    );

    private final DesignerContext context;
    private final ResourceType resourceType;
    private final Icon placeholder;

    /**
     * Supplied by the caller and reached through getThumbnail. It is called from each tile's
     * SwingWorker background thread, not the EDT.
     */
    private final Function<Resource, Optional<BufferedImage>> imageExtractor;
    private final Consumer<ResourcePath> opener;
    private final Tiles tiles;


    public RecentlyModifiedTilePanel(
        DesignerContext context,
        ResourceType resourceType,
        String nounPlural,
        Function<Resource, Optional<BufferedImage>> imageExtractor,
        Consumer<ResourcePath> onOpen,
        Icon placeholder
    ) {
        super(new MigLayout("ins 24px, gapy 24px"), 4);
        setBackground(IgnitionLookAndFeel.Colors.Base000);
        setForeground(IgnitionLookAndFeel.Colors.Base400);

        this.context = context;
        this.resourceType = resourceType;
        this.imageExtractor = imageExtractor;
        this.opener = onOpen;
        this.placeholder = placeholder;

        // The first query runs synchronously here, before the listener is registered, so tiles
        // exist before visibility is decided.
        tiles = new Tiles(getRecentlyModified());

        add(createTitle(nounPlural), "pushx, ax 50%, wrap");
        add(tiles, "push, grow");

        // Stays hidden until at least one resource qualifies. The reloader re-checks after each
        // rebuild.
        setVisible(!tiles.getResources().isEmpty());

        // Runs the query again and replaces all tiles rather than updating only the changed ones.
        // It is scheduled through EDTUtil.coalescingInvokeLater.
        Runnable reloader = () -> {
            tiles.rebuild(getRecentlyModified());
            setVisible(!tiles.getResources().isEmpty());
        };

        // in case new resources show up, and we aren't able to update (ie visible) just yet...
        DesignableProject project = context.getProject();
        assert project != null;

        project.addResourceListener(new ResourceListener() {
            @Override
            public void resourcesCreated(String projectName,
                                         List<ChangeOperation.CreateResourceOperation> createResourceOperations) {
                EDTUtil.coalescingInvokeLater(reloader, 100);
            }

            @Override
            public void resourcesDeleted(String projectName,
                                         List<ChangeOperation.DeleteResourceOperation> deleteResourceOperations) {
                EDTUtil.coalescingInvokeLater(reloader, 100);
            }

            @Override
            public void resourcesModified(String projectName,
                                          List<ChangeOperation.ModifyResourceOperation> modifyResourceOperations) {
                EDTUtil.coalescingInvokeLater(reloader, 100);
            }

            @Override
            public @NonNull ResourceFilter getResourceFilter() {
                // A new filter is built on each call. It limits notifications to this panel's
                // resource type, the same type getRecentlyModified queries.
                return ResourceFilter.newBuilder()
                    .addResourceType(resourceType)
                    .build();
            }
        });
    }

    /**
     * Keeps only local resources of the type, sorts them newest first and caps the list at six.
     * With two matches the grid shows two tiles. It is protected so subclasses can change the
     * selection.
     */
    protected List<Resource> getRecentlyModified() {
        DesignableProject project = context.getProject();
        assert project != null;

        return project.getResourcesOfType(resourceType).stream()
            .filter(resource -> project.isLocal(resource.getResourcePath()))
            .sorted(ResourceUtil.SORT_BY_MOST_RECENT)
            .limit(6)
            .collect(Collectors.toList());
    }

    /**
     * This is the hook each tile's background worker calls. By default it applies the extractor
     * given to the constructor.
     */
    protected Optional<BufferedImage> getThumbnail(Resource resource) {
        return imageExtractor.apply(resource);
    }


    private class Tiles extends JPanel {

        private List<Resource> resources;


        Tiles(List<Resource> resources) {
            // With wrap 3, six resources fill two rows of three, centered horizontally.
            super(new MigLayout("ins 0, wrap 3, gap 16px, ax 50%"));
            setOpaque(false);

            this.resources = resources;
            resources.forEach(r -> add(new Tile(r)));
        }

        public void rebuild(List<Resource> resources) {
            removeAll();

            this.resources = resources;
            resources.forEach(r -> add(new Tile(r)));

            // Components were swapped after layout, so revalidate and repaint are needed for the
            // new tiles to appear.
            revalidate();
            repaint();
        }

        public List<Resource> getResources() {
            return resources;
        }
    }


    private class Tile extends JPanel {

        Tile(Resource resource) {
            super(new BorderLayout());
            setBackground(IgnitionLookAndFeel.Colors.Base300);
            setBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500, 1));

            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setToolTipText(createLastEditTooltip(resource));
            // Extraction runs on a worker thread so that slow image work does not hold up the EDT.
            // done() runs on the EDT, where setting the image is allowed.
            new SwingWorker<Optional<BufferedImage>, Void>() {
                @Override
                protected Optional<BufferedImage> doInBackground() {
                    return getThumbnail(resource);
                }

                @Override
                protected void done() {
                    // If the extractor returns empty or throws, the image stays null and
                    // paintComponent keeps drawing the placeholder.
                    try {
                        get().ifPresent(thumbnail::setImage);
                    } catch (InterruptedException | ExecutionException e) {
                        // the placeholder stays in place
                    }
                }
            }.execute();


            final String resourceName = resource.getResourceName();

            JLabel viewName = new JLabel(resourceName);
            viewName.setToolTipText(resource.getFolderPath());
            viewName.setBorder(new EmptyBorder(4, 8, 4, 8));
            viewName.setOpaque(true);
            viewName.setBackground(IgnitionLookAndFeel.Colors.Base100);

            add(thumbnail, BorderLayout.CENTER);
            add(viewName, BorderLayout.SOUTH);

            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            // Registered on the tile and on both children so that a press on any part of the tile
            // opens the resource.
            Listen.toPress(this, () -> opener.accept(resource.getResourcePath()));
            Listen.toPress(thumbnail, () -> opener.accept(resource.getResourcePath()));
            Listen.toPress(viewName, () -> opener.accept(resource.getResourcePath()));
        }

        /**
         * Falls back to "Unknown" when the modification record, its timestamp or its actor is
         * missing. The result is a two-line HTML tooltip: the localized label with the actor, then
         * the date.
         */
        private String createLastEditTooltip(Resource view) {
            String date = "Unknown";
            String actorName = "Unknown";

            LastModification modification = LastModification.of(view).orElse(null);
            if (modification != null) {
                Date timeStamp = modification.timestamp();
                if (timeStamp != null) {
                    date = DATE_FORMAT.format(timeStamp);
                }

                String actor = modification.actor();
                if (actor != null) {
                    actorName = actor;
                }
            }

            return "<html>" + BundleUtil.i18n("Designer.WorkspaceWelcome.LastModified") + ": " + actorName + "<br>" + date;
        }

        private class Thumbnail extends JComponent {
            /**
             * Reused across paints, because calculateInnerArea fills a rectangle that is passed
             * in.
             */
            private Rectangle area;
            private BufferedImage image;


            Thumbnail() {
                setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));
                setPreferredSize(new Dimension(162, 121));
            }


            public void setImage(BufferedImage image) {
                this.image = image;
                repaint();
            }


            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);

                // The inner area excludes the one-pixel bottom matte border. At the preferred size
                // of 162×121 it is 162×120.
                area = SwingUtilities.calculateInnerArea(this, area);

                Graphics2D g = (Graphics2D) graphics;

                if (image != null) {
                    int w = area.width;
                    int h = area.height;

                    // Leaves a 4-pixel margin on each side, which is why the offsets below start
                    // at 4. At the preferred size this gives w=154, h=112 and a desired ratio of
                    // about 1.375.
                    w -= 8;
                    h -= 8;

                    int imgW = image.getWidth(null);
                    int imgH = image.getHeight(null);

                    if (imgW > 0 && imgH > 0) {

                        float ratio = (float) imgW / imgH;
                        float desiredRatio = (float) w / h;

                        int offsetX = 4;
                        int offsetY = 4;
                        int adjustedWidth = imgW;
                        int adjustedHeight = imgH;

                        // An image smaller than the box in both directions is drawn at its natural
                        // size and centered. For example, 100×50 is drawn at (27, 31).
                        if (imgW < w && imgH < h) {
                            offsetX = (w - imgW) / 2;
                            offsetY = (h - imgH) / 2;
                        } else if (ratio > desiredRatio) {
                            adjustedWidth = w;
                            adjustedHeight = Math.round(w / ratio);
                            offsetY += (h - adjustedHeight) / 2;
                        } else {
                            adjustedHeight = h;
                            adjustedWidth = Math.round(h * ratio);
                            offsetX += (w - adjustedWidth) / 2;
                        }

                        // Rounding can reach zero for extreme shapes. For example, a 1000×1 image
                        // gives a height of round(0.154)=0, and the placeholder is painted
                        // instead.
                        if (adjustedWidth > 0 && adjustedHeight > 0) {
                            Image scaledImage = image.getScaledInstance(adjustedWidth, adjustedHeight, Image.SCALE_SMOOTH);
                            g.drawImage(scaledImage, offsetX, offsetY, adjustedWidth, adjustedHeight, this);
                        } else {
                            paintPlaceholderImage(g);
                        }
                    }
                } else {
                    paintPlaceholderImage(g);
                }
            }

            /**
             * Fills the inner area with the tile color, then centers the placeholder icon when
             * there is one. With a null icon only the fill is drawn.
             */
            private void paintPlaceholderImage(Graphics2D g) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(IgnitionLookAndFeel.Colors.Base300);
                g.fill(area);

                if (placeholder != null) {
                    int width = placeholder.getIconWidth();
                    int height = placeholder.getIconHeight();
                    int x = (area.width - width) / 2;
                    int y = (area.height - height) / 2;
                    placeholder.paintIcon(this, g, x, y);
                }
            }
        }
    }


    /**
     * Uses the same header as the table panel: the localized RecentlyModified text with the
     * capitalized plural noun. Subclasses may override it.
     */
    protected JComponent createTitle(String nounPlural) {
        return WorkspaceWelcomePanel.newHeaderLabel(
            BundleUtil.i18n("Designer.WorkspaceWelcome.RecentlyModified", WordUtils.capitalize(nounPlural)));
    }

}
