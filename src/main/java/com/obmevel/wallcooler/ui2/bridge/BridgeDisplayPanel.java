package com.obmevel.wallcooler.ui2.bridge;

import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.service.IPRouting.IPRoutingService;
import com.obmevel.wallcooler.core.service.NetworkDiscovery.NetworkDiscoveryService;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkManagerService;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.core.service.TCPRouting.TCPRoutingService;
import com.obmevel.wallcooler.core.service.dns.DNSService;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.control.ControlDisplayPanel;
import com.obmevel.wallcooler.ui2.service.NetworkManager.cache.TTLCacheStatusPanel;
import com.obmevel.wallcooler.ui2.service.NetworkManager.filter.ProtocolDetailSettingsPanel;
import com.obmevel.wallcooler.ui2.service.NetworkManager.filter.portbased.PortBasedProtocolSettingsPanel;
import com.obmevel.wallcooler.ui2.service.routing.RoutingServicesStatusPanel;
import com.obmevel.wallcooler.ui2.settings.security.SelectTrustedCertificateDialog;
import com.obmevel.wallcooler.ui2.socket.SocketManagerStatusPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Control display panel of one bridge: its status, sockets, routing services,
 * caches, protocol filters and trusted certificate.
 */
public class BridgeDisplayPanel extends ControlDisplayPanel
{
	/**
	 * The list rows follow this order, and displayProtocol maps a row index back through this
	 * array.
	 */
	private static final int[] protocolTypes = { NetworkDataFilter.PROTOCOL_UDP, NetworkDataFilter.PROTOCOL_TCP, NetworkDataFilter.PROTOCOL_ICMP };

	private JideTabbedPane tabbedPane = new JideTabbedPane();
	private BridgeGeneralStatusPanel generalPanel = new BridgeGeneralStatusPanel();
	private SocketManagerStatusPanel socketPanel = new SocketManagerStatusPanel();
	private RoutingServicesStatusPanel servicesPanel = new RoutingServicesStatusPanel();
	private TTLCacheStatusPanel dnsCachePanel = new TTLCacheStatusPanel("DNS", true);
	private TTLCacheStatusPanel discoveryCachePanel = new TTLCacheStatusPanel("Network Discovery", false);
	private ProtocolDetailSettingsPanel protocolPanel = new ProtocolDetailSettingsPanel();
	private PortBasedProtocolSettingsPanel portPanel = new PortBasedProtocolSettingsPanel();
	private JList protocolList = new JList();
	private NetworkDataFilter dataFilter = null;

	/**
	 * Only these two panes are fields, because updateTitles retitles them; the other panes keep
	 * the fixed titles given in the constructor.
	 */
	private CollapsiblePane statusPane = createCollapsiblePane(null, "");
	private CollapsiblePane securityPane = createCollapsiblePane(IconFactory.getImageIcon("icons/settings_security", "normal"), "");
	/**
	 * Runs on the event thread whenever the followed bridge or the account reports a change.
	 */
	private BridgeUIStatusWatcher watcher = new BridgeUIStatusWatcher()
	{
		public void onUIStatusChanged(Bridge b)
		{
			updateTitles();
		}
	};

	public BridgeDisplayPanel(Bridge bridge)
	{
		tabbedPane.setTabPlacement(JideTabbedPane.TOP);
		// Each createTab call needs as many panes as panels; panel i goes into pane i.
		tabbedPane.addTab("Status", createTab(new JComponent[] { generalPanel, socketPanel }, new CollapsiblePane[] { statusPane,
				createCollapsiblePane(null, "Connections") }));
		tabbedPane.addTab("Services", createTab(new JComponent[] { servicesPanel, dnsCachePanel, discoveryCachePanel },
				new CollapsiblePane[] { createCollapsiblePane(null, "Routing Services"), createCollapsiblePane(null, "DNS"),
						createCollapsiblePane(null, "Network Discovery") }));
		tabbedPane.addTab("Settings", createTab(new JComponent[] { createProtocolPanel(), createSecurityPanel() },
				new CollapsiblePane[] { createCollapsiblePane(null, "Protocol Filters"), securityPane }));

		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);

		// This comes last, because binding fills sub-panels that must already exist and be laid
		// out.
		setObject(bridge);
	}

	/**
	 * Puts each panel into its pane, stacks the panes and wraps them in a scroll pane. panes must
	 * be at least as long as panels.
	 */
	private JComponent createTab(JComponent[] panels, CollapsiblePane[] panes)
	{
		CollapsiblePanes cp = createCollapsiblePanes();
		for (int i = 0; i < panels.length; i++)
		{
			panes[i].getContentPane().add(panels[i], BorderLayout.CENTER);
			cp.add(panes[i]);
		}
		// Fills the remaining height, so the panes stay at the top.
		cp.addExpansion();
		return new JScrollPane(cp);
	}

	private JComponent createProtocolPanel()
	{
		String[] names = new String[protocolTypes.length];
		for (int i = 0; i < names.length; i++)
			names[i] = NetworkDataFilter.getProtocolShortName(protocolTypes[i]);
		protocolList.setListData(names);
		protocolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Also fired by setSelectedIndex(0) in setObject, which shows the first protocol of a
		// newly bound bridge.
		protocolList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				displayProtocol();
			}
		});

		JPanel detail = new JPanel(new BorderLayout());
		detail.setOpaque(false);
		detail.add(protocolPanel, BorderLayout.NORTH);
		detail.add(portPanel, BorderLayout.CENTER);

		JPanel p = new JPanel(new BorderLayout(8, 0));
		p.setOpaque(false);
		p.add(new JScrollPane(protocolList), BorderLayout.WEST);
		p.add(detail, BorderLayout.CENTER);
		return p;
	}

	private JComponent createSecurityPanel()
	{
		JButton selectButton = new JButton("Select Trusted Certificate...");
		selectButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				selectTrustedCertificate();
			}
		});
		JButton clearButton = new JButton("Clear");
		clearButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A null alias removes the trusted certificate; the security title then drops its
				// "(trusted certificate ...)" part.
				setTrustedCertificate(null);
			}
		});

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.setOpaque(false);
		p.add(selectButton);
		p.add(clearButton);
		return p;
	}

	public Bridge getBridge()
	{
		return (Bridge) getObject();
	}

	/**
	 * Binds the sub-panels to the bridge and its services; null, when the
	 * bridge was removed, only stops following it.
	 */
	public void setObject(Object obj)
	{
		// The watcher is set before the null check, so null detaches it from the bridge and
		// account. The sub-panels keep the last bridge's content.
		super.setObject(obj);
		Bridge bridge = (Bridge) obj;
		watcher.setBridge(bridge);
		if (bridge == null)
			return; // the bridge was removed

		// The services are looked up by signature. nms, nds and dns are used without null checks,
		// so the bridge must have all three registered.
		NetworkManagerService nms = (NetworkManagerService) bridge.getServiceBySignature("NetworkManagerService");
		NetworkDiscoveryService nds = (NetworkDiscoveryService) bridge.getServiceBySignature("NetworkDiscoveryService");
		DNSService dns = (DNSService) bridge.getServiceBySignature("DNSService");

		generalPanel.setBridge(bridge, this);
		socketPanel.setBridge(bridge);
		servicesPanel.setService((IPRoutingService) bridge.getServiceBySignature("IPRoutingService"));
		servicesPanel.setService((TCPRoutingService) bridge.getServiceBySignature("TCPRoutingService"));
		// Both cache panels take the network discovery service as their first argument; only the
		// cache differs.
		dnsCachePanel.setTTLCache(nds, dns.getTTLCache());
		discoveryCachePanel.setTTLCache(nds, nds.getTTLCache());

		// The filter must be set before the selection, because displayProtocol does nothing while
		// dataFilter is null.
		dataFilter = nms.getDataFilter();
		protocolPanel.setRouteFilter(dataFilter);
		protocolList.setSelectedIndex(0);

		updateTitles();
	}

	private void displayProtocol()
	{
		int index = protocolList.getSelectedIndex();
		// The index is -1 when no row is selected.
		if (index < 0 || dataFilter == null)
			return;

		protocolPanel.displayProtocol(protocolTypes[index]);
		portPanel.setProtocolFilter(dataFilter.getProtocol(protocolTypes[index]));
		portPanel.updateDisplay();
	}

	/**
	 * Expects a bound bridge. Example: name "Office", remote "PC1", status "Started" gives "Office
	 * (PC1) - Started".
	 */
	private void updateTitles()
	{
		Bridge bridge = getBridge();
		String title = bridge.getName();
		String remoteName = BridgeUIUtil.getBridgeRemoteComputerName(bridge);
		if (remoteName != null)
			title += " (" + remoteName + ")";

		statusPane.setTitleIcon(BridgeUIUtil.getBridgeIcon(bridge, "large"));
		statusPane.setTitle(title + " - " + BridgeUIUtil.getBridgeStatus(bridge));

		String alias = bridge.getTrustedCertificateAlias();
		securityPane.setTitle("Security: " + BridgeUIUtil.getBridgeSecurityLabel(bridge)
				+ (alias != null ? " (trusted certificate " + alias + ")" : ""));
	}

	private void selectTrustedCertificate()
	{
		// The dialog is modal, so setVisible blocks until it closes and the result can be read
		// right after.
		SelectTrustedCertificateDialog dlg = new SelectTrustedCertificateDialog(JOptionPane.getFrameForComponent(this));
		dlg.setModal(true);
		dlg.setSelectedCertificate(getBridge().getTrustedCertificateAlias());
		dlg.pack();
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);

		if (dlg.getDialogResult() == StandardDialog.RESULT_AFFIRMED)
			setTrustedCertificate(dlg.getSelectedCertificate());
	}

	/**
	 * Firing onSettingsChanged lets listeners, including this panel's watcher, refresh before the
	 * settings are saved.
	 */
	private void setTrustedCertificate(String alias)
	{
		Bridge bridge = getBridge();
		bridge.setTrustedCertificateAlias(alias);
		bridge.fireBridgeListener_onSettingsChanged();
		WallCoolerFrame2.saveSettings();
	}

	public void resetSelectedTab()
	{
		tabbedPane.setSelectedIndex(0);
	}

	public void updateTimer()
	{
		generalPanel.updateTimer();
		socketPanel.updateTimer();
		servicesPanel.updateTimer();
		dnsCachePanel.updateTimer();
		discoveryCachePanel.updateTimer();
	}
}
