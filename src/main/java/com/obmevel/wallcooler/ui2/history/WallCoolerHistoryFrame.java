package com.obmevel.wallcooler.ui2.history;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;

public class WallCoolerHistoryFrame extends DockableFrame {
    public WallCoolerHistoryFrame() {
        super();
		this.setKey("History");

        JideTabbedPane tabbedPane = new JideTabbedPane();
		WallCoolerHistoryPanel allHistoryPanel = new WallCoolerHistoryPanel();
		allHistoryPanel.setShowAlerts(false);
		tabbedPane.addTab("All Tasks", allHistoryPanel);
		allHistoryPanel.setMinStatus(-2);

		WallCoolerHistoryPanel historyPanel = new WallCoolerHistoryPanel();
		tabbedPane.addTab("Error & Warnings", historyPanel);
		historyPanel.setMinStatus(-1);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

    }
}
