/*
 * Builds the routing view as three tabs, Status, Settings and Performance, each a scrolling column
 * of collapsible panes wrapping one sub-panel. The constructor adds listeners to the default
 * WallCoolerManager's IP router and to its DHCP manager. It then sets the pane titles once, so
 * they show the current state before any event arrives. Later, router status changes retitle the
 * router and network panes, and DHCP start and stop events retitle the DHCP pane. setObject passes
 * the router to the performance panel, and updateTimer forwards to the status panel.
 */
package com.obmevel.wallcooler.ui2.routing;

import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxIPRouterListener;
import com.obmevel.vpn.dhcp.DHCPManager;
import com.obmevel.vpn.dhcp.DHCPManagerListener;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIUtil;
import com.obmevel.wallcooler.ui2.control.ControlDisplayPanel;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import net.ateb.xjpcap.NetworkAdapter;

/**
 * Displays the routing controls.
 */
public class RoutingDisplayPanel extends ControlDisplayPanel {
  private RoutingSettingsPanel settingsPanel = new RoutingSettingsPanel();
  private RoutingStatusPanel statusPanel = new RoutingStatusPanel();
  /**
   * Building this panel registers its own DHCP listener with the default WallCoolerManager, so
   * that manager must be ready before this class is constructed.
   */
  private DHCPManagerStatusPanel dhcpPanel = new DHCPManagerStatusPanel();
  private RoutingPerformancePanel performancePanel = new RoutingPerformancePanel();

  private JideTabbedPane tabbedPane = new JideTabbedPane();
  /**
   * These three panes start with no icon and an empty title; updateRouterTitles and
   * updateDhcpTitle fill them in from the constructor.
   */
  private CollapsiblePane routerPane = createCollapsiblePane(null, "");
  private CollapsiblePane dhcpPane = createCollapsiblePane(null, "");
  private CollapsiblePane networkPane = createCollapsiblePane(null, "");
  /**
   * Unlike the others, the performance pane has a fixed icon and title that no listener changes.
   */
  private CollapsiblePane performancePane = createCollapsiblePane(IconFactory.
      getImageIcon("icons/statistics2", "normal"), "Performance");


  public RoutingDisplayPanel() {
    tabbedPane.setTabPlacement(JideTabbedPane.TOP);
    tabbedPane.addTab("Status", createStatusTab());
    // The Settings tab is the one built by createNetworkTab.
    tabbedPane.addTab("Settings", createNetworkTab());
    tabbedPane.addTab("Performance", createPerformanceTab());

    setLayout(new BorderLayout());
    add(tabbedPane, BorderLayout.CENTER);

    JxIPRouter router = WallCoolerManager.getDefaultInstance().getIPRouter();
    DHCPManager dhcpManager = router.getDHCPManager();

    router.addRouterListener(new IPRouterWatcher());
    dhcpManager.addListener(new DHCPWatcher());

    // Sets the initial titles, since the listeners only fire on later changes.
    updateDhcpTitle();
    updateRouterTitles();

    // Passes the default router, which setObject then forwards to the performance panel.
    setObject(WallCoolerManager.getDefaultInstance().getIPRouter());
  }

  private JComponent createNetworkTab() {
    CollapsiblePanes panes = createCollapsiblePanes();

    panes.add(networkPane);
    networkPane.getContentPane().add(settingsPanel, BorderLayout.CENTER);
    panes.addExpansion();

    return new JScrollPane(panes);
  }

  private JComponent createStatusTab() {
    CollapsiblePanes panes = createCollapsiblePanes();

    panes.add(routerPane);
    routerPane.getContentPane().add(statusPanel, BorderLayout.CENTER);

    panes.add(dhcpPane);
    dhcpPane.getContentPane().add(dhcpPanel, BorderLayout.CENTER);

    panes.addExpansion();

    return new JScrollPane(panes);
  }

  private JComponent createPerformanceTab() {
    CollapsiblePanes panes = createCollapsiblePanes();

    panes.add(performancePane);
    performancePane.getContentPane().add(performancePanel, BorderLayout.CENTER);

    return new JScrollPane(panes);
  }

  public void resetSelectedTab() {
    // Index 0 is the Status tab, the first one added in the constructor.
    tabbedPane.setSelectedIndex(0);
  }

  /**
   * Sets the IPRouter object to display.
   */
  public void setObject(Object obj) {
    super.setObject(obj);
    // The router comes from the default WallCoolerManager, not from obj; the performance panel
    // gets it after the superclass has taken obj.
    JxIPRouter router = WallCoolerManager.getDefaultInstance().getIPRouter();
    performancePanel.setIPRouter(router);
  }

  /**
   * Updates the router and network pane titles from the IP router status.
   */
  private void updateRouterTitles() {
    JxIPRouter router = WallCoolerManager.getDefaultInstance().getIPRouter();
    // Both panes share one icon and one status string, so the router and network titles always
    // show the same state.
    Icon icon = BridgeUIUtil.getIPRouterIcon(router, "large");
    String status = BridgeUIUtil.getIPRouterStatus(router);

    routerPane.setTitleIcon(icon);
    routerPane.setTitle("IP Router (" + status + ")");

    networkPane.setTitleIcon(icon);
    networkPane.setTitle("Network (" + status + ")");
  }

  /**
   * Updates the DHCP pane title from the DHCP manager status.
   */
  private void updateDhcpTitle() {
    JxIPRouter router = WallCoolerManager.getDefaultInstance().getIPRouter();
    DHCPManager manager = router.getDHCPManager();

    Icon icon = BridgeUIUtil.getDHCPIcon(manager, "large");
    String status = BridgeUIUtil.getDHCPStatus(manager);

    dhcpPane.setTitleIcon(icon);
    dhcpPane.setTitle("DHCP (" + status + ")");
  }

  /**
   * Updates the IP router timer.
   */
  public void updateTimer() {
    statusPanel.updateTimer();
  }

  /**
   * Only router status changes are acted on; info and adapter events are ignored here.
   */
  class IPRouterWatcher
      implements JxIPRouterListener {
    public void onRouterStatusChanged(JxIPRouter router, int oldStatus,
                                      int newStatus) {
      updateRouterTitles();
    }

    public void onRouterInfo(JxIPRouter router, int infoCode,
                             String description) {
    }

    public void onRouterNetworkAdapterChanged(JxIPRouter router, NetworkAdapter newAdapter) {
    }

    public void onRouterNetworkAdapterListChanged(JxIPRouter router) {
    }
  }

  /**
   * Only start and stop retitle the DHCP pane; address events are left to DHCPManagerStatusPanel,
   * which keeps its own listener.
   */
  class DHCPWatcher
      implements DHCPManagerListener {
    public void onDHCPManagerStarted(DHCPManager manager) {
      updateDhcpTitle();
    }

    public void onDHCPManagerStopped(DHCPManager manager) {
      updateDhcpTitle();
    }

    public void onDHCPAddressAssigned(DHCPManager manager, long addressId) {
    }

    public void onDHCPAddressReleased(DHCPManager manager, long addressId) {
    }

    public void onDHCPAddressRenewed(DHCPManager manager, long addressId) {
    }
  }
}
