/*
 * Edits one protocol entry of a NetworkDataFilter through a title, a localized description, an
 * enable checkbox and two direction checkboxes. setRouteFilter supplies the filter and
 * displayProtocol picks the protocol number, and both redraw the panel through refreshDisplay. A
 * click on any checkbox writes all three checkbox states into that protocol's filter, calls
 * updateFilter, and then redraws the panel from the filter. Until a route filter is set,
 * refreshDisplay changes nothing, so the designer's placeholder texts remain.
 */
package com.obmevel.wallcooler.ui2.service.NetworkManager.filter;

import com.obmevel.util.history.JxStatus;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataProtocolFilter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that configures a network filter for a given protocol.
 */
public class ProtocolDetailSettingsPanel extends JPanel
{
   //----------------------------------------------------------------------
   // Static Members:

   private static final String localeBundle = "res.locale.protocols";

   //----------------------------------------------------------------------
   // Main UI Components

   private JPanel mainPanel;
   private JLabel titleLabel;
   private JLabel descriptionLabel;
   private JCheckBox enableCheckBox;
   private JCheckBox remoteAccessCheckBox;
   private JCheckBox localAccessCheckBox;

   // ---
   private NetworkDataFilter routeFilter = null;
   /**
    * The protocol number passed to getRouteFilter().getProtocol; it is 0 after construction.
    */
   private int displayedProtocol       = 0;

   //----------------------------------------------------------------------
   // Constructors:

   public ProtocolDetailSettingsPanel()
   {
      // This must come before the listener wiring below, which uses the checkboxes it creates.
      initComponents();

      setOpaque(false);
      setLayout(new BorderLayout());
      // Placing the panel at NORTH keeps it at its preferred height instead of stretching it to
      // fill the parent.
      add(mainPanel, BorderLayout.NORTH);

      // One watcher is shared by all three boxes, so a click on any of them saves the state of all
      // three.
      FilterCBWatcher cbWatcher = new FilterCBWatcher();
      enableCheckBox.addActionListener(cbWatcher);
      localAccessCheckBox.addActionListener(cbWatcher);
      remoteAccessCheckBox.addActionListener(cbWatcher);

      // No route filter exists yet, so this only sets the protocol number; nothing is redrawn.
      displayProtocol(0);
   }

   //----------------------------------------------------------------------
   // Methods:

   public void setRouteFilter(NetworkDataFilter filter)
   {
      this.routeFilter = filter;
      refreshDisplay();
   }

   public NetworkDataFilter getRouteFilter()
   {
      return this.routeFilter;
   }

   //----------------------------------------------------------------------

   public void displayProtocol(int protocol)
   {
      displayedProtocol = protocol;
      refreshDisplay();
   }

   public int getDisplayedProtocol()
   {
      return this.displayedProtocol;
   }

   //----------------------------------------------------------------------

   private void applySettings()
   {
      int displayedProtocol = getDisplayedProtocol();
      // Reached only from checkbox clicks and assumes a route filter has been set. If the filter
      // has no entry for this protocol, nothing is written.
      NetworkDataProtocolFilter protocolInfo = getRouteFilter().getProtocol(displayedProtocol);

      if (protocolInfo != null)
      {
         protocolInfo.setEnabled(enableCheckBox.isSelected());
         // The local-access box maps to outgoing connections from the network, and the
         // remote-access box maps to incoming connections to the network, matching the checkbox
         // captions.
         protocolInfo.setOutgoingConnectionFromNetworkAllowed(localAccessCheckBox.isSelected());
         protocolInfo.setIncomingConnectionToNetworkAllowed(remoteAccessCheckBox.isSelected());
         // Called once, after all three setters have run.
         protocolInfo.updateFilter();
      }
   }

   private void refreshDisplay()
   {
      int displayedProtocol = getDisplayedProtocol();

      if (getRouteFilter() != null)
      {
         NetworkDataProtocolFilter protocolFilter = getRouteFilter().getProtocol(displayedProtocol);

         String title = "";
         // This default prompt is shown when the route filter has no entry for the displayed
         // protocol.
         String description = "<HTML><center><b>Select the protocol to configure...</b></center></HTML>";

         // When the protocol is missing, the enable box is hidden but the direction boxes keep
         // their last state.
         if (protocolFilter != null)
         {
            boolean enabled = protocolFilter.getEnabled();
            String protocolName = NetworkDataFilter.getProtocolShortName(displayedProtocol);

            // For a protocol whose short name is "FTP" and that is enabled, this gives
            // "<HTML><b><u>Settings for FTP</u> (<font color=green>Enabled</font>)</b>".
            title = "<HTML><b><u>Settings for " + protocolName + "</u> ("
                   + (enabled? "<font color=green>Enabled</font>" : "<font color=red>Disabled</font>") + ")</b>";

            description = getLocalizedProtocolInfo(displayedProtocol);

            enableCheckBox.setText("Enable " + protocolName);
            enableCheckBox.setVisible(true);
            // setSelected fires no ActionEvent, so refreshing the boxes here does not call
            // FilterCBWatcher and apply the settings again.
            enableCheckBox.setSelected(enabled);
            localAccessCheckBox.setSelected(protocolFilter.isOutgoingConnectionFromNetworkAllowed());
            // While the protocol is disabled, the direction boxes are greyed out but keep their
            // stored values.
            localAccessCheckBox.setEnabled(enabled);
            remoteAccessCheckBox.setSelected(protocolFilter.isIncomingConnectionToNetworkAllowed());
            remoteAccessCheckBox.setEnabled(enabled);

         } else
            enableCheckBox.setVisible(false);

         titleLabel.setText(title);
         descriptionLabel.setText(description);
      }
   }

   //----------------------------------------------------------------------

   public String getLocalizedProtocolInfo(int protocol)
   {
      // The resource key is the protocol's short name followed by "_DESC", for example "FTP_DESC",
      // looked up in the res.locale.protocols bundle.
      return JxStatus.getLocalizedValue(localeBundle, NetworkDataFilter.getProtocolShortName(protocol) + "_DESC", null);
   }

   //----------------------------------------------------------------------
   // Private Classes:

   class FilterCBWatcher implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // Applying before refreshing lets the redraw read the new values back from the filter.
         // For example, ticking the enable box turns the title green and enables the two direction
         // boxes.
         applySettings();
         refreshDisplay();
      }
   }

   //---

   private void initComponents() {
      // A 6x1 grid holding, from the top, the title, description, enable box, remote-access box
      // and local-access box. A spacer in the last row takes the spare height so the controls stay
      // together at the top.
      mainPanel = new JPanel();
      mainPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), 2, 2, false, false));
      mainPanel.setOpaque(false);
      titleLabel = new JLabel();
      titleLabel.setText("Title");
      mainPanel.add(titleLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      enableCheckBox = new JCheckBox();
      enableCheckBox.setOpaque(false);
      enableCheckBox.setText("Enable Protocol");
      mainPanel.add(enableCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      descriptionLabel = new JLabel();
      descriptionLabel.setText("Description");
      mainPanel.add(descriptionLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      remoteAccessCheckBox = new JCheckBox();
      remoteAccessCheckBox.setOpaque(false);
      remoteAccessCheckBox.setText("Allow Remote Computer to access my local network");
      mainPanel.add(remoteAccessCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      localAccessCheckBox = new JCheckBox();
      localAccessCheckBox.setOpaque(false);
      localAccessCheckBox.setText("Allow my local network to access remote computer");
      mainPanel.add(localAccessCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      mainPanel.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
   }
}

/** EOF **/
