/*
 * Shows the live state and traffic statistics of a single socket, or placeholders when none is
 * set. setSocket picks the socket and refreshes both the panel title and the values. updateTimer
 * reads a fresh statistics snapshot and rewrites every value label. When the socket is connected
 * it fills in durations, sizes, byte totals, reconnect and heartbeat data; otherwise it shows "-"
 * and disables the buttons. The Reset, Kill and Internal Kill buttons act on whichever socket is
 * current at the moment they are clicked.
 */
package com.obmevel.wallcooler.ui2.socket;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketStatistics;
import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.StringFormatUtil;
import com.obmevel.wallcooler.log.WCCLogUtil;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SocketStatusPanel extends JPanel
{

  /**
   * Root of the designer layout. updateTitle rewrites its titled border and enables or disables it
   * as a whole.
   */
  private JPanel connectionPanel;
  private JLabel lastReconnectLabel;
  private JLabel reconnectCountLabel;
  private JLabel statusLabel;
  private JLabel durationLabel;
  private JLabel outboundIdleLabel;
  private JLabel inboundIdleLabel;
  private JLabel outboundLastSizeLabel;
  private JLabel inboundLastSizeLabel;
  private JLabel outboundBytesLabel;
  private JLabel inboundBytesLabel;
  private JLabel outboundCompressionLabel;
  private JLabel inboundCompressionLabel;
  private JButton resetButton;
  private JButton killButton;
  private JButton internalKillButton;
  private JLabel inboundHeaderLabel;
  private JLabel outboundHeaderLabel;
  private JLabel lastOutboundHbLabel;
  private JLabel lastInboundHbLabel;
  private JLabel outboundHbCountLabel;
  private JLabel inboundHbCountLabel;
  private JLabel compressionLabel;

  /**
   * Null means no socket is shown; every reader checks for null before touching it.
   */
  private JxSocket socket;
  private DateTimeUtil dateTimeUtil;
  private StringFormatUtil formatUtil;
  /**
   * The pattern "0" prints a whole number with no grouping and no fraction digits, so a last-size
   * value of 1536 appears as "1536".
   */
  private DecimalFormat sizeFormat;
  /**
   * Placed in front of " Connection" in the title. The no-argument constructor passes an empty
   * prefix, which gives titles such as " Connection (None)".
   */
  private String titlePrefix;

  public SocketStatusPanel()
  {
    this("");
  }

  public SocketStatusPanel(String titlePrefix)
  {
    super();

    // buildUi runs before anything else because the following lines set icons and listeners on
    // labels and buttons that only exist once it has run.
    buildUi();

    socket = null;
    dateTimeUtil = new DateTimeUtil();
    formatUtil = new StringFormatUtil();
    sizeFormat = new DecimalFormat("0");
    this.titlePrefix = "";
    this.titlePrefix = titlePrefix;

    setLayout(new BorderLayout());
    add(connectionPanel, BorderLayout.CENTER);

    setOpaque(false);

    // Gives the column headers their direction icons; the rest of the layout comes from buildUi.
    inboundHeaderLabel.setIcon(IconFactory.getImageIcon("icons/download", "small"));
    outboundHeaderLabel.setIcon(IconFactory.getImageIcon("icons/upload", "small"));

    resetButton.addActionListener(new ClearButtonWatcher());
    killButton.addActionListener(new KillButtonWatcher());
    internalKillButton.addActionListener(new InternalKillButtonWatcher());

    // Starts in the empty state: the title ends in "(None)", the panel is disabled and the value
    // labels replace their "Label" placeholders with "-".
    setSocket(null);
  }

  /**
   * The title and values are refreshed even when the same socket is passed again, so calling this
   * also forces an immediate redraw.
   */
  public void setSocket(JxSocket socket)
  {
    if (socket != this.socket)
      this.socket = socket;
    updateTitle();
    updateTimer();
  }

  public JxSocket getSocket()
  {
    return socket;
  }

  /**
   * Builds the title from the prefix and the socket id. For example, an empty prefix and socket id
   * 7 give " Connection (7)". The panel is enabled only while a socket is set.
   */
  private void updateTitle()
  {
    String title = titlePrefix + " Connection";

    if (getSocket() == null)
    {
      title += " (None)";
    }
    else
    {
      title += " (" + getSocket().getSocketId() + ")";
    }

    JxPanelUtil.setPanelTitle(connectionPanel, title);

    boolean enabled = getSocket() != null;
    JxPanelUtil.setPanelEnabled(connectionPanel, enabled, true);
  }

  /**
   * Intended to be called repeatedly. Each call reads the current time once, so duration and both
   * idle times are measured from the same instant.
   */
  public void updateTimer()
  {
    JxSocket socket = getSocket();
    String status = "(No Socket)";

    if (socket != null)
    {
      // The status text is shown whenever a socket exists, even when it is not connected.
      status = WCCLogUtil.formatSocketStatus(socket.getStatus());
    }

    statusLabel.setText(status);

    // The full statistics are filled in only while the socket is connected. A socket that exists
    // but is disconnected falls into the else branch, which shows only its status and compression
    // setting.
    if (socket != null && socket.isConnected())
    {
      JxSocketStatistics stats = socket.getStats();
      long time, timeElapsed;

      time = System.currentTimeMillis();
      // Elapsed time since the statistics start date. For example, a start 150 000 ms before now
      // gives formatDuration(150000).
      timeElapsed = time - stats.getStartDate().getTime();
      durationLabel.setText(dateTimeUtil.formatDuration(timeElapsed));

      // direction index: 1 = outbound, 0 = inbound
      outboundLastSizeLabel.setText(sizeFormat.format(stats.getLastIOSize(1)));
      inboundLastSizeLabel.setText(sizeFormat.format(stats.getLastIOSize(0)));

      int reconnectCount = stats.getInternalConnectCount();
      long reconnectTime = stats.getLastInternalConnectTime();

      // A count of 0 shows "(None)" and "-" for the time, because the last-reconnect timestamp
      // carries no meaning until a reconnect has happened.
      reconnectCountLabel.setText(reconnectCount == 0 ? "(None)" : Integer.toString(reconnectCount));
      lastReconnectLabel.setText(reconnectCount == 0 ? "-" : dateTimeUtil.formatTime(new Date(reconnectTime), false));

      // A last-IO time of 0 means no transfer has been recorded. The idle time is then shown as 0
      // instead of now minus 0, which would be the whole time since the epoch. For example, a last
      // outbound write 4 000 ms ago gives an idle time of 4000.
      timeElapsed = stats.getLastIOTime(1);
      timeElapsed = timeElapsed != 0 ? time - timeElapsed : 0;
      outboundIdleLabel.setText(dateTimeUtil.formatDuration(timeElapsed));

      timeElapsed = stats.getLastIOTime(0);
      timeElapsed = timeElapsed != 0 ? time - timeElapsed : 0;
      inboundIdleLabel.setText(dateTimeUtil.formatDuration(timeElapsed));

      // The second argument is the same direction index used above; formatRawDataSize turns the
      // byte total into display text.
      outboundBytesLabel.setText(formatUtil.formatRawDataSize(stats.getIODataSize(2, 1)));
      inboundBytesLabel.setText(formatUtil.formatRawDataSize(stats.getIODataSize(2, 0)));

      // compression ratio is not computed; shown as 0%

      outboundCompressionLabel.setText("0%");
      // The inbound label also gets the fixed "0%" value.
      inboundCompressionLabel.setText("0%");

      // HBs

      outboundHbCountLabel.setText("" + stats.getHBCount(1));
      // The counts are turned into text by string concatenation.
      inboundHbCountLabel.setText("" + stats.getHBCount(0));

      // A last heartbeat time of 0 means none has happened yet, so "-" is shown instead of a time
      // at the epoch; otherwise the timestamp is formatted as a time of day.
      lastOutboundHbLabel.setText(stats.getHBLastTime(1) == 0 ? "-" : dateTimeUtil.formatTime(new Date(stats.getHBLastTime(1)), false));
      lastInboundHbLabel.setText(stats.getHBLastTime(0) == 0 ? "-" : dateTimeUtil.formatTime(new Date(stats.getHBLastTime(0)), false));

      // Shows whether the socket permits compression; this is separate from the ratio labels
      // above.
      compressionLabel.setText(socket.getAllowCompression() ? "On" : "Off");

      // The action buttons become usable only in the connected branch; setButtonEnabled skips
      // buttons that are already in that state.
      setButtonEnabled(resetButton, true);
      setButtonEnabled(killButton, true);
      setButtonEnabled(internalKillButton, true);
    }
    else
    {
      // Reached when there is no socket or the socket is not connected. Compression is the only
      // value still read from an existing socket here.
      if (socket != null)
      {
        compressionLabel.setText(socket.getAllowCompression() ? "On" : "Off");
      }
      else
      {
        compressionLabel.setText("-");
      }

      durationLabel.setText("-");

      outboundLastSizeLabel.setText("-");
      inboundLastSizeLabel.setText("-");

      reconnectCountLabel.setText("-");
      lastReconnectLabel.setText("-");

      outboundIdleLabel.setText("-");
      inboundIdleLabel.setText("-");

      outboundBytesLabel.setText("-");
      inboundBytesLabel.setText("-");

      outboundCompressionLabel.setText("-");
      inboundCompressionLabel.setText("-");

      outboundHbCountLabel.setText("-");
      inboundHbCountLabel.setText("-");

      lastOutboundHbLabel.setText("-");
      lastInboundHbLabel.setText("-");

      // Disabling the buttons ties Reset, Kill and Internal Kill to the connected state, even
      // though each handler also checks for null itself.
      setButtonEnabled(resetButton, false);
      setButtonEnabled(killButton, false);
      setButtonEnabled(internalKillButton, false);
    }
  }

  /**
   * Changes the button only when its state actually differs, so frequent timer refreshes leave
   * buttons that already match untouched.
   */
  private void setButtonEnabled(JButton btn, boolean enable)
  {
    if (btn.isEnabled() != enable)
      btn.setEnabled(enable);
  }

  /**
   * Handles the Reset button. It clears the socket's statistics and then refreshes at once, so the
   * cleared values appear without waiting for the next timer tick.
   */
  class ClearButtonWatcher implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent event)
    {
      JxSocket socket = getSocket();
      if (socket != null)
      {
        socket.getStats().clear();
        updateTimer();
      }
    }
  }

  /**
   * Handles the Kill button. It closes the socket, then refreshes immediately so the labels and
   * buttons show the socket's state after the close.
   */
  class KillButtonWatcher implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent event)
    {
      JxSocket socket = getSocket();
      if (socket != null)
      {
        socket.close();
        updateTimer();
      }
    }
  }

  /**
   * Handles the Internal Kill button. It does not refresh, so any resulting change appears only on
   * the next updateTimer call.
   */
  class InternalKillButtonWatcher implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent event)
    {
      JxSocket socket = getSocket();
      if (socket != null)
      {
        socket.clearInternalSocket();
      }
    }
  }

  /**
   * Builds a 9-row, 3-column grid. Row 0 holds the summary panel across all columns and row 1 is a
   * blank spacer line. Row 2 has the Outbound and Inbound headers, rows 3 to 6 hold bytes,
   * compression, idle time and last size, row 7 has the buttons across all columns, and row 8 is a
   * spacer that takes the leftover height.
   */
  private void buildUi()
  {
    final JPanel rootPanel;
    rootPanel = new JPanel();
    connectionPanel = rootPanel;
    rootPanel.setLayout(new GridLayoutManager(9, 3, new Insets(0, 0, 0, 0), 2, 2, false, false));
    rootPanel.setOpaque(false);
    rootPanel.setBorder(BorderFactory.createTitledBorder("Connection"));
    final JLabel timeSinceLastCaption;
    timeSinceLastCaption = new JLabel();
    timeSinceLastCaption.setText("Time since last:");
    rootPanel.add(timeSinceLastCaption, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel outboundIdle;
    outboundIdle = new JLabel();
    outboundIdleLabel = outboundIdle;
    // Placeholder text in every value label like this one is replaced by the updateTimer call at
    // the end of the constructor.
    outboundIdle.setText("Label");
    outboundIdle.setHorizontalAlignment(SwingConstants.RIGHT);
    rootPanel.add(outboundIdle, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel inboundIdle;
    inboundIdle = new JLabel();
    inboundIdleLabel = inboundIdle;
    inboundIdle.setText("Label");
    inboundIdle.setHorizontalAlignment(SwingConstants.RIGHT);
    rootPanel.add(inboundIdle, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel lastSizeCaption;
    lastSizeCaption = new JLabel();
    lastSizeCaption.setText("Last size (bytes):");
    rootPanel.add(lastSizeCaption, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel outboundLastSize;
    outboundLastSize = new JLabel();
    outboundLastSizeLabel = outboundLastSize;
    outboundLastSize.setText("Label");
    outboundLastSize.setHorizontalAlignment(SwingConstants.RIGHT);
    rootPanel.add(outboundLastSize, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel inboundLastSize;
    inboundLastSize = new JLabel();
    inboundLastSizeLabel = inboundLastSize;
    inboundLastSize.setText("Label");
    inboundLastSize.setHorizontalAlignment(SwingConstants.RIGHT);
    rootPanel.add(inboundLastSize, new GridConstraints(6, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel bytesCaption;
    bytesCaption = new JLabel();
    bytesCaption.setText("Bytes");
    rootPanel.add(bytesCaption, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel compressionRatioCaption;
    compressionRatioCaption = new JLabel();
    compressionRatioCaption.setText("Compression");
    rootPanel.add(compressionRatioCaption, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel outboundHeader;
    outboundHeader = new JLabel();
    outboundHeaderLabel = outboundHeader;
    outboundHeader.setText("Outbound");
    outboundHeader.setHorizontalAlignment(SwingConstants.RIGHT);
    outboundHeader.setHorizontalTextPosition(SwingConstants.TRAILING);
    rootPanel.add(outboundHeader, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final JLabel inboundHeader;
    inboundHeader = new JLabel();
    inboundHeaderLabel = inboundHeader;
    inboundHeader.setText("Inbound ");
    inboundHeader.setHorizontalAlignment(SwingConstants.RIGHT);
    rootPanel.add(inboundHeader, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final JLabel outboundBytes;
    outboundBytes = new JLabel();
    outboundBytesLabel = outboundBytes;
    outboundBytes.setText("Label");
    outboundBytes.setHorizontalAlignment(SwingConstants.RIGHT);
    rootPanel.add(outboundBytes, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel outboundCompression;
    outboundCompression = new JLabel();
    outboundCompressionLabel = outboundCompression;
    outboundCompression.setText("Label");
    outboundCompression.setHorizontalAlignment(SwingConstants.RIGHT);
    rootPanel.add(outboundCompression, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel inboundBytes;
    inboundBytes = new JLabel();
    inboundBytesLabel = inboundBytes;
    inboundBytes.setText("Label");
    inboundBytes.setHorizontalAlignment(SwingConstants.RIGHT);
    rootPanel.add(inboundBytes, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel inboundCompression;
    inboundCompression = new JLabel();
    inboundCompressionLabel = inboundCompression;
    inboundCompression.setText("Label");
    inboundCompression.setHorizontalAlignment(SwingConstants.RIGHT);
    rootPanel.add(inboundCompression, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer bottomSpacer;
    bottomSpacer = new Spacer();
    // This spacer wants to grow vertically, so it absorbs extra height and keeps the rows above
    // packed at the top.
    rootPanel.add(bottomSpacer, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
        GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
        null, null, null));
    final JPanel buttonPanel;
    buttonPanel = new JPanel();
    // Four columns: a growing spacer in column 0 pushes Internal Kill (1), Kill (2) and Reset (3)
    // to the right edge.
    buttonPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), 2, 2, false, false));
    buttonPanel.setOpaque(false);
    rootPanel.add(buttonPanel, new GridConstraints(7, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JButton kill;
    kill = new JButton();
    killButton = kill;
    kill.setText("Kill");
    kill.setOpaque(false);
    // The Dimension argument is the minimum size, so the button is at least 100 pixels wide.
    buttonPanel.add(kill, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        new Dimension(100, -1), null, null));
    final Spacer buttonSpacer;
    buttonSpacer = new Spacer();
    buttonPanel.add(buttonSpacer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK,
        null, null, null));
    final JButton reset;
    reset = new JButton();
    resetButton = reset;
    reset.setText("Reset");
    reset.setOpaque(false);
    // Reset is anchored north-east and does not fill, so it keeps its own width at the right end.
    buttonPanel.add(reset, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        new Dimension(100, -1), null, null));
    final JButton internalKill;
    internalKill = new JButton();
    internalKillButton = internalKill;
    internalKill.setText("Internal Kill");
    internalKill.setOpaque(false);
    buttonPanel.add(internalKill, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        new Dimension(100, -1), null, null));
    final JPanel summaryPanel;
    summaryPanel = new JPanel();
    // The true flag gives both columns the same width, so the left and right summary halves split
    // the row evenly.
    summaryPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 2, 2, true, false));
    summaryPanel.setOpaque(false);
    rootPanel.add(summaryPanel, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JPanel leftPanel;
    leftPanel = new JPanel();
    // Six rows: status, compression, duration, HBs sent, HBs recv, and a vertical spacer in row 5.
    // Column 2 holds a fixed gap before the right half.
    leftPanel.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    leftPanel.setOpaque(false);
    summaryPanel.add(leftPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JLabel statusCaption;
    statusCaption = new JLabel();
    statusCaption.setText("Status:");
    leftPanel.add(statusCaption, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel status;
    status = new JLabel();
    statusLabel = status;
    status.setText("Label");
    status.setHorizontalAlignment(SwingConstants.RIGHT);
    leftPanel.add(status, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final Spacer leftSpacer;
    leftSpacer = new Spacer();
    leftPanel.add(leftSpacer, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
        GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
        null, null, null));
    final JLabel durationCaption;
    durationCaption = new JLabel();
    durationCaption.setText("Duration:");
    leftPanel.add(durationCaption, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel duration;
    duration = new JLabel();
    durationLabel = duration;
    duration.setText("Label");
    duration.setHorizontalAlignment(SwingConstants.RIGHT);
    leftPanel.add(duration, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final Spacer gapSpacer;
    gapSpacer = new Spacer();
    // The minimum and maximum widths are both 10, which fixes a 10-pixel gap between the two
    // summary halves.
    leftPanel.add(gapSpacer, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(10, -1), null,
        new Dimension(10, -1)));
    final JLabel inboundHbCount;
    inboundHbCount = new JLabel();
    inboundHbCountLabel = inboundHbCount;
    inboundHbCount.setText("Label");
    inboundHbCount.setHorizontalAlignment(SwingConstants.RIGHT);
    leftPanel.add(inboundHbCount, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final JLabel hbsSentCaption;
    hbsSentCaption = new JLabel();
    hbsSentCaption.setText("HBs sent:");
    leftPanel.add(hbsSentCaption, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel hbsRecvCaption;
    hbsRecvCaption = new JLabel();
    hbsRecvCaption.setText("HBs recv:");
    leftPanel.add(hbsRecvCaption, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel outboundHbCount;
    outboundHbCount = new JLabel();
    outboundHbCountLabel = outboundHbCount;
    outboundHbCount.setText("Label");
    outboundHbCount.setHorizontalAlignment(SwingConstants.RIGHT);
    leftPanel.add(outboundHbCount, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final JLabel compressionCaption;
    compressionCaption = new JLabel();
    compressionCaption.setText("Compression:");
    leftPanel.add(compressionCaption, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel compression;
    compression = new JLabel();
    compressionLabel = compression;
    compression.setText("Label");
    compression.setHorizontalAlignment(SwingConstants.RIGHT);
    leftPanel.add(compression, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final JPanel rightPanel;
    rightPanel = new JPanel();
    // Five rows: reconnections, last reconnect, last HB sent, last HB recv, and a vertical spacer
    // in row 4 that keeps the values at the top.
    rightPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rightPanel.setOpaque(false);
    summaryPanel.add(rightPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JLabel reconnectionsCaption;
    reconnectionsCaption = new JLabel();
    reconnectionsCaption.setText("Reconnections:");
    rightPanel.add(reconnectionsCaption, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel reconnectCount;
    reconnectCount = new JLabel();
    reconnectCountLabel = reconnectCount;
    reconnectCount.setText("Label");
    reconnectCount.setHorizontalAlignment(SwingConstants.RIGHT);
    rightPanel.add(reconnectCount, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final Spacer rightSpacer;
    rightSpacer = new Spacer();
    rightPanel.add(rightSpacer, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
        GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
        null, null, null));
    final JLabel lastReconnectCaption;
    lastReconnectCaption = new JLabel();
    lastReconnectCaption.setText("Last Recon.:");
    rightPanel.add(lastReconnectCaption, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel lastReconnect;
    lastReconnect = new JLabel();
    lastReconnectLabel = lastReconnect;
    lastReconnect.setText("Label");
    lastReconnect.setHorizontalAlignment(SwingConstants.RIGHT);
    rightPanel.add(lastReconnect, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final JLabel lastOutboundHb;
    lastOutboundHb = new JLabel();
    lastOutboundHbLabel = lastOutboundHb;
    lastOutboundHb.setText("Label");
    lastOutboundHb.setHorizontalAlignment(SwingConstants.RIGHT);
    rightPanel.add(lastOutboundHb, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final JLabel lastHbSentCaption;
    lastHbSentCaption = new JLabel();
    lastHbSentCaption.setText("Last HB sent:");
    rightPanel.add(lastHbSentCaption, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel lastHbRecvCaption;
    lastHbRecvCaption = new JLabel();
    lastHbRecvCaption.setText("Last HB recv:");
    rightPanel.add(lastHbRecvCaption, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel lastInboundHb;
    lastInboundHb = new JLabel();
    lastInboundHbLabel = lastInboundHb;
    lastInboundHb.setText("Label");
    lastInboundHb.setHorizontalAlignment(SwingConstants.RIGHT);
    rightPanel.add(lastInboundHb, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
        null, null, null));
    final JLabel blankLabel;
    blankLabel = new JLabel();
    // A single space gives row 1 the height of one line of text, separating the summary from the
    // direction table below.
    blankLabel.setText(" ");
    rootPanel.add(blankLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

}
