/*
 * Shows six live charts of this client session (tag polling, tag value changes, select queries,
 * rows selected, update queries and JVM memory) plus two buttons that clear the tag history cache
 * and the named query cache. getMainPanel builds the charts, then starts a one-second Swing timer
 * whose ticks call actionPerformed, which samples each source and appends a point to its chart.
 * notifyClosed and notifyOpened stop and restart that timer. notifyOpened also rebuilds every
 * chart when the JVM default time zone has changed since the charts were last built. Both notify
 * methods tolerate being called before getMainPanel, because they check the timer and the saved
 * time zone for null.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.rpc.QueryRpcInstance;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.sqltags.history.cache.TagHistoryCache;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.jfree.data.time.Millisecond;

/**
 * This displays the tag, query and memory metrics of this client session, each in a Dynamic Time Series Chart
 * (in the corresponding cell in the main panel).
 */
class PerformanceTab extends AbstractTabOption implements ActionListener {

    /**
     * Resolved once, at class initialisation, and passed to the superclass as the tab title; DESC
     * below becomes its subtitle.
     */
    private static final String NAME = BundleUtil.get().getString("PerformanceTab.Title");

    private static final String DESC = BundleUtil.get().getString("PerformanceTab.Subtitle");

    public final static Icon SMALL_ICON = VectorIcons.get("diagnostics");
    public final static Icon LARGE_ICON = VectorIcons.get("diagnostics").scaleToSize(24);

    /**
     * Null until getMainPanel runs, which is why both notify methods test it before use.
     */
    private Timer timer;

    /**
     * Each chart field is reassigned whenever createContentPanel runs, so timer ticks always write
     * to the charts currently on screen.
     */
    private DynamicTimeSeriesChart memoryUsage;

    private DynamicTimeSeriesChart pollingMetric;
    private DynamicTimeSeriesChart valueMetric;
    private DynamicTimeSeriesChart selectMetric;
    private DynamicTimeSeriesChart selectRowMetric;
    private DynamicTimeSeriesChart updateMetric;

    /**
     * The default time zone at the time the displayed charts were built; notifyOpened compares it
     * with the current default to decide whether to rebuild.
     */
    private TimeZone lastTimeZone;

    private ClientContext context;

    /**
     * Holds the chart panel at CENTER and the button panel at SOUTH; notifyOpened swaps a rebuilt
     * chart panel into it.
     */
    JPanel panelHolder;

    /**
     * Constructor for the PerformanceTab class.
     */
    PerformanceTab(ClientContext context) {
        super(NAME, DESC, SMALL_ICON, LARGE_ICON);
        this.context = context;
    }

    /**
     * Creates the main panel pannel.
     *
     * @return The main panel pannel.
     */
    public JPanel getMainPanel() {
        // The charts must exist before the timer starts, because every tick dereferences the chart
        // fields.
        JPanel mainPnl = createContentPanel();

        // A Swing timer fires on the event dispatch thread, so actionPerformed can update the
        // charts without extra synchronisation.
        this.timer = new Timer(1000, this);
        timer.start();

        panelHolder = new JPanel(new BorderLayout());
        panelHolder.add(mainPnl, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JButton clearCache = new JButton(new AbstractAction("Clear Tag History Cache") {
            public void actionPerformed(ActionEvent e) {
                TagHistoryCache.reset();
            }
        });
        clearCache.setFont(clearCache.getFont().deriveFont(10.0f));
        buttonPanel.add(clearCache);

        JButton clearNQCache = new JButton(new AbstractAction("Clear Named Query Cache") {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Clears the named query caches only for the project this client has open; any
                    // failure is shown to the user rather than propagated.
                    context.getNamedQueryManager().clearAllCaches(context.getProject().getName());
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                }
            }
        });
        clearNQCache.setFont(clearNQCache.getFont().deriveFont(10.0f));
        buttonPanel.add(clearNQCache);

        panelHolder.add(buttonPanel, BorderLayout.SOUTH);

        // Records the zone the charts were just built under, enabling the change check in
        // notifyOpened.
        lastTimeZone = TimeZone.getDefault();

        return panelHolder;
    }

    // Creates the main contents of this panel
    private JPanel createContentPanel() {
        // using a tableLayout
        double[][] tlSize = {
            {0.50, 5.00, 0.50},
            {0.33, 5.00, 0.33, 5.00, 0.33}
        };

        // The sizes give three columns and five rows; charts go only in columns 0 and 2 and rows
        // 0, 2 and 4, so column 1 and rows 1 and 3 act as gaps of size 5.00 between them.
        JPanel mainPnl = new JPanel(new TableLayout(tlSize));

        // add the metrics
        this.pollingMetric = new DynamicTimeSeriesChart(
            2, BundleUtil.get().getStringLenient("words.date"),
            BundleUtil.get().getStringLenient("Diagnostics.Performance.Charts.PollingMetric.RangeLabel"),
            70
        );
        // The series name "Series1" must match the name actionPerformed uses when adding points,
        // or the samples will not reach this series.
        pollingMetric.addTimeSeries("Series1", Millisecond.class, 100, true);
        pollingMetric.getChartLabel().setPrefix(BundleUtil.get().getString("Diagnostics.Performance.ThroughputLabel"));
        pollingMetric.getChartLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.ThroughputTooltip"));
        pollingMetric.getDurLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.EventDurationTooltip"));
        mainPnl.add(
            pollingMetric.new ChartBorder(
                BundleUtil.get()
                    .getStringLenient("Diagnostics.Performance.Charts.PollingMetric.ChartTitle"),
                pollingMetric
            ),
            "0,0"
        );

        // The four query and tag charts below repeat the polling chart's setup exactly, differing
        // only in range label, title key and grid cell.
        this.valueMetric = new DynamicTimeSeriesChart(
            2,
            BundleUtil.get().getStringLenient("words.date"),
            BundleUtil.get()
                .getStringLenient("Diagnostics.Performance.Charts.SQLTagValueMetrics.RangeLabel"),
            70
        );
        valueMetric.addTimeSeries("Series1", Millisecond.class, 100, true);
        valueMetric.getChartLabel().setPrefix(BundleUtil.get().getString("Diagnostics.Performance.ThroughputLabel"));
        valueMetric.getChartLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.ThroughputTooltip"));
        valueMetric.getDurLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.EventDurationTooltip"));
        mainPnl.add(
            valueMetric.new ChartBorder(
                BundleUtil.get()
                    .getStringLenient("Diagnostics.Performance.Charts.SQLTagValueMetrics.ChartTitle"),
                valueMetric
            ),
            "2,0"
        );

        // Unlike the other charts, this range label is a fixed English string rather than a bundle
        // lookup.
        this.selectMetric = new DynamicTimeSeriesChart(
            2,
            BundleUtil.get().getStringLenient("words.date"),
            "Queries/Second",
            70
        );
        selectMetric.addTimeSeries("Series1", Millisecond.class, 100, true);
        selectMetric.getChartLabel().setPrefix(BundleUtil.get().getString("Diagnostics.Performance.ThroughputLabel"));
        selectMetric.getChartLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.ThroughputTooltip"));
        selectMetric.getDurLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.EventDurationTooltip"));
        mainPnl.add(
            selectMetric.new ChartBorder(
                BundleUtil.get()
                    .getStringLenient("Diagnostics.Performance.Charts.SelectMetric.ChartTitle"),
                selectMetric
            ),
            "0,2"
        );

        this.selectRowMetric = new DynamicTimeSeriesChart(
            2,
            BundleUtil.get().getStringLenient("words.date"),
            BundleUtil.get()
                .getStringLenient("Diagnostics.Performance.Charts.SelectRowMetric.RangeLabel"),
            70
        );
        selectRowMetric.addTimeSeries("Series1", Millisecond.class, 100, true);
        selectRowMetric.getChartLabel().setPrefix(BundleUtil.get().getString("Diagnostics.Performance.ThroughputLabel"));
        selectRowMetric.getChartLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.ThroughputTooltip"));
        selectRowMetric.getDurLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.EventDurationTooltip"));
        mainPnl.add(
            selectRowMetric.new ChartBorder(
                BundleUtil.get()
                    .getStringLenient("Diagnostics.Performance.Charts.SelectRowMetric.ChartTitle"),
                selectRowMetric
            ),
            "2,2"
        );

        this.updateMetric = new DynamicTimeSeriesChart(
            2,
            BundleUtil.get().getStringLenient("words.date"),
            BundleUtil.get()
                .getStringLenient("Diagnostics.Performance.Charts.UpdateMetric.RangeLabel"),
            70
        );
        updateMetric.addTimeSeries("Series1", Millisecond.class, 100, true);
        updateMetric.getChartLabel().setPrefix(BundleUtil.get().getString("Diagnostics.Performance.ThroughputLabel"));
        updateMetric.getChartLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.ThroughputTooltip"));
        updateMetric.getDurLabel()
            .setToolTipText(BundleUtil.get().getString("Diagnostics.Performance.EventDurationTooltip"));
        mainPnl.add(
            updateMetric.new ChartBorder(
                BundleUtil.get()
                    .getStringLenient("Diagnostics.Performance.Charts.UpdateMetric.ChartTitle"),
                updateMetric
            ),
            "0,4"
        );

        // The memory chart uses the constructor without the leading 2 and gets no throughput
        // prefix or tooltips, since it is fed plain values through addValueToSeries rather than
        // metrics.
        memoryUsage = new DynamicTimeSeriesChart(
            BundleUtil.get().getStringLenient("words.date"),
            BundleUtil.get().getStringLenient("Diagnostics.Performance.Charts.MemoryUsage.RangeLabel"),
            70
        );
        memoryUsage.addTimeSeries("Series1", Millisecond.class, 100, true);
        mainPnl.add(
            memoryUsage.new ChartBorder(
                BundleUtil.get()
                    .getStringLenient("Diagnostics.Performance.Charts.MemoryUsage.ChartTitle"),
                memoryUsage
            ),
            "2,4"
        );

        return mainPnl;
    }

    /**
     * The Overriden event handler method that is triggered when this tab is deselected.
     */
    public void notifyClosed() {
        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * The Overriden event handler method that is triggered when this tab is selected/opened.
     */
    public void notifyOpened() {
        // Before getMainPanel runs, lastTimeZone is null and nothing is rebuilt. After a zone
        // change, fresh charts replace the fields and the old chart panel, so the history plotted
        // so far is discarded.
        if (lastTimeZone != null && !lastTimeZone.equals(TimeZone.getDefault())) {
            JPanel mainPnl = createContentPanel();
            // On the first rebuild, index 0 is the chart panel, because getMainPanel added it
            // before the button panel.
            panelHolder.remove(0);
            panelHolder.add(mainPnl, BorderLayout.CENTER);
            panelHolder.revalidate();

            // Updated only after a rebuild, so repeated openings in the same zone reuse the
            // existing charts.
            lastTimeZone = TimeZone.getDefault();
        }

        // Restarts sampling stopped by notifyClosed; before getMainPanel there is no timer, so
        // this is skipped.
        if (timer != null) {
            timer.start();
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Used memory is heap claimed by the JVM minus the free part of it, not the maximum heap
        // size.
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        // Divides by 1,000,000 to plot decimal megabytes: 250,000,000 bytes used becomes 250.0.
        // Each point is stamped with the current millisecond.
        memoryUsage.addValueToSeries("Series1", ((double)usedMemory / 1000000), new Millisecond());

        // Get the RPC for query metrics
        QueryRpcInstance queryRpc = PlatformRpcInstances.QUERY_RPC;

        // Each metric chart receives the metric object itself and reduces it to a point; tag
        // metrics come from the session's tag manager, query metrics from the shared query RPC
        // instance.
        pollingMetric.addMetricToSeries("Series1", context.getTagManager().getPollingMetric(), new Millisecond());

        // Add the tag value change metric
        valueMetric.addMetricToSeries("Series1", context.getTagManager().getValueChangeMetric(), new Millisecond());

        selectMetric.addMetricToSeries("Series1", queryRpc.getSelectQueryMetric(), new Millisecond());
        selectRowMetric.addMetricToSeries("Series1", queryRpc.getSelectQueryRowMetric(), new Millisecond());
        updateMetric.addMetricToSeries("Series1", queryRpc.getUpdateQueryMetric(), new Millisecond());
    }

    /*
     * (non-Javadoc)
     * @see
     * com.garvozo.ignition.client.util.gui.diagnostics.AbstractTabOption#getTip()
     */
    public String getTip() {
        // Shown as the tab's tip, from the bundle key stating that the figures cover only this
        // client session.
        return BundleUtil.get().getString("Diagnostics.Performance.ThisSessionOnly");
    }
}
