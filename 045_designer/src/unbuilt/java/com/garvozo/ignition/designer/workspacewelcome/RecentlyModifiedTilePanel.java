/*
 * Shows up to six of the most recently modified local resources of one type as clickable tiles,
 * three per row. Each tile has a thumbnail, the resource name and a last-edit tooltip. The
 * constructor builds the tiles from getRecentlyModified. A project resource listener for the type
 * schedules a rebuild that replaces every tile and hides the panel when the new list is empty.
 * Each tile fetches its thumbnail through the supplied extractor on a background worker and paints
 * the placeholder until an image arrives, if one ever does. A press on any part of a tile passes
 * its resource path to the open callback.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.LastModification;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.gateway.project.ResourceFilter;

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

import javax.annotation.Nonnull;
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

import org.apache.commons.lang3.text.WordUtils;

@SuppressWarnings("Duplicates")
public class RecentlyModifiedTilePanel extends RoundRectPanel {

    /**
     * Short date plus short time, shared by every tile's tooltip.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    private final DesignerContext context;
    private final ResourceType resourceType;
    private final Icon placeholder;
    /**
     * Called from each tile's background worker, off the event thread, to produce an optional
     * thumbnail for a resource.
     */
    private final Function<ProjectResource, Optional<BufferedImage>> imageExtractor;
    private final Consumer<ResourcePath> opener;

    private final Tiles tiles;

    public RecentlyModifiedTilePanel(DesignerContext context,
                                     ResourceType resourceType,
                                     String nounPlural,
                                     Function<ProjectResource, Optional<BufferedImage>> imageExtractor,
                                     Consumer<ResourcePath> onOpen,
                                     Icon placeholder) {

        super(new MigLayout("ins 24px, gapy 24px"), 4);

        setBackground(IgnitionLookAndFeel.Colors.Base000);
        setForeground(IgnitionLookAndFeel.Colors.Base400);

        this.context = context;
        this.resourceType = resourceType;
        this.imageExtractor = imageExtractor;
        this.opener = onOpen;
        this.placeholder = placeholder;

        // The initial list is read here, before the change listener is registered further down.
        this.tiles = new Tiles(getRecentlyModified());
        add(createTitle(nounPlural), "pushx, ax 50%, wrap");
        add(tiles, "push, grow");

        setVisible(!tiles.getResources().isEmpty());

        // Rebuild and visibility run together, so the panel hides exactly when the freshly loaded
        // list is empty.
        Runnable reloader = () -> {
            tiles.rebuild(getRecentlyModified());
            setVisible(!tiles.getResources().isEmpty());
        };

        DesignableProject project = context.getProject();
        assert (project != null);
        project.addProjectResourceListener(new ProjectResourceListener() {
            @Override
            public void resourcesCreated(
                String projectName,
                List<ChangeOperation.CreateResourceOperation> resources) {

                // All three change kinds trigger the same full rebuild, scheduled through
                // EDTUtil.coalescingInvokeLater because reloader changes Swing components.
                EDTUtil.coalescingInvokeLater(reloader);
            }

            @Override
            public void resourcesDeleted(
                String projectName,
                List<ChangeOperation.DeleteResourceOperation> signatures) {

                EDTUtil.coalescingInvokeLater(reloader);
            }

            @Override
            public void resourcesModified(
                String projectName,
                List<ChangeOperation.ModifyResourceOperation> resources) {

                EDTUtil.coalescingInvokeLater(reloader);
            }

            @Nonnull
            @Override
            public ResourceFilter getResourceFilter() {
                return ResourceFilter.newBuilder()
                    .addResourceType(resourceType)
                    .build();
            }
        });
    }


    /**
     * Queries the project on every call. It filters to local paths, sorts with
     * ResourceUtil.SORT_BY_MOST_RECENT and keeps at most six, which with three per row fills two
     * rows. The assert is checked only when assertions are enabled; otherwise a missing project
     * fails on the next line with a NullPointerException.
     */
    protected List<ProjectResource> getRecentlyModified() {
        DesignableProject project = context.getProject();

        assert (project != null);

        return project
                .getResourcesOfType(resourceType).stream()
                .filter(resource -> project.isLocal(resource.getResourcePath()))
                .sorted(ResourceUtil.SORT_BY_MOST_RECENT)
                .limit(6L)
                .collect(Collectors.toList());
    }


    /**
     * This runs inside doInBackground, so it and any override execute on a worker thread, not the
     * event thread.
     */
    protected Optional<BufferedImage> getThumbnail(ProjectResource resource) {
        return imageExtractor.apply(resource);
    }

    private class Tiles extends JPanel {

        private List<ProjectResource> resources;

        Tiles(List<ProjectResource> resources) {
            // wrap 3 starts a new row after every third tile, and ax 50% centres the grid
            // horizontally.
            super(new MigLayout("ins 0, wrap 3, gap 16px, ax 50%"));

            setOpaque(false);

            this.resources = resources;
            resources.forEach(r -> add(new Tile(r)));
        }

        public void rebuild(List<ProjectResource> resources) {
            // Every old tile is discarded and new ones are built, so each rebuild starts a fresh
            // thumbnail load per resource. revalidate and repaint make the new children lay out
            // and show.
            removeAll();
            this.resources = resources;
            resources.forEach(r -> add(new Tile(r)));

            revalidate();
            repaint();
        }

        public List<ProjectResource> getResources() {
            return resources;
        }
    }

    private class Tile extends JPanel {

        Tile(final ProjectResource resource) {
            super(new BorderLayout());

            setBackground(IgnitionLookAndFeel.Colors.Base300);
            setBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500, 1));

            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setToolTipText(createLastEditTooltip(resource));

            // Load the thumbnail image in the background.
            new SwingWorker<Optional<BufferedImage>, Void>() {
                @Override
                protected Optional<BufferedImage> doInBackground() {
                    return getThumbnail(resource);
                }

                @Override
                protected void done() {
                    // done runs on the event thread after the worker finishes. If the extractor
                    // threw or returned empty, the thumbnail keeps a null image and goes on
                    // painting the placeholder.
                    try {
                        get().ifPresent(thumbnail::setImage);
                    } catch (InterruptedException | ExecutionException ignored) {
                    }
                }
            }.execute();

            String resourceName = resource.getResourceName();
            JLabel viewName = new JLabel(resourceName);
            viewName.setToolTipText(resource.getFolderPath());
            viewName.setBorder(new EmptyBorder(4, 8, 4, 8));
            viewName.setOpaque(true);
            viewName.setBackground(IgnitionLookAndFeel.Colors.Base100);

            add(thumbnail, BorderLayout.CENTER);
            add(viewName, BorderLayout.SOUTH);

            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The press action is attached to the tile and to both children, so a press on the
            // thumbnail or the name label, which receive their own mouse events, also opens the
            // resource.
            Listen.toPress(this, () -> opener.accept(resource.getResourcePath()));
            Listen.toPress(thumbnail, () -> opener.accept(resource.getResourcePath()));
            Listen.toPress(viewName, () -> opener.accept(resource.getResourcePath()));
        }

        private String createLastEditTooltip(ProjectResource view) {

            String date = "Unknown";
            String actorName = "Unknown";

            // The "lastModification" attribute is parsed as JSON, and a missing attribute passes
            // null to fromJson. If parsing gives no modification, or a timestamp or actor is null,
            // that part stays "Unknown".
            LastModification modification =
                LastModification.fromJson(view.getAttribute("lastModification").orElse(null));
            if (modification != null) {
                Date timeStamp = modification.getTimestamp();
                if (timeStamp != null) {
                    date = DATE_FORMAT.format(timeStamp);
                }
                String actor = modification.getActor();
                if (actor != null) {
                    actorName = actor;
                }
            }
            // The tooltip uses HTML so the actor and the date appear on two separate lines.
            return "<html>" + BundleUtil.i18n("Designer.WorkspaceWelcome.LastModified") + ": " +
                actorName + "<br>" + date;
        }

        private class Thumbnail extends JComponent {

            /**
             * calculateInnerArea reuses this rectangle on each paint. paintPlaceholderImage reads
             * it too, so that method relies on paintComponent having set it first.
             */
            private Rectangle area;
            private BufferedImage image;

            Thumbnail() {
                setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));
                // The one-pixel bottom border leaves an inner area of 162 by 120. After the 4px
                // margin on each side, that gives a 154 by 112 box for the image.
                setPreferredSize(new Dimension(162, 121));
            }

            public void setImage(BufferedImage image) {
                this.image = image;
                repaint();
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                area = SwingUtilities.calculateInnerArea(this, area);
                Graphics2D g = (Graphics2D) graphics;

                if (image != null) {
                    int w = area.width;
                    int h = area.height;

                    // 4px spacing
                    w -= 8;
                    h -= 8;

                    int imgW = image.getWidth(null);
                    int imgH = image.getHeight(null);

                    if (imgW > 0 && imgH > 0) {
                        // Compares the image's width-to-height ratio with the box's ratio to
                        // decide whether width or height limits the scaling.
                        float ratio = imgW / (float) imgH;
                        float desiredRatio = w / (float) h;

                        int offsetX = 4, offsetY = 4;
                        int adjustedWidth = imgW, adjustedHeight = imgH;
                        // Only an image smaller than the box on both sides is drawn at its own
                        // size, centred. A 100x50 image in the 154x112 box lands at x 4+27=31, y
                        // 4+31=35.
                        if (imgW < w && imgH < h) {
                            // fits inside the bounds without any scaling
                            offsetX += (w - imgW) / 2;
                            offsetY += (h - imgH) / 2;
                        } else if (ratio > desiredRatio) {
                            // too wide
                            adjustedWidth = w;
                            // A 400x200 image has ratio 2.0 against 154/112≈1.375, so it is scaled
                            // to 154 wide and round(154/2)=77 high, drawn at y 4+(112-77)/2=21.
                            adjustedHeight = Math.round(w / ratio);
                            offsetY += (h - adjustedHeight) / 2;
                        } else {
                            // too tall
                            adjustedHeight = h;
                            // A 100x400 image has ratio 0.25, so it is scaled to 112 high and
                            // round(112*0.25)=28 wide, drawn at x 4+(154-28)/2=67.
                            adjustedWidth = Math.round(h * ratio);
                            offsetX += (w - adjustedWidth) / 2;
                        }

                        // A very small component can round a scaled side down to zero or below;
                        // the placeholder is painted then instead of scaling.
                        if (adjustedWidth > 0 && adjustedHeight > 0) {
                            // The image is rescaled on every paint. Passing this as the observer
                            // makes the component repaint as the scaled image becomes available.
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

            private void paintPlaceholderImage(Graphics2D g) {
                // Fills the whole inner area with Base300 and centres the icon using the area's
                // size; a null placeholder leaves only the fill.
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
     * Builds the same header as the table panel, with the plural noun capitalised as the message
     * argument.
     */
    protected JComponent createTitle(String nounPlural) {
        return WorkspaceWelcomePanel.newHeaderLabel(
            BundleUtil.i18n(
                "Designer.WorkspaceWelcome.RecentlyModified",
                WordUtils.capitalize(nounPlural)
            )
        );
    }

}
