/*
 * Loads a catalog of vector icons from a JSON resource kept beside this class, parses each entry's
 * SVG path strings into one combined shape per name, and hands out VectorIcon or
 * InteractiveVectorIcon objects built from that shape. A static initializer builds the default
 * catalog once at class load, and the static get and getInteractive methods delegate to it, while
 * createFromJson can build further catalogs from any reader. Names that are not in a catalog fall
 * back to a not-found source instead of failing. The main method opens a window listing every
 * loaded icon, with a name filter.
 */
package com.garvozo.ignition.client.icons;

import com.google.common.collect.Streams;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

/**
 * Backend for all vector icon imports. This is initialized from a single-file resource (vector-icons.json) containing
 * a *curated* collection of icon paths and their metadata like viewbox, scale, etc.
 *
 * <p>Test import via the {@link #main} runner in IDE.
 */
public class VectorIcons {

    /**
     * Built once when the class initializes; all static lookups read from this instance.
     */
    private static final VectorIcons DEFAULT_ICONS;
    static {
        // Custom vector icon metadata file.
        try (
            InputStream stream = VectorIcons.class.getResourceAsStream("vector-icons.json")
        ) {
            // The resource name has no leading slash, so it resolves inside this class's package;
            // try-with-resources closes the stream once parsing is done.
            DEFAULT_ICONS = createFromJson(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
        catch (IOException ex) {
            // An exception escaping a static initializer fails class initialization, so after this
            // no static lookup on VectorIcons can succeed.
            throw new RuntimeException("Unable to initialize vector icon source", ex);
        }
    }

    /**
     * Keyed by the icon's "name" field; an entry whose name repeats an earlier one replaces it,
     * because the loop uses put.
     */
    private final Map<String, IconSource> iconSources;
    /**
     * Returned by every lookup whose name is missing from iconSources.
     */
    private IconSource notFoundIcon;

    /**
     * Expects a top-level JSON array of objects, each with "name", "paths" (an array of path
     * strings), an optional numeric "scale" and an optional "viewBox" object with integer x, y,
     * width and height.
     */
    public static VectorIcons createFromJson(Reader json) {
        JsonArray icons = JsonParser.parseReader(json).getAsJsonArray();
        SvgPathReader pathReader = new SvgPathReader();

        Map<String, IconSource> iconSources = new HashMap<>();

        for (JsonElement element : icons) {
            JsonObject o = element.getAsJsonObject();
            String name = o.get("name").getAsString();

            List<SvgPath> paths = Streams.stream(o.get("paths").getAsJsonArray())
                .map(JsonElement::getAsString)
                .map(path -> {
                    try {
                        // The checked exception from parse is wrapped so the lambda compiles; a
                        // single malformed path aborts the whole catalog rather than skipping one
                        // icon.
                        return pathReader.parse(path);
                    }
                    catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                })
                .collect(Collectors.toList());

            // Zero means "leave coordinates unscaled", because IconSource skips its transform near
            // zero; for example "scale": 0.5 halves every coordinate, while a missing key keeps
            // the path as written.
            double scale = 0;
            if (o.has("scale")) {
                scale = o.get("scale").getAsDouble();
            }

            // Only the width and height of this rectangle reach the icons, as their reported size.
            Rectangle viewBox = SvgFileIntakeUtil.STANDARD_VIEWBOX;
            if (o.has("viewBox")) {
                JsonObject viewBoxObj = o.get("viewBox").getAsJsonObject();
                viewBox = new Rectangle(
                    viewBoxObj.get("x").getAsInt(),
                    viewBoxObj.get("y").getAsInt(),
                    viewBoxObj.get("width").getAsInt(),
                    viewBoxObj.get("height").getAsInt()
                );
            }

            iconSources.put(name, new IconSource(
                viewBox,
                paths,
                scale
            ));
        }

        IconSource notFoundIcon;
        // An existing "tree-node" entry doubles as the not-found icon; only when it is absent is
        // the embedded fallback path parsed.
        if (iconSources.containsKey("tree-node")) {
            notFoundIcon = iconSources.get("tree-node");
        }
        else {
            // otherwise create from hardcoded paths.
            try {
                notFoundIcon = new IconSource(SvgFileIntakeUtil.STANDARD_VIEWBOX, Collections.singletonList(pathReader.parse(ERROR_ICON_SRC)), 0);
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return new VectorIcons(iconSources, notFoundIcon);
    }

    /**
     * Private, so instances come only from createFromJson, which guarantees a non-null fallback.
     */
    private VectorIcons(Map<String, IconSource> iconSources, IconSource notFoundIcon) {
        this.iconSources = iconSources;
        this.notFoundIcon = notFoundIcon;
    }

    public static @NonNull VectorIcon get(String name) {
        return DEFAULT_ICONS.getIcon(name);
    }

    public static @NonNull VectorIcon get(String name, Color color) {
        return DEFAULT_ICONS.getIcon(name, color);
    }

    /**
     * Without an explicit color the look-and-feel's default icon color is applied.
     */
    public @NonNull VectorIcon getIcon(String name) {
        return getIcon(name, IgnitionLookAndFeel.Colors.IconDefault);
    }

    public @NonNull VectorIcon getIcon(String name, Color color) {
        // Each call builds a new VectorIcon, so callers may scale or recolor the result without
        // affecting other callers; the Shape is shared, but VectorIcon.scale swaps in a
        // transformed copy rather than altering it.
        return iconSources.getOrDefault(name, notFoundIcon).makeIcon(color);
    }

    public static @NonNull InteractiveVectorIcon getInteractive(String name) {
        // Defaults: Base100 when selected, DisabledForeground when disabled, and null for focused.
        return DEFAULT_ICONS.getInteractiveIcon(name, IgnitionLookAndFeel.Colors.IconDefault, IgnitionLookAndFeel.Colors.Base100, IgnitionLookAndFeel.Colors.DisabledForeground, null);
    }

    public static @NonNull InteractiveVectorIcon getInteractive(String name, Color primary) {
        return DEFAULT_ICONS.getInteractiveIcon(name, primary, IgnitionLookAndFeel.Colors.Base100, IgnitionLookAndFeel.Colors.DisabledForeground, null);
    }

    public static @NonNull InteractiveVectorIcon getInteractive(String name, Color primary, Color selected, Color disabled, Color focused) {
        return DEFAULT_ICONS.getInteractiveIcon(name, primary, selected, disabled, focused);
    }

    public static @NonNull InteractiveVectorIcon getInteractive(String name, Color primary, Color selected,
                                                                Color disabled, Color focused, Color inherited) {

        return DEFAULT_ICONS.getInteractiveIcon(name, primary, selected, disabled, focused, inherited);
    }

    public @NonNull InteractiveVectorIcon getInteractiveIcon(String name) {
        return getInteractiveIcon(name, IgnitionLookAndFeel.Colors.IconDefault, IgnitionLookAndFeel.Colors.Base100, IgnitionLookAndFeel.Colors.DisabledForeground, null);
    }

    public @NonNull InteractiveVectorIcon getInteractiveIcon(String name, Color primary, Color selected, Color disabled, Color focused) {
        // Passes null for the inherited color when the caller gives none.
        return getInteractiveIcon(name, primary, selected, disabled, focused, null);
    }

    public @NonNull InteractiveVectorIcon getInteractiveIcon(String name, Color primary, Color selected,
                                                             Color disabled, Color focused, Color inherited) {

        return iconSources.getOrDefault(name, notFoundIcon).makeInteractiveIcon(primary, selected, disabled, focused, inherited);
    }

    private static class IconSource {
        private final Shape shape;
        private final Rectangle viewBox;

        /**
         * All paths are appended into a single Path2D before any scaling, so one transform scales
         * every subpath uniformly.
         */
        IconSource(Rectangle viewBox, List<SvgPath> paths, double scale) {
            Path2D shape = new Path2D.Double();
            for(SvgPath path : paths) {
                path.appendToShape(shape);
            }
            // A scale that DrawingUtilities.near considers zero is treated as "not set", leaving
            // the shape in its original coordinates.
            if (!DrawingUtilities.near(scale, 0)) {
                shape.transform(AffineTransform.getScaleInstance(scale, scale));
            }

            this.shape = shape;
            this.viewBox = viewBox;
        }

        /**
         * Icon size comes from the viewBox, so a viewBox 24 wide and 24 high yields an icon
         * reporting 24 by 24.
         */
        private VectorIcon makeIcon(Color color) {
            return new VectorIcon(shape, viewBox.width, viewBox.height, color);
        }

        /**
         * The same shape and viewBox size go to the builder, and each state color is set
         * separately on it.
         */
        private InteractiveVectorIcon makeInteractiveIcon(Color color, Color selected, Color disabled, Color focused, Color inherited) {
            return new InteractiveVectorIcon.InteractiveVectorIconBuilder(shape, viewBox.width, viewBox.height)
                .withBase(color)
                .withSelected(selected)
                .withDisabled(disabled)
                .withFocused(focused)
                .withInherited(inherited)
                .build();
        }
    }

    /**
     * Parsed only when the catalog has no "tree-node" entry.
     */
    private final static String ERROR_ICON_SRC = "M8,2.23l-2.52215e-07,5.32907e-15c-3.18668,1.39294e-07 -5.77,2.58332 -5.77,5.77c1.39294e-07,3.18668 2.58332,5.77 5.77,5.77c3.18668,-1.39294e-07 5.77,-2.58332 5.77,-5.77l7.10543e-15,2.52215e-07c0,-3.18668 -2.58332,-5.77 -5.77,-5.77Zm0.86,6.28l1.77611e-08,-7.82033e-08c-0.0631415,0.278016 -0.305117,0.478979 -0.59,0.49h-0.54l-1.80704e-08,-6.99092e-10c-0.284883,-0.0110213 -0.526858,-0.211984 -0.59,-0.49l-0.58,-3l-3.14092e-08,-1.05613e-07c-0.0629737,-0.211748 0.0576317,-0.434454 0.26938,-0.497428c0.0553012,-0.0164465 0.113506,-0.0207353 0.17062,-0.012572h2l-4.51683e-09,1.16201e-10c0.220841,-0.00568139 0.404473,0.16874 0.410155,0.389581c0.000868712,0.0337676 -0.00254337,0.0675093 -0.0101548,0.100419Zm0.14,3.24v0c0,0.138071 -0.111929,0.25 -0.25,0.25h-1.5h-1.09278e-08c-0.138071,-6.03528e-09 -0.25,-0.111929 -0.25,-0.25c0,0 0,0 0,0v-1.5l2.66454e-15,-2.68211e-08c2.08482e-08,-0.138071 0.111929,-0.25 0.25,-0.25h1.5h-1.09278e-08c0.138071,-6.03528e-09 0.25,0.111929 0.25,0.25Z";

    private static JLabel createPlaceholder(String key) {
        // get returns a fresh icon, so scale(3), which mutates its target, enlarges only this
        // preview; a 16-wide icon is shown 48 wide.
        JLabel label = new JLabel(get(key).scale(3));
        label.setToolTipText(key);

        // Double-clicking copies the icon's name, ready to paste into a get call.
        Listen.toDoubleClick(label, () -> ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(key)));

        return label;
    }

    /**
     * Use this to test and view new icons added to the JSON file.
     */
    public static void main(String[] args) {
        // MigLayout starts a new row after every 30 labels.
        ScrollablePanel panel = new ScrollablePanel(new MigLayout("wrap 30"));
        panel.setScrollableTracksViewportWidth(true);
        panel.setScrollableBlockIncrement(1000);

        DEFAULT_ICONS.iconSources.keySet().stream()
            .sorted()
            .forEach(key -> panel.add(createPlaceholder(key)));


        JTextField search = new JTextField();
        // Rebuilds the grid on each text change: an empty filter shows all names, otherwise a
        // case-sensitive substring match keeps the names that contain it.
        Listen.toDocumentChange(search, filter -> {
            panel.removeAll();

            DEFAULT_ICONS.iconSources.keySet().stream()
                .sorted()
                .filter(key -> "".equals(filter) || key.contains(filter))
                .forEach(key -> panel.add(createPlaceholder(key)));

            // Components were added after layout, so revalidate is needed to lay them out, and
            // repaint clears the removed labels.
            panel.revalidate();
            panel.repaint();
        });

        JPanel main = new JPanel(new MigLayout(""));
        main.add(search, "pushx, growx, wrap");
        main.add(new JScrollPane(panel), "push, grow");

        JFrame f = new JFrame("Vector Icon Browser");
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        f.setContentPane(main);
        f.setSize(1720, 1000);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
}
