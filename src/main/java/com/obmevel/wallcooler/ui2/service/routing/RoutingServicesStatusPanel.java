/*
 * Combines three status views in one transparent grid: the IP routing service, the TCP routing
 * service and TCP routing sockets. Each setService overload binds a service to the matching child
 * panels, registers a shared listener on it and refreshes at once. After that, any status change
 * reported by a bound service refreshes all three views, while the owner calls updateTimer to
 * refresh the counters periodically. The grid placeholders are built in initComponents, and the
 * child panels are then installed inside them.
 */
package com.obmevel.wallcooler.ui2.service.routing;

import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.wallcooler.core.service.IPRouting.IPRoutingService;
import com.obmevel.wallcooler.core.service.TCPRouting.TCPRoutingService;
import com.obmevel.wallcooler.core.service.WCService;
import com.obmevel.wallcooler.core.service.WCServiceListener;
import com.obmevel.wallcooler.ui2.service.iprouting.IPRoutingServiceStatusPanel;
import com.obmevel.wallcooler.ui2.service.tcprouting.TCPRoutingServiceStatusPanel;
import com.obmevel.wallcooler.ui2.service.tcprouting.TCPRoutingSocketStatusPanel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class RoutingServicesStatusPanel extends JPanel {

    public RoutingServicesStatusPanel() {
        initComponents();

        mIPRoutingService = null;
        mTCPRoutingService = null;

        // The child panels are created here and not in initComponents; the constructor later
        // installs each one in the centre of its placeholder panel.
        mIPStatusPanel = new IPRoutingServiceStatusPanel();
        mTCPStatusPanel = new TCPRoutingServiceStatusPanel();
        mSocketStatusPanel = new TCPRoutingSocketStatusPanel();

        // One watcher instance is shared by both services, so a status change from either one
        // refreshes every child panel.
        mServiceWatcher = new ServiceWatcher();

        setLayout( new BorderLayout() );
        add( this.gridPanel, BorderLayout.CENTER );

        setOpaque( false );

        // Each placeholder from initComponents gets a BorderLayout, so its child status panel
        // fills the whole cell.
        ipServicePanel.setLayout( new BorderLayout() );
        ipServicePanel.add( mIPStatusPanel, BorderLayout.CENTER );
        tcpServicePanel.setLayout( new BorderLayout() );
        tcpServicePanel.add( mTCPStatusPanel, BorderLayout.CENTER );
        socketPanel.setLayout( new BorderLayout() );
        socketPanel.add( mSocketStatusPanel, BorderLayout.CENTER );
    }

    public void setService( IPRoutingService service ) {
        mIPRoutingService = service;
        mIPStatusPanel.setIPService( mIPRoutingService );
        // From here on, status changes of this service call refreshStatus through the watcher.
        mIPRoutingService.addListener( mServiceWatcher );

        // Refreshing right away shows the new service's state without waiting for its next status
        // change.
        refreshStatus();
    }

    public IPRoutingService getIPRoutingService() {
        return mIPRoutingService;
    }

    public void setService( TCPRoutingService service ) {
        mTCPRoutingService = service;
        mTCPStatusPanel.setTCPService( mTCPRoutingService );
        // The TCP service feeds both the service panel and the socket panel.
        mSocketStatusPanel.setTCPService( mTCPRoutingService );
        mTCPRoutingService.addListener( mServiceWatcher );

        refreshStatus();
    }

    public TCPRoutingService getTCPRoutingService() {
        return mTCPRoutingService;
    }

    /**
     * First sets each child's enabled state, then refreshes its counters, so a change of status
     * and the numbers shown stay consistent.
     */
    private void refreshStatus() {
        mIPStatusPanel.updateGeneralStatus();
        mTCPStatusPanel.updateGeneralStatus();
        mSocketStatusPanel.updateGeneralStatus();

        updateTimer();
    }

    /**
     * Forwards a periodic tick to all three child panels; each one handles its own missing or
     * stopped service.
     */
    public void updateTimer() {
        mIPStatusPanel.updateTimer();
        mTCPStatusPanel.updateTimer();
        mSocketStatusPanel.updateTimer();
    }

    private void initComponents() {
        gridPanel = new JPanel();
        Spacer spacer1 = new Spacer();
        ipServicePanel = new JPanel();
        tcpServicePanel = new JPanel();
        socketPanel = new JPanel();

        //======== gridPanel ========
        {
            // The grid has three rows and two columns with gaps of 2, and the flag after the gaps
            // makes both columns the same width.
            gridPanel.setLayout( new GridLayoutManager( 3, 2, new Insets( 0, 0, 0, 0 ), 2, 2, true, false ) );
            gridPanel.setOpaque( false );

            //---- spacer1 ----
            gridPanel.add( spacer1, new GridConstraints( 2, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK,
                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    null, null, null ) );

            //======== tcpServicePanel ========
            {
                tcpServicePanel.setOpaque( false );
            }
            // The TCP service panel takes the left cell of row 0 and the IP panel the right cell,
            // and the socket panel below spans both columns.
            gridPanel.add( tcpServicePanel, new GridConstraints( 0, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    null, null, null ) );

            //======== ipServicePanel ========
            {
                ipServicePanel.setOpaque( false );
            }
            gridPanel.add( ipServicePanel, new GridConstraints( 0, 1, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    null, null, null ) );

            //======== socketPanel ========
            {
                socketPanel.setOpaque( false );
            }
            gridPanel.add( socketPanel, new GridConstraints( 1, 0, 1, 2,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    null, null, null ) );
        }
    }

    private JPanel gridPanel;
    private JPanel ipServicePanel;
    private JPanel tcpServicePanel;
    private JPanel socketPanel;

    private IPRoutingService mIPRoutingService;
    private TCPRoutingService mTCPRoutingService;

    private IPRoutingServiceStatusPanel mIPStatusPanel;
    private TCPRoutingServiceStatusPanel mTCPStatusPanel;
    private TCPRoutingSocketStatusPanel mSocketStatusPanel;

    private ServiceWatcher mServiceWatcher;

    /**
     * Any status change, whatever its old and new values, triggers a full refreshStatus.
     */
    class ServiceWatcher implements WCServiceListener {
        @Override
        public void onStatusChanged( WCService aService, int aOldStatus, int aNewStatus ) {
            refreshStatus();
        }
    }

    /**
     * Forwards each timer tick to updateTimer, which refreshes the counters without changing the
     * enabled state.
     */
    class TimerWatcher implements JxTimerListener {
        @Override
        public void onTimer() {
            updateTimer();
        }
    }
}
