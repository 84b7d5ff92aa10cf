/*
 * Turns an SVG path-data string into an SvgPath by tokenizing it with regexes and driving a small
 * state machine. Each command letter picks a ParseMode from parseModes through setMode. Each
 * following number goes to the current mode, which buffers numbers until it has a full set of
 * operands and then emits one SvgPath command. The modes are inner classes, and they share the
 * reader's remaining text, output path and current mode, so a reader instance carries state
 * through a parse. For example, "M10,20 30 40" emits MoveTo(10,20) and then Line(30,40).
 */
package com.garvozo.ignition.client.icons;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A reader for SVG paths specifically. This parser does not parse the entire SVG, but just the
 * path attribute string(s).
 */
public class SvgPathReader {

    /**
     * All three patterns are anchored at the start and swallow surrounding spaces and commas, so
     * chompToken only ever consumes from the front of the remaining text.
     */
    private static final Pattern COMMAND = Pattern.compile("^[ ,]*([mMlLhHvVqQcCsSaAzZ])[ ,]*");
    /**
     * Every part of this pattern is optional, so it can match an empty string. Text that is
     * neither a command nor a number therefore reaches Double.parseDouble as "" and fails there. A
     * sign also starts a new number, so "-1-2" reads as -1 and then -2.
     */
    private static final Pattern NUMBER = Pattern.compile("^[ ,]*([+-]?[0-9]*\\.?[0-9]*)[ ,]*");
    /**
     * Tried right after a number so that "1e-3" is assembled from "1" and "e-3" and parses to
     * 0.001.
     */
    private static final Pattern EXPONENT = Pattern.compile("^([eE][-+]?[0-9]+)[ ,]*");

    /**
     * Holds one mode instance per command letter, and that same instance is reused each time the
     * letter appears, which is why every mode resets its buffers in onModeStart.
     */
    private final Map<String, ParseMode> parseModes;
    private String remaining;
    private ParseMode commandMode = new StartMode();
    private SvgPath path;
    /**
     * When true, each token is printed to standard output as it is consumed.
     */
    private boolean trace = false;

    SvgPathReader() {
        Map<String, ParseMode> parseModes = new HashMap<>();
        parseModes.put("m", new MoveToMode(true));
        parseModes.put("M", new MoveToMode(false));
        parseModes.put("l", new LineMode(true));
        parseModes.put("L", new LineMode(false));
        parseModes.put("h", new HorizontalMode(true));
        parseModes.put("H", new HorizontalMode(false));
        parseModes.put("v", new VerticalMode(true));
        parseModes.put("V", new VerticalMode(false));
        parseModes.put("q", new QuadraticMode(true));
        parseModes.put("Q", new QuadraticMode(false));
        parseModes.put("c", new CubicMode(true));
        parseModes.put("C", new CubicMode(false));
        parseModes.put("s", new SmoothCubicMode(true));
        parseModes.put("S", new SmoothCubicMode(false));
        parseModes.put("a", new ArcMode(true));
        parseModes.put("A", new ArcMode(false));
        parseModes.put("z", new ClosePathMode());
        parseModes.put("Z", new ClosePathMode());
        this.parseModes = Collections.unmodifiableMap(parseModes);
    }

    public SvgPath parse(String source) throws Exception {
        remaining = source;
        path = new SvgPath();

        try {
            // Trimming lets trailing whitespace end the loop instead of being handed to the number
            // parser.
            while (!remaining.trim().isEmpty()) {
                // A command letter is tried first, and only if none matches is the text read as a
                // number.
                String command = chompToken(COMMAND);
                if (command != null) {
                    if (trace)
                        System.out.println("CMD " + command);
                    commandMode.consumeCommandToken(command);
                } else {
                    String number = chompToken(NUMBER);
                    if (number != null) {
                        String exponent = chompToken(EXPONENT);
                        if (exponent != null)
                            number += exponent;

                        final double num = Double.parseDouble(number);
                        if (trace)
                            System.out.println("  " + num);
                        commandMode.consumeNumberToken(num);
                    } else {
                        throw new IllegalArgumentException(remaining);
                    }
                }
            }
            return path;
        } catch (Exception ex) {
            // Any failure is rewrapped with the source, the mode class name and at most 10
            // characters of the unread text. The original exception survives only as its toString
            // inside the message.
            throw new Exception(
                String.format("Unable to parse \"%s\". mode=\"%s\", problem=\"%s\", remaining=\"%s\"",
                    source, commandMode.getClass().getSimpleName(), ex, StringUtils.abbreviate(remaining, 10))
            );
        }
    }

    private String chompToken(Pattern pattern) {
        Matcher m = pattern.matcher(remaining);
        if (m.find()) {
            // The whole match, including trailing separators, is cut off the input, but only the
            // captured token is returned.
            remaining = remaining.substring(m.group(0).length());
            return m.group(1);
        } else {
            return null;
        }
    }

    /**
     * The mode is assigned before onModeStart runs, so a mode that emits on start, such as
     * close-path, sees itself as current. Re-selecting the same letter discards any half-collected
     * operands, so in "L 1 L 2 3" the 1 is dropped.
     */
    private void setMode(ParseMode command) {
        commandMode = command;
        command.onModeStart();
    }

    private void emit(SvgPath.Command command) {
        path.appendCommand(command);
    }

    abstract class ParseMode {

        protected final boolean relative;

        protected ParseMode() {
            this(false);
        }

        protected ParseMode(boolean relative) {
            this.relative = relative;
        }

        protected void onModeStart() {
        }

        protected abstract void consumeNumberToken(double number) throws Exception;

        protected void consumeCommandToken(String command) throws Exception {
            ParseMode nextParser = parseModes.get(command);
            if (nextParser != null)
                setMode(nextParser);
            else
                throw new Exception("Unknown command: " + command);
        }
    }

    /**
     * Catches numbers that appear before any command letter.
     */
    class StartMode extends ParseMode {
        @Override
        public void consumeNumberToken(double number) throws Exception {
            throw new Exception("Cannot start with a number.");
        }
    }

    abstract class PointMode extends ParseMode {

        /**
         * Collects one x,y pair at a time. The buffer is emptied after each pair, so repeated
         * pairs after one letter each become a separate point.
         */
        List<Double> values = new ArrayList<>(2);

        protected PointMode(boolean relative) {
            super(relative);
        }

        @Override
        protected void onModeStart() {
            values.clear();
        }

        @Override
        protected void consumeNumberToken(double number) {
            values.add(number);
            if (values.size() == 2) {
                consumePoint(values.get(0), values.get(1));
                values.clear();
            }
        }

        protected abstract void consumePoint(double x, double y);
    }

    class MoveToMode extends PointMode {

        /**
         * Set again on every M or m, so only the first pair after that letter becomes a MoveTo,
         * and later pairs become lines with the same relative flag.
         */
        boolean firstPt = true;

        MoveToMode(boolean relative) {
            super(relative);
        }

        @Override
        protected void onModeStart() {
            super.onModeStart();
            firstPt = true;
        }

        @Override
        protected void consumePoint(double x, double y) {
            // Only the first pair is a move; following pairs are implicit line-tos
            if (firstPt) {
                emit(new SvgPath.MoveTo(relative, x, y));
                firstPt = false;
            } else
                emit(new SvgPath.Line(relative, x, y));
        }
    }

    class LineMode extends PointMode {

        LineMode(boolean relative) {
            super(relative);
        }

        @Override
        protected void consumePoint(double x, double y) {
            emit(new SvgPath.Line(relative, x, y));
        }
    }

    class HorizontalMode extends ParseMode {

        HorizontalMode(boolean relative) {
            super(relative);
        }

        @Override
        protected void consumeNumberToken(double number) {
            // Needs a single operand, so each number emits a command at once with no buffering.
            emit(new SvgPath.Horizontal(relative, number));
        }
    }

    class VerticalMode extends ParseMode {

        VerticalMode(boolean relative) {
            super(relative);
        }

        @Override
        protected void consumeNumberToken(double number) throws Exception {
            emit(new SvgPath.Vertical(relative, number));
        }
    }

    class QuadraticMode extends ParseMode {

        /**
         * Collects control x, control y, end x and end y in SVG operand order, and emits on the
         * fourth number.
         */
        List<Double> values = new ArrayList<>(4);

        QuadraticMode(boolean relative) {
            super(relative);
        }

        @Override
        protected void onModeStart() {
            values.clear();
        }

        @Override
        protected void consumeNumberToken(double number) throws Exception {
            values.add(number);
            if (values.size() == 4) {
                emit(new SvgPath.QuadraticBezier(relative,
                    values.get(0), values.get(1),
                    values.get(2), values.get(3)));
                values.clear();
            }
        }
    }

    class CubicMode extends ParseMode {

        List<Double> values = new ArrayList<>(6);

        CubicMode(boolean relative) {
            super(relative);
        }

        @Override
        protected void onModeStart() {
            values.clear();
        }

        @Override
        protected void consumeNumberToken(double number) {
            values.add(number);
            if (values.size() == 6) {
                emit(new SvgPath.CubicBezier(relative,
                    values.get(0), values.get(1),
                    values.get(2), values.get(3),
                    values.get(4), values.get(5)));
                values.clear();
            }
        }

        /**
         * This reads the live buffer, so at least four numbers of an unfinished curve must be
         * buffered. It fails after an emit, because the buffer is cleared then.
         */
        Point2D secondControl() {
            return new Point2D.Double(values.get(2), values.get(3));
        }
    }

    class SmoothCubicMode extends ParseMode {

        List<Double> values = new ArrayList<>(6);

        SmoothCubicMode(boolean relative) {
            super(relative);
        }

        @Override
        protected void onModeStart() {
            values.clear();
        }

        @Override
        protected void consumeNumberToken(double number) {
            values.add(number);
            if (values.size() == 4) {
                // The previous command is fetched before this one is appended, so
                // SmoothCubicBezier receives the command that precedes it.
                SvgPath.Command lastCommand = path.lastCommand();
                emit(new SvgPath.SmoothCubicBezier(relative, lastCommand,
                    values.get(0), values.get(1),
                    values.get(2), values.get(3)));
                values.clear();
            }
        }

        /**
         * This needs at least two buffered numbers and reads the first pair, the control point
         * written in the S command.
         */
        public Point2D secondControl() {
            return new Point2D.Double(values.get(0), values.get(1));
        }
    }

    class ArcMode extends ParseMode {

        int pos = 0;
        double rx, ry, xAxisRotation;
        boolean largeArc, sweep;
        double x, y;

        ArcMode(boolean relative) {
            super(relative);
        }

        @Override
        protected void onModeStart() {
            pos = 0;
        }

        @Override
        protected void consumeNumberToken(double number) throws Exception {
            // The seven arc operands arrive in a fixed order. For "A 5 5 0 1 0 10 10" this sets
            // rx=5, ry=5, rotation 0, largeArc true, sweep false, and emits on y=10.
            switch (pos) {
                case 0:
                    rx = number;
                    break;
                case 1:
                    ry = number;
                    break;
                case 2:
                    xAxisRotation = number;
                    break;
                case 3:
                    // A flag counts as set only when it is strictly positive, so 0 and negative
                    // values both mean false.
                    largeArc = number > 0;
                    break;
                case 4:
                    sweep = number > 0;
                    break;
                case 5:
                    x = number;
                    break;
                case 6:
                    y = number;
                    emit(new SvgPath.ArcTo(relative, rx, ry, xAxisRotation, largeArc, sweep, x, y));
                    break;
                default:
                    throw new Exception("Invalid position");
            }
            // Wrapping back to 0 after the seventh operand lets further groups of seven numbers
            // produce further arcs.
            pos = (pos + 1) % 7;
        }
    }

    class ClosePathMode extends ParseMode {
        @Override
        protected void onModeStart() {
            // The ClosePath is emitted when the letter is read, so "zz" gives two closes.
            emit(new SvgPath.ClosePath());
        }

        @Override
        public void consumeNumberToken(double number) throws Exception {
            throw new Exception("Cannot have a number after a close path");
        }
    }
}
