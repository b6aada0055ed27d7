/*
 * Shows the live state of one bridge in a Swing panel that sits inside a collapsible pane: a title
 * and icon, the remote computer and security details, byte and bandwidth totals, a task-status
 * detail area and a tools panel. The constructor builds the grid layout through initComponents and
 * registers a history listener. After that, setPane and then setBridge must be called, because
 * updateTitle writes to the pane and every update method reads the bridge. setBridge binds a UI
 * status watcher whose callbacks repeat the title, security and status refreshes. Failed bridge
 * tasks push their status into the detail panel, and updateTimer is the public entry point that
 * refreshes the remote-computer label and the traffic counters.
 */
package com.obmevel.wallcooler.ui2.account;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketStatistics;
import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.StringFormatUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.history.JxTaskListener;
import com.obmevel.wallcooler.core.BridgeConstants;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.core.history.HistoryManagerListener;
import com.obmevel.wallcooler.core.service.WCService;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIStatusWatcher;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIUtil;
import com.obmevel.wallcooler.ui2.history.FlatTaskDetailPanel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jidesoft.pane.CollapsiblePane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AccountBridgeStatusPanel extends JPanel {
    /**
     * Listens for new history tasks and subscribes itself only to tasks that belong to this
     * panel's bridge. Their completions are then routed to updateFromTask. onTaskCreated reads
     * getBridge().getId(), so it expects setBridge to have run before any BRIDGE_TASK is created.
     */
    class HistoryManagerWatcher implements HistoryManagerListener,JxTaskListener {
        @Override
        public void onTaskStarted(JxTask task) {

        }

        @Override
        public void onTaskCompleted(JxTask t, int statusCode) {
            // updateFromTask shows the task's status only when the task did not succeed.
            updateFromTask(t);
        }

        @Override
        public void onTaskCreated(HistoryManager manager,JxTask task) {
            // The type is checked first, so tasks of other kinds are never subscribed to, whatever
            // their source id.
            if ("BRIDGE_TASK".equals(task.getType())) {
                if (task.getSourceID() == getBridge().getId()) {
                    // Subscribing per task means this watcher receives onTaskCompleted only for
                    // the matching bridge's tasks.
                    task.addTaskListener(this);
                }
            }
        }
    }

    /**
     * Bound to a bridge through setBridge in AccountBridgeStatusPanel.setBridge, and reacts to
     * that bridge's UI status changes.
     */
    class BridgeUIWatcher extends BridgeUIStatusWatcher {
        @Override
        public void onUIStatusChanged(Bridge bridge) {
            // Repeats what setBridge does except updateTimer, so the remote-computer label and
            // traffic figures change only when updateTimer is called.
            updateTitle(bridge);
            updateSecurityInfo();
            updateStatus();
            toolsPanel.updateStatus();
        }

        /**
         * Registering a service has no effect on what this panel shows.
         */
        @Override
        public void onServiceRegistered(Bridge bridge,WCService service) {
        }
    }

    /**
     * Root of the layout created in initComponents and placed in the centre of this panel by the
     * constructor.
     */
    private JPanel mainPanel;
    private JPanel taskDetailContainer;
    private JPanel toolsContainer;
    private JPanel infoPanel;
    private JLabel securityLabel;
    private JLabel remoteComputerLabel;
    private JPanel activityPanel;
    private JLabel activityIconLabel;
    private JLabel separatorIconLabel;
    private JLabel sentLabel;
    private JLabel receivedLabel;
    private JLabel bytesInLabel;
    private JLabel bytesOutLabel;
    private JLabel rateInLabel;
    private JLabel rateOutLabel;
    
    /**
     * Null until setBridge; nearly every update method dereferences it.
     */
    private Bridge bridge;
    /**
     * Receives the title and icon from updateTitle, so it must be set before setBridge.
     */
    private CollapsiblePane pane;
    private FlatTaskDetailPanel taskDetailPanel;

    
    private StringFormatUtil formatUtil;
    private AccountBridgeToolsPanel toolsPanel;
    
    /**
     * Default-locale DecimalFormat used for the byte totals; in an English locale 1234567 is shown
     * as "1,234,567".
     */
    private DecimalFormat numberFormat;
    /**
     * One reusable status object that updateStatus changes in place (type and code) and passes to
     * taskDetailPanel for every state that has no real error to show.
     */
    private JxStatus bridgeStatus;
    
    public AccountBridgeStatusPanel() {
        // Must run first, because the lines below use the containers and labels that it assigns to
        // the fields.
        initComponents();
        
        this.bridge = null;
        this.pane = null;
        this.taskDetailPanel = new FlatTaskDetailPanel();
        this.formatUtil = new StringFormatUtil();
        this.toolsPanel = new AccountBridgeToolsPanel();
        this.numberFormat = new DecimalFormat();
        this.bridgeStatus = new JxStatus();
        
        this.setOpaque(false);
        this.setLayout(new BorderLayout());
        this.add(mainPanel,BorderLayout.CENTER);
        
        this.taskDetailContainer.setLayout(new BorderLayout());
        this.taskDetailContainer.add(taskDetailPanel,BorderLayout.CENTER);
        
        this.toolsContainer.setLayout(new BorderLayout());
        this.toolsContainer.add(toolsPanel,BorderLayout.CENTER);
        
        // Clears the "<Icon>" placeholder text so that only the activity icon set later is
        // visible.
        this.activityIconLabel.setText(null);
        this.separatorIconLabel.setIcon(IconFactory.getImageIcon("icons/misc/vrt_separator",null));
        this.separatorIconLabel.setText(null);
        // Both column headings get a horizontal separator icon. sentLabel's text position was set
        // to LEFT in initComponents, so its text sits to the left of that icon.
        this.sentLabel.setIcon(IconFactory.getImageIcon("icons/misc/hrz_separator",null));
        this.receivedLabel.setIcon(IconFactory.getImageIcon("icons/misc/hrz_separator",null));
        
        // A 4-pixel empty margin on every side, and transparency so the pane's background shows
        // through.
        this.taskDetailPanel.setBorder(new EmptyBorder(4,4,4,4));
        this.taskDetailPanel.setOpaque(false);
        
        this.bridgeStatus.setResourceBundle("res.locale.bridge_status");        

        // The listener goes to the shared default manager's history manager, so task events for
        // this bridge reach the panel from then on.
        WallCoolerManager.getDefaultInstance().getHistoryManager().addTaskManagerListener(new HistoryManagerWatcher());
    }

    /**
     * The bridge is stored before the updates below, because each update reads it back through
     * getBridge. Every call also creates and binds a new BridgeUIWatcher.
     */
    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
        this.toolsPanel.setBridge(bridge);
        new BridgeUIWatcher().setBridge(this.bridge);
        
        this.updateTitle(bridge);
        this.updateSecurityInfo();
        
        this.updateStatus();
        // Also fills the remote-computer label and the first set of traffic figures, which the
        // status-change callbacks do not refresh.
        this.updateTimer();
    }
    
    public Bridge getBridge() {
        return this.bridge;
    }
    
    public void setPane(CollapsiblePane pane) {
        this.pane = pane;
    }
    
    public CollapsiblePane getPane() {
        return this.pane;
    }
    
    /**
     * Sets the security icon and label, and greys out the whole activity panel, including its
     * children, when the bridge is not running.
     */
    private void updateSecurityInfo() {
        Bridge bridge = this.getBridge();
        boolean running = bridge.isRunning();
        
        this.securityLabel.setIcon(BridgeUIUtil.getBridgeSecurityIcon(bridge,"small"));
        this.securityLabel.setText(BridgeUIUtil.getBridgeSecurityLabel(bridge));

        JxPanelUtil.setPanelEnabled(activityPanel,running,true);
        // Re-enabled after the recursive disable so that Swing keeps drawing the activity icon in
        // its normal form instead of its greyed disabled form.
        this.activityIconLabel.setEnabled(true);
    }
    
    public void updateTimer() {
        Bridge bridge = this.getBridge();
        boolean running = bridge.isRunning();
        String remoteComputerAddress =
            BridgeUIUtil.getBridgeRemoteComputerAddress(bridge);
        String remoteComputerName = BridgeUIUtil.getBridgeRemoteComputerName(bridge);
        
        if (remoteComputerName != null && remoteComputerAddress != null) {
            this.remoteComputerLabel.setText(remoteComputerName+" ("+remoteComputerAddress+")");
        } else {
            this.remoteComputerLabel.setText("(None)");
        }
        
        if (running) {
            this.updateActivity();
        } else {
            // Disabled
            this.bytesInLabel.setText("-");
            this.bytesOutLabel.setText("-");
            this.rateInLabel.setText("-");
            this.rateOutLabel.setText("-");
            
            this.activityIconLabel.setIcon(IconFactory.getImageIcon("icons/activity_none","large"));
        }
    }
    
    /**
     * Adds up read/write byte totals and current read/write rates over every socket of the bridge,
     * then shows them. Index 0 holds reads (received) and index 1 holds writes (sent). With no
     * sockets, all values stay 0 and the idle icon is shown.
     */
    private void updateActivity() {
        Bridge b = this.getBridge();
        
        long[] byteData = new long[] { 0,0 };
        int[] rateData = new int[] { 0,0 };
        
        Enumeration sockets = b.getSocketManager().getSockets();

        while (sockets.hasMoreElements()) {
            JxSocket s = (JxSocket)sockets.nextElement();
            // Null entries from the enumeration are skipped rather than counted.
            if (s != null) {
                JxSocketStatistics stats = s.getStats();

                byteData[0] += stats.getIODataSize(JxSocketStatistics.TYPE_STANDARD,JxSocketStatistics.IO_READ_STATS);
                byteData[1] += stats.getIODataSize(JxSocketStatistics.TYPE_STANDARD,JxSocketStatistics.IO_WRITE_STATS);
                rateData[0] += stats.getIODataRate(JxSocketStatistics.IO_READ_STATS);
                rateData[1] += stats.getIODataRate(JxSocketStatistics.IO_WRITE_STATS);
            }
        }

        // Starts from the idle icon and replaces it only when a current rate is positive. Byte
        // totals have no effect on the icon. For example, rates in=0 and out=512 select
        // activity_out, and both positive select activity_both.
        ImageIcon activityIcon = IconFactory.getImageIcon("icons/activity_none","large");

        boolean in = (rateData[0] > 0);
        boolean out = (rateData[1] > 0);

        if (in && out)
            activityIcon = IconFactory.getImageIcon("icons/activity_both","large");
        else if (in)
            activityIcon = IconFactory.getImageIcon("icons/activity_in","large");
        else if (out)
            activityIcon = IconFactory.getImageIcon("icons/activity_out","large");

        this.activityIconLabel.setIcon(activityIcon);

        // Read totals go under "Received" (column 3) and write totals under "Sent" (column 1),
        // matching the grid built in initComponents.
        this.bytesInLabel.setText(this.numberFormat.format(byteData[0]));
        this.bytesOutLabel.setText(this.numberFormat.format(byteData[1]));

        this.rateInLabel.setText(this.formatUtil.formatBdth(rateData[0],true));
        this.rateOutLabel.setText(this.formatUtil.formatBdth(rateData[1],true));
    }
    
    /**
     * Builds the pane title from the bridge name, with the remote computer name added in
     * parentheses when one exists. For example, "Office" with remote "HOST" gives "Office (HOST)",
     * and with no remote it stays "Office".
     */
    private void updateTitle(Bridge bridge) {
        Icon icon = BridgeUIUtil.getBridgeIcon(bridge,"large");
        String title = bridge.getName();
        String remoteComputerName = BridgeUIUtil.getBridgeRemoteComputerName(bridge);
        
        if (remoteComputerName != null) {
            title += " ("+remoteComputerName+")";
        }

        // Dereferences pane, so setPane must have been called earlier.
        this.pane.setTitleIcon(icon);
        this.pane.setTitle(title);
    }
    
    /**
     * Only non-success completions change the detail panel. A successful task leaves whatever
     * status updateStatus last set.
     */
    private void updateFromTask(JxTask task) {
        int tc = task.getStatusCode();
        
        if (tc != JxStatus.STATUS_CODE_SUCCESS) {
            JxStatus status = task.getStatus();
            this.taskDetailPanel.setStatus(status);
        }
    }
    
    /**
     * Chooses what the task detail panel shows. A started bridge shows its last error, or a
     * made-up "waiting" info status when there is none. Any other state gets a status type matched
     * to the lifecycle phase.
     */
    private void updateStatus() {
        Bridge bridge = this.getBridge();
        int status = bridge.getStatus();
        JxStatus st = bridge.getLastError();
        
        if (status == BridgeConstants.STATUS_STARTED) {
            st = bridge.getLastError();
            
            if (st != null) {
                this.taskDetailPanel.setStatus(st);
            } else {
                // manufacture detail
                this.bridgeStatus.setType("BRIDGE_STATUS_WAITING");
                this.bridgeStatus.setStatusCode(JxStatus.STATUS_CODE_INFO);
                this.taskDetailPanel.setStatus(this.bridgeStatus);
            }
        } else {
            // INFO is the default code; only the RUNNING state upgrades it to SUCCESS.
            int statusCode = JxStatus.STATUS_CODE_INFO;
            
            // The initializing and uninitializing flags are tested before the status code, so they
            // take precedence over OPENING, OPENED and so on. If no branch matches, the type from
            // the previous call is kept and only the code is reset.
            if (bridge.isInitializing()) {
                this.bridgeStatus.setType("BRIDGE_STATUS_INITIALIZING");
            }
            else if (bridge.isUninitializing()) {
                this.bridgeStatus.setType("BRIDGE_STATUS_UNINITIALIZING");
            }
            else if (status == BridgeConstants.STATUS_OPENING) {
                this.bridgeStatus.setType("BRIDGE_STATUS_OPENING");
            } 
            else if (status == BridgeConstants.STATUS_OPENED) {
                this.bridgeStatus.setType("BRIDGE_STATUS_OPENED");
            } 
            else if (status == BridgeConstants.STATUS_RUNNING) {
                statusCode = JxStatus.STATUS_CODE_SUCCESS;
                this.bridgeStatus.setType("BRIDGE_STATUS_RUNNING");
            } 
            else if (status == BridgeConstants.STATUS_STOPPED) {
                this.bridgeStatus.setType("BRIDGE_STATUS_STOPPED");
            } 
            this.bridgeStatus.setStatusCode(statusCode);
            // The same bridgeStatus object is passed again, so the detail panel receives the
            // updated instance each time.
            this.taskDetailPanel.setStatus(this.bridgeStatus);
        }        
    }
    
    /**
     * Builds the static layout. mainPanel has three rows: the task detail container, then info and
     * activity side by side, then the tools container. The activity grid is 3 rows by 4 columns:
     * headings in row 0, "Bytes:" in row 1, "Bandwidth:" in row 2, with sent values in column 1,
     * received values in column 3, and the icon and separator in column 2. The placeholder texts
     * in angle brackets are overwritten by the update methods.
     */
    private void initComponents(){
        JPanel mainPanel = new JPanel();
        this.mainPanel = mainPanel;
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), 2, 2, false, false));
        mainPanel.setOpaque(false);
        final JPanel taskDetailContainer = new JPanel();
        this.taskDetailContainer = taskDetailContainer;
        taskDetailContainer.setOpaque(false);
        // The task detail container takes row 0 and is listed first, so status messages appear
        // above the info and activity boxes.
        mainPanel.add(taskDetailContainer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel toolsContainer = new JPanel();
        this.toolsContainer = toolsContainer;
        toolsContainer.setOpaque(false);
        mainPanel.add(toolsContainer, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.setOpaque(false);
        mainPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel infoPanel = new JPanel();
        this.infoPanel = infoPanel;
        infoPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), 0, 0, false, false));
        infoPanel.setOpaque(false);
        panel1.add(infoPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        infoPanel.setBorder(BorderFactory.createTitledBorder("Info"));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 2, 2, false, false));
        panel2.setOpaque(false);
        infoPanel.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("Remote Computer:");
        panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("Security:");
        panel2.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        this.remoteComputerLabel = label3;
        label3.setText("<RemoteComputerValue>");
        // Alignment 4 is SwingConstants.RIGHT, so the value sits flush against the right edge of
        // its column.
        label3.setHorizontalAlignment(4);
        // Preferred width of 160 pixels, with -1 leaving the height unspecified, so longer name
        // and address text does not resize the column.
        panel2.add(label3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(160, -1), null, null));
        final JLabel label4 = new JLabel();
        this.securityLabel = label4;
        label4.setText("<SecurityValue>");
        label4.setHorizontalAlignment(4);
        panel2.add(label4, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel activityPanel = new JPanel();
        this.activityPanel = activityPanel;
        activityPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), 0, 0, false, false));
        activityPanel.setOpaque(false);
        panel1.add(activityPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        activityPanel.setBorder(BorderFactory.createTitledBorder("Activity"));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 8, 2, false, false));
        panel3.setOpaque(false);
        activityPanel.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label5 = new JLabel();
        this.activityIconLabel = label5;
        label5.setIconTextGap(0);
        label5.setText("<Icon>");
        // 0 centres the icon horizontally and 1 aligns it to the top.
        label5.setHorizontalAlignment(0);
        label5.setVerticalAlignment(1);
        panel3.add(label5, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label6 = new JLabel();
        this.sentLabel = label6;
        label6.setText("Sent");
        label6.setHorizontalTextPosition(2);
        label6.setHorizontalAlignment(4);
        panel3.add(label6, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(50, -1), null, null));
        final JLabel label7 = new JLabel();
        this.receivedLabel = label7;
        label7.setText("Received");
        panel3.add(label7, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(50, -1), null, null));
        final JLabel label8 = new JLabel();
        this.separatorIconLabel = label8;
        label8.setText("<Icon>");
        label8.setHorizontalAlignment(0);
        label8.setVerticalAlignment(1);
        // Spans rows 1 and 2 of column 2, so one vertical separator divides the sent and received
        // values for both bytes and bandwidth.
        panel3.add(label8, new GridConstraints(1, 2, 2, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label9 = new JLabel();
        this.bytesOutLabel = label9;
        label9.setText("<OUT>");
        label9.setHorizontalAlignment(4);
        // The fixed 60-pixel preferred width keeps the numbers in line as their length changes;
        // the rate labels below use the same width.
        panel3.add(label9, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(60, -1), null, null));
        final JLabel label10 = new JLabel();
        this.bytesInLabel = label10;
        label10.setText("<IN>");
        label10.setHorizontalAlignment(4);
        panel3.add(label10, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(60, -1), null, null));
        final JLabel label11 = new JLabel();
        this.rateOutLabel = label11;
        label11.setText("<OUT>");
        label11.setHorizontalAlignment(4);
        panel3.add(label11, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(60, -1), null, null));
        final JLabel label12 = new JLabel();
        this.rateInLabel = label12;
        label12.setText("<IN>");
        label12.setHorizontalAlignment(4);
        panel3.add(label12, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(60, -1), null, null));
        final JLabel label13 = new JLabel();
        label13.setText("Bytes:");
        panel3.add(label13, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label14 = new JLabel();
        label14.setText("Bandwidth:");
        panel3.add(label14, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }
}
