package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.common.StatMetric;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * A line chart of values over time that scrolls as values are added: the time axis always shows
 * the most recent stretch of time, of a fixed length. Values are added to named series, either
 * directly or as the throughput of a {@link StatMetric}. A chart made with a number of fraction
 * digits also shows, below the plot, the last throughput added and the run durations of that
 * metric.
 */
public class DynamicTimeSeriesChart extends JPanel {
    /**
     * The plot draws from this collection, so series added to it appear in the chart.
     */
    private final TimeSeriesCollection dataset = new TimeSeriesCollection();
    private final Map<String, TimeSeries> series = new HashMap<>();
    /**
     * Per series: whether adding a value fires a change event that redraws the chart.
     */
    private final Map<String, Boolean> notifying = new HashMap<>();
    private final ChartLabel chartLabel;
    private final JLabel durLabel;
    private final NumberFormat format;

    /**
     * A chart without throughput and duration labels.
     *
     * @param domainLabel the label of the time axis
     * @param rangeLabel  the label of the value axis
     * @param spanSeconds the length of time the time axis shows, in seconds
     */
    public DynamicTimeSeriesChart(String domainLabel, String rangeLabel, int spanSeconds) {
        // The two public constructors are told apart by where the int argument sits.
        this(domainLabel, rangeLabel, spanSeconds, null);
    }

    /**
     * A chart with a throughput label and a run duration label below the plot, for series fed by
     * {@link #addMetricToSeries}.
     *
     * @param fractionDigits the number of fraction digits the labels show
     * @param domainLabel    the label of the time axis
     * @param rangeLabel     the label of the value axis
     * @param spanSeconds    the length of time the time axis shows, in seconds
     */
    public DynamicTimeSeriesChart(int fractionDigits, String domainLabel, String rangeLabel, int spanSeconds) {
        this(domainLabel, rangeLabel, spanSeconds, fractionDigitsFormat(fractionDigits));
    }

    private DynamicTimeSeriesChart(String domainLabel, String rangeLabel, int spanSeconds, NumberFormat format) {
        super(new BorderLayout());
        this.format = format;

        // No title, no legend, tooltips on and no URLs.
        JFreeChart chart = ChartFactory.createTimeSeriesChart(null, domainLabel, rangeLabel, dataset,
            false, true, false);
        XYPlot plot = chart.getXYPlot();
        DateAxis domain = (DateAxis) plot.getDomainAxis();
        domain.setAutoRange(true);
        // The axis always spans the latest spanSeconds, in milliseconds: 60 seconds gives 60000.
        domain.setFixedAutoRange(spanSeconds * 1000.0);
        ((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(true);
        add(new ChartPanel(chart), BorderLayout.CENTER);

        // A null format means a chart without labels. Both labels stay null, and addMetricToSeries
        // checks for that.
        if (format != null) {
            chartLabel = new ChartLabel();
            durLabel = new JLabel();
            JPanel labels = new JPanel(new FlowLayout(FlowLayout.LEADING, 10, 0));
            labels.add(chartLabel);
            labels.add(durLabel);
            add(labels, BorderLayout.SOUTH);
        } else {
            chartLabel = null;
            durLabel = null;
        }
    }

    private static NumberFormat fractionDigitsFormat(int fractionDigits) {
        // Minimum and maximum are equal, so 2 digits always shows two: 3 becomes "3.00" in locales
        // that use a point.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        return format;
    }

    /**
     * Adds an empty series to the chart.
     *
     * @param key          the name the series is addressed by
     * @param periodClass  the kind of time period its values are added for, such as
     *                     {@link org.jfree.data.time.Millisecond}
     * @param maxItemCount the number of values the series keeps; the oldest ones are dropped
     * @param notify       whether each value added redraws the chart at once
     */
    public void addTimeSeries(String key, Class<? extends RegularTimePeriod> periodClass, int maxItemCount,
                              boolean notify) {
        // This deprecated constructor is the one that takes the period class.
        @SuppressWarnings("deprecation")
        TimeSeries timeSeries = new TimeSeries(key, periodClass);
        // Past this count, adding a value drops the oldest one.
        timeSeries.setMaximumItemCount(maxItemCount);
        series.put(key, timeSeries);
        notifying.put(key, notify);
        dataset.addSeries(timeSeries);
    }

    /**
     * Adds a value to a series.
     *
     * @throws org.jfree.data.general.SeriesException if the series has a value for that period
     *                                                already
     * @throws IllegalArgumentException               if there is no series of that name
     */
    public void addValueToSeries(String key, double value, RegularTimePeriod period) {
        // series(key) runs before the flag is read, so an unknown key throws
        // IllegalArgumentException instead of failing on unboxing a missing flag.
        series(key).add(period, value, notifying.get(key).booleanValue());
    }

    /**
     * Adds the metric's current throughput to a series (0 while the metric is idle), and shows it
     * and the metric's run durations in the labels.
     *
     * @throws org.jfree.data.general.SeriesException if the series has a value for that period
     *                                                already
     * @throws IllegalArgumentException               if there is no series of that name
     */
    public void addMetricToSeries(String key, StatMetric metric, RegularTimePeriod period) {
        // Negative throughput, as when the metric is idle, is charted and shown as 0.
        double throughput = Math.max(0, metric.getThroughput());
        addValueToSeries(key, throughput, period);

        if (chartLabel != null) {
            // Throughput is shown per the metric's time unit, e.g. "12.50/s".
            chartLabel.setValue(format.format(throughput) + "/" + unitName(metric));
            // With no hits, the duration label is cleared rather than showing empty figures.
            durLabel.setText(metric.getHits() == 0 ? "" : String.format("%s / %s / %s ms",
                format.format(metric.getMin()), format.format(metric.getAvg()), format.format(metric.getMax())));
        }
    }

    private static String unitName(StatMetric metric) {
        return switch (metric.getTimeUnit()) {
            case NANOSECONDS -> "ns";
            case MICROSECONDS -> "\u00b5s";
            case MILLISECONDS -> "ms";
            case SECONDS -> "s";
            case MINUTES -> "min";
            case HOURS -> "h";
            case DAYS -> "d";
        };
    }

    private TimeSeries series(String key) {
        TimeSeries timeSeries = series.get(key);
        if (timeSeries == null) {
            throw new IllegalArgumentException("No series named '" + key + "'");
        }
        return timeSeries;
    }

    /**
     * The label that shows the last throughput added, after its prefix. Null for a chart made
     * without fraction digits.
     */
    public ChartLabel getChartLabel() {
        return chartLabel;
    }

    /**
     * The label that shows the shortest, average and longest run of the last metric added. Null for
     * a chart made without fraction digits.
     */
    public JLabel getDurLabel() {
        return durLabel;
    }

    /**
     * A label showing a value after a fixed prefix.
     */
    public static class ChartLabel extends JLabel {
        private String prefix = "";
        private String value = "";

        public void setPrefix(String prefix) {
            this.prefix = prefix == null ? "" : prefix;
            update();
        }

        /**
         * Package-private: only the chart sets the value, while callers may set the prefix.
         */
        void setValue(String value) {
            this.value = value;
            update();
        }

        private void update() {
            // An empty prefix leaves no leading space.
            setText(prefix.isEmpty() ? value : prefix + " " + value);
        }
    }

    /**
     * A panel showing a chart inside a titled border.
     */
    public class ChartBorder extends JPanel {
        private final TitledBorder border;

        public ChartBorder(String title, DynamicTimeSeriesChart chart) {
            super(new BorderLayout());
            border = BorderFactory.createTitledBorder(title);
            // The look and feel may supply no title font; then bold 11 point Dialog is used.
            border.setTitleFont(border.getTitleFont() == null
                ? new Font("Dialog", Font.BOLD, 11)
                : border.getTitleFont().deriveFont(Font.BOLD));
            setBorder(border);
            add(chart, BorderLayout.CENTER);
        }

        public void setTitle(String title) {
            border.setTitle(title);
            // Changing the title does not repaint by itself.
            repaint();
        }
    }
}
