/*
 * Wraps one PerformancePanel in a titled Performance pane inside a scroll pane. Each updateTimer
 * call passes straight through, so whatever owns this panel decides when the meters refresh.
 */
package com.obmevel.wallcooler.ui2.performance;

import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.control.ControlDisplayPanel;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Shows the performance meters in a non-collapsible pane.
 */
public class PerformanceDisplayPanel extends ControlDisplayPanel{
	private PerformancePanel performancePanel;


	public PerformanceDisplayPanel() {
	  performancePanel = new PerformancePanel();
	  setLayout(new BorderLayout());
	  add(createPanesComponent(), BorderLayout.CENTER);
	}

	private JComponent createPanesComponent() {
	  CollapsiblePanes panes = new CollapsiblePanes();

		CollapsiblePane infoPane = createCollapsiblePane(IconFactory.getImageIcon("icons/statistics2","normal"), "Performance");
		panes.add(infoPane);
	  infoPane.getContentPane().add(performancePanel, BorderLayout.CENTER);
	  // With collapsing turned off, the meters stay visible at all times.
	  infoPane.setCollapsible(false);

	  // Margin of 10 at the top and 20 on the other sides around the pane.
	  panes.setBorder(new EmptyBorder(10, 20, 20, 20));

	  return new JScrollPane(panes);
	}

	public void setObject(Object inObject) {
		super.setObject(inObject);
	}

	/**
	 * Does nothing, because this panel has no tabs.
	 */
	public void resetSelectedTab() {
	}

	public void updateTimer()
	{
		performancePanel.updateTimer();
	}
}
