/*
 * Shows packet counters and a status line for one IP routing service inside a titled, transparent
 * grid. The service is set with setIPService and may be null; until it is set and started, every
 * counter reads "-" and the status reads "(Not Started)". updateGeneralStatus enables or disables
 * the whole grid from the service's started state. updateTimer rereads the counters on each call.
 * Capture and publish counts come from the route's own statistics, while the filtered, sent,
 * send-failed and received counts come from the service's statistics object.
 */
package com.obmevel.wallcooler.ui2.service.iprouting;

import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.vpn.JxRoute;
import com.obmevel.vpn.JxRouteStatistics;
import com.obmevel.wallcooler.core.service.IPRouting.IPRoutingService;
import com.obmevel.wallcooler.core.service.IPRouting.IPRoutingServiceStatistics;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class IPRoutingServiceStatusPanel extends JPanel {

    public IPRoutingServiceStatusPanel() {
        initComponents();

        // No service is bound at first, so both update methods take their not-started path until
        // setIPService is called.
        mIPService = null;

        // initComponents must have run before this line, because contentPanel is created there and
        // would still be null here otherwise.
        setLayout( new BorderLayout() );
        add( this.contentPanel, BorderLayout.CENTER );

        setOpaque( false );
    }

    public void setIPService( IPRoutingService iPService ) {
        // Only stores the reference. The labels keep their old text until the caller runs
        // updateGeneralStatus or updateTimer.
        mIPService = iPService;
    }

    public IPRoutingService getIPService() {
        return mIPService;
    }

    public void updateGeneralStatus() {
        IPRoutingService ipService = getIPService();
        // A null service counts as not started, so the panel is disabled rather than failing when
        // no service is bound.
        boolean enable = ipService != null && ipService.isStarted();

        // JxPanelUtil applies the enabled state to contentPanel as a whole, so the labels are
        // greyed or restored together.
        JxPanelUtil.setPanelEnabled( contentPanel, enable );
    }

    public void updateTimer() {
        IPRoutingService ipService = getIPService();
        boolean started = ipService != null && ipService.isStarted();

        // Each lookup is guarded in turn (service, then route, then route statistics), so a
        // missing link gives null further down instead of an exception.
        JxRoute route = ipService != null ? ipService.getRoute() : null;
        IPRoutingServiceStatistics serviceStats =
                ( IPRoutingServiceStatistics )( ipService != null ? ipService.getStats() : null );
        JxRouteStatistics routeStats = route != null ? route.getStatistics() : null;

        // This branch reads routeStats and serviceStats without null checks, so a started service
        // is expected to have a route with statistics and a stats object of the cast type.
        if ( started == true ) {
            // Concatenating with "" turns each numeric count into label text. For example, a
            // capture count of 42 shows as "42".
            capturedLabel.setText(
                    "" + routeStats.getPacketCount( JxRouteStatistics.PACKET_CAPTURE ) );

            droppedLabel.setText(
                    "" + routeStats.getPacketCount( JxRouteStatistics.PACKET_CAPTURE_REFUSED ) );

            publishedLabel.setText(
                    "" + routeStats.getPacketCount( JxRouteStatistics.PACKET_PUBLISH ) );

            publishFailedLabel.setText(
                    "" + routeStats.getPacketCount( JxRouteStatistics.PACKET_PUBLISH_ERRORS ) );

            // From here on the counts come from the service's statistics and not from the route,
            // so they reflect the service's own filtering, sending and receiving.
            filteredOutLabel.setText(
                    "" + serviceStats.getPacketStatistics( IPRoutingServiceStatistics.STATS_PACKETS_FILTERED_OUT ) );

            sentLabel.setText(
                    "" + serviceStats.getPacketStatistics( IPRoutingServiceStatistics.STATS_PACKETS_SENT ) );

            sendFailedLabel.setText(
                    "" + serviceStats.getPacketStatistics( IPRoutingServiceStatistics.STATS_PACKETS_SEND_FAILED ) );

            receivedLabel.setText(
                    "" + serviceStats.getPacketStatistics( IPRoutingServiceStatistics.STATS_PACKETS_RECEIVED ) );

            // BridgeUIUtil builds the status text from the route itself, not from the counters
            // above.
            statusLabel.setText( BridgeUIUtil.getRouteStatus( route ) );
        }
        else {
            // The "-" placeholder matches the text set in initComponents, so a stopped service
            // looks the same as a panel that was never updated.
            capturedLabel.setText( "-" );
            filteredOutLabel.setText( "-" );
            droppedLabel.setText( "-" );
            sentLabel.setText( "-" );
            sendFailedLabel.setText( "-" );
            receivedLabel.setText( "-" );
            publishedLabel.setText( "-" );
            publishFailedLabel.setText( "-" );
            statusLabel.setText( "(Not Started)" );
        }

    }

    private void initComponents() {
        contentPanel = new JPanel();
        capturedLabel = new JLabel();
        JLabel label1 = new JLabel();
        JLabel label2 = new JLabel();
        receivedLabel = new JLabel();
        JLabel label3 = new JLabel();
        statusLabel = new JLabel();
        Spacer spacer1 = new Spacer();
        Spacer spacer2 = new Spacer();
        JLabel label4 = new JLabel();
        JLabel label5 = new JLabel();
        JLabel label6 = new JLabel();
        JLabel label7 = new JLabel();
        publishedLabel = new JLabel();
        sentLabel = new JLabel();
        sendFailedLabel = new JLabel();
        publishFailedLabel = new JLabel();
        JLabel label8 = new JLabel();
        JLabel label9 = new JLabel();
        filteredOutLabel = new JLabel();
        droppedLabel = new JLabel();

        //======== contentPanel ========
        {
            // The grid has six rows and five columns, with a horizontal gap of 6 and a vertical
            // gap of 2. Column 0 holds the left captions and column 1 their values, column 2 is a
            // gap, column 3 holds the right captions and column 4 their values.
            contentPanel.setLayout( new GridLayoutManager( 6, 5, new Insets( 0, 0, 0, 0 ), 6, 2 ) );
            contentPanel.setOpaque( false );
            contentPanel.setBorder( BorderFactory.createTitledBorder( "IP Statistics" ) );

            //---- capturedLabel ----
            capturedLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            // Each value label starts as "-", is right-aligned so numbers line up, and fills its
            // cell.
            capturedLabel.setText( "-" );
            contentPanel.add( capturedLabel, new GridConstraints( 2, 1, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- label1 ----
            label1.setText( "Captured:" );
            // The rows from 2 to 5 pair left and right counters: Captured with Published, Dropped
            // with Publish Failed, Filtered Out with Sent, and Received with Send Failed.
            contentPanel.add( label1, new GridConstraints( 2, 0, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- label2 ----
            label2.setText( "Received:" );
            contentPanel.add( label2, new GridConstraints( 5, 0, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- receivedLabel ----
            receivedLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            receivedLabel.setText( "-" );
            contentPanel.add( receivedLabel, new GridConstraints( 5, 1, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- label3 ----
            label3.setText( "Status:" );
            contentPanel.add( label3, new GridConstraints( 0, 0, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- statusLabel ----
            statusLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            // "Label" is only initial text; the first updateTimer call replaces it with the route
            // status or "(Not Started)".
            statusLabel.setText( "Label" );
            // The status value spans columns 1 to 4 of row 0, so long status text can use the full
            // width to the right of its caption.
            contentPanel.add( statusLabel, new GridConstraints( 0, 1, 1, 4,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- spacer1 ----
            contentPanel.add( spacer1, new GridConstraints( 1, 1, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK,
                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    null, null, null ) );

            //---- spacer2 ----
            contentPanel.add( spacer2, new GridConstraints( 3, 2, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_FIXED,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK,
                    null, new Dimension( 20, -1 ), null ) );

            //---- label4 ----
            label4.setText( "Published:" );
            contentPanel.add( label4, new GridConstraints( 2, 3, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- label5 ----
            label5.setText( "Publish Failed:" );
            contentPanel.add( label5, new GridConstraints( 3, 3, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- label6 ----
            label6.setText( "Sent:" );
            contentPanel.add( label6, new GridConstraints( 4, 3, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- label7 ----
            label7.setText( "Send Failed:" );
            contentPanel.add( label7, new GridConstraints( 5, 3, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- publishedLabel ----
            publishedLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            publishedLabel.setText( "-" );
            contentPanel.add( publishedLabel, new GridConstraints( 2, 4, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- sentLabel ----
            sentLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            sentLabel.setText( "-" );
            contentPanel.add( sentLabel, new GridConstraints( 4, 4, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- sendFailedLabel ----
            sendFailedLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            sendFailedLabel.setText( "-" );
            contentPanel.add( sendFailedLabel, new GridConstraints( 5, 4, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- publishFailedLabel ----
            publishFailedLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            publishFailedLabel.setText( "-" );
            contentPanel.add( publishFailedLabel, new GridConstraints( 3, 4, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- label8 ----
            label8.setText( "Filtered Out:" );
            contentPanel.add( label8, new GridConstraints( 4, 0, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- label9 ----
            label9.setText( "Dropped:" );
            contentPanel.add( label9, new GridConstraints( 3, 0, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- filteredOutLabel ----
            filteredOutLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            filteredOutLabel.setText( "-" );
            contentPanel.add( filteredOutLabel, new GridConstraints( 4, 1, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );

            //---- droppedLabel ----
            droppedLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            droppedLabel.setText( "-" );
            contentPanel.add( droppedLabel, new GridConstraints( 3, 1, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null ) );
        }
    }

    /**
     * Holds the titled grid that the constructor places in the centre and that updateGeneralStatus
     * enables or disables.
     */
    private JPanel contentPanel;
    private JLabel capturedLabel;
    private JLabel filteredOutLabel;
    private JLabel droppedLabel;
    private JLabel sentLabel;
    private JLabel sendFailedLabel;
    private JLabel receivedLabel;
    private JLabel publishedLabel;
    private JLabel publishFailedLabel;
    /**
     * Shows the route status in the started case and "(Not Started)" otherwise.
     */
    private JLabel statusLabel;

    /**
     * The service whose counters are shown. It may be null, and both update methods handle that
     * case.
     */
    private IPRoutingService mIPService;
}
