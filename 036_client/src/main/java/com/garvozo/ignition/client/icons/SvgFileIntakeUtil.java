/*
 * A desktop tool run through main: it reads each .svg file in a fixed folder, pulls out the
 * viewBox, a scale transform and every path's d attribute with regular expressions, and writes one
 * JSON entry per icon to a fixed output file. The same paths are parsed by SvgPathReader into a
 * VectorIcon per file, and the named icons are then shown in a searchable frame of thumbnails.
 * Pressing a thumbnail copies a VectorIcons.get call for that name to the system clipboard. A file
 * that throws at any step is reported and skipped.
 */
package com.garvozo.ignition.client.icons;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.HoverTracker;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.client.util.gui.VerticalScrollingFlowLayout;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SvgFileIntakeUtil {

    /**
     * Only four unsigned integers match, so a viewBox with a negative or decimal value finds no
     * match and the 0 0 16 16 default is used.
     */
    static final Pattern VIEW_BOX = Pattern.compile("viewBox=\"([\\d]+) ([\\d]+) ([\\d]+) ([\\d]+)\"");
    /**
     * The captured text must parse as a single double, so a two-value scale such as "2 3" throws
     * and the whole file is skipped.
     */
    static final Pattern SCALE = Pattern.compile("transform=\"scale\\(([^\"]*)\\)\"");
    /**
     * The leading space keeps attributes that merely end in d, such as id, from matching.
     */
    static final Pattern PATH_FINDER = Pattern.compile(" d=\"([^\"]*)\"");
    /**
     * Sets the size of every thumbnail icon and decides whether a viewBox is written to the JSON.
     */
    static final Rectangle STANDARD_VIEWBOX = new Rectangle(0, 0, 16, 16);

    public static void main(String[] args) {
        File folder = new File("C:\\development\\repos\\graphics\\ignition 8.0.iconjar\\icons");
        // The name is lowercased, so .SVG files are included; listFiles returns null when the
        // folder is missing or unreadable, which skips all work.
        File[] svgs = folder.listFiles((dir, name) -> name != null && name.toLowerCase().endsWith(".svg"));

        if (svgs != null) {
            JsonArray output = new JsonArray();
            List<Pair<String, VectorIcon>> icons = new ArrayList<>();

            SvgPathReader reader = new SvgPathReader();

            for (File svgFile : svgs) {
                try {
                    String svgString = FileUtils.readFileToString(svgFile);
                    // Only the first viewBox match counts.
                    Rectangle viewBox = findOne(VIEW_BOX, svgString, m ->
                            new Rectangle(
                                    Integer.parseInt(m.group(1)),
                                    Integer.parseInt(m.group(2)),
                                    Integer.parseInt(m.group(3)),
                                    Integer.parseInt(m.group(4))))
                            .orElse(new Rectangle(0, 0, 16, 16));
                    // Only the first scale transform counts, defaulting to 1.0.
                    Double scale = findOne(SCALE, svgString, m -> Double.parseDouble(m.group(1))).orElse(1.0);
                    List<String> paths = findAll(PATH_FINDER, svgString, m -> m.group(1));

                    List<SvgPath> svgPaths = new LinkedList<>();
                    // Every path is parsed before any JSON is built, so a path the reader rejects
                    // by throwing leaves the file out of both the JSON and the thumbnails.
                    for (String path : paths) {
                        SvgPath parsedPath = reader.parse(path);
                        svgPaths.add(parsedPath);
                    }

                    JsonArray pathsArray = new JsonArray();
                    // The JSON keeps the raw d strings, not the parsed form.
                    paths.forEach(pathsArray::add);

                    JsonObject jsonIcon = new JsonObject();
                    jsonIcon.addProperty("name", FilenameUtils.removeExtension(svgFile.getName()));
                    jsonIcon.add("paths", pathsArray);
                    // Scale and viewBox are written only when they differ from the defaults, so a
                    // plain 16 by 16 file yields just name and paths.
                    if (!DrawingUtilities.near(scale, 1.0)) jsonIcon.addProperty("scale", scale);
                    if (!STANDARD_VIEWBOX.equals(viewBox)) {
                        JsonObject viewBoxJson = new JsonObject();
                        viewBoxJson.addProperty("x", viewBox.x);
                        viewBoxJson.addProperty("y", viewBox.y);
                        viewBoxJson.addProperty("width", viewBox.width);
                        viewBoxJson.addProperty("height", viewBox.height);
                        jsonIcon.add("viewBox", viewBoxJson);
                    }

                    // toShape gets the scale but not the viewBox, and the icon is always sized
                    // from the standard box whatever the file declares.
                    Shape shape = SvgPath.toShape(svgPaths, scale);
                    VectorIcon vi = new VectorIcon(shape, STANDARD_VIEWBOX.width, STANDARD_VIEWBOX.height, null);
                    icons.add(Pair.of(FilenameUtils.removeExtension(svgFile.getName()), vi));

                    output.add(jsonIcon);
                } catch (Exception e) {
                    System.out.printf("Unable to parse \"%s\": %s\n", svgFile.getName(), e.getMessage());
                    e.printStackTrace();
                }
            }
            // Written even when no file parsed, giving an empty JSON array.
            File outputFile = new File("C:\\temp\\vector-icons.json");
            Writer writer = null;
            try {
                writer = new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8);

                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                gson.toJson(output, writer);
                // Closing inside the try flushes the text; the finally closes again quietly, which
                // also covers a failure before this line.
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(writer);
            }

            // The frame makes itself visible from its constructor, so creating it is enough.
            new Thumbnails(icons);
        }
    }

    /**
     * Search text lives in a field that is announced as a "search" property change, and each
     * Thumbnail listens for it and shows or hides itself.
     */
    public static class Thumbnails extends JFrame {
        Thumbnails(List<Pair<String, VectorIcon>> icons) {
            super("Icons");
            // Closing the frame ends the program.
            setDefaultCloseOperation(EXIT_ON_CLOSE);

            JTextField searchField = new JTextField();
            SelectAllOnFocusListener.install(searchField);
            // Document changes feed search, which stores the text and fires the change.
            Listen.toDocumentChange(searchField, this::search);

            ScrollablePanel p = new ScrollablePanel(new VerticalScrollingFlowLayout(0, 10, 10));
            p.setBackground(IgnitionLookAndFeel.Colors.Background);
            p.setScrollableTracksViewportWidth(true);
            icons.forEach(i -> p.add(new Thumbnail(i)));

            JPanel main = new JPanel(new MigLayout());
            main.add(searchField, "pushx, growx, wrap");
            main.add(new JScrollPane(p), "push, grow");
            setContentPane(main);
            setSize(800, 600);
            setVisible(true);
        }

        /**
         * Starts empty, which the thumbnails treat as showing all.
         */
        private String search = "";
        private void search(String search) {
            String old = this.search;
            this.search = search;
            // No event fires when old and new text are equal, so the thumbnails are refiltered
            // only on a real change.
            firePropertyChange("search", old, search);
        }

        private class Thumbnail extends JPanel {
            String name;
            Thumbnail(Pair<String, VectorIcon> icon) {
                super(new MigLayout("ax 50%"));

                this.name = icon.getLeft();

                JLabel img = new JLabel(icon.getRight().scaleToSize(50));
                img.setForeground(IgnitionLookAndFeel.Colors.IconDefault);
                // The two callbacks switch the image label to the hover color and back to the
                // default.
                new HoverTracker(img,
                        () -> img.setForeground(IgnitionLookAndFeel.Colors.Hover),
                        () -> img.setForeground(IgnitionLookAndFeel.Colors.IconDefault));
                JLabel nameLabel = new JLabel(icon.getLeft());
                nameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));

                setBackground(null);
                add(img, "ax50%, wrap");
                add(nameLabel);

                // This one-pixel empty border matches the default one-pixel line border, so
                // showing the outline on hover does not shift the content.
                setBorder(new EmptyBorder(1, 1, 1, 1));
                HoverTracker.installHoverBorder(this, new EmptyBorder(1, 1, 1, 1),
                        new LineBorder(IgnitionLookAndFeel.Colors.Border));

                // For a file named arrow.svg the clipboard gets VectorIcons.get("arrow").
                Runnable onPress = () -> {
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    clipboard.setContents(
                            new StringSelection("VectorIcons.get(\"" + icon.getLeft() + "\")"), null);
                };
                // Registered on both labels and the panel, so a press anywhere on the tile copies
                // the text.
                Listen.toPress(img, onPress);
                Listen.toPress(nameLabel, onPress);
                Listen.toPress(this, onPress);

                // Matching is a case-sensitive substring test on the name: searching "arr" keeps
                // "arrow" but hides "Arrow", and an empty search shows every tile.
                Listen.toProperty(Thumbnails.this, "search", o -> setVisible(
                        "".equals(Thumbnails.this.search) || name.contains(Thumbnails.this.search)
                ));
            }
        }
    }

    /**
     * One extracted value per successive match, left to right; no match gives an empty list.
     */
    private static <T> List<T> findAll(Pattern pattern, String string, Function<Matcher, T> extract) {
        List<T> list = new ArrayList<>();
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            list.add(extract.apply(matcher));
        }
        return list;
    }

    /**
     * Later matches are ignored; none gives an empty Optional.
     */
    private static <T> Optional<T> findOne(Pattern pattern, String string, Function<Matcher, T> extract) {
        Matcher matcher = pattern.matcher(string);
        if (matcher.find()) {
            return Optional.of(extract.apply(matcher));
        }
        return Optional.empty();
    }
}
