/*
 * Shows live routing throughput as two meter pairs, packets per second and average packet size.
 * Each pair has a bar with the current captured and published values, beside a scrolling history
 * that also plots their total. The constructor builds the meters and starts a timer; on each tick
 * the inner listener calls updateStatistics, which does nothing until setIPRouter has supplied a
 * router. updateStatistics totals the counters of every route and subtracts the totals kept from
 * the previous tick in the two last-value arrays. It then turns those differences into a rate and
 * an average size for the meters.
 */
package com.obmevel.wallcooler.ui2.routing;

import com.obmevel.ui.meter.JxScrollStackMeterBar;
import com.obmevel.ui.meter.JxScrollStackMeterHistory;
import com.obmevel.util.thread.JxTimer;
import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxRoute;
import com.obmevel.vpn.JxRouteStatistics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.text.MessageFormat;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Packet routing performance panel.
 */
public class RoutingPerformancePanel extends JPanel {
  /**
   * Also the rate divisor: updateStatistics divides it by 1000 in integer arithmetic, so 2000
   * gives 2 seconds and any part below a whole second is dropped.
   */
  private static final int REFRESH_INTERVAL_MS = 2000; // 2 seconds.

  private JxScrollStackMeterHistory volumeHistory = null;
  private JxScrollStackMeterBar volumeBar = null;

  private JxScrollStackMeterHistory sizeHistory = null;
  private JxScrollStackMeterBar sizeBar = null;

  /**
   * Drives updateStatistics through RefreshTimerWatcher; it is started at the end of the
   * constructor.
   */
  private JxTimer refreshTimer = new JxTimer(REFRESH_INTERVAL_MS, true);
  private JxIPRouter ipRouter = null;

  /**
   * Cumulative totals seen at the previous tick, index 0 for captured and 1 for published; they
   * start at zero, so the first tick counts everything accumulated before it as one interval.
   */
  private long [] lastPacketCounts = new long [] { 0, 0 };
  private long [] lastPacketSizes = new long [] { 0, 0 };


  public RoutingPerformancePanel() {
    setOpaque(false);

    // Top of the volume scale in packets per second; with the 2 second divisor a full bar means
    // 400 packets in one tick.
    double volumeMax = 200;

    // Three channels (total, captured, published), matching the three values pushed by
    // updateStatistics.
    volumeHistory = new JxScrollStackMeterHistory(3, 1000);
    volumeHistory.setMinValue(0);
    volumeHistory.setMaxValue(volumeMax);
    volumeHistory.setColor(0, new Color(0, 255, 0));
    volumeHistory.setColor(1, new Color(255, 255, 0));
    volumeHistory.setColor(2, new Color(0, 255, 255));
    volumeHistory.setLegend(0, "Total");
    volumeHistory.setLegend(1, "Captured");
    volumeHistory.setLegend(2, "Published");

    // The bar has only the captured and published channels, coloured like history channels 1 and
    // 2.
    volumeBar = new JxScrollStackMeterBar(2);
    volumeBar.setMinValue(0);
    volumeBar.setMaxValue(volumeMax);
    volumeBar.setColor(0, new Color(255, 255, 0));
    volumeBar.setColor(1, new Color(0, 255, 255));
    volumeBar.setValueFormat(new MessageFormat("{0,number,##0}"));

    JPanel volumePanel = createMeterPanel("Volume", volumeBar, "Packet Volume History", volumeHistory);

    // Top of the size scale in KB per packet, the unit produced by the division by 1024 in
    // updateStatistics.
    double sizeMax = 2;

    sizeHistory = new JxScrollStackMeterHistory(3, 1000);
    sizeHistory.setMinValue(0);
    sizeHistory.setMaxValue(sizeMax);
    sizeHistory.setColor(0, new Color(0, 255, 0));
    sizeHistory.setColor(1, new Color(255, 255, 0));
    sizeHistory.setColor(2, new Color(0, 255, 255));
    sizeHistory.setLegend(0, "Total");
    sizeHistory.setLegend(1, "Captured");
    sizeHistory.setLegend(2, "Published");

    sizeBar = new JxScrollStackMeterBar(2);
    sizeBar.setMinValue(0);
    sizeBar.setMaxValue(sizeMax);
    sizeBar.setColor(0, new Color(255, 255, 0));
    sizeBar.setColor(1, new Color(0, 255, 255));
    sizeBar.setValueFormat(new MessageFormat("{0,number,###0.#} KB"));

    JPanel sizePanel = createMeterPanel("Size", sizeBar, "Packet Size History", sizeHistory);

    // Volume pair in the top row, size pair in the bottom row, each getting half the height.
    setLayout(new GridLayout(2, 1));
    add(volumePanel);
    add(sizePanel);

    refreshTimer.addTimerListener(new RefreshTimerWatcher());
    refreshTimer.start();
  }


  /**
   * Until this is called, the timer ticks without sampling anything.
   */
  public void setIPRouter(JxIPRouter ipRouter) {
    this.ipRouter = ipRouter;
  }


  public JxIPRouter getIPRouter() {
    return ipRouter;
  }


  /**
   * Creates a panel holding the titled meter bar beside the titled history.
   */
  private JPanel createMeterPanel(String meterTitle,
                                  JxScrollStackMeterBar meter,
                                  String historyTitle,
                                  JxScrollStackMeterHistory history) {

    JPanel meterPanel = new JPanel();
    meterPanel.setOpaque(false);
    meterPanel.setBorder(new TitledBorder(meterTitle));
    meterPanel.setLayout(new BorderLayout());

    JPanel meterHolder = new JPanel();
    meterHolder.setLayout(new BorderLayout());
    meterHolder.setBorder(new BevelBorder(BevelBorder.LOWERED));
    meterHolder.add(meter, BorderLayout.CENTER);

    meterPanel.add(meterHolder, BorderLayout.CENTER);

    JPanel historyPanel = new JPanel();
    historyPanel.setOpaque(false);
    historyPanel.setBorder(new TitledBorder(historyTitle));
    historyPanel.setLayout(new BorderLayout());

    JPanel historyHolder = new JPanel();
    historyHolder.setLayout(new BorderLayout());
    historyHolder.setBorder(new BevelBorder(BevelBorder.LOWERED));
    historyHolder.add(history, BorderLayout.CENTER);

    historyPanel.add(historyHolder, BorderLayout.CENTER);

    JPanel compositePanel = new JPanel();
    compositePanel.setOpaque(false);
    compositePanel.setLayout(new BorderLayout());

    compositePanel.add(meterPanel, BorderLayout.WEST);
    compositePanel.add(historyPanel, BorderLayout.CENTER);

    return compositePanel;
  }


  /**
   * Calls getIPRouter() without a null check, so it relies on RefreshTimerWatcher having confirmed
   * a router is set.
   */
  private void updateStatistics() {
    // Copies the route table into an array so the loop works on a fixed list; each element is cast
    // to JxRoute.
    Object[] routes = getIPRouter().getRouteTable().getRoutes().toArray();

    long [] packetCounts = new long [] { 0, 0 };
    long [] packetSizeSums = new long [] { 0, 0 };

    // Sum the packet counts and packet sizes over all routes.
    for (int i = 0; i < routes.length; i++) {
      JxRoute route = (JxRoute) routes[i];
      JxRouteStatistics routeStats = route.getStatistics();

      // Get the statistics.
      packetCounts[0] += routeStats.getPacketCount(JxRouteStatistics.PACKET_CAPTURE);
      packetSizeSums[0] += routeStats.getPacketSizeSum(JxRouteStatistics.PACKET_CAPTURE);
      packetCounts[1] += routeStats.getPacketCount(JxRouteStatistics.PACKET_PUBLISH);
      packetSizeSums[1] += routeStats.getPacketSizeSum(JxRouteStatistics.PACKET_PUBLISH);
    }

    double [] values = new double [] { 0, 0 };
    double [] sizeValues = new double [] { 0, 0 };

    // Now, compute the values and set the meter values.
    for (int i = 0; i < values.length; i++) {
      // Difference from the last tick, since the route counters are cumulative: a capture total
      // going from 1000 to 1400 gives 400.
      long packetCount = packetCounts[i] - lastPacketCounts[i];
      long packetSizeSum = packetSizeSums[i] - lastPacketSizes[i];

      // The baseline is stored before the zero check below, so an idle interval still moves it
      // forward.
      lastPacketCounts[i] = packetCounts[i];
      lastPacketSizes[i] = packetSizeSums[i];
      // Packets per second: 400 / (2000 / 1000) = 200, the top of the volume scale.
      values[i] = packetCount / (double) (REFRESH_INTERVAL_MS / 1000);

      // If any packets in a given period, compute the average packet size.
      if (packetCount != 0) {
        // Mean size of this interval's packets divided by 1024 for the KB format: a size delta of
        // 614400 over 400 packets is 1536, shown as 1.5 KB.
        sizeValues[i] = ((double) packetSizeSum / packetCount) / (double) 1024;
      }
    }

    volumeBar.setValue(new double[] { values[0], values[1]} );
    // History channel 0 is the sum of both rates, so it plots total packets per second.
    volumeHistory.setValue(new double[] { values[0] + values[1], values[0], values[1]} );

    sizeBar.setValue(new double[] { sizeValues[0], sizeValues[1]} );
    // Channel 0 adds the two averages rather than averaging all packets together: 1.5 KB captured
    // and 0.5 KB published plot as 2.0.
    sizeHistory.setValue(new double[] { sizeValues[0] + sizeValues[1], sizeValues[0], sizeValues[1]} );

  }


  /**
   * Refresh timer watcher.
   */
  class RefreshTimerWatcher implements JxTimerListener {
    /**
     * Skips the tick while no router is set, so updateStatistics never dereferences a null router.
     */
    public void onTimer() {
      if (getIPRouter() == null) {
        return;
      }

      updateStatistics();
    }

  }

}
