/*
 * Shows a Swing status view of one Bridge in two titled boxes. The Connection box holds status,
 * run time, measured speeds, remote computer, security and a start/stop button. The Activity box
 * holds byte, bandwidth and compression totals summed over the bridge's sockets. buildComponents
 * lays out the labels, the constructor wires the start/stop action and fixed icons, and setBridge
 * attaches the bridge and a BridgeUIWatcher. refreshStatus redraws the state-dependent parts,
 * while updateTimer redraws the live figures and calls updateActivity only while the bridge is
 * running. Both read the bridge through getBridge, so setBridge must come before either runs.
 */
package com.obmevel.wallcooler.ui2.bridge;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketStatistics;
import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.StringFormatUtil;
import com.obmevel.util.StringUtils;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeSpeedCheckerStatistics;
import com.obmevel.wallcooler.core.bridge.BridgeStatistics;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkManagerService;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.action.BridgeStartStopAction;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.ateb.xjpcap.NetworkAdapter;

public class BridgeGeneralStatusPanel extends JPanel {
    private JPanel mainPanel;
    /**
     * Shows the time elapsed since the statistics start time, or "-" while the bridge is not
     * started.
     */
    private JLabel durationLabel; // connectionPanel
    private JLabel statusLabel;
    private JLabel activityIconLabel; // activityPanel
    /**
     * Shows "name (address)", the bare address when no computer name is known, or "(None)".
     */
    private JLabel remoteComputerLabel; // connectionPanel
    /**
     * Holds a vertical separator icon spanning the Bytes, Bandwidth and Packets rows, between the
     * Sent and Received columns.
     */
    private JLabel directionIconLabel; // activityPanel
    /**
     * Column header over the Out values, with a horizontal separator icon set in the constructor.
     */
    private JLabel sentLabel;
    private JLabel receivedLabel;
    private JLabel speedDownLabel; // connectionPanel
    private JLabel speedUpLabel;
    private JLabel securityLabel;
    /**
     * In labels sit under Received and are fed from socket read statistics; Out labels sit under
     * Sent and come from write statistics.
     */
    private JLabel bytesInLabel;
    private JLabel bytesOutLabel;
    private JLabel bandwidthInLabel;
    private JLabel bandwidthOutLabel;
    /**
     * Set to "-" in every shown code path, running or not.
     */
    private JLabel packetsInLabel;
    private JLabel packetsOutLabel;
    private JLabel compressedBytesInLabel;
    private JLabel compressedBytesOutLabel;
    /**
     * Shows 1 minus compressed/raw bytes as a percent, so higher means more saved.
     */
    private JLabel compressionInLabel;
    private JLabel compressionOutLabel;
    private JPanel activityPanel;
    private JPanel connectionPanel;
    private JButton startStopButton;
    /**
     * Shared with startStopButton in both directions: the button runs the action and the action
     * holds the button.
     */
    private BridgeStartStopAction startStopAction;
    /**
     * Null until setBridge; refreshStatus and updateTimer dereference it without a check.
     */
    private Bridge bridge;
    private DateTimeUtil dateTimeUtil;
    /**
     * Formats bandwidth values and percentages for the speed, bandwidth and compression labels.
     */
    private StringFormatUtil formatUtil;
    /**
     * Built with the default pattern and locale; formats raw and compressed byte counts.
     */
    private DecimalFormat decimalFormat;

    /**
     * Bridges bridge and account events to this panel's redraw methods.
     */
    class BridgeUIWatcher extends BridgeUIStatusWatcher {
        BridgeUIWatcher() {
        }

        @Override
        public void onUIStatusChanged(Bridge bridge) {
            // A UI status change can alter both the static state and the live figures, so both are
            // redrawn.
            BridgeGeneralStatusPanel.this.refreshStatus();
            BridgeGeneralStatusPanel.this.updateTimer();
        }

        @Override
        public void onUIStatusChanged(VediviOnlineAccount account) {
            // Only the start/stop button depends on the account, and refreshStatus is where it is
            // enabled.
            BridgeGeneralStatusPanel.this.refreshStatus();
        }

        @Override
        public void onStatusChanged(Bridge bridge, int status, int detail) {
            // Runs the base handling first, then redraws the status text and enablement.
            super.onStatusChanged(bridge, status, detail);
            BridgeGeneralStatusPanel.this.refreshStatus();
        }
    }

    /**
     * Re-runs updateTimer on each onTimer call, so whatever fires it keeps duration, speeds and
     * activity current.
     */
    class TimerWatcher implements JxTimerListener {
        TimerWatcher() {
        }

        @Override
        public void onTimer() {
            BridgeGeneralStatusPanel.this.updateTimer();
        }
    }

    public BridgeGeneralStatusPanel() {
        // Must come first: every component field used below, including mainPanel, is assigned
        // inside buildComponents.
        buildComponents();
        this.startStopAction = null;
        this.bridge = null;
        this.dateTimeUtil = new DateTimeUtil();
        this.formatUtil = new StringFormatUtil();
        this.decimalFormat = new DecimalFormat();
        setLayout(new BorderLayout());
        // "Center" is the BorderLayout.CENTER constraint, so the grid fills the whole panel.
        add(this.mainPanel, "Center");
        setOpaque(false);
        this.startStopAction = new BridgeStartStopAction();
        // Requests small icons so the button fits the fixed 160-pixel width set in
        // buildComponents.
        this.startStopAction.setIconSize("small");
        this.startStopButton.setAction(this.startStopAction);
        this.startStopAction.setButton(this.startStopButton);
        // Clears the "<Icon>" placeholder text so only the icons set later show.
        this.activityIconLabel.setText("");
        this.directionIconLabel.setText("");
        this.directionIconLabel.setIcon(IconFactory.getImageIcon("icons/misc/vrt_separator", null));
        this.sentLabel.setIcon(IconFactory.getImageIcon("icons/misc/hrz_separator", null));
        this.receivedLabel.setIcon(IconFactory.getImageIcon("icons/misc/hrz_separator", null));
    }

    /**
     * Attaches the bridge, then draws everything once so the placeholder texts are replaced before
     * any event or timer tick.
     */
    public void setBridge(Bridge bridge, BridgeDisplayPanel displayPanel) {
        this.startStopAction.setBridge(bridge, displayPanel);
        this.bridge = bridge;
        // Each call creates and attaches a new watcher for the given bridge.
        new BridgeUIWatcher().setBridge(bridge);
        refreshStatus();
        updateTimer();
    }

    public Bridge getBridge() {
        return this.bridge;
    }

    /**
     * Redraws the parts that change with bridge state or account sign-in rather than with traffic.
     */
    private void refreshStatus() {
        Bridge bridge = getBridge();
        boolean isStarted = bridge.isStarted();
        boolean isRunning = bridge.isRunning();
        String statusStr = BridgeUIUtil.getBridgeStatus(bridge);
        this.statusLabel.setText(statusStr);
        this.securityLabel.setIcon(BridgeUIUtil.getBridgeSecurityIcon(bridge, "small"));
        this.securityLabel.setText(BridgeUIUtil.getBridgeSecurityLabel(bridge));
        // The Activity box is enabled only while running and the Connection box only while
        // started, so a started but not running bridge keeps connection details enabled and
        // activity disabled.
        JxPanelUtil.setPanelEnabled(this.activityPanel, isRunning, true);
        // Set back to enabled after the panel call, so the activity icon stays enabled whatever
        // that call did to it.
        this.activityIconLabel.setEnabled(true);
        JxPanelUtil.setPanelEnabled(this.connectionPanel, isStarted, true);
        boolean isOnlineAccountSignedIn = WallCoolerManager.getDefaultInstance().getOnlineAccount().isSignedIn();
        // Button enablement follows only the account sign-in, not the bridge state.
        this.startStopButton.setEnabled(isOnlineAccountSignedIn);
    }

    /**
     * Redraws the time-dependent figures; also called from setBridge, the watcher and
     * TimerWatcher.
     */
    public void updateTimer() {
        Bridge bridge = getBridge();
        boolean isStarted = bridge.isStarted();
        boolean isRunning = bridge.isRunning();
        BridgeStatistics stats = bridge.getStats();
        long currTime = System.currentTimeMillis();
        long startTime = stats.getStartTime();
        // Looked up and cast on every call, even when the bridge is not started, so the bridge
        // must provide this service.
        NetworkManagerService networkService = (NetworkManagerService) bridge.getServiceBySignature("NetworkManagerService");
        NetworkAdapter remoteNetworkAdapter = networkService.getRemoteNetworkAdapter();
        if (isStarted) {
            // Milliseconds since the stats start time; with start 1000 and now 66000 the duration
            // passed on is 65000.
            long duration = currTime - startTime;
            this.durationLabel.setText(this.dateTimeUtil.formatDuration(duration));
        } else {
            this.durationLabel.setText("-");
        }
        // Zero counts as no remote machine and yields "(None)", as does a stopped bridge.
        long remoteIPAddr = networkService.getRemoteMachineLocalAddress();
        String remoteCompName = remoteNetworkAdapter != null ? StringUtils.getString(remoteNetworkAdapter.getComputerName()) : null;
        String remoteCompAddr = "";
        if (!isStarted || remoteIPAddr == 0) {
            remoteCompAddr = "(None)";
        } else {
            // With a name "pc1" the text becomes "pc1 (" + address + ")"; with no adapter or name
            // it is only the address.
            if (remoteCompName != null) {
                remoteCompAddr = remoteCompAddr + remoteCompName + " (";
            }
            remoteCompAddr = remoteCompAddr + IPAddressUtil.toString(remoteIPAddr);
            if (remoteCompName != null) {
                remoteCompAddr = remoteCompAddr + ")";
            }
        }
        this.remoteComputerLabel.setText(remoteCompAddr);
        // Live figures are shown only while running; otherwise all activity values are reset to
        // "-" below.
        if (isRunning) {
            BridgeSpeedCheckerStatistics speedChkerStats = bridge.getSpeedChecker().getStats();
            // A measured speed is shown only when that direction's status is STATUS_OK; any other
            // status is shown as text from BridgeUIUtil.
            if (speedChkerStats.getStatus(BridgeSpeedCheckerStatistics.DIRECTION_IN) == BridgeSpeedCheckerStatistics.STATUS_OK) {
                this.speedDownLabel.setText(this.formatUtil.formatBdth(speedChkerStats.getLastSpeed(BridgeSpeedCheckerStatistics.DIRECTION_IN), false));
            } else {
                this.speedDownLabel.setText(BridgeUIUtil.getBridgeSpeedStatus(speedChkerStats.getStatus(BridgeSpeedCheckerStatistics.DIRECTION_IN)));
            }
            if (speedChkerStats.getStatus(BridgeSpeedCheckerStatistics.DIRECTION_OUT) == BridgeSpeedCheckerStatistics.STATUS_OK) {
                this.speedUpLabel.setText(this.formatUtil.formatBdth(speedChkerStats.getLastSpeed(BridgeSpeedCheckerStatistics.DIRECTION_OUT), false));
            } else {
                this.speedUpLabel.setText(BridgeUIUtil.getBridgeSpeedStatus(speedChkerStats.getStatus(BridgeSpeedCheckerStatistics.DIRECTION_OUT)));
            }
            this.speedDownLabel.setIcon(IconFactory.getImageIcon("icons/download", "small"));
            this.speedUpLabel.setIcon(IconFactory.getImageIcon("icons/upload", "small"));
            updateActivity();
            // Returns early so the reset block below, which would overwrite the values just drawn,
            // is skipped.
            return;
        }
        // Not running: clears speed icons and every activity value, and shows the idle activity
        // icon.
        this.speedDownLabel.setText("-");
        this.speedDownLabel.setIcon(null);
        this.speedUpLabel.setText("-");
        this.speedUpLabel.setIcon(null);
        this.bytesInLabel.setText("-");
        this.bytesOutLabel.setText("-");
        this.bandwidthInLabel.setText("-");
        this.bandwidthOutLabel.setText("-");
        this.packetsInLabel.setText("-");
        this.packetsOutLabel.setText("-");
        this.compressedBytesInLabel.setText("-");
        this.compressedBytesOutLabel.setText("-");
        this.compressionInLabel.setText("-");
        this.compressionOutLabel.setText("-");
        this.activityIconLabel.setIcon(IconFactory.getImageIcon("icons/activity_none", "large"));
    }

    /**
     * Sums statistics over every socket from the bridge's socket manager and fills the Activity
     * labels; index 0 of each array is read/in, index 1 is write/out.
     */
    private void updateActivity() {
        Bridge bridge = getBridge();
        // Zero-initialised so that no sockets yields zero totals, an idle icon and 0 compression.
        long[] ioData = {0, 0};
        int[] ioTransferRate = {0, 0};
        long[] ioCompData = {0, 0};
        Enumeration sockets = bridge.getSocketManager().getSockets();
        while (sockets.hasMoreElements()) {
            JxSocket socket = (JxSocket) sockets.nextElement();
            // Null entries in the enumeration are skipped.
            if (socket != null) {
                JxSocketStatistics socketStats = socket.getStats();
                ioData[0] += socketStats.getIODataSize(JxSocketStatistics.TYPE_STANDARD, JxSocketStatistics.IO_READ_STATS);
                ioData[1] += socketStats.getIODataSize(JxSocketStatistics.TYPE_STANDARD, JxSocketStatistics.IO_WRITE_STATS);
                // Rates are summed into ints, unlike the long byte totals.
                ioTransferRate[0] += socketStats.getIODataRate(JxSocketStatistics.IO_READ_STATS);
                ioTransferRate[1] += socketStats.getIODataRate(JxSocketStatistics.IO_WRITE_STATS);
                ioCompData[0] += socketStats.getIOZipSize(JxSocketStatistics.TYPE_STANDARD, JxSocketStatistics.IO_READ_STATS);
                ioCompData[1] += socketStats.getIOZipSize(JxSocketStatistics.TYPE_STANDARD, JxSocketStatistics.IO_WRITE_STATS);
            }
        }
        ImageIcon icon = IconFactory.getImageIcon("icons/activity_none", "large");
        // A direction counts as active when its summed rate is above zero; both active picks
        // activity_both, one picks in or out, none keeps activity_none.
        boolean activeIn = ioTransferRate[0] > 0;
        boolean activeOut = ioTransferRate[1] > 0;
        if (activeIn && activeOut) {
            icon = IconFactory.getImageIcon("icons/activity_both", "large");
        } else if (activeIn) {
            icon = IconFactory.getImageIcon("icons/activity_in", "large");
        } else if (activeOut) {
            icon = IconFactory.getImageIcon("icons/activity_out", "large");
        }
        this.activityIconLabel.setIcon(icon);
        this.bytesInLabel.setText(this.decimalFormat.format(ioData[0]));
        this.bytesOutLabel.setText(this.decimalFormat.format(ioData[1]));
        this.bandwidthInLabel.setText(this.formatUtil.formatBdth(ioTransferRate[0], true));
        this.bandwidthOutLabel.setText(this.formatUtil.formatBdth(ioTransferRate[1], true));
        this.packetsInLabel.setText("-");
        this.packetsOutLabel.setText("-");
        this.compressedBytesInLabel.setText(this.decimalFormat.format(ioCompData[0]));
        this.compressedBytesOutLabel.setText(this.decimalFormat.format(ioCompData[1]));
        double compressionIn = 0.0d;
        // Guarded so that zero raw bytes gives 0 rather than dividing by zero.
        if (ioData[0] != 0) {
            // Example: 1000 raw bytes read and 250 compressed gives 1 - 0.25 = 0.75, shown as a
            // percent by formatPercent.
            compressionIn = 1.0d - ((double) ioCompData[0] / ioData[0]);
        }
        this.compressionInLabel.setText(this.formatUtil.formatPercent(compressionIn));
        double compressionOut = 0.0d;
        if (ioData[1] != 0) {
            compressionOut = 1.0d - ((double) ioCompData[1] / ioData[1]);
        }
        this.compressionOutLabel.setText(this.formatUtil.formatPercent(compressionOut));
    }

    /**
     * Builds the grid layout with IntelliJ GridLayoutManager: a 1x2 main panel with Connection on
     * the left and Activity on the right.
     */
    private void buildComponents() {
        JPanel panel2 = new JPanel();
        this.mainPanel = panel2;
        // Two columns with 2-pixel gaps; the first boolean makes the columns the same width.
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 2, 2, true, false));
        panel2.setOpaque(false);
        JPanel panel3 = new JPanel();
        this.connectionPanel = panel3;
        // Eight rows: status sub-panel, duration, speed down, speed up, remote computer, security,
        // button, and a bottom spacer row.
        panel3.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel3.setOpaque(false);
        panel2.add(panel3, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        panel3.setBorder(BorderFactory.createTitledBorder("Connection"));
        JLabel label1 = new JLabel();
        label1.setText("Duration:");
        panel3.add(label1, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label2 = new JLabel();
        label2.setText("Speed (down):");
        panel3.add(label2, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label3 = new JLabel();
        this.durationLabel = label3;
        // 4 is SwingConstants.RIGHT, so values right-align opposite their captions; the same holds
        // for the other value labels.
        label3.setHorizontalAlignment(4);
        label3.setText("<Duration Value>");
        panel3.add(label3, new GridConstraints(1, 1, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label4 = new JLabel();
        label4.setText("Remote Computer:");
        panel3.add(label4, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label5 = new JLabel();
        label5.setText("Security:");
        panel3.add(label5, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label6 = new JLabel();
        this.securityLabel = label6;
        label6.setHorizontalAlignment(4);
        label6.setText("<Security Value>");
        panel3.add(label6, new GridConstraints(5, 1, 1, 1, 8, 1, 0, 0, null, null, null));
        com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        // Row 7 spacers take up spare height and width so the rows above keep their natural size.
        panel3.add(spacer1, new GridConstraints(7, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        JLabel label7 = new JLabel();
        this.speedDownLabel = label7;
        label7.setHorizontalAlignment(4);
        label7.setText("<Speed IN>");
        // 10 is SwingConstants.LEADING, placing the text before the download/upload icon that
        // updateTimer sets.
        label7.setHorizontalTextPosition(10);
        panel3.add(label7, new GridConstraints(2, 1, 1, 1, 8, 1, 0, 0, new Dimension(80, 16), null, null));
        JLabel label8 = new JLabel();
        this.speedUpLabel = label8;
        label8.setHorizontalAlignment(4);
        label8.setText("<Speed OUT>");
        label8.setHorizontalTextPosition(10);
        panel3.add(label8, new GridConstraints(3, 1, 1, 1, 8, 1, 0, 0, new Dimension(80, 16), null, null));
        JLabel label9 = new JLabel();
        label9.setText("Speed (up):");
        panel3.add(label9, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JButton button1 = new JButton();
        this.startStopButton = button1;
        button1.setText("Button");
        // Spans both columns at row 6, with its minimum and maximum width fixed at 160 pixels.
        panel3.add(button1, new GridConstraints(6, 0, 1, 2, 8, 0, 3, 0, new Dimension(160, -1), null, new Dimension(160, -1)));
        JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, 0, false, false));
        panel4.setOpaque(false);
        // Status sits in its own nested panel at row 0 spanning both columns.
        panel3.add(panel4, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
        JLabel label10 = new JLabel();
        label10.setText("Status:");
        panel4.add(label10, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label11 = new JLabel();
        this.statusLabel = label11;
        label11.setHorizontalAlignment(4);
        label11.setText("<Status Value>");
        panel4.add(label11, new GridConstraints(0, 1, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label12 = new JLabel();
        this.remoteComputerLabel = label12;
        label12.setHorizontalAlignment(4);
        label12.setText("<Remote Computer Value>");
        panel3.add(label12, new GridConstraints(4, 1, 1, 1, 8, 1, 0, 0, null, null, null));
        com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
        panel3.add(spacer2, new GridConstraints(7, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        JPanel panel5 = new JPanel();
        this.activityPanel = panel5;
        // Seven rows by five columns: column 0 holds captions, column 1 Out values, column 2
        // icons, column 3 In values, column 4 a spacer.
        panel5.setLayout(new GridLayoutManager(7, 5, new Insets(0, 0, 0, 0), 8, -1, false, false));
        panel5.setOpaque(false);
        panel2.add(panel5, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        panel5.setBorder(BorderFactory.createTitledBorder("Activity"));
        JLabel label13 = new JLabel();
        this.activityIconLabel = label13;
        label13.setHorizontalAlignment(0);
        label13.setVerticalAlignment(1);
        label13.setText("<Icon>");
        // Activity icon at row 0, column 2, between the Sent and Received headers.
        panel5.add(label13, new GridConstraints(0, 2, 1, 1, 8, 3, 0, 0, null, null, null));
        JLabel label14 = new JLabel();
        this.sentLabel = label14;
        label14.setHorizontalAlignment(4);
        label14.setText("Sent");
        // 2 is SwingConstants.LEFT, so the separator icon is drawn to the right of "Sent".
        label14.setHorizontalTextPosition(2);
        panel5.add(label14, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, new Dimension(50, -1), null, null));
        JLabel label15 = new JLabel();
        this.receivedLabel = label15;
        label15.setText("Received");
        panel5.add(label15, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, new Dimension(50, -1), null, null));
        JLabel label16 = new JLabel();
        this.directionIconLabel = label16;
        label16.setHorizontalAlignment(0);
        label16.setVerticalAlignment(1);
        label16.setText("<Icon>");
        // Spans rows 1 to 3 of column 2.
        panel5.add(label16, new GridConstraints(1, 2, 3, 1, 8, 3, 0, 0, null, null, null));
        JLabel label17 = new JLabel();
        this.bytesOutLabel = label17;
        label17.setHorizontalAlignment(4);
        label17.setText("<OUT>");
        panel5.add(label17, new GridConstraints(1, 1, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label18 = new JLabel();
        label18.setText("Bytes:");
        panel5.add(label18, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label19 = new JLabel();
        this.bytesInLabel = label19;
        label19.setHorizontalAlignment(4);
        label19.setText("<IN>");
        panel5.add(label19, new GridConstraints(1, 3, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label20 = new JLabel();
        this.bandwidthOutLabel = label20;
        label20.setHorizontalAlignment(4);
        label20.setText("<OUT>");
        panel5.add(label20, new GridConstraints(2, 1, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label21 = new JLabel();
        label21.setText("Bandwidth:");
        panel5.add(label21, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label22 = new JLabel();
        this.bandwidthInLabel = label22;
        label22.setHorizontalAlignment(4);
        label22.setText("<IN>");
        panel5.add(label22, new GridConstraints(2, 3, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label23 = new JLabel();
        this.packetsOutLabel = label23;
        label23.setHorizontalAlignment(4);
        label23.setText("<OUT>");
        panel5.add(label23, new GridConstraints(3, 1, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label24 = new JLabel();
        label24.setText("Packets:");
        panel5.add(label24, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label25 = new JLabel();
        this.packetsInLabel = label25;
        label25.setHorizontalAlignment(4);
        label25.setText("<IN>");
        panel5.add(label25, new GridConstraints(3, 3, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label26 = new JLabel();
        this.compressedBytesOutLabel = label26;
        label26.setHorizontalAlignment(4);
        label26.setText("<OUT>");
        panel5.add(label26, new GridConstraints(4, 1, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label27 = new JLabel();
        label27.setText("Bytes (comp.):");
        panel5.add(label27, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label28 = new JLabel();
        this.compressedBytesInLabel = label28;
        label28.setHorizontalAlignment(4);
        label28.setText("<IN>");
        panel5.add(label28, new GridConstraints(4, 3, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label29 = new JLabel();
        this.compressionOutLabel = label29;
        label29.setHorizontalAlignment(4);
        label29.setText("<OUT>");
        panel5.add(label29, new GridConstraints(5, 1, 1, 1, 8, 1, 0, 0, null, null, null));
        JLabel label30 = new JLabel();
        label30.setText("Compression:");
        panel5.add(label30, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel label31 = new JLabel();
        this.compressionInLabel = label31;
        label31.setHorizontalAlignment(4);
        label31.setText("<IN>");
        panel5.add(label31, new GridConstraints(5, 3, 1, 1, 8, 1, 0, 0, null, null, null));
        com.intellij.uiDesigner.core.Spacer spacer3 = new com.intellij.uiDesigner.core.Spacer();
        // The spacer in row 6 takes up spare height and the one in column 4 spare width, so the
        // value grid stays packed top-left.
        panel5.add(spacer3, new GridConstraints(6, 1, 1, 1, 0, 2, 1, 6, null, null, null));
        com.intellij.uiDesigner.core.Spacer spacer4 = new com.intellij.uiDesigner.core.Spacer();
        panel5.add(spacer4, new GridConstraints(0, 4, 1, 1, 0, 1, 6, 1, null, null, null));
    }
}
