/*
 * Shows the properties of the network adapter that the application's IP router currently uses, and
 * lets the user ask the router to rescan its adapters. buildComponents lays out a two-column form
 * of captions and value labels; the constructor then wires the Refresh button and registers a
 * router listener. updateLabels reads the adapter through WallCoolerManager's default instance
 * every time it runs, so the panel holds no adapter reference of its own. It runs once at
 * construction, and again whenever the router reports a status or adapter change.
 */
package com.obmevel.wallcooler.ui2.routing;

import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxIPRouterListener;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.ateb.xjpcap.NetworkAdapter;

/**
 * Routing settings panel.
 */
public class RoutingSettingsPanel extends JPanel {
  /**
   * Outer container built by buildComponents and placed at the centre of this panel; the form sits
   * in its first row and a spacer in its second.
   */
  private JPanel contentPanel;
  /**
   * Value labels filled by updateLabels; each sits in column 1 of the form row holding its
   * caption, with the description in the Device row.
   */
  private JLabel descriptionLabel;
  private JLabel nameLabel;
  private JLabel macAddressLabel;
  private JLabel ipAddressLabel;
  private JLabel subnetMaskLabel;
  private JLabel gatewayLabel;
  /**
   * Created with the text Refresh; the constructor installs a new action on it that reuses that
   * text as its name.
   */
  private JButton refreshButton;
  private JLabel computerNameLabel;
  private JLabel validLabel;


  public RoutingSettingsPanel() {
    // Must run first, because it creates contentPanel, refreshButton and every label the following
    // lines and updateLabels use.
    buildComponents();
    setOpaque(false);

    setLayout(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);

    // Listen to the Refresh button.
    refreshButton.setAction(new RefreshButtonAction(refreshButton.getText()));

    // Listen for router updates.
    WallCoolerManager.getDefaultInstance().getIPRouter().addRouterListener(new RouterWatcher());
    // Fills the labels now, replacing the <Unknown> placeholders, because the listener reacts only
    // to later router events.
    updateLabels();
  }


  /**
   * Nothing is cached: router and adapter are fetched on every call, so the labels reflect the
   * adapter in use at that moment.
   */
  private void updateLabels() {
    JxIPRouter router = WallCoolerManager.getDefaultInstance().getIPRouter();
    NetworkAdapter adapter = router.getNetworkAdapter();
    // When the router has no adapter, every text field shows <None> and the validity field shows a
    // dash.
    if (adapter != null) {
      descriptionLabel.setText(adapter.getDescription());
      nameLabel.setText(adapter.getName());
      macAddressLabel.setText(adapter.getMacAddressAsString());
      ipAddressLabel.setText(adapter.getIPAddressAsString());
      subnetMaskLabel.setText(adapter.getSubnetMaskAsString());
      gatewayLabel.setText(adapter.getGatewayAddressAsString());
      computerNameLabel.setText(adapter.getComputerName());
      // The adapter's validity flag is shown as the word TRUE or FALSE.
      validLabel.setText(adapter.isValid() ? "TRUE" : "FALSE");
    }
    else {
      descriptionLabel.setText("<None>");
      nameLabel.setText("<None>");
      macAddressLabel.setText("<None>");
      ipAddressLabel.setText("<None>");
      subnetMaskLabel.setText("<None>");
      gatewayLabel.setText("<None>");
      computerNameLabel.setText("<None>");
      validLabel.setText("-");
    }
  }


  /**
   * Refresh button clicked.
   */
  class RefreshButtonAction extends AbstractAction {
    /**
     * Swing uses an action's name as the button text when the action is installed with setAction,
     * so the constructor passes in the button's existing text to keep it unchanged.
     */
    public RefreshButtonAction(String name) {
      super(name);
    }

    public void actionPerformed(ActionEvent e) {
      // Only asks the router to rescan; the labels change when the router reports back through
      // RouterWatcher, not here.
      WallCoolerManager.getDefaultInstance().getIPRouter().refreshNetworkAdapters();
    }
  }


  /**
   * Router watcher waiting for adapter updates.
   */
  class RouterWatcher implements JxIPRouterListener {
    /**
     * Status changes and adapter changes both rebuild every label through updateLabels; info
     * messages and adapter-list changes are ignored.
     */
    public void onRouterStatusChanged(JxIPRouter source, int oldStatus, int newStatus) {
      updateLabels();
    }

    public void onRouterInfo(JxIPRouter source, int code, String message) {
    }

    /**
     * The adapter argument is not read; updateLabels fetches the adapter from the router again.
     */
    public void onRouterNetworkAdapterChanged(JxIPRouter source, NetworkAdapter newNetworkAdapter) {
      updateLabels();
    }

    public void onRouterNetworkAdapterListChanged(JxIPRouter source) {
    }
  }

  /**
   * Builds the form components.
   */
  private void buildComponents() {
    // Two rows: the General form, then a spacer that fills the remaining height so the form stays
    // at the top.
    contentPanel = new JPanel();
    contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 2, 2, false, false));
    contentPanel.setOpaque(false);
    final JPanel panel1 = new JPanel();
    // Nine rows by two columns with a 6 pixel horizontal gap. Rows 0 to 7 pair a caption with its
    // value: Device, Name, MAC Address, IP Address, Subnet Mask, Gateway, Computer Name, Valid.
    // Row 8 holds the Refresh button.
    panel1.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), 6, 2, false, false));
    panel1.setOpaque(false);
    // The form cell has a fixed horizontal policy with a minimum width of 140 and a preferred
    // width of 160.
    contentPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(140, -1), new Dimension(160, -1), null));
    panel1.setBorder(BorderFactory.createTitledBorder("General"));
    final JLabel label1 = new JLabel();
    label1.setText("Device");
    // Components are added out of row order; each position comes from the row and column in its
    // GridConstraints, not from the order of the add calls.
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("MAC Address");
    panel1.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    macAddressLabel = new JLabel();
    macAddressLabel.setText("<Unknown> ");
    // Only the MAC value can grow horizontally; the other value labels use a fixed size policy.
    panel1.add(macAddressLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JLabel();
    label3.setText("Subnet Mask");
    panel1.add(label3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label4 = new JLabel();
    label4.setText("IP Address");
    panel1.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    ipAddressLabel = new JLabel();
    ipAddressLabel.setText("<Unknown> ");
    panel1.add(ipAddressLabel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    subnetMaskLabel = new JLabel();
    subnetMaskLabel.setText("<Unknown> ");
    panel1.add(subnetMaskLabel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label5 = new JLabel();
    label5.setText("Name");
    panel1.add(label5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    nameLabel = new JLabel();
    nameLabel.setText("<Unknown>");
    panel1.add(nameLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label6 = new JLabel();
    label6.setText("Gateway");
    panel1.add(label6, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    gatewayLabel = new JLabel();
    gatewayLabel.setText("<Unknown> ");
    panel1.add(gatewayLabel, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label7 = new JLabel();
    label7.setText("Valid");
    panel1.add(label7, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    validLabel = new JLabel();
    validLabel.setText("<Unknown> ");
    panel1.add(validLabel, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    refreshButton = new JButton();
    refreshButton.setText("Refresh");
    refreshButton.setOpaque(false);
    // The button sits under the captions in column 0 and fills that column's width.
    panel1.add(refreshButton, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    descriptionLabel = new JLabel();
    descriptionLabel.setText("<Unknown>");
    panel1.add(descriptionLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label8 = new JLabel();
    label8.setText("Computer Name");
    panel1.add(label8, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    computerNameLabel = new JLabel();
    computerNameLabel.setText("<Unknown> ");
    panel1.add(computerNameLabel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    // The spacer occupies the second row of contentPanel and fills it vertically below the form.
    contentPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null));
  }
}
