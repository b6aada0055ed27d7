package com.obmevel.wallcooler.ui2.account;

import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeManagerListener;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.control.ControlDisplayPanel;
import com.obmevel.wallcooler.ui2.help.HelpTopicsPanel;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Control display panel that shows the online account settings, or the sign in
 * form while signed out.
 */
public class MyAccountDisplayPanel extends ControlDisplayPanel {

  private CollapsiblePanes collapsiblePanes = null;
  private JideTabbedPane tabbedPane = new JideTabbedPane();
  /**
   * Field initialisers run before the constructor body, so these panes already exist when
   * buildGeneralTab and buildSignInTab use them.
   */
  private CollapsiblePane generalPane = createCollapsiblePane(null, "My Account", "CONTEXT_ACCOUNT_GENERAL");
  private MyAccountGeneralSettingsPanel generalSettingsPanel = new MyAccountGeneralSettingsPanel();
  private CollapsiblePane signInPane = createCollapsiblePane(null, "Sign in to WallCooler", "CONTEXT_ACCOUNT_SIGNIN");
  private MyAccountSignInPanel signInPanel = new MyAccountSignInPanel();
  private JComponent signInView = null;
  private Hashtable<Bridge, AccountBridgeStatusPanel> bridgePanels = new Hashtable<Bridge, AccountBridgeStatusPanel>();

  /**
   * Class constructor. Create the account view and the sign in view and start
   * watching the bridges.
   */
  public MyAccountDisplayPanel() {
    setLayout(new BorderLayout());

    JideTabbedPane pane = tabbedPane;

    pane.setTabPlacement(JideTabbedPane.TOP);
    // buildGeneralTab creates collapsiblePanes, which addBridgePanel inserts into. It must run
    // before any bridge listener or initial scan.
    pane.addTab("General", buildGeneralTab());

    // Now set the object and bind
    setObject(WallCoolerManager.getDefaultInstance().getOnlineAccount());

    // Add the root panel
    add(pane, BorderLayout.CENTER);

    // Build the sign in tab
    signInView = buildSignInTab();
    signInPanel.setDisplayPanel(this);

    // Now watch the bridges
    WallCoolerManager.getDefaultInstance().getBridgeManager().addBridgeListener(new BridgeManagerWatcher());

    // The listener is registered before the scan. addBridgePanel replaces any existing panel, so a
    // bridge reported by both ends up with one pane.
    addExistingBridgePanels();
  }

  /**
   * Build the tab containing general account settings and information about the
   * scheme configured for the account.
   */
  private JComponent buildGeneralTab() {
    collapsiblePanes = createCollapsiblePanes();

    // General settings
    CollapsiblePane pane1 = generalPane;

    collapsiblePanes.add(pane1);
    pane1.getContentPane().add(generalSettingsPanel, BorderLayout.CENTER);
    pane1.setTitleIcon(IconFactory.getImageIcon("icons/my_account_in", "normal"));

    CollapsiblePane pane2 = createCollapsiblePane(IconFactory.getImageIcon("icons/help", "normal"), "Related Topics");
    HelpTopicsPanel topicsPanel = new HelpTopicsPanel();

    topicsPanel.setResourceBundle("res.locale.helptopics.myaccount");
    pane2.getContentPane().add(topicsPanel, BorderLayout.CENTER);
    collapsiblePanes.add(pane2);

    // Add an expansion panel at the end of the list
    collapsiblePanes.addExpansion();

    return new JScrollPane(collapsiblePanes);
  }

  /**
   * Build the tab used to sign into WallCooler.
   */
  private JComponent buildSignInTab() {
    CollapsiblePanes panes = createCollapsiblePanes();

    // Sign in form
    CollapsiblePane pane1 = signInPane;

    panes.add(pane1);
    pane1.getContentPane().add(signInPanel, BorderLayout.CENTER);
    pane1.setTitleIcon(IconFactory.getImageIcon("icons/my_account", "normal"));
    pane1.setEmphasized(true);
    pane1.setCollapsible(false);

    CollapsiblePane pane2 = createCollapsiblePane(IconFactory.getImageIcon("icons/help", "normal"), "Related Topics");
    HelpTopicsPanel topicsPanel = new HelpTopicsPanel();

    topicsPanel.setResourceBundle("res.locale.helptopics.signin_topics");
    pane2.getContentPane().add(topicsPanel, BorderLayout.CENTER);
    panes.add(pane2);

    // Add an expansion panel at the end of the list
    panes.addExpansion();

    return new JScrollPane(panes);
  }

  /**
   * This method returns the online account used by the panel.
   */
  public VediviOnlineAccount getOnlineAccount() {
    return WallCoolerManager.getDefaultInstance().getOnlineAccount();
  }

  /**
   * Show the account settings when signed in, otherwise show the sign in view.
   */
  @Override
  public void resetSelectedTab() {
    if (getOnlineAccount().isSignedIn()) {
      // Both views use the CENTER slot. Only one of them is a child at any time; the other is
      // removed right after the swap.
      add(tabbedPane, BorderLayout.CENTER);
      remove(signInView);

      generalSettingsPanel.displayObject();
    }
    else {
      add(signInView, BorderLayout.CENTER);
      remove(tabbedPane);

      signInPanel.displayAccount();
    }

    repaint();
  }

  /**
   * Update the panel with an updated object - in this case update the details of the
   * account itself.
   */
  @Override
  public void setObject(Object newObject) {
    super.setObject(newObject);

    generalSettingsPanel.displayObject();
    signInPanel.displayAccount();
  }

  /**
   * Update the periodic states of the panel, e.g. the bandwidth statistics.
   */
  @Override
  public void updateTimer() {
    // Only the bridge status panels have periodic work.
    for (AccountBridgeStatusPanel panel : bridgePanels.values()) {
      panel.updateTimer();
    }
  }

  /**
   * Add a bridge panel for the given bridge.  This method should be called in the
   * EDT thread since updates to the toolkit are performed.
   */
  private synchronized void addBridgePanel(Bridge bridge) {
    // Replace any existing panel for this bridge
    removeBridgePanel(bridge);

    // The removal above keeps the map, and the pane list, at one panel per bridge.
    AccountBridgeStatusPanel bridgeStatusPanel = new AccountBridgeStatusPanel();
    CollapsiblePane bridgePane = createCollapsiblePane(null, "Bridge", null);

    bridgePane.getContentPane().add(bridgeStatusPanel);
    // The status panel keeps a reference to its pane so removeBridgePanel can find the pane to
    // detach.
    bridgeStatusPanel.setPane(bridgePane);
    bridgeStatusPanel.setBridge(bridge);

    bridgePanels.put(bridge, bridgeStatusPanel);
    // Insert before the last two children, Related Topics and the expansion filler. With 3
    // children the first bridge goes at index 1; with 4, the next one goes at index 2, below the
    // first.
    collapsiblePanes.add(bridgePane, collapsiblePanes.getComponentCount() - 2);
  }

  /**
   * Remove any bridge panel configured for the given bridge.  This method should be
   * called in the EDT thread since updates to the toolkit are performed.
   */
  private synchronized void removeBridgePanel(Bridge bridge) {
    // Removing a bridge that has no panel does nothing. Both add and remove are synchronized on
    // this panel, so the listener and the initial scan never interleave map updates.
    AccountBridgeStatusPanel bridgeStatusPanel = bridgePanels.remove(bridge);

    if (bridgeStatusPanel != null) {
      collapsiblePanes.remove(bridgeStatusPanel.getPane());
    }
  }

  /**
   * Do an initial scan of existing bridges.  This method should be called in the
   * EDT thread since updates to the toolkit are performed.
   */
  private synchronized void addExistingBridgePanels() {
    Vector bridges = WallCoolerManager.getDefaultInstance().getBridgeManager().getBridges();

    for (int index = 0; index < bridges.size(); index++) {
      addBridgePanel((Bridge)bridges.get(index));
    }
  }


  /**
   * Inner class used to watch bridge manager events and add / remove bridge panels
   * based on the bridges available.  Existing bridges will be scanned on start-up.
   */
  class BridgeManagerWatcher implements BridgeManagerListener {

    /*
     * Bridge Manager Event
     */

    @Override
    public void onBridgeAdded(Bridge bridge) {
      addBridgePanel(bridge);
    }

    @Override
    public void onBridgeRemoved(Bridge bridge) {
      removeBridgePanel(bridge);
    }

  }

}
