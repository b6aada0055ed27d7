/*
 * Keeps a JideButton's text and icon in step with a Bridge. The constructor applies them once, and
 * updateFromBridge must be called again whenever the bridge changes.
 */
package com.obmevel.wallcooler.ui2.control;

import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIUtil;
import com.jidesoft.swing.JideButton;

public class ControlFrameBridgeRenderer
{
	private Bridge bridge = null;
	private JideButton button = null;
	
	public ControlFrameBridgeRenderer(Bridge b, JideButton btn)
	{
		bridge = b;
		button = btn;
		
		this.updateFromBridge();
	}

	public Bridge getBridge()
	{
		return bridge;
	}

	public JideButton getButton()
	{
		return button;
	}
	
	public void updateFromBridge()
	{
		// Make sure that the text and icon match the bridge.
		
		Bridge n = getBridge();
		JideButton btn = button;

		String strName = n.getName();
		String strBridgeName = BridgeUIUtil.getBridgeRemoteComputerName(n);
		// The remote computer name is preferred when one is returned; otherwise the bridge's own
		// name is used.
		if (strBridgeName != null)
		{
			strName = strBridgeName;
		}
		
		btn.setText(strName);
		btn.setIcon(BridgeUIUtil.getBridgeIcon(n, "medium"));
	}
}
