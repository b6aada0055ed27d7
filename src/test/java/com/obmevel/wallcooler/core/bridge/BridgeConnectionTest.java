package com.obmevel.wallcooler.core.bridge;

import static com.obmevel.wallcooler.core.bridge.PeerFixture.*;
import static org.junit.Assert.*;

import com.obmevel.util.history.JxTask;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.bridge.BridgeDisplayPanel;
import com.obmevel.wallcooler.ui2.bridge.BridgeGeneralStatusPanel;
import com.jidesoft.swing.JideButton;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.ClassRule;
import org.junit.Test;

/** A started bridge waits at the relay while the peer is absent, then meets the peer instance and runs. */
public class BridgeConnectionTest
{
	@ClassRule
	public static PeerFixture peers = new PeerFixture();

	@Test
	public void bridgeWaitsForThePeerThenBothRunWithTheirServices() throws Exception
	{
		final Bridge bridge = peers.localBridge();
		final WallCoolerFrame2 frame = WallCoolerFrame2.getInstance();
		// The bridge's button is found by the bridge's name. Clicking it opens the bridge view,
		// and that has to happen on the event thread.
		onEdt(() -> find(frame, JideButton.class, bridge.getName()).doClick());
		final BridgeDisplayPanel view = find(frame, BridgeDisplayPanel.class, null);
		final BridgeGeneralStatusPanel status = find(view, BridgeGeneralStatusPanel.class, null);

		// The label is read inside the condition, which waitFor runs on the event thread.
		waitFor("waiting", 20, () -> bridge.getStatus() == 3
			&& "Waiting for remote HOME connection...".equals(PeerFixture.<JLabel>field(status, "statusLabel").getText()));
		// Started, but not running while the peer is absent.
		assertFalse(bridge.isRunning());

		peers.startPeer();
		peers.awaitRunning();
		Vector<String> steps = new Vector<String>(); // the task history of the main window
		// Only successful tasks of this bridge count. Each one becomes "action source-name", the
		// form the assertions below look for.
		for (JxTask task : history(frame))
			if (task.getSourceID() == bridge.getId() && task.isSuccess())
				steps.add(task.getAction() + " " + task.getSourceName());
		assertTrue(steps.toString(), steps.contains("SERVICE_TASK_ACTION_CONNECT (Admin) (Remote Computer)"));
		for (String service : new String[] { "NetworkManagerService", "IPRoutingService", "TCPRoutingService",
			"NetworkDiscoveryService", "DNSService" })
		{
			assertTrue(service, bridge.getServiceBySignature(service).isStarted());
			assertTrue(steps.toString(), steps.contains("SERVICE_TASK_ACTION_START " + service + " (Bridge 'Remote Computer')"));
		}

		// the bridge view: status, remote computer, sockets, routing services
		waitFor("bridge view", 5, () -> "Connected".equals(PeerFixture.<JLabel>field(status, "statusLabel").getText())
			&& PEER_IP.equals(PeerFixture.<JLabel>field(status, "remoteComputerLabel").getText())
			&& find(view, JLabel.class, "Capturing") != null);
		onEdt(() -> {
			Vector<String> sockets = new Vector<String>();
			// The first list in the view holds the sockets. Its model is read on the event thread,
			// and entries are trimmed before comparing.
			JList list = find(view, JList.class, null);
			for (int i = 0; i < list.getModel().getSize(); i++)
				sockets.add(list.getModel().getElementAt(i).toString().trim());
			assertTrue(sockets.toString(), sockets.containsAll(Arrays.asList("(Admin)", "IPRoutingService", "TCPRoutingService")));
		});
	}
}
