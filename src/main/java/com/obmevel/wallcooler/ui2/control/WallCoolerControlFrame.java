package com.obmevel.wallcooler.ui2.control;

import com.obmevel.net.https.JxKeyStoreUtil;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeManagerListener;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.account.AccountUIUtil;
import com.obmevel.wallcooler.ui2.account.MyAccountDisplayPanel;
import com.obmevel.wallcooler.ui2.bridge.BridgeDisplayPanel;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIStatusWatcher;
import com.obmevel.wallcooler.ui2.history.WallCoolerHistoryFrame;
import com.obmevel.wallcooler.ui2.performance.PerformanceDisplayPanel;
import com.obmevel.wallcooler.ui2.routing.RoutingDisplayPanel;
import com.obmevel.wallcooler.ui2.settings.security.TrustedCertificatePanel;
import com.obmevel.wallcooler.ui2.settings.security.TrustedPublisherPanel;
import com.obmevel.wallcooler.ui2.wizard.ConfigureBridgeWizard;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * The "Control Window": a command bar, a navigation button per display panel
 * and the workspace that shows the selected panel.
 */
public class WallCoolerControlFrame extends JPanel
{
	private DockingManager dockingManager = new DockingManager();
	private ControlFrameMenuBar commandBar = null;
	/**
	 * Every ControlButtonAction whose command bar must be replaced when buildCommandBar creates a
	 * new one.
	 */
	private Vector<ControlButtonAction> actions = new Vector<ControlButtonAction>();

	private JPanel navigationPanel = new JPanel();
	private JPanel bridgesPanel = new JPanel();
	/**
	 * At most one entry per bridge; addBridge ignores bridges already present.
	 */
	private Hashtable<Bridge, BridgeEntry> bridgeEntries = new Hashtable<Bridge, BridgeEntry>();

	private MyAccountDisplayPanel accountPanel = new MyAccountDisplayPanel();
	private ControlButtonAction accountAction = null;
	/**
	 * Starts at -1, so the first updateAccount sets the label and icon unless the status itself is
	 * -1.
	 */
	private int shownAccountStatus = -1;

	private WallCoolerHistoryFrame historyFrame = new WallCoolerHistoryFrame();
	private Timer updateTimer = null;

	public WallCoolerControlFrame()
	{
		setLayout(new BorderLayout());

		navigationPanel.setLayout(new BoxLayout(navigationPanel, BoxLayout.Y_AXIS));
		navigationPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		bridgesPanel.setLayout(new BoxLayout(bridgesPanel, BoxLayout.Y_AXIS));
		bridgesPanel.setOpaque(false);

		// The name and icon start empty; updateAccount fills them in from the account status.
		accountAction = new ControlButtonAction(this, "", null, accountPanel);
		addNavigationButton(navigationPanel, accountAction);
		// Bridge buttons are added to this panel, so they appear between My Account and IP Router.
		navigationPanel.add(bridgesPanel);
		addNavigationButton(navigationPanel, new ControlButtonAction(this, "IP Router",
				IconFactory.getImageIcon(IconFactory.IPROUTER_ON, "medium"), new RoutingDisplayPanel()));
		addNavigationButton(navigationPanel, new ControlButtonAction(this, "Performance",
				IconFactory.getImageIcon(IconFactory.PERFORMANCES, "medium"), new PerformanceDisplayPanel()));
		// The glue pushes Create Bridge, History and Security to the bottom.
		navigationPanel.add(Box.createVerticalGlue());
		addNavigationButton(navigationPanel, new AbstractAction("Create Bridge", IconFactory.getImageIcon(
				IconFactory.CREATE_BRIDGE, "medium"))
		{
			public void actionPerformed(ActionEvent e)
			{
				ConfigureBridgeWizard.runWizard(WallCoolerControlFrame.this, null);
			}
		});
		addNavigationButton(navigationPanel, new AbstractAction("History", IconFactory.getImageIcon(IconFactory.JOURNAL,
				"medium"))
		{
			public void actionPerformed(ActionEvent e)
			{
				historyFrame.setVisible(!historyFrame.isVisible());
				// The history frame sits south of the workspace, so toggling it changes the
				// layout.
				revalidate();
			}
		});
		addNavigationButton(navigationPanel, new AbstractAction("Security", IconFactory.getImageIcon(
				"icons/settings_security", "medium"))
		{
			public void actionPerformed(ActionEvent e)
			{
				showSecuritySettings();
			}
		});

		JPanel center = new JPanel(new BorderLayout());
		center.add(dockingManager.getWorkspace(), BorderLayout.CENTER);
		historyFrame.setPreferredSize(new Dimension(400, 200));
		center.add(historyFrame, BorderLayout.SOUTH);

		add(new JScrollPane(navigationPanel), BorderLayout.WEST);
		add(center, BorderLayout.CENTER);

		// Bridges loaded from the settings, then follow the bridge manager and the account
		WallCoolerManager wcm = WallCoolerManager.getDefaultInstance();
		// Existing bridges are added before the manager listener, and addBridge's duplicate check
		// keeps a bridge reported by both to one button.
		Vector bridges = wcm.getBridgeManager().getBridges();
		for (int i = 0; i < bridges.size(); i++)
			addBridge((Bridge) bridges.elementAt(i));
		wcm.getBridgeManager().addBridgeListener(new BridgeManagerWatcher());
		wcm.getOnlineAccount().addListener(new AccountWatcher());

		// The buttons above were given a null command bar. This builds the bar and assigns it to
		// every action, so it must run before any action is performed.
		buildCommandBar();
		updateAccount();
		// Starts on the My Account view.
		accountAction.actionPerformed(null);

		// Every 1000 ms on the event thread, only the shown panel refreshes its timers.
		updateTimer = new Timer(1000, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ControlDisplayPanel p = commandBar.getDisplayPanel();
				if (p != null)
					p.updateTimer();
			}
		});
		updateTimer.start();
	}

	public DockingManager getDockingManager()
	{
		return dockingManager;
	}

	public void stopTimer()
	{
		updateTimer.stop();
	}

	private JideButton addNavigationButton(JComponent parent, Action action)
	{
		JideButton btn = new JideButton(action);
		btn.setHorizontalAlignment(SwingConstants.LEFT);
		btn.setAlignmentX(LEFT_ALIGNMENT);
		// The maximum width lets BoxLayout stretch the button across the column while keeping its
		// preferred height.
		btn.setMaximumSize(new Dimension(Short.MAX_VALUE, btn.getPreferredSize().height));
		parent.add(btn);
		if (action instanceof ControlButtonAction)
		{
			actions.add((ControlButtonAction) action);
			((ControlButtonAction) action).setCommandBar(commandBar);
		}
		return btn;
	}

	/**
	 * Creates the command bar anew: it shows Start All/Stop All only when it
	 * is built with more than one bridge.
	 */
	private void buildCommandBar()
	{
		// The shown panel is remembered and selected again on the new bar, so a rebuild keeps the
		// current view.
		ControlDisplayPanel shown = null;
		if (commandBar != null)
		{
			shown = commandBar.getDisplayPanel();
			commandBar.clearSelection();
			remove(commandBar);
		}

		commandBar = new ControlFrameMenuBar();
		for (int i = 0; i < actions.size(); i++)
			actions.elementAt(i).setCommandBar(commandBar);
		add(commandBar, BorderLayout.NORTH);
		if (shown != null)
			commandBar.setSelectedDisplayPanel(shown);
		revalidate();
		repaint();
	}

	/**
	 * Shows the first bridge of the bridge manager.
	 */
	public void selectFirstBridge()
	{
		// Posted to the event thread. addBridge makes sure an entry exists even if the manager's
		// add event is still queued, so get(b) is not null.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Bridge b = WallCoolerManager.getDefaultInstance().getBridgeManager().getBridgeAt(0);
				if (b != null)
				{
					addBridge(b);
					bridgeEntries.get(b).action.actionPerformed(null);
				}
			}
		});
	}

	private void addBridge(Bridge b)
	{
		if (bridgeEntries.get(b) != null)
			return;

		BridgeEntry entry = new BridgeEntry();
		entry.action = new ControlButtonAction(this, b.getName(), null, new BridgeDisplayPanel(b));
		entry.button = addNavigationButton(bridgesPanel, entry.action);
		entry.renderer = new ControlFrameBridgeRenderer(b, entry.button);
		entry.watcher = new BridgeWatcher(entry.renderer);
		entry.watcher.setBridge(b);
		bridgeEntries.put(b, entry);
	}

	private void removeBridge(Bridge b)
	{
		BridgeEntry entry = bridgeEntries.remove(b);
		if (entry == null)
			return;

		// Both the entry's watcher and the panel's own watcher stop following the bridge.
		entry.watcher.setBridge(null);
		entry.action.getDisplayPanel().setObject(null);
		actions.remove(entry.action);
		bridgesPanel.remove(entry.button);
		// If the removed bridge is shown, falls back to the My Account view. The caller rebuilds
		// the command bar afterwards.
		if (commandBar.getDisplayPanel() == entry.action.getDisplayPanel())
			accountAction.actionPerformed(null);
	}

	/**
	 * Makes the My Account button follow the account status, and the My Account
	 * view when it is shown.
	 */
	private void updateAccount()
	{
		VediviOnlineAccount account = WallCoolerManager.getDefaultInstance().getOnlineAccount();
		int status = account.getStatus();
		// Unchanged status returns early, so the account view's tab is reset only on a real
		// change.
		if (status == shownAccountStatus)
			return;

		shownAccountStatus = status;
		accountAction.putValue(Action.NAME, AccountUIUtil.getButtonLabel(status));
		accountAction.putValue(Action.SMALL_ICON, AccountUIUtil.getIcon(status, "medium"));
		if (commandBar != null && commandBar.getDisplayPanel() == accountPanel)
		{
			accountPanel.resetSelectedTab();
			accountPanel.revalidate();
		}
	}

	private void showSecuritySettings()
	{
		JideTabbedPane tabs = new JideTabbedPane();
		tabs.addTab("Online Certificates", new TrustedCertificatePanel(JxKeyStoreUtil.ALIAS_PREFIX_ONLINE));
		tabs.addTab("Bridge Certificates", new TrustedCertificatePanel(JxKeyStoreUtil.ALIAS_PREFIX_BRIDGE));
		tabs.addTab("Trusted Publishers", new TrustedPublisherPanel());
		tabs.setPreferredSize(new Dimension(640, 360));

		// The modal dialog blocks; settings are saved however it is closed.
		JOptionPane.showMessageDialog(this, tabs, "Security Settings", JOptionPane.PLAIN_MESSAGE);
		WallCoolerFrame2.saveSettings();
	}

	//-------------------------------------------------------------------------
	// Inner Classes
	//-------------------------------------------------------------------------

	class BridgeEntry
	{
		ControlButtonAction action;
		JideButton button;
		ControlFrameBridgeRenderer renderer;
		BridgeWatcher watcher;
	}

	class BridgeWatcher extends BridgeUIStatusWatcher
	{
		private ControlFrameBridgeRenderer renderer;

		BridgeWatcher(ControlFrameBridgeRenderer renderer)
		{
			this.renderer = renderer;
		}

		public void onUIStatusChanged(Bridge b)
		{
			renderer.updateFromBridge();
		}
	}

	/**
	 * setBridge is never called on this watcher; it is registered with the account directly, so
	 * only account events reach it.
	 */
	class AccountWatcher extends BridgeUIStatusWatcher
	{
		public void onUIStatusChanged(Bridge b)
		{
		}

		public void onUIStatusChanged(VediviOnlineAccount account)
		{
			updateAccount();
		}
	}

	class BridgeManagerWatcher implements BridgeManagerListener
	{
		public void onBridgeAdded(final Bridge b)
		{
			// Manager events come from other threads. Rebuilding the bar updates Start All/Stop
			// All for the new bridge count, and the new bridge is saved.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					addBridge(b);
					buildCommandBar();
					WallCoolerFrame2.saveSettings();
				}
			});
		}

		public void onBridgeRemoved(final Bridge b)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					removeBridge(b);
					buildCommandBar();
				}
			});
		}
	}
}
