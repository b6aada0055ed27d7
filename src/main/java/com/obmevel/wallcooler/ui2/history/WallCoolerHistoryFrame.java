/*
 * Dockable frame under the key History with two WallCoolerHistoryPanel tabs. All Tasks has alerts
 * turned off and takes the success code as its minimum status. Error & Warnings takes the warning
 * code and leaves alerts at the panel's default.
 */
package com.obmevel.wallcooler.ui2.history;

import com.obmevel.util.history.JxStatus;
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
		allHistoryPanel.setMinStatus(JxStatus.STATUS_CODE_SUCCESS);

		WallCoolerHistoryPanel historyPanel = new WallCoolerHistoryPanel();
		tabbedPane.addTab("Error & Warnings", historyPanel);
		historyPanel.setMinStatus(JxStatus.STATUS_CODE_WARNING);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

    }
}
