/*
 * Shows memory, thread and bandwidth use, each as a current-value bar meter next to a scrolling
 * history meter. The constructor builds a fixed grid of placeholder panels, sets the scale,
 * colours and legends of each meter pair, and places each pair in its placeholder. No sampling
 * happens on its own: each updateTimer call reads the JVM runtime, the thread count and the socket
 * statistics of every bridge, then pushes one sample to each meter. updateMemory, updateThreads
 * and updateBandwidth must send values in the order and count each meter was created with.
 */
package com.obmevel.wallcooler.ui2.performance;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketStatistics;
import com.obmevel.ui.meter.JxScrollStackMeterBar;
import com.obmevel.ui.meter.JxScrollStackMeterHistory;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public class PerformancePanel extends JPanel
{
	private JxScrollStackMeterHistory memHistoryMeter;
	private JxScrollStackMeterBar memBarMeter;
	
	private JxScrollStackMeterHistory threadHistoryMeter;
	private JxScrollStackMeterBar threadBarMeter;
	
	private JxScrollStackMeterHistory bandwidthHistoryMeter;
	private JxScrollStackMeterBar bandwidthBarMeter;
	
	private JPanel rootPanel;
	private JPanel memPanel;
	private JPanel bandwidthPanel;
	private JPanel threadPanel;

	public PerformancePanel()
	{
		// Builds rootPanel and the three placeholder panels that the end of the constructor fills,
		// so it has to run first.
		createLayout();
		memHistoryMeter = null;
		memBarMeter = null;
		
		threadHistoryMeter = null;
		threadBarMeter = null;

		bandwidthHistoryMeter = null;
		bandwidthBarMeter = null;
		
		setOpaque(false);
		setLayout(new BorderLayout());
		add(rootPanel, BorderLayout.CENTER);
		
		//Create Memory Panels
		double aMaxMem = (double)(Runtime.getRuntime().maxMemory() / (1024 * 1024));
		
		//Initialize the Memory History Meter
		memHistoryMeter = new JxScrollStackMeterHistory(2, 1000);
		// Two series, Total then Used, in megabytes, matching the order in which updateMemory
		// sends aTotal and aUsed.
		memHistoryMeter.setMinValue(0);
		memHistoryMeter.setMaxValue(aMaxMem);
		memHistoryMeter.setColor(0, new Color(0, 255, 0));
		memHistoryMeter.setColor(1, new Color(255, 255, 0));
		memHistoryMeter.setLegend(0, "Total");
		memHistoryMeter.setLegend(1, "Used");
		
		//Initialize the Memory Bar Meter
		memBarMeter = new JxScrollStackMeterBar(2);
		// Two values per sample, used memory then free memory in megabytes, as updateMemory sends
		// them.
		memBarMeter.setMinValue(0);
		memBarMeter.setMaxValue(aMaxMem);
		memBarMeter.setColor(0, new Color(255, 255, 0));
		memBarMeter.setColor(1, new Color(0, 255, 0));
		memBarMeter.setValueFormat(new MessageFormat("{0,number,##0.0} MB"));
		
		//Create the Memory Panel
		JPanel aMemPanel = createMeterPanel(
			"Mem Usage",
			memBarMeter,
			"Mem Usage History",
			memHistoryMeter);

		//Create Bandwidth Panels
		double aMaxBandwidth = 400.0;

		//Initialize the Bandwidth History Meter
		bandwidthHistoryMeter = new JxScrollStackMeterHistory(2, 1000);
		// The scale uses the kilobit units that updateBandwidth produces, with 400 as the top of
		// the range.
		bandwidthHistoryMeter.setMinValue(0);
		bandwidthHistoryMeter.setMaxValue(aMaxBandwidth);
		bandwidthHistoryMeter.setColor(0, new Color(0, 255, 0));
		bandwidthHistoryMeter.setColor(1, new Color(255, 255, 0));
		bandwidthHistoryMeter.setLegend(0, "Total");
		// Series 0 is the total rate and series 1 the compressed rate, the same order
		// updateBandwidth sends them in.
		bandwidthHistoryMeter.setLegend(1, "Compressed");


		//Initialize the Bandwidth Bar Meter
		bandwidthBarMeter = new JxScrollStackMeterBar(1);
		// Only one value, so the bar shows the total rate and not the compressed one.
		bandwidthBarMeter.setMinValue(0);
		bandwidthBarMeter.setMaxValue(aMaxBandwidth);
		bandwidthBarMeter.setColor(0, new Color(0, 255, 0));
		bandwidthBarMeter.setValueFormat(new MessageFormat("{0,number,###0.#} Kb"));

		//Create the Bandwidth Panel
		JPanel aBandwidthPanel = createMeterPanel(
			"Bdth Usage",
			bandwidthBarMeter,
			"Bandwidth Usage History",
			bandwidthHistoryMeter);

		//Create Thread Panels
		double aMaxThreads = 40;
		
		//Initialize the Thread History Meter
		threadHistoryMeter = new JxScrollStackMeterHistory(1, 1000);
		threadHistoryMeter.setMinValue(0);
		// The thread scale tops out at 40 threads.
		threadHistoryMeter.setMaxValue(aMaxThreads);
		threadHistoryMeter.setColor(0, new Color(0, 255, 0));

		//Initialize the Thread Bar Meter
		threadBarMeter = new JxScrollStackMeterBar(1);
		threadBarMeter.setMinValue(0);
		threadBarMeter.setMaxValue(aMaxThreads);
		threadBarMeter.setColor(0, new Color(0, 255, 0));
		threadBarMeter.setValueFormat(new MessageFormat("{0,number,##0}"));
		
		//Create the Thread Panel
		JPanel aThreadPanel = createMeterPanel(
			"Thread Usage",
			threadBarMeter,
			"Thread Usage History",
			threadHistoryMeter);
		
		//Add Panels to Main Panel
		bandwidthPanel.setLayout(new BorderLayout());
		// Each meter pair fills the placeholder that createLayout positioned in the grid:
		// bandwidth across the top, memory and threads below.
		bandwidthPanel.add(aBandwidthPanel, BorderLayout.CENTER);

		memPanel.setLayout(new BorderLayout());
		memPanel.add(aMemPanel, BorderLayout.CENTER);
		
		threadPanel.setLayout(new BorderLayout());
		threadPanel.add(aThreadPanel, BorderLayout.CENTER);
	}
	
	private JPanel createMeterPanel(
		String inBarTitle,
		JxScrollStackMeterBar inBarMeter,
		String inHistoryTitle,
		JxScrollStackMeterHistory inHistoryMeter)
	{
		Color aPanelColor = null;
		
		//Create the Bar Panel
		JPanel aBarPanel = new JPanel();
		aBarPanel.setOpaque(false);
		aBarPanel.setBorder(new TitledBorder(inBarTitle));
		aBarPanel.setLayout(new BorderLayout());

			// The bar sits inside a lowered bevel holder so it gets a sunken frame inside the
			// titled border.
			JPanel aBarHolder = new JPanel();
			aBarHolder.setLayout(new BorderLayout());
			aBarHolder.setBorder(new BevelBorder(BevelBorder.LOWERED));
			aBarHolder.add(inBarMeter, BorderLayout.CENTER);

			aBarPanel.add(aBarHolder, BorderLayout.CENTER);
		
		//Create the History Panel
		JPanel aHistoryPanel = new JPanel();
		aHistoryPanel.setOpaque(false);
		aHistoryPanel.setBorder(new TitledBorder(inHistoryTitle));
		aHistoryPanel.setLayout(new BorderLayout());

			JPanel aHistoryHolder = new JPanel();
			aHistoryHolder.setLayout(new BorderLayout());
			aHistoryHolder.setBorder(new BevelBorder(BevelBorder.LOWERED));
			aHistoryHolder.add(inHistoryMeter, BorderLayout.CENTER);
				
			aHistoryPanel.add(aHistoryHolder, BorderLayout.CENTER);
		
		//Create the Main Panel
		JPanel aMainPanel = new JPanel();
		aMainPanel.setOpaque(false);
		aMainPanel.setLayout(new BorderLayout());
	
			// The bar keeps its preferred width at the west edge, and the history meter takes the
			// rest of the width.
			aMainPanel.add(aBarPanel, BorderLayout.WEST);
			aMainPanel.add(aHistoryPanel, BorderLayout.CENTER);
		
		return aMainPanel;
	}

	private void updateBandwidth() {
		int aRate = 0;
		int aZipRate = 0;

		// Adds up the rates of every socket on every bridge.
		Vector aBridgeVector = WallCoolerManager.getDefaultInstance().getBridgeManager().getBridges();
		for (int i=0, len=aBridgeVector.size(); i < len; i++) {
			Bridge aBridge = (Bridge)aBridgeVector.elementAt(i);
			// A null bridge ends the scan, so bridges after it are not counted.
			if (aBridge == null)
				break;
			Enumeration aSocketEnum = aBridge.getSocketManager().getSockets();
			while (aSocketEnum.hasMoreElements()) {
				JxSocket aSocket = (JxSocket)aSocketEnum.nextElement();
				// Null sockets are skipped and the scan carries on with the next socket.
				if (aSocket == null)
					continue;
				JxSocketStatistics aStats = aSocket.getStats();

				// Rates of both directions, in bits
				aRate = aRate + aStats.getIODataRate(0) * 8 +
					aStats.getIODataRate(1) * 8;
				aZipRate = aZipRate + aStats.getIOZipRate(0) * 8 +
					aStats.getIOZipRate(1) * 8;
			}
		}

		// Worked example: one socket with rates 3072 and 1024 gives (3072 + 1024) * 8 = 32768, and
		// 32768 / 1024.0 shows as 32.0 on the meters.
		double aValue = aRate / 1024.0;
		double aZipValue = aZipRate / 1024.0;

		// The bar gets only the total, while the history meter gets total and compressed, as its
		// two series expect.
		bandwidthBarMeter.setValue(new double[]{aValue});
		bandwidthHistoryMeter.setValue(new double[]{aValue, aZipValue});
	}

	private void updateThreads() {
		// Thread.activeCount estimates the live threads in the calling thread's group, and the
		// same one-element array feeds both meters.
		double[] aValues = {Thread.activeCount()};
		threadBarMeter.setValue(aValues);
		threadHistoryMeter.setValue(aValues);
	}

	private void updateMemory() {
		long aTotalMem = Runtime.getRuntime().totalMemory();
		long aFreeMem = Runtime.getRuntime().freeMemory();
		// Example: 256 MB allocated with 64 MB free gives total 256.0, used 192.0 and free 64.0.
		double aTotal = (double)aTotalMem / (1024 * 1024);
		double aUsed = (double)(aTotalMem - aFreeMem) / (1024 * 1024);
		// Free here means unused space within the currently allocated heap, not the space left up
		// to the heap limit.
		double aFree = aTotal - aUsed;
		memBarMeter.setValue(new double[]{aUsed, aFree});
		memHistoryMeter.setValue(new double[]{aTotal, aUsed});		
	}

	/**
	 * Each call takes one sample of all three measures; the meters change only when this is
	 * called, so the caller's timer sets the refresh rate.
	 */
	public void updateTimer()
	{
		updateMemory();
		updateThreads();
		updateBandwidth();
	}

	private void createLayout() {
		rootPanel = new JPanel();
		// Two by two grid with no gaps: bandwidth fills the top row across both columns, memory
		// sits bottom left and threads bottom right.
		rootPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 0, 0, false, false));
		rootPanel.setOpaque(false);
		bandwidthPanel = new JPanel();
		bandwidthPanel.setOpaque(false);
		rootPanel.add(bandwidthPanel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		memPanel = new JPanel();
		memPanel.setOpaque(false);
		rootPanel.add(memPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		threadPanel = new JPanel();
		threadPanel.setOpaque(false);
		rootPanel.add(threadPanel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
	}

}
